// Stand-in for com.melvarel.sdk.SMEvent of the Melvarel push and in-app messages SDK: a user event
// (its data and the callback told of the result) sent with SMManager.sendSMEvent.
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEvent {

    public final Hashtable<String, String> data;
    public final SMCallback callback;

    public SMEvent(Hashtable<String, String> data, SMCallback callback) {
        this.data = data;
        this.callback = callback;
    }
}
