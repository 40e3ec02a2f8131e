// Stand-in for com.melvarel.sdk.SMBaseActivity of the Melvarel push and in-app messages SDK:
// the base activity of the app's screens (through MyFragmentActivityExtended). The app calls no
// member of its own, so it is a plain AppCompatActivity whose lifecycle methods stay overridable.
package com.melvarel.sdk;

import android.support.v7.app.AppCompatActivity;

public class SMBaseActivity extends AppCompatActivity {
}
