/*
 * Hosts the city list screen. It forces a Spanish locale, inflates the search layout with its
 * toolbar, and reads two optional boolean extras, "cercanas" and "todas", from the launching
 * intent. It then adds a CiudadesFragment built from those flags. Selecting the settings menu item
 * opens ConfigurarUbicacionActivity.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.CiudadesFragment;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;

import java.util.Locale;

public class CiudadesActivity extends MyFragmentActivityExtended {

	ImageButton back;
	boolean cercanasfromresult = false;
	boolean todasfromresult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String languageToLoad  = "es"; // forced UI language
	    Locale locale = new Locale(languageToLoad);

	    // The default locale and the resource configuration are switched before setContentView and
	    // before any getString call, so the layout and the action bar title resolve Spanish
	    // resources.
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;

	    this.getResources().updateConfiguration(config,
	            this.getResources().getDisplayMetrics());
		setContentView(R.layout.buscador_activity_layout);
		Toolbar tb = (Toolbar) findViewById(R.id.homeNavbarLayout);
		setSupportActionBar(tb);

		configureActionBar(getString(R.string.menu_labelCity), false, R.menu.actionbarmenu_ciudades, null);

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTrans = fragManager.beginTransaction();

		try {
			// getExtras() returns null when the activity is started without extras, and the catch
			// then leaves the flag false. A missing key also yields false through getBoolean's
			// default.
			cercanasfromresult = getIntent().getExtras().getBoolean("cercanas");
		} catch (Exception e) {
			cercanasfromresult = false;
		}

		try {
			todasfromresult = getIntent().getExtras().getBoolean("todas");
		} catch (Exception e) {
			todasfromresult = false;
		}

		// Both flags are read before the fragment is created, because newInstance takes them as
		// arguments.
		fragTrans.add(R.id.searchFrameLayout, CiudadesFragment.newInstance(cercanasfromresult, todasfromresult)).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// Returning true marks the cities_settings item as handled after the settings screen opens
		// with a slide-in from the right. Every other item is passed to the superclass.
		if (item.getItemId() == R.id.cities_settings) {
			Intent intent;
            intent = new Intent(this, ConfigurarUbicacionActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			res= true;
		} else {
			res = (super.onOptionsItemSelected(item));
		}
		return res;
	}
}
