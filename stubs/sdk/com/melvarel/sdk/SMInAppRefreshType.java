// Stand-in for com.melvarel.sdk.SMInAppRefreshType of the Melvarel push and in-app messages SDK:
// how often in-app messages and content are refreshed.
package com.melvarel.sdk;

public enum SMInAppRefreshType {
    Minutely,
    Hourly
}
