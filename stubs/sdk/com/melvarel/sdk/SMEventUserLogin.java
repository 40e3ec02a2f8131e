// Stand-in for com.melvarel.sdk.SMEventUserLogin of the Melvarel push and in-app messages SDK: the
// event telling that the user with this e-mail logged in.
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogin extends SMEvent {

    public final String email;

    public SMEventUserLogin(String email, Hashtable<String, String> data, SMCallback callback) {
        super(data, callback);
        this.email = email;
    }
}
