/*
 * Sets up process-wide services when the application starts: Crashlytics, AppsFlyer settings,
 * MelvarelController, Universal Image Loader and a Google Tag Manager container. Analytics
 * trackers are built lazily, one per TrackerName, and cached. Once the container loads, a
 * function-call callback reads the tag name as a command to show an alert, open a URL or store a
 * promo code. The device signs in to AppConfig as "DEVID" plus the advertising id, which is cached
 * in SharedPreferences or fetched in the background.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.utils.GrpCategoryPushCallback;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.melvarel.MelvarelController;
import com.jalvetix.ui.activities.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class JalvetixApplication extends MyApplication {

    public static GrpCategoryPushCallback categoryCallback;

    /**
     * Caches one tracker per name; getTracker is synchronized because it checks and fills this
     * map.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * The first call for a name builds the tracker: APP_TRACKER from a string resource id,
     * GLOBAL_TRACKER from global_tracker.xml, and any other name from ecommerce_tracker.xml. Later
     * calls return the cached instance. The logger is set to verbose each time a tracker is
     * created.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(getString(R.string.ganalyctics))

                    : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker)
                    : analytics.newTracker(R.xml.ecommerce_tracker);
            mTrackers.put(trackerId, t);

            final GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);// debug

        }
        return mTrackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // Installed in attachBaseContext so that secondary dex files are loaded before any of
        // their classes are needed.
        MultiDex.install(this);

    }

    @Override
    public void onApplicationCreate() {

        super.onApplicationCreate();
        Fabric.with(this, new Crashlytics());


        AppsFlyerLib.setAppsFlyerKey(getResources().getString(R.string.apps_flyer_id));
        // EUR matches the currency that GraciasActivity reports with each purchase.
        AppsFlyerLib.setCurrencyCode("EUR");
        AppsFlyerLib.setUseHTTPFalback(true);

        MelvarelController.getInstance().init(this);


        //Universal Image Loader
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Clears the target view before each load, so a reused view does not briefly show its
        // previous image.
        builder.resetViewBeforeLoading(true);


        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(builder.build())
                .build();
        ImageLoader.getInstance().init(config);


        initContainer();

    }

    /**
     * Loads the tag container, preferring a fresh network copy and falling back to the bundled
     * default raw resource. It pushes the website id onto the data layer and registers the command
     * callback once the container is ready. It ends by starting advertising id sign-in.
     */
    public void initContainer() {


        //GTM
        TagManager tagManager = TagManager.getInstance(this);

        tagManager.setVerboseLoggingEnabled(true);

        tagManager.getDataLayer().push("true", true);
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferFresh("GTM-XXXXXX", R.raw.gtm_default_container);
        Log.e("tagmanager", "website start");
        tagManager.getDataLayer().push("websiteId", getResources().getInteger(R.integer.website_id));
        Log.e("tagmanager", "website end");

        // The callback runs when the container is ready or after two seconds, whichever comes
        // first.
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {

            @Override
            public void onResult(ContainerHolder containerHolder) {
                // Requests a newer container while the current one is used at once.
                containerHolder.refresh();


                // Stored in the shared holder so that other code can reach the loaded container.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                Container container = containerHolder.getContainer();


                // Register custom call back

                container.registerFunctionCallTagCallback("function", new Container.FunctionCallTagCallback() {

                    // The command is the text after the first occurrence of its keyword, with
                    // double-quoted parts removed. For example, alert Hello "x" becomes the
                    // message " Hello ". Keywords are checked in the order alert, openUrl,
                    // applyPromocode, so a name containing several keywords uses the first.
                    @Override
                    public void execute(String name, Map<String, Object> params) {
                        // Strips quoted arguments from the function call name
                        String quotedRegex = "\"(?:\\\\\"|[^\"])*?\"";
                        if (name != null && !name.equalsIgnoreCase("")) {
                            if (name.contains("alert")) {
                                String mensaje = name.split("alert")[1];
                                mensaje = mensaje.replaceAll(quotedRegex, "");
                                // A dialog needs an activity context, so it is built on the home
                                // activity held by AppConfig.
                                new AlertDialog.Builder(AppConfig.getInstance().getHomeActivity())
                                        .setMessage(mensaje)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        })
                                        .show();
                            } else if (name.contains("openUrl")) {
                                String murl = name.split("openUrl")[1];
                                murl = murl.replaceAll(quotedRegex, "");
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(murl));
                                // Started from the application context, so a new task is required
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);

                            } else if (name.contains("applyPromocode")) {
                                // Kept in the static promocode field for later reading; nothing is
                                // applied here.
                                promocode = name.split("applyPromocode")[1];
                                promocode = promocode.replaceAll(quotedRegex, "");
                            }

                        }
                    }

                });

            }
        }, 2, TimeUnit.SECONDS);


        //GET AID
        trackGoogleAID();
    }

    private void trackGoogleAID() {

        //Obtenemos la preferencia
        SharedPreferences pref = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
        // A cached advertising id skips the background lookup. Either way, the user is signed in
        // as "DEVID" followed by the id, unless the lookup finds none.
        String id = pref.getString("googleAID", null);

        if (id != null) {
            AppConfig.getInstance().onUserSignIn(this, "DEVID" + id);
        } else {
            new getGoogleAID().execute();
        }

    }

    @Override
    public void onApplicationTerminate() {

        super.onApplicationTerminate();
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs in doInBackground. An IOException or an unavailable
     * or repairable Play Services error leaves the id null.
     */
    private class getGoogleAID extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo;
            String id = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(JalvetixApplication.this);
                id = adInfo.getId();
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            return id;
        }

        @Override
        protected void onPostExecute(String id) {
            super.onPostExecute(id);
            // Without an id (the lookup failed) the device is not signed in under a made-up one.
            if (id == null)
                return;
            // Caching the id lets later starts sign in without another background lookup.
            getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE).edit().putString("googleAID", id).commit();

            AppConfig.getInstance().onUserSignIn(JalvetixApplication.this, "DEVID" + id);

        }
    }


    /**
     * Screen name constants exposed as static fields.
     */
    public static String GAScreenJalvetix = "ScreenJalvetix";

    public static String GAScreenJalvetixClose = "ScreenJalvetixClose";
    public static String GAScreenJalvetixOpenApp = "ScreenJalvetixOpenApp";
    /**
     * Empty until an applyPromocode tag runs; shared process-wide and not cleared here.
     */
    public static String promocode = "";

    /**
     * Pushes one key and value onto the Tag Manager data layer for the given context; any context
     * can be used, since TagManager.getInstance works from any context.
     */
    public static void pushToTagManager(Context context, String key, String value) {

        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(key, value);

    }
}
