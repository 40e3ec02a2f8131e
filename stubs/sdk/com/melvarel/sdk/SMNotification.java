// Stand-in for the notification object of the Melvarel push and in-app messages SDK: the message
// that a MainActivity (such as SMMapActivity) is opened with. Put it in the intent under
// MainActivity.EXTRA_NOTIFICATION.
package com.melvarel.sdk;

import java.io.Serializable;

public class SMNotification implements Serializable {

    /** The message body: a String, or an SMMapMarker[] for a map message. */
    public Serializable body;
}
