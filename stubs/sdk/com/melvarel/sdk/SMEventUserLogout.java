// Stand-in for com.melvarel.sdk.SMEventUserLogout of the Melvarel push and in-app messages SDK: the
// event telling that the user with this e-mail logged out.
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogout extends SMEvent {

    public final String email;

    public SMEventUserLogout(String email, Hashtable<String, String> data, SMCallback callback) {
        super(data, callback);
        this.email = email;
    }
}
