/*
 * Shows the category list in one fragment under a toolbar and leaves with a slide-out animation
 * from either the back key or the home arrow. While alive it stays registered in the
 * open-activities list held by AppConfig. BuscadorActivity finishes every activity in that list,
 * so this screen adds itself in onCreate and removes itself in onDestroy to keep the list matched
 * to live screens.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.CategoriesFragment;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;

public class AllCategoriesActivity extends MyFragmentActivityExtended {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalle_category_activity_layout);
		
		setSupportActionBar((Toolbar) findViewById(R.id.homeNavbarLayout));
		

		// Registered so a later search screen can finish this one; onDestroy removes the entry
		// again.
		AppConfig.getInstance().getOpenActivities().add(this);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// A recreated activity keeps the fragment it restores.
		if (savedInstanceState == null)
			transaction.add(R.id.categoryFrameLayout, new CategoriesFragment()).commit();

		configureActionBar(getString(R.string.categorias_title), true, R.menu.actionbarmenu, null);
		
		// The event name is "allOffers_" followed by the current store's segment label.
		AppConfig.getInstance().trackEvent(this, "allOffers_"+AppConfig.getInstance().getCurrentStore(this).getSegmentLabel());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
			    goBack();
			    break;
			case R.id.search:
				// No searchText extra is put, so getStringExtra in BuscadorActivity returns null
				// and the search fragment starts without text.
				Intent intent = new Intent(this, BuscadorActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * overridePendingTransition is called after finish so it replaces the default exit animation.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so the shared list never holds a destroyed activity.
		AppConfig.getInstance().getOpenActivities().remove(this);
		super.onDestroy();
	}
	
}
