// Stand-in for com.melvarel.sdk.SMClearCache of the Melvarel push and in-app messages SDK: how often
// the SDK's cache is cleared.
package com.melvarel.sdk;

public enum SMClearCache {
    Week
}
