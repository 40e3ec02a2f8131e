// Stand-in for com.melvarel.sdk.MainActivity of the Melvarel push and in-app messages SDK: the base
// of the SDK's message screens (the app's SMMapActivity). It shows the layout it is given and reads
// the notification it was opened with from the intent extra EXTRA_NOTIFICATION (an SMNotification).
package com.melvarel.sdk;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends SMBaseActivity {

    /** Intent extra holding the SMNotification the screen shows. */
    public static final String EXTRA_NOTIFICATION = "com.melvarel.sdk.notification";

    /** The notification this screen was opened with, or null when the intent carries none. */
    protected SMNotification notification;

    protected void onCreate(Bundle savedInstanceState, int layoutRes) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        notification = (SMNotification) getIntent().getSerializableExtra(EXTRA_NOTIFICATION);
    }

    public boolean onCreateOptionsMenu(Menu menu, int menuRes) {
        getMenuInflater().inflate(menuRes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean superOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the action of the notification button behind a menu item. The stand-in's notifications
     * carry no buttons, so no menu item has an action to run.
     */
    protected void executeButtonAction(int itemId) {
    }
}
