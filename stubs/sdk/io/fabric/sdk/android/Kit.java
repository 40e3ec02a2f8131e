// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK: a kit (such as Crashlytics) started with
// Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
