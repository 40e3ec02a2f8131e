/*
 * Forwards any broadcast it receives to PushRecieverActivity, copying the extras and data URI when
 * present.
 */
package com.jalvetix.jalvetix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent inte = new Intent(context, PushRecieverActivity.class);
        // The receiver's context is not an activity, so the activity must be started in a new
        // task.
        inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.getExtras() != null) {
            inte.putExtras(intent.getExtras());
        }
        if (intent.getData() != null) {
            inte.setData(intent.getData());
        }
        context.startActivity(inte);
    }
}
