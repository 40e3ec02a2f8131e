/*
 * Shows one Category, passed in the "category" extra, by hosting DetalleCategoryFragment below a
 * toolbar titled with the category name. Each creation sends an Etur view event for the category,
 * and each resume reports a screen name to A4S. The toolbar icon URL is built from a base URL
 * string, the screen density type and the category id. The activity is in AppConfig's
 * open-activities list from onCreate until onDestroy, and the home button and back key close it
 * with the same slide-out animation.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.fragments.DetalleCategoryFragment;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.classes.EventId;
import sylefen.android.classes.ItemType;

public class DetalleCategoriaActivity extends MyFragmentActivityExtended {
	
	private Category category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detalle_category_activity_layout);

		Toolbar toolbar = (Toolbar)findViewById(R.id.homeNavbarLayout);
		setSupportActionBar(toolbar);
		
		final EturUtils etur=new EturUtils();
 		
		// The extra must be present, because every later step reads the category's id or name.
		category = (Category) getIntent().getExtras().get("category");
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// The fragment gets this activity and the category; a recreated activity keeps the one it
		// restores. The view event below is tracked once per creation, not on each resume.
		if (savedInstanceState == null)
			fragmentTransaction
					.add(R.id.categoryFrameLayout, DetalleCategoryFragment.newInstance(this, category)).commit();
		
		
		// Etur (Category Detail View)
	    etur.trackEvent((category.getId()), ((MyApplication) getApplication()), getApplicationContext(), EventId.view, ItemType.category, 1);

		// The icon URL has the form base + "/" + density + "/" + id + ".png", so category 12 at
		// density "xhdpi" ends in "/xhdpi/12.png".
		configureActionBar(category.getName(), true, R.menu.actionbarmenu, getString(R.string.urlimagesdirectorio) +"/"+AppConfig.getInstance().getTypeDensityScreen(this)+"/" + category.getId()+".png");

		// Paired with the removal in onDestroy.
		AppConfig.getInstance().getOpenActivities().add(this);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result=true;
		
		// Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	
	    		// Same closing as onBackPressed: finish, then slide out to the right.
	    		this.finish();
	    		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	    		
	        	
	            break;
			case R.id.search:

				Intent intent = new Intent(DetalleCategoriaActivity.this,
						BuscadorActivity.class);
				intent.putExtra("animation", true);
				startActivity(intent);

				overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.nothing);
				break;
				
	        default:
	        	result=super.onOptionsItemSelected(item);

	        	break;
	            
	    }
		 
	    return result;
	    
	}
	
	
	@Override
	public void onResume() {

		// The A4S view name is set again on every resume, as "Offers_" followed by the lowercased
		// category name.
		super.onResume();
		
		// 4screen
		A4S.get(this).setView("Offers_"+category.getName().toLowerCase());

	
	}
	
	
	@Override
	public void onBackPressed() {
	
		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	
	}
	
	@Override
	public void onDestroy() {

		// Only removes the entry; unlike the deals map, it leaves the shared search result alone.
		AppConfig.getInstance().getOpenActivities().remove(this);
		super.onDestroy();
	
	}
}
