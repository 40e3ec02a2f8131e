/*
 * Shows either one deal or the current store's flash deals in a swipeable pager, and runs the
 * purchase flow for whichever deal is on screen. onCreate fills dataStore from DealsList and picks
 * the starting page by product id. It then wires a page listener that updates currentDeal,
 * refreshes the header, prices and buy bar through configureDeal and onclick, and asks that page's
 * fragment to reload after a short delay. The buy bar either opens CompraActivity once enough
 * multi-options are chosen or, for serviticket deals, runs CompraFree (after a login round trip if
 * no user is set) and opens the returned address. buildMultiOptions and DibujaMapa are public
 * helpers that expand a deal's options and plot its locations on the map field.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.fragmentAdapter.DealFragmentAdapter;
import com.jalvetix.jalvetix.ui.fragments.DetalleDealFragment;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.util.model.Loc;
import com.jalvetix.jalvetix.util.model.MultiOption;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.utils.TimeCalculator;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleDealActivity extends MyFragmentActivityExtended{
    /**
     * Set to the newest instance at the end of onCreate, so other code can reach the running
     * detail screen.
     */
    public static DetalleDealActivity mySelfActivity;
	/**
	 * Read from the "onlydeal" extra; when true the pager holds a single deal looked up by the
	 * "selectedDeal" extra, and touches are consumed so it cannot be swiped.
	 */
	public boolean onlydeal = false;
	public ViewPager vPager;
	DealFragmentAdapter dfAdapter;
	public ArrayList<View> optionViews = new ArrayList<View>();
	public Animation animin, animout, animdown;

	public RelativeLayout bottomlayout, footerlayout;
	public RelativeLayout layoutmapadetalle;
	public RelativeLayout contentMapaLayout;
	private LayoutInflater inflater;
	public RelativeLayout layoutcomprar;
	/**
	 * Deal the listeners and buttons act on, replaced on every page change; getCurrentDeal()
	 * instead reads dataStore at the pager's current position.
	 */
	public Deal currentDeal;
	public TimeCalculator tm = new TimeCalculator();
	public String description = "";
	boolean filtrados = false;
	RobotoTextView price, oldprice, discount;
	
	boolean bysku = false;
	Deal dealbysku;
	LatLng latLng;
	public GoogleMap mapa;
	/**
	 * Returned from the pager's touch listener; true consumes every touch, so swiping is blocked
	 * while it stays true.
	 */
	boolean SWIPEDISABLED = true;
	/**
	 * Backs the pager adapter, so a page position is also an index into this list.
	 */
	ArrayList<Deal> dataStore = new ArrayList<Deal>();
	/**
	 * Lets showNoPurchasableError show its dialog only once per activity instance; it is cleared
	 * after the first display.
	 */
	boolean noPurchasableError = true;
	int nu = 0;

	@Override
	public void onCreate(Bundle bun) {
		super.onCreate(bun);
		
		// Kept so uiHelper.onCreate can receive it at the end of this method.
		savedInstance = bun;
		
		setContentView(R.layout.detalledealmain);
        setSupportActionBar((Toolbar)findViewById(R.id.navbargraymenu));
		
		tm = new TimeCalculator();
		animin = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
		animout = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		animdown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		
		price = (RobotoTextView)findViewById(R.id.deal_pricedetalle);
		oldprice = (RobotoTextView)findViewById(R.id.deal_oldpricedetalle);
		discount = (RobotoTextView)findViewById(R.id.deal_discountdetalle);

		bottomlayout = (RelativeLayout)findViewById(R.id.bottomlayout);
		// 204 of 255 makes the bottom bar background about 80% opaque.
		bottomlayout.getBackground().setAlpha(204);

		if(getIntent() == null){
            finish();
        }
		onlydeal = getIntent().getBooleanExtra("onlydeal", false);
		filtrados = getIntent().getBooleanExtra("filtrados", false);
		description = getIntent().getStringExtra("description");
		if(description == null) description = "";
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; only ampliarbutton is taken from it here, and DibujaMapa gives
		// that button its click listener.
		layoutmapadetalle = (RelativeLayout) inflater.inflate(R.layout.mapdetall1, null);
		ampliarbutton = (ImageButton) layoutmapadetalle.findViewById(R.id.ampliarbutton);
        if(onlydeal){
            // The extra is turned into a string and used as the key into DealsList's deal map; the
            // list then has exactly one element.
            currentDeal = DealsList.getInstance().getDeals().get(getIntent().getExtras().get("selectedDeal").toString());
            dataStore.add(currentDeal);
        }else{
        	// Flash deals of the store AppConfig reports as current for this context.
        	dataStore = DealsList.getInstance().getFlashDealsFromStore( AppConfig.getInstance().getCurrentStore(this).getStoreId(), this);
        }
		
		// PRIMER DEAL SELECCIONADO
		vPager = (ViewPager)findViewById(R.id.dealviewpager);
		// Keeps one neighbouring page on each side alive, so the next fragment is usually built
		// before the user swipes to it.
		vPager.setOffscreenPageLimit(1);
		
		int currentItem = 0;
		
		if(!onlydeal){
			// The "id" extra chooses the opening page. It is compared case-insensitively with each
			// deal's product id; with ids [A, B, C] and id "b", currentItem becomes 1. With no
			// match the first deal and page 0 are kept.
			String id = getIntent().getStringExtra("id");
			if(id == null) id = "";
			
			if(dataStore == null) finish();
			if(dataStore.size() == 0) finish();
			
			try{
				currentDeal = dataStore.get(0);
				for(int x = 0; x < dataStore.size(); x++){
					if(dataStore.get(x).getProductId().equalsIgnoreCase(id)){
						currentItem = x;
						currentDeal = dataStore.get(x);
						break;
					}
				}
			}
			catch(Exception ex){
				currentItem = 0;
			}
		}
		if(onlydeal || bysku){
			vPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					return SWIPEDISABLED;
				}
			});
		}

		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				// Keeps currentDeal in step with the page, then rebuilds header, prices and buy
				// bar for it.
				currentDeal = dataStore.get(position);
				selected = true;
				configureDeal();
				onclick();
				
				// Hides and empties the map container and clears the map so the previous deal's
				// markers are not shown; if these views or the map are still null, the exception
				// is swallowed.
				try{
					contentMapaLayout.setVisibility(View.GONE);
					footerlayout.setVisibility(View.GONE);
					contentMapaLayout.removeAllViews();
					mapa.clear();
				}
				catch(Exception ex){
					
				}
				// The handler is created on the UI thread, so the fragment's recuperaInfo runs
				// there 200 ms after the page is selected.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						((DetalleDealFragment)dfAdapter.getItem(position)).recuperaInfo();
					}
				}, 200);
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});

		// Must run before configureDeal, because onclick is what assigns layoutcomprar and
		// configureDeal makes it visible.
		onclick();
		
		// A deal that cannot be configured, for example one with missing price data, closes the
		// screen.
		try{
			configureDeal();
		}
		catch(Exception ex){
			ex.printStackTrace();
			finish();
		}

        // Registered here and removed again in onDestroy.
        AppConfig.getInstance().getOpenActivities().add(this);
		
		dfAdapter = new DealFragmentAdapter(getSupportFragmentManager(), this, dataStore);
		vPager.setAdapter(dfAdapter);

		// Moving to a nonzero item makes the page listener run its setup. Item 0 is already
		// current, so the listener is not fired, and the block below repeats the same setup by
		// hand.
		vPager.setCurrentItem(currentItem);
		if(currentItem == 0){
			try{
				currentDeal = dataStore.get(0);
			}
			catch(Exception ex){
				finish();
			}
			selected = true;
			try{
				configureDeal();
			}
			catch(Exception ex){
				finish();
			}
			try{
				contentMapaLayout.setVisibility(View.GONE);
				footerlayout.setVisibility(View.GONE);
				contentMapaLayout.removeAllViews();
				mapa.clear();
			}
			catch(Exception ex){
				
			}
			
			Handler h = new Handler();
			// Same delayed reload as in the page listener, but a failure here closes the screen.
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					try{
						((DetalleDealFragment)dfAdapter.getItem(0)).recuperaInfo();
					}
					catch(Exception ex){
						finish();
					}
				}
			}, 200);
		}
		
        AppConfig.getInstance().shoppingActivitys.add(this);
		
		// The session callback ignores every state change; uiHelper forwards lifecycle calls and
		// dialog results to the Facebook SDK.
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {}};

			uiHelper = new UiLifecycleHelper(this, callback);
			uiHelper.onCreate(savedInstance);


			mySelfActivity = this;
	}
	
	Bundle savedInstance;
        public UiLifecycleHelper uiHelper;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			tiraenrere();
			break;
		}
		case R.id.search: {
            Intent intent = new Intent(DetalleDealActivity.this, BuscadorActivity.class);
            intent.putExtra("animation", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}

		}
		return result;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if(isApplicationSentToBackground(this)){
            intentService = new Intent(this,CheckService.class).putExtra("type", 1);
            startService(intentService);
			
			try{
				SharedPreferences sp = getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				String storeId = getCurrentDeal().getStore_id();
				if(storeId == null) storeId = AppConfig.getInstance().getCurrentStore(this).getStoreId();
				edit.putString("dealtopush", "DEAL/" + getCurrentDeal().getSku() + "/" + storeId);
				edit.commit();

			}
			catch(Exception ex){}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Holds the service intent started in onStop so onResume can stop that same service.
     */
    Intent intentService;

	/**
	 * Returns the deal's top-level multi-options plus, for every option that has second-level
	 * options, a hidden "related" multi-option holding copies of them. Each entry is sorted by its
	 * parent's index. Because Collections.sort is stable, a related entry follows its parent; two
	 * multi-options whose first has one option with sub-options give [M0, R0, M1]. It also
	 * recounts selectionneeded: one per top-level multi-option plus one for each that has any
	 * option with sub-options, here 3.
	 */
	public ArrayList<MultiOption> buildMultiOptions(){
		// Reset first because the second loop only adds to the counter.
		getCurrentDeal().setSelectionneeded(0);
		ArrayList<MultiOption> multiOptionsToSave = new ArrayList<MultiOption>();
		// The returned list shares the deal's MultiOption objects, so setSort below also changes
		// the deal's own entries.
		multiOptionsToSave.addAll(getCurrentDeal().getMultiOptions());
		
		for(int i =0; i< getCurrentDeal().getMultiOptions().size(); i++){
			MultiOption mSelected = getCurrentDeal().getMultiOptions().get(i);
			getCurrentDeal().getMultiOptions().get(i).setSort(i);
			for(int x=0; x < mSelected.getOptions().size(); x++){
				DefinitionMultiOption dfSelected = getCurrentDeal().getMultiOptions().get(i).getOptions().get(x);
				// SI UNA OPCION TIENE SUBOPCIONES
				if(dfSelected.getArraySegundoNivel().size() > 0){
					MultiOption tempOption = new MultiOption();
					tempOption.setSort(i);
					tempOption.setDefinitionMultiOptionPadre(dfSelected);
					tempOption.setIdpadre(mSelected.getId());
					tempOption.setOptions(new ArrayList<DefinitionMultiOption>());
					ArrayList<DefinitionMultiOption> arrayTemp = new ArrayList<DefinitionMultiOption>();
					tempOption.setTitle(dfSelected.getRelatedTitle());
					for(int z = 0; z < dfSelected.getArraySegundoNivel().size(); z++){
						// Only price, type, title, sku and parent are copied into the new
						// definition; other fields keep their defaults.
						DefinitionMultiOption dfCopy = new DefinitionMultiOption();
						dfCopy.setPrice(dfSelected.getArraySegundoNivel().get(z).getPrice());
						dfCopy.setType(dfSelected.getArraySegundoNivel().get(z).getType());
						dfCopy.setTitle(dfSelected.getArraySegundoNivel().get(z).getTitle());
						dfCopy.setSku(dfSelected.getArraySegundoNivel().get(z).getSku());
						dfCopy.setDefinitionMultiOptionPadre(dfSelected.getArraySegundoNivel().get(z).getDefinitionMultiOptionPadre());
						tempOption.getOptions().add(dfCopy);
						tempOption.setRelated(true);
						tempOption.setVisible(false);
					}
					multiOptionsToSave.add(tempOption);
				}
			}
			Collections.sort(multiOptionsToSave, new Comparator<MultiOption>(){
				public int compare(MultiOption mo1, MultiOption mo2) {
					return mo1.getSort().compareTo(mo2.getSort());
				}
			});
		}
		
		for(int i =0; i< getCurrentDeal().getMultiOptions().size(); i++){
			MultiOption mSelected = getCurrentDeal().getMultiOptions().get(i);
			getCurrentDeal().setSelectionneeded(getCurrentDeal().getSelectionneeded() + 1);
			for(int x=0; x < mSelected.getOptions().size(); x++){
				// Break so a multi-option adds at most one extra required selection, however many
				// of its options have sub-options.
				if(mSelected.getOptions().get(x).getArraySegundoNivel() != null && mSelected.getOptions().get(x).getArraySegundoNivel().size() > 0){
					getCurrentDeal().setSelectionneeded(getCurrentDeal().getSelectionneeded() + 1);
					break;
				}
			}
		}
		
		return multiOptionsToSave;
	}
	
	/**
	 * Clears the app-wide selected options, then shows title, prices and the hide-price rule for
	 * the deal. The bottom buy bar is hidden for multi-product deals and shown otherwise.
	 */
	private void configureDeal(){
        AppConfig.getInstance().setSelectedOptions(new ArrayList<DefinitionMultiOption>());

		// When bysku is set, the deal loaded by SKU always wins over the paged deal.
		if(bysku) currentDeal = dealbysku;
		setHeader(currentDeal.getTitle());
		configuraPrecios(currentDeal);
		// The hide-price flag is read through getCurrentDeal(), i.e. the deal at the pager's
		// position, not from currentDeal.
		configuraHidePrice(price, oldprice, discount);
		
		if(currentDeal.isMultiproducto()){
			bottomlayout.setVisibility(View.GONE);
		}
		else{
			bottomlayout.setVisibility(View.VISIBLE);
			layoutcomprar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // El segundo parametro lo podemos utilizar para otras cosas asi nos aseguramos de que el resultado de la otra actividad le corresponde a esta
	    if(requestCode == 1){
	        if(resultCode == 888){
	        	new CompraFree().execute(new Activity[0]);
	        }
	    }else{
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            uiHelper.onActivityResult(requestCode, resultCode, data,  new FacebookDialog.Callback() {
        	    @Override
        	    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
        	        Log.e("Activity", String.format("Error: %s", error.toString()));
        	    }

        	    @Override
        	    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        	        Log.i("Activity", "Success!");
        	    }
        	});
	    }
	}

    @Override
    public void onResume() {
        super.onResume();

		if(intentService != null){
            stopService(intentService);
        }

    }
	
	boolean selected;
	/**
	 * Adds a marker at the user's location when one is available, then a marker for each of the
	 * deal's geo locations, and frames the camera. With a user location the bounds cover only the
	 * user and the deal's main location with 50 px padding; without one they cover all markers
	 * with 15 px padding. A 480×200 px area is assumed.
	 */
	public void DibujaMapa(){
		ArrayList<MarkerOptions> arrayCord = new ArrayList<MarkerOptions>();
		MarkerOptions myMarker = new MarkerOptions();
		// Any failure reading the location or using the map skips the user marker and continues
		// with the deal markers.
		try{
			latLng = new LatLng(AppConfig.getInstance().getLocation().getLatitude(), AppConfig.getInstance().getLocation().getLongitude());
				MarkerOptions m = new MarkerOptions().position(latLng).snippet("me")
					.icon(
						BitmapDescriptorFactory.fromResource(R.drawable.icosituacion));
						mapa.addMarker(m);
			
			mapa.getUiSettings().setCompassEnabled(true);
			mapa.getUiSettings().setZoomControlsEnabled(true);

			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f));
			
			arrayCord.add(m);
			// myMarker becomes the user marker, which the bounds below start from.
			myMarker = arrayCord.get(0);
		}
		catch(Exception ex){
								
		}
		
		LatLng dealLatLng;
		for(int i = 0; i < currentDeal.getArrayGeoLocations().size(); i++){
			dealLatLng = new LatLng(currentDeal.getArrayGeoLocations().get(i).getLatitude(), currentDeal.getArrayGeoLocations().get(i).getLongitude());
			MarkerOptions mo = new MarkerOptions().position(dealLatLng)
					.snippet(currentDeal.getProductId())
					.icon(
					BitmapDescriptorFactory.fromResource(R.drawable.flecha));
					mapa.addMarker(mo);
			arrayCord.add(mo);
		}
		
		if(AppConfig.getInstance().getLocation() != null){
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
					builder.include(myMarker.getPosition());
					
				LatLng minLatlng = new LatLng(currentDeal.getLocation().getLatitude(), currentDeal.getLocation().getLongitude());
				builder.include(minLatlng);

			LatLngBounds bounds = builder.build();
			int padding = 50; 
			
			mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 480, 200, padding));
		}
		else{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
			for(MarkerOptions m : arrayCord){
				builder.include(m.getPosition());
			}
			
			LatLngBounds bounds = builder.build();
			int padding = 15;
			
			mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 480, 200, padding));
			// With a single marker the bounds collapse to a point, so a fixed zoom of 15 is
			// applied afterwards.
			if(arrayCord.size() == 1)	mapa.animateCamera(CameraUpdateFactory.zoomTo(15));
		}
		
		// Opens BigMapaActivity with the current deal, sliding it up from the bottom.
		ampliarbutton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DetalleDealActivity.this,BigMapaActivity.class);
				intent.putExtra("deal", currentDeal);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
			}			
		});
	}
	
	ImageButton ampliarbutton;
	ImageButton back;
	/**
	 * Deal at the pager's position. If the lookup fails the activity is finished and an empty Deal
	 * is returned, so callers always get a non-null object.
	 */
	public Deal getCurrentDeal(){
		Deal deal;
		try{
			deal = dataStore.get(vPager.getCurrentItem());
		}
		catch(Exception ex){
			finish();
			deal = new Deal();
		}
		
		return deal;
	}

	/**
	 * Writes special price, struck-through old price and discount percentage, each formatted by
	 * decimalFunction. An old price or discount that is null or the text "null" leaves its field
	 * empty. When both price texts are at most 4 characters, for example "5€" and "", the larger
	 * sizes 28/18/22 are used; a 6-character price such as "12,50€" selects 24/16/20.
	 */
	public void configuraPrecios(Deal d) {
    	  price.setText(
                  d.getPrices().getSpecialPrice() + this.getResources().getString(R.string.euro));
      	  price.setText(
      			AppConfig.getInstance().decimalFunction(d.getPrices().getSpecialPrice())+ this.getResources().getString(R.string.euro));
      	  
      	  if(d.getPrices().getPrice() != null && !d.getPrices().getPrice().equals("null") && !d.getPrices().getPrice().equals("null")) {
      		  oldprice.setText(
      			AppConfig.getInstance().decimalFunction(d.getPrices().getPrice())
      				+ this.getResources().getString(R.string.euro));
      		  // Strike-through is OR'ed into the existing paint flags so the other flags stay
      		  // unchanged.
      		  oldprice.setPaintFlags(oldprice.getPaintFlags()
                  | Paint.STRIKE_THRU_TEXT_FLAG);
      	  } else {
      		  oldprice.setText("");
      	  }

  		// DESCUENTO
  		if(d.getPrices().getDiscount() != null && !d.getPrices().getDiscount().equals("null") ) {
  			discount.setText(AppConfig.getInstance().decimalFunction(d.getPrices().getDiscount())
  					+ getResources().getString(R.string.percent));
        } else {
  			discount.setText("");
        }
      

		if(oldprice.getText().toString().length() <= 4 &&
              price.getText().toString().length() <= 4){
			price.setTextSize(28f);
			oldprice.setTextSize(18f);
			discount.setTextSize(22f);
		}else{
			price.setTextSize(24f);
			oldprice.setTextSize(16f);
			discount.setTextSize(20f);
		}
	}
	
    /**
     * A hide flag of "1" or "true" (any case) hides the old price and discount but leaves the
     * price as it is; any other value makes all three visible. A null flag would throw here.
     */
    private void configuraHidePrice(RobotoTextView price, RobotoTextView oldprice, RobotoTextView discount) {
    	if(getCurrentDeal().getHidePrice().equalsIgnoreCase("1") || getCurrentDeal().getHidePrice().equalsIgnoreCase("true")){
            oldprice.setVisibility(View.INVISIBLE);
            discount.setVisibility(View.INVISIBLE);
    	}else{
    		oldprice.setVisibility(View.VISIBLE);
            price.setVisibility(View.VISIBLE);
            discount.setVisibility(View.VISIBLE);
    	}
    }

	public void setHeader(String string) {
		configureActionBar(string, true, R.menu.actionbarmenu, null);
	}

    /**
     * The dialog text defaults to the deal's own no-purchasable message. If the container's
     * "error_messages" JSON has a key equal to the deal's no-purchasable code, that entry replaces
     * it; for code "X" with {"X":"..."}, the container text is shown.
     */
    public void showNoPurchasableError() {

        if(noPurchasableError) {
            String errorMessages = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) getApplicationContext()).getContainer().getString("error_messages");

            String msg = getCurrentDeal().getNoPurchasableMessage();

            try {
                JSONObject jsonObject = new JSONObject(errorMessages);
                if(jsonObject.has(getCurrentDeal().getNoPurchasableCode()))
                    msg = jsonObject.getString(getCurrentDeal().getNoPurchasableCode());
            } catch (JSONException ex) {
                //If an error happens when parsing the Container we continue with msg in the Deal
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).show();

            noPurchasableError = false;
        }
    }

    /**
     * Rebinds the buy bar for currentDeal. A purchasable deal gets a green bar labelled for
     * serviticket (flag "true" or ending in "1") or for normal purchase, and a click handler. A
     * null deal closes the screen. Any other deal gets the sold-out colour, no handler, and the
     * one-time error dialog.
     */
    public void onclick(){
		layoutcomprar = (RelativeLayout)findViewById(R.id.layoutcomprar);

		if(currentDeal != null && currentDeal.isPurchasable()) {
			layoutcomprar.setBackgroundColor(getResources().getColor(R.color.app_darkgreen));
			((RobotoTextView)findViewById(R.id.dealComprar)).setText(getResources().getString(currentDeal.getServiticket() != null && (currentDeal.getServiticket().equals("true") || currentDeal.getServiticket().endsWith("1")) ? R.string.serviticket_button_continuar : R.string.navbar_comprar));
			layoutcomprar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			if(currentDeal.getServiticket() != null && (currentDeal.getServiticket().equals("true") || currentDeal.getServiticket().endsWith("1"))){
	    				// A serviticket deal checks out directly when a user is logged in;
	    				// otherwise login is opened with request code 1 and onActivityResult
	    				// resumes the checkout.
	    				if(AppConfig.getInstance().getUser() != null){
	    					new CompraFree().execute(new Activity[0]);
	    				}else{
	        				Intent intent = new Intent(DetalleDealActivity.this,IdentificateActivity.class);
	        				startActivityForResult(intent, 1);
	    				}
	    			}else{
	    				Intent intento = new Intent(DetalleDealActivity.this,CompraActivity.class);
	
	    				// Se pasan las opciones seleccionadas al Deal
	    				try{
	    					// The app-wide selections are stored on the deal before it is passed
	    					// on; a failure keeps the deal's previous selections.
	    					currentDeal.setSelectedDefinitions(AppConfig.getInstance().getSelectedOptions());
	    				}catch(Exception e){
	    					
	    				}

	    				intento.putExtra("deal", currentDeal);
	    
	    				// && binds tighter than ||, so this passes when the multi-option list is
	    				// non-null and empty, or when the number of chosen definitions equals
	    				// selectionneeded; with 3 needed and 2 chosen the error is shown instead.
	    				if(currentDeal.getMultiOptions() != null && currentDeal.getMultiOptions().size() == 0 || currentDeal.getSelectedDefinitions().size() == getCurrentDeal().getSelectionneeded()){
	    					startActivity(intento);
	    					overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
	    				}
	    				else{
	                        AppConfig.getInstance().showError(DetalleDealActivity.this, getResources().getString(R.string.error_multioptionsNoSeleccionado));
	    				}
	    			}
				}
			});
		}else if (currentDeal == null){
            finish();
        }else{
			layoutcomprar.setBackgroundColor(getResources().getColor(R.color.sold_out));
			layoutcomprar.setOnClickListener(null);
			RobotoTextView comprar = (RobotoTextView)findViewById(R.id.dealComprar);
			comprar.setText(getResources().getString(R.string.sold_out));

            showNoPurchasableError();
		}
	}

    @Override
    public void onBackPressed(){
		tiraenrere();
	}
	
	/**
	 * Clears the selections held on the DealsList copy of the deal, found by product id, ignoring
	 * any failure, then closes with a slide out to the right.
	 */
	public void tiraenrere(){
		try{
			DealsList.getInstance().getDealById(currentDeal.getProductId()).getSelectedDefinitions().clear();
		}
		catch(Exception e){
			
		}
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	@Override
	protected void onDestroy() {
		try{ AppConfig.getInstance().getOpenActivities().remove(this); }catch(Exception e){}
		super.onDestroy();

		if(getCurrentDeal() != null && getCurrentDeal().getMultiOptions() != null){
			for(int i =0; i< getCurrentDeal().getMultiOptions().size(); i++){
				for(int x=0; x < getCurrentDeal().getMultiOptions().get(i).getOptions().size(); x++){
					getCurrentDeal().getMultiOptions().get(i).getOptions().get(x).setSelected(false);
				}
			}
		}
    }
	
	/**
	 * Serviticket checkout. The UI thread shows a non-cancelable progress dialog and reads the
	 * payment method resource; the background call to WSManager returns either an address or an
	 * error message, and the result is handled back on the UI thread.
	 */
	public class CompraFree extends AsyncTask<Activity, Void, String> {
		MyProgressDialog dialog;
        boolean error = false;
        String payment_method = "";

        @Override
        public void onPreExecute() {
            dialog = new MyProgressDialog(DetalleDealActivity.this, false);
            dialog.cancel = false;
			dialog.setCancelable(false);
	    	dialog.mostra();

            payment_method = getResources().getString(R.string.payment_method);
        }

        @Override
        protected String doInBackground(Activity... params) {
        	String s = "";

        	try {
				s = WSManager.getInstance().checkoutServiticket(currentDeal, payment_method, DetalleDealActivity.this);
			} catch (IOException e) {
                error = true;
                s = e.getMessage();

            }catch (JSONException e) {
                error = true;
                s = e.getMessage();

			}catch (NetworkException e) {
                error = true;
                s = e.getMessage();

			}catch (GrpApiException e) {
                error = true;
                // For this exception the message comes from its er field, not from the exception
                // itself.
                s = e.er.getMessage();

			}

            return s;
        }

        @Override
        protected void onPostExecute(String res) {
            if (dialog != null)
                dialog.amaga();

			// A null result is reported as a network error. A result without the error flag is
			// opened as a URI with ACTION_VIEW; otherwise the text is shown as the error message.
			if (res == null) {
                AppConfig.getInstance().showError(DetalleDealActivity.this, getString(R.string.error_networkerror));
            }
            else if (error == false) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(res));
                startActivity(i);
            } else {
                AppConfig.getInstance().showError(DetalleDealActivity.this, res);
            }
        }
    }
}
