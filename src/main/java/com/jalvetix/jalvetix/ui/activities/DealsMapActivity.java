/*
 * Shows on a map the deals that have a location, taken from the "searchResult" intent extra or, if
 * that extra is absent, from the search result held by the AppConfig singleton. The filtered list
 * goes to DealsMapFragment only on first creation, so a recreated activity keeps its restored
 * fragment. While alive the activity sits in AppConfig's open-activities list, and on destroy it
 * leaves that list and clears the shared search result. The toolbar home button and the back key
 * both run goBack, while the search item opens BuscadorActivity.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.DealsMapFragment;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

public class DealsMapActivity extends MyFragmentActivityExtended {

	private ArrayList<Deal> deals;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buscador_activity_layout);

		Toolbar toolbar = (Toolbar)findViewById(R.id.homeNavbarLayout);
		setSupportActionBar(toolbar);

		configureActionBar(this.getString(R.string.deals_mapBackTitle), true, R.menu.actionbarmenu, null);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


		// An extra passed in the intent takes precedence over the result stored in AppConfig.
		if (getIntent().getExtras().containsKey("searchResult")) {
			
			deals = new ArrayList<Deal>();
			 
			// The extra must hold an ArrayList of Deal, since it is cast without a check.
			for (Deal d : (ArrayList<Deal>) getIntent().getExtras().get("searchResult")) {
				 // Deals without a location cannot be placed on the map, so 5 results with 2
				 // lacking a location leave 3 markers.
				 if (d.getLocation()!=null) {
					 deals.add(d);
				 }
			 }
			
			// When no deal has a location the activity asks to close.
			if (deals.size()==0) {
				finish();
			}
			
			if (savedInstanceState == null) fragmentTransaction.add(R.id.searchFrameLayout, DealsMapFragment.newInstance(deals)).commit();
			
			
		}else if (AppConfig.getInstance().getSearchResult()!=null) {
			 
			 deals = new ArrayList<Deal>();
			 
			 for (Deal d : AppConfig.getInstance().getSearchResult()) {
				 if (d.getLocation()!=null) {
					 deals.add(d);
				 }
			 }
			 
			 if (deals.size()==0) {
				finish();
			 }
			 
			 
			 if (savedInstanceState == null) fragmentTransaction.add(R.id.searchFrameLayout, DealsMapFragment.newInstance(deals)).commit();
			 
		}
		

		// Paired with the removal in onDestroy.
		AppConfig.getInstance().getOpenActivities().add(this);


	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result=true;
		
		// Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
				
				goBack();
	            break;
	            
	        case R.id.search:
				
				Intent intent = new Intent(DealsMapActivity.this, BuscadorActivity.class);
				intent.putExtra("animation", true);
				startActivity(intent);
				
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
	        	
	        	break;
	            

	        default:
	        	result=super.onOptionsItemSelected(item);

	        	break;
	            
	    }
		 
	    return result;
	    
	}
	
	public void goBack(){
	
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the content view's window token before closing, so it
		// does not stay open over the previous screen.
		inputMethodManager.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);
		
		this.finish();
		// Set after finish so the closing uses the slide-out-to-right animation.
		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	
		
	}
	
	@Override
	public void onBackPressed() {
	
		goBack();
	
	}
	
	@Override
	public void onDestroy() {

		AppConfig.getInstance().getOpenActivities().remove(this);
		//una vez destruido borramos la lista de resultados
		AppConfig.getInstance().setSearchResult(null);
		
		super.onDestroy();
	
	}
	

}
