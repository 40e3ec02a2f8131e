/*
 * Base activity built on SMBaseActivity. Each resume activates Facebook app events, logs
 * signing-key hashes and calls A4S startActivity; each pause calls stopActivity. When AppConfig
 * has no location, a resume starts a Localizator whose listener saves each fix into AppConfig and
 * fires its change callbacks. configureActionBar sets up the custom navbar (title or logo,
 * margins, up button, category icon) and stores the menu resource that onCreateOptionsMenu
 * inflates after the invalidate call.
 */
package com.jalvetix.jalvetix.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ad4screen.sdk.A4S;
import com.facebook.AppEventsLogger;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.melvarel.sdk.SMBaseActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MyFragmentActivityExtended extends SMBaseActivity{

	Localizator localizator;
	boolean isoutside = false;
	private Integer currentMenu = R.menu.actionbarmenu;
	private A4S mA4S;


	/**
	 * Returns true when the top activity of the first running task belongs to another package.
	 * Returns false when no task comes back or when this app is in front.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mA4S = getA4S();

	}

	/**
	 * A non-empty title shows the text view and hides the logo. A null or empty title shows the
	 * logo instead.
	 */
	public void setTitle(String title) {
		if (title != null && !title.equals("")) {
			findViewById(R.id.home_navbar_title).setVisibility(View.VISIBLE);
			findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
			((RobotoTextView) findViewById(R.id.home_navbar_title)).setText(title);
		} else {
			findViewById(R.id.home_navbar_title).setVisibility(View.GONE);
			findViewById(R.id.home_navbar_logo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {

		// No lookup starts once a location is stored, so after the first fix later resumes skip
		// this.
		if(AppConfig.getInstance().getLocation() == null){
			getLocation();
		}

		AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));

		try{
			AppConfig.getInstance().isFacebookInstalled(MyFragmentActivityExtended.this);
		} catch(Exception ex){

		}

		// Logs a Base64 SHA digest of each signing certificate under the tag "KeyHash:". Lookup
		// failures are ignored.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {
		}

		isoutside = false;
		super.onResume();
		// A4S tracking starts after super.onResume. onPause stops it after super.onPause.
		getA4S().startActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getA4S().stopActivity(this);
	}

	private void getLocation(){
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		// When neither GPS nor network is enabled, nothing starts and the location stays null, so
		// the next resume tries again.
		if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
			localizator = new Localizator(this);
			try {
				localizator.localizate(new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}
					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {
						// Localizator also calls this with "ALL" and "TIMEOUT". The listener
						// therefore unregisters itself on timeout or when no provider is
						// available.
						manager.removeUpdates(this);
					}
					@Override
					public void onLocationChanged(Location location) {
						AppConfig.getInstance().setLocation(location);
						// Only the location callback is null-checked. If the provider callback is
						// null, the exception is caught here and printed.
						if(AppConfig.getInstance().getLocationChanged() != null){
							try {
								AppConfig.getInstance().getLocationChanged().onChanged();										
								AppConfig.getInstance().getProviderChanged().onChanged();
							} catch (Exception eio) {																			
								eio.printStackTrace();																		
							}															

						}

					}
				});
			} catch (Exception e) {
			}
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference does not unregister the listener. Updates keep arriving until a
        // disabled or timeout callback removes them.
        localizator = null;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {        
    	localizator = null;
        super.onStop();

    }

    @Override
    public void onNewIntent(Intent newIntent) {
    	super.onNewIntent(newIntent);
    	// Replaces the stored intent, so later getIntent calls return the newest one.
    	setIntent(newIntent);
    }

	/**
	 * Fetches A4S for this activity again on every call and caches it in mA4S.
	 */
	public A4S getA4S() {
		mA4S = A4S.get(this);
		return mA4S;
	}

	/**
	 * Throws IllegalStateException when no support action bar exists.
	 */
	public void configureActionBar(String title, boolean backButton, Integer menu, String titleIcon) {
		if (getSupportActionBar() == null)
			throw new IllegalStateException("Action bar NOT CONFIGURED!!");

		setTitle(title);
		currentMenu = menu;

		// A null menu reserves one action-button width of right margin in the custom navbar.
		if (menu == null) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(R.id.navbar_custom_layout)
					.getLayoutParams();
			lp.rightMargin = (int) getResources().getDimension(R.dimen.abc_action_button_min_width_material);
		}
		// Makes the action bar call onCreateOptionsMenu again, which now uses the updated
		// currentMenu.
		getSupportActionBar().invalidateOptionsMenu();
		// Without a back button, the same width is reserved on the left and the home/up affordance
		// is turned off.
		if (!backButton) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(R.id.navbar_custom_layout)
					.getLayoutParams();
			lp.leftMargin = (int) getResources().getDimension(R.dimen.abc_action_button_min_width_material);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		ImageView categoryIcon = (ImageView) findViewById(R.id.home_navbar_category_icon);
		if (titleIcon != null && !titleIcon.equals("")) {
			GrpImageLoader.loadUrlOnImageView(categoryIcon, titleIcon, 0, this);
			categoryIcon.setVisibility(View.VISIBLE);
		} else
			categoryIcon.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no menu resource, it returns true without inflating, so the action bar shows no
		// items.
		if (currentMenu == null)
			return true;
		getMenuInflater().inflate(currentMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
