// Stand-in for com.melvarel.sdk.PermissionManager of the Melvarel push and in-app messages SDK:
// checks run-time permissions for an activity and asks for them when some are missing.
package com.melvarel.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

public class PermissionManager {

    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when every permission is granted. Otherwise shows the explanation (when the
     * system says one should be shown), asks for all the permissions with the request code, and
     * returns false; the answer comes to the activity's onRequestPermissionsResult.
     */
    public boolean checkAndManagePermissions(View view, int explanationRes, String[] permissions, int requestCode) {
        boolean granted = true;
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    explain = true;
                }
            }
        }
        if (granted) {
            return true;
        }
        if (explain) {
            Toast.makeText(view != null ? view.getContext() : activity, explanationRes, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }
}
