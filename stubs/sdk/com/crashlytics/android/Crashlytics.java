// Stand-in for com.crashlytics.android.Crashlytics, the Crashlytics crash-reporting kit of Fabric.
// It reports nothing anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
