// Stand-in for com.melvarel.sdk.SMCallback of the Melvarel push and in-app messages SDK: the result
// of sending an SMEvent.
package com.melvarel.sdk;

public interface SMCallback {

    void onSuccess(String response);

    void onError(int errorCode, Exception exception);
}
