// Stand-in for com.melvarel.sdk.SMRemoteMessageDisplayType of the Melvarel push and in-app messages
// SDK: how a remote message is shown.
package com.melvarel.sdk;

public enum SMRemoteMessageDisplayType {
    Notification
}
