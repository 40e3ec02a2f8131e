/*
 * The host stand-in: Android is the app's host, and here Robolectric plays it. This starts the
 * backend replacement on this machine, installs the app from its own manifest (Robolectric builds
 * its Application class), launches the launcher activity, follows the activities it starts and
 * prints each screen. Where the app waits for the user to choose a city, it takes the one named by
 * -Dcity (the first row otherwise). Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;

import com.jalvetix.jalvetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(18080);
        try {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };

            // The launcher's entry, as the home screen of the device finds it.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launch, 0);
            launch.setClassName(app, entries.get(0).activityInfo.name);
            Activity current = start(launch);
            // This machine has no location service: the permission dialog is answered "no".
            if (shadowOf(current).getLastRequestedPermission() != null) {
                current.onRequestPermissionsResult(shadowOf(current).getLastRequestedPermission().requestCode,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
            }
            Activity splash = current;
            for (int step = 0; step < 10; step++) {
                Intent next = waitForNext(current);
                if (next == null) {
                    break;
                }
                current = start(next);
                print(current);
                ListView cities = (ListView) current.findViewById(R.id.llistaCiutats);
                if (cities != null && current.getCallingActivity() == null && next.getBooleanExtra("todas", false)) {
                    chooseCity(cities);
                    current.findViewById(R.id.aceptar_ciudades).performClick();
                    idle();
                    shadowOf(splash).receiveResult(next, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                    current = splash;
                }
            }
        } finally {
            backend.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void chooseCity(ListView cities) {
        String wanted = System.getProperty("city", "");
        int pick = 0;
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if (Screen.row(cities, i).equalsIgnoreCase(wanted)) {
                pick = i;
            }
        }
        System.out.println("-- choosing city row " + (pick + 1));
        shadowOf(cities).performItemClick(pick);
        idle();
    }

    /** Waits for the activity to start another one, letting its network work finish meanwhile. */
    private static Intent waitForNext(Activity from) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(25);
        }
        return null;
    }

    private static void print(Activity activity) throws InterruptedException {
        // Lets the screen's loading finish before it is read.
        for (int i = 0; i < 80; i++) {
            idle();
            Thread.sleep(25);
        }
        System.out.println(Screen.describe(activity));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
