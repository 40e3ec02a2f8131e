// Stand-in for com.melvarel.sdk.SMMapMarker of the Melvarel push and in-app messages SDK: one
// marker of a map message (the body of an SMNotification shown by SMMapActivity).
package com.melvarel.sdk;

import java.io.Serializable;

public class SMMapMarker implements Serializable {

    public double latitude;
    public double longitude;
    public String title;
    public String description;
}
