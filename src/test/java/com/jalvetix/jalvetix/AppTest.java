package com.jalvetix.jalvetix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Billing;

/**
 * Base of the tests that run the app: the backend replacement runs on this machine for each
 * test, the app is installed as a device would have it, and the app's singletons start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The port of R.string.api_url. */
    public static final int PORT = 18080;

    /** The backend's customer Ana (coupons, vouchers, saved addresses and card) and her password. */
    protected static final String ANA = "ana.garcia@example.com";
    protected static final String ANA_PASSWORD = "Jalvetix1";

    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() {
        app = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(PORT);
        // An installed app has a signature; MyFragmentActivityExtended reads it on every resume.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
    }

    @After
    public void stopBackend() throws Exception {
        Billing.setPaid(false);
        backend.stop();
        resetSingletons();
    }

    /** Robolectric keeps static fields between tests; the app's singletons start afresh. */
    private static void resetSingletons() throws Exception {
        String[][] fields = {
                { "com.jalvetix.jalvetix.webservice.AppConfig", "instance" },
                { "com.jalvetix.jalvetix.webservice.WSManager", "instance" },
                { "com.jalvetix.jalvetix.utils.DealsList", "instance" },
                { "com.jalvetix.jalvetix.ui.activities.ContainerHolderSingleton", "instance" },
                { "com.jalvetix.jalvetix.ui.fragments.HomeFragmentManager", "ourInstance" },
                { "com.jalvetix.jalvetix.melvarel.MelvarelCtrl", "melvarelInstance" },
                { "com.jalvetix.jalvetix.util.storage.DbHelper", "db" },
                { "com.jalvetix.jalvetix.ui.activities.DetalleDealActivity", "mySelfActivity" },
                { "com.jalvetix.jalvetix.ui.activities.JalvetixApplication", "categoryCallback" },
                { "com.jalvetix.jalvetix.utils.Localizator", "locationManager" },
                { "com.jalvetix.jalvetix.utils.RobotoFonts", "light" },
                { "com.jalvetix.jalvetix.utils.RobotoFonts", "medium" },
                { "com.google.android.gms.tagmanager.TagManager", "instance" },
                { "com.google.android.gms.gcm.GoogleCloudMessaging", "instance" },
                { "com.google.android.gms.analytics.GoogleAnalytics", "instance" },
                { "com.melvarel.sdk.SMManager", "instance" },
                { "com.ad4screen.sdk.A4S", "instance" },
                { "io.fabric.sdk.android.Fabric", "instance" },
                { "android.support.v4.content.LocalBroadcastManager", "mInstance" },
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Class<?> appConfig = Class.forName("com.jalvetix.jalvetix.webservice.AppConfig");
        appConfig.getField("updateCupones").setBoolean(null, false);
        appConfig.getField("IneedUpdate").setBoolean(null, false);
        Class<?> application = Class.forName("com.jalvetix.jalvetix.ui.activities.JalvetixApplication");
        application.getField("promocode").set(null, "");
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds, letting background work finish meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Holds the app's background tasks back, as a slow device would, until the latch is counted down. */
    public static CountDownLatch holdBackgroundTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return gate;
    }

    /**
     * Sends the form that Home shows ("iniciar") and goes back before its request runs, so the
     * screen has gone when it does; returns once the request has finished.
     */
    protected static void sendAndGoBack(Activity home) throws InterruptedException {
        CountDownLatch gate = holdBackgroundTasks();
        home.findViewById(R.id.iniciar).performClick();
        home.onBackPressed();
        settle();
        gate.countDown();
        Thread.sleep(200);
        waitForRequests();
        settle();
    }

    /** Lets pending main-looper work and quick background work run. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity as Android would, up to resumed and visible. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Starts an activity as launch does, then rebuilds it as the system does, for a rotation. */
    public static <T extends Activity> T relaunch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.recreate();
        return controller.get();
    }

    /** The activity that this one started last, waited for. */
    public static Intent waitForStarted(Activity from, Class<?> target) {
        final Intent[] found = new Intent[1];
        waitUntil(target.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            while (next != null) {
                shadowOf(from).getNextStartedActivity();
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                    return true;
                }
                next = shadowOf(from).peekNextStartedActivity();
            }
            return false;
        });
        return found[0];
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
        assertNotNull(intent);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent);
    }

    public static void click(View v) {
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean isShown(View v) {
        return v != null && v.isShown();
    }

    /** Madrid as the current city, saved as the city list saves the user's pick. */
    protected void chooseMadrid() {
        Store madrid = new Store();
        madrid.setStoreId("10");
        madrid.setSegmentLabel("Madrid");
        madrid.setLatitude("40.4168");
        madrid.setLongitude("-3.7038");
        madrid.setSegmentCode("es_mad");
        AppConfig.getInstance().setCurrentStore(madrid, app);
    }

    /** Home in Madrid, once its category tiles show. */
    protected HomeActivity homeInMadrid() {
        chooseMadrid();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        waitUntil("the category tiles", () -> isShown(home.findViewById(R.id.homeCategoria1)));
        return home;
    }

    /** Ana logged in before: her login saved as the app saves it, which the app logs in with. */
    protected void savedLogin() {
        AppConfig.getInstance().saveLogin(ANA_PASSWORD, ANA, app);
    }

    /** Home in Madrid once the app has logged Ana in by itself with her saved login. */
    protected HomeActivity homeLoggedIn() {
        savedLogin();
        HomeActivity home = homeInMadrid();
        waitUntil("the automatic login", () -> AppConfig.getInstance().getUser() != null);
        settle();
        return home;
    }

    /** Ana logs in on the login screen: her email and password, "Iniciar", until the screen closes. */
    protected static void logInAsAna(Activity login) {
        type(login, R.id.email_edit, ANA);
        type(login, R.id.password_edit, ANA_PASSWORD);
        click(login.findViewById(R.id.iniciar));
        waitUntil("the login screen to close", login::isFinishing);
    }

    /** The preferences where the app keeps the city, the login and the settings. */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
    }

    /** Types the text into the screen's view. */
    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The text that the screen's view shows. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the alert showing, or null. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Waits until no progress dialog shows: the screen's requests have finished. */
    protected static void waitForRequests() {
        waitUntil("the requests", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MyProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The shown button with this text (the buttons handled in XML have no id). */
    protected static View button(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), Button.class, text);
        assertNotNull(text, found);
        return found;
    }

    /** The shown view of the type with this text, in v or below it, or null. */
    protected static View find(View v, Class<? extends TextView> type, String text) {
        if (type.isInstance(v) && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the app told A4S of a new customer's registration. */
    protected static boolean registrationLeadTracked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("A4S")) {
            if (item.type == Log.DEBUG && item.msg.equals("trackLead Customer registered=YES")) {
                return true;
            }
        }
        return false;
    }
}
