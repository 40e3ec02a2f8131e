/*
 * Configures the SMManager SDK at start-up according to the build type, and reports the current
 * user to it as login, update or logout events. init builds an SMSettings, lets the subclass fill
 * it, then starts the SDK and sets its icons, in-app messages and notification activity.
 * updateOrRegisterUser reads the user from AppConfig and hands it to updateUserData, which sends a
 * login event while a stored "first" flag is true and an update event otherwise. The flag lives in
 * the "Melvarel.Pref.group" preferences and is shared by the login callback, logout and
 * isFirstTime.
 */
package com.jalvetix.jalvetix.melvarel;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvetix.jalvetix.BuildConfig;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.utils.Utils;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.melvarel.MelvarelController;
import com.jalvetix.ui.activities.HomeActivity;
import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMClearCache;
import com.melvarel.sdk.SMEvent;
import com.melvarel.sdk.SMEventUserLogin;
import com.melvarel.sdk.SMEventUserLogout;
import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMRemoteMessageDisplayType;
import com.melvarel.sdk.SMSettings;

import java.util.Hashtable;

/**
 * Base for SMManager setup and user events. Subclasses provide setUpDebug and setUpRelease, and
 * getInstance returns the one shared MelvarelController.
 */
public abstract class MelvarelCtrl {

    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static MelvarelController melvarelInstance;

    public final static String TAG = MelvarelCtrl.class.getSimpleName();
    /**
     * Preferences file and key for the flag that decides whether the next user report is sent as a
     * login or as an update.
     */
    private static final String MELVAREL_PREF = "Melvarel.Pref.group";
    private static final String FIRST_TIME = "first";

    /**
     * The subclass hook runs before the refresh types are set below, so whatever setUpDebug or
     * setUpRelease puts in InAppMessageRefreshType or InAppContentRefreshType is overwritten.
     */
    public void init(Application app) {

        SMSettings settings = new SMSettings();
        // Any build type other than "release" (case ignored), such as "debug", takes the debug
        // path; the checks below use the same test.
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
            setUpDebug(settings);
        } else {
            setUpRelease(settings);
        }

        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
            settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
        } else {
            settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;
        }
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
            settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;
        } else {
            settings.InAppContentRefreshType = SMInAppRefreshType.Hourly;
        }

        settings.ClearCacheIntervalValue = SMClearCache.Week;
        settings.RemoteMessageDisplayType = SMRemoteMessageDisplayType.Notification;

        // The debug flag is set before start so the SDK starts with it already in place.
        SMManager.DEBUG = !BuildConfig.BUILD_TYPE.equalsIgnoreCase("release");
        SMManager.getInstance().start(settings, app);
        // Lollipop and later get the transparent white and blue icons; older versions use app_icon
        // for both the small and the large icon.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            SMManager.getInstance().setNotificationSmallIcon(R.drawable.ic_app_icon_trans_white);
            SMManager.getInstance().setNotificationLargeIcon(R.drawable.ic_app_icon_trans_blue);
        } else {
            SMManager.getInstance().setNotificationSmallIcon(R.drawable.app_icon);
            SMManager.getInstance().setNotificationLargeIcon(R.drawable.app_icon);
        }

		/*
         * Set up the In-App Message functionality
		 */
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
            SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Minutely);
        } else {
            SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Hourly);
        }

		/*
		 * Set up the notification behavior
		 */
        SMManager.NOTIFICATION_ACTIVITY = HomeActivity.class;
    }

    /**
     * Called from init on a fresh SMSettings before the SDK starts.
     */
    abstract protected void setUpDebug(SMSettings settings);

    abstract protected void setUpRelease(SMSettings settings);

    private void generateAtestNotification(Application app) {
        int mNotificationId = 001;
        NotificationManager mNotifyMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_app_icon_trans_white);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_app_icon_trans_blue));
        } else {
            mBuilder.setSmallIcon(R.drawable.app_icon);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.app_icon));
        }

// Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Creates the MelvarelController on the first call and returns that same object afterwards.
     */
    public static MelvarelCtrl getInstance() {
        if (melvarelInstance == null) {
            melvarelInstance = new MelvarelController();
        }
        return melvarelInstance;
    }

    /**
     * Collects user, store and device attributes into one table and sends them as a login event or
     * an update event, depending on the stored flag.
     */
    private void updateUserData(final Context context, final User user) {

        Hashtable<String, String> hash = new Hashtable<String, String>();

        // Each user field falls back to "undefined" when the user is null or the value is empty,
        // so a null user yields "undefined" for all six user keys.
        hash.put("user_name",
                user != null && !TextUtils.isEmpty(user.getName()) ? user.getName() : "undefined");


        hash.put("user_lastname", user != null && !TextUtils.isEmpty(user.getLastName()) ?
                user.getLastName() : "undefined");

        hash.put("user_mail", user != null && !TextUtils.isEmpty(user.getMail()) ?
                user.getMail() : "undefined");


        hash.put("USER_ID", user != null && !TextUtils.isEmpty(user.getId()) ?
                user.getId() : "undefined");


        hash.put("MAIL", user != null && !TextUtils.isEmpty(user.getMail()) ?
                user.getMail() : "undefined");


        hash.put("NAME", user != null && !TextUtils.isEmpty(user.getName()) ?
                user.getName() : "undefined");

        hash.put("user_country", "es");
        // The current store is read from AppConfig with this context, and its segment label
        // becomes the home city.
        hash.put("user_homecity", !TextUtils.isEmpty(AppConfig.getInstance().getCurrentStore(context).getSegmentLabel()) ?
                AppConfig.getInstance().getCurrentStore(context).getSegmentLabel() : "undefined");

        hash.put("DEVICE_OS", (!TextUtils.isEmpty(String.valueOf(Build.VERSION.SDK_INT)) ? String
                .valueOf(Build.VERSION.SDK_INT) : "undefined"));
        hash.put("DEVICE_SOURCE", "Android");
        hash.put("DEVICE_MODEL", Utils.getDeviceName());

        // The token key is added only when the SDK already holds a token; otherwise the table has
        // no DEVICE_TOKEN entry.
        if (context != null && !TextUtils.isEmpty(SMManager.getInstance().getGCMToken())) {
            hash.put("DEVICE_TOKEN", SMManager.getInstance().getGCMToken());
        }
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("release")) {
            hash.put("APP_VERSION", "7.1.6release");
        } else {
            hash.put("APP_VERSION", "7.1.6");
        }
        hash.put("LANG", "es");

        // A store id of "0" means no city
        hash.put("user_cityid", !TextUtils.isEmpty(String.valueOf(AppConfig.getInstance().getCurrentStore(context).getStoreId())) &&
                !AppConfig.getInstance().getCurrentStore(context).getStoreId().equalsIgnoreCase("0") ?
                AppConfig.getInstance().getCurrentStore(context).getStoreId() : "undefined");
        // Same rule as user_cityid: a store id of "12" is sent as is, while "0" or an empty id
        // becomes "undefined".
        hash.put("IDCITY", !TextUtils.isEmpty(String.valueOf(AppConfig.getInstance().getCurrentStore(context).getStoreId())) &&
                !AppConfig.getInstance().getCurrentStore(context).getStoreId().equalsIgnoreCase("0") ?
                AppConfig.getInstance().getCurrentStore(context).getStoreId() : "undefined");

        // The flag defaults to true, so the first report after install, or after logout, is a
        // login keyed by the user's mail.
        if (isFirstTime(context)) {
            hash.put("EventType", "login");
            SMEventUserLogin loginEvent = new SMEventUserLogin(user != null && !TextUtils.isEmpty(user.getMail()) ?
                    user.getMail() : "undefined", hash,
                    new SMCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // The flag is cleared before the nested call, and apply updates the
                            // in-memory preferences at once, so the nested call sees false and
                            // sends one update event instead of another login.
                            setFirstTime(false, context);
                            updateUserData(context, user);
                        }

                        @Override
                        public void onError(int errorCode, Exception exception) {
                            // A failed login keeps the flag true, so the next report tries the
                            // login again.
                            setFirstTime(true, context);
                        }
                    }
            );
            SMManager.getInstance().sendSMEvent(loginEvent);
        } else {
            // Update results are ignored; a failure is not retried and leaves the flag unchanged.
            hash.put("EventType", "update");
            SMEvent registerEvent = new SMEvent(hash, new SMCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(int errorCode, Exception exception) {
                }
            });
            SMManager.getInstance().sendSMEvent(registerEvent);
        }
    }

    /**
     * Shared by the login callback and logout; apply writes to disk in the background, but
     * isFirstTime sees the new value at once.
     */
    public static void setFirstTime(boolean frstTime, Context ctx) {
        final SharedPreferences settings = ctx.getSharedPreferences(MELVAREL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean(FIRST_TIME, frstTime);
        prefs.apply();
    }

    /**
     * With a null user nothing is sent and the flag stays as it is; otherwise the flag is reset
     * first, so the next report becomes a login.
     */
    public void logout(Context context, User user) {
        if (user != null) {
            setFirstTime(true, context);

            Hashtable<String, String> hash = new Hashtable<String, String>();
            String userMail = user.getMail();

            // Only a null mail becomes "undefined"; an empty string is sent as it is.
            hash.put("user_mail", null != userMail ? userMail : "undefined");
            hash.put("MAIL", null != userMail ? userMail : "undefined");

            SMEventUserLogout logoutEvent = new SMEventUserLogout(user.getMail(), hash,
                    new SMCallback() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onError(int errorCode, Exception exception) {
                        }
                    }
            );
            SMManager.getInstance().sendSMEvent(logoutEvent);
        }
    }

    /**
     * The user from AppConfig may be null; updateUserData then sends "undefined" for every user
     * field.
     */
    public void updateOrRegisterUser(Context ctx) {
        User u = AppConfig.getInstance().getUser();
        updateUserData(ctx, u);
    }

    /**
     * A missing value reads as true, so a device with no stored flag is treated as not yet logged
     * in.
     */
    private boolean isFirstTime(Context ctx) {
        final SharedPreferences settings = ctx.getSharedPreferences(MELVAREL_PREF,
                Context.MODE_PRIVATE);
        return settings.getBoolean(FIRST_TIME, true);
    }
}
