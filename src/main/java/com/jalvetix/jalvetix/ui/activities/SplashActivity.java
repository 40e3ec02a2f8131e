/*
 * Startup screen that picks the user's store before opening HomeActivity. onCreate loads
 * configuration and then either asks for fine location permission or goes straight to
 * geolocGranted or doAutoLogin. Location events, provider checks and permission answers all end in
 * doAutoLogin, which runs its body once, refreshes the cached store list from the server when it
 * is more than a day old or empty, and then calls operarCiudades. operarCiudades decides, from
 * nearby stores and saved settings, whether to open the main app, show a chooser dialog or open
 * CiudadesActivity for a full list. The boolean fields guard against running each of these steps
 * more than once.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.net.StoresTask;
import com.jalvetix.jalvetix.ui.adapters.SeleccionaCiudadAdapter;
import com.jalvetix.jalvetix.util.exceptions.JalvetixAppException;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.CiudadComparatorByLocation;
import com.jalvetix.jalvetix.utils.Localizator;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class SplashActivity extends Activity implements StoresTask.StoresTaskListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final static int MY_PERMISSIONS_REQUEST_GPS = 15;
    LocationManager manager;

    boolean justOnce   = false;
    boolean justOneStart = false;
    /**
     * Cleared on the first doAutoLogin call so the store loading and selection run only once, even
     * though several callbacks call doAutoLogin.
     */
    boolean oneautologin = true;
    boolean oneCountryAlert = false;
    boolean locationchanaged = false;
    boolean didAutoLogin = false;

	
	boolean ciudadesAbiertas = false;
	/**
	 * Upper bound compared against Store.getDistance() when filtering nearby stores.
	 */
	Integer DISTANCEOFFSET= 10; 
    
    private EturUtils etur;
   
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 setContentView(R.layout.main);
		 
		 etur = new EturUtils();
		 

		 

		 AppConfig.getInstance().fillHashMap();
  	   try {
			// An IOException while loading properties is ignored and startup goes on.
			AppConfig.getInstance().loadProperties(SplashActivity.this);
		} catch (IOException e) {
		}
       
		 // The screen density type is stored on WSManager before any request is made.
		 WSManager.getInstance().typeFolder = AppConfig.getInstance().getTypeDensityScreen(this);
       
       
			

		   int permissionCheck = ContextCompat.checkSelfPermission(this,
				   Manifest.permission.ACCESS_FINE_LOCATION);
		   if (permissionCheck!= PackageManager.PERMISSION_GRANTED){
			   if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					   Manifest.permission.ACCESS_FINE_LOCATION)){
				   // The answer arrives in onRequestPermissionsResult, which then continues
				   // startup.
				   ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						   MY_PERMISSIONS_REQUEST_GPS);
			   }else{
                   // When the system says a rationale should be shown, startup continues without
                   // location.
                   doAutoLogin();
			   }

		   }else{
			   //case geoloc granted

               geolocGranted();

		   }
	}

	private void geolocGranted(){
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		 // The country is saved before localization starts, and is read back in initMainApp
		 // through loadSavedCountry.
		 AppConfig.getInstance().saveCountry(this);
         Localizator localizator = new Localizator(this);

             try {
                 localizator.localizate(new LocationListener() {
                     public void onProviderDisabled(String provider) {
                         // Calling doAutoLogin here is harmless if it already ran, since
                         // oneautologin lets its body run only once.
                         if (!locationchanaged || !didAutoLogin)
                             doAutoLogin();
                     }

                     public void onProviderEnabled(String provider) {
                     }

                     public void onStatusChanged(String provider, int status, Bundle extras) {
                         locationchanaged = true;
                     }


                     public void onLocationChanged(Location location) {

                         AppConfig.getInstance().setLocation(location);
                         // The coordinates are sent to the tag manager as "latitude longitude",
                         // separated by one space.
                         JalvetixApplication.pushToTagManager(SplashActivity.this, "gpsLocation", location.getLatitude() + " " + location.getLongitude());
                         doAutoLogin();
                         locationchanaged=true;

                     }


                 });
             } catch (JalvetixAppException e) {

                 doAutoLogin();

             }
             // With neither GPS nor network enabled no fix can come, so startup goes on right away
             // instead of waiting for the listener.
             if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                     && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                     ) {

                 doAutoLogin();

             }
	}
	
    protected void onNewIntent(Intent intent) {
    	
    	super.onNewIntent(intent);
    	// Replacing the intent lets onResume read extras from the newest launch.
    	setIntent(intent);
    	
    	
    }
    
    
    protected void onResume()
    {
         super.onResume();
         
         //AD4PUSH
         A4S.get(this).startActivity(this);
         if (getIntent().getExtras() != null) {
           
        	 try {
                 // If the extras lack the push payload bundle, message is null and the resulting
                 // exception is caught and ignored.
                 Bundle message = getIntent().getExtras().getBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD");

                 Iterator<String> keys = message.keySet().iterator();
                 while (keys.hasNext())
                 {
                     keys.next().toString();
                 }
              
        	 } catch (Exception e) {
             
        	 }
         }
         // Push notifications stay locked during startup; initMainApp unlocks them just before
         // leaving.
         A4S.get(this).setPushNotificationLocked(true);
         
    }
    
    public void doAutoLogin()
    {
    	//generar dialogos
    	//ciudad cargar
    	  
    	didAutoLogin = true;
    	
    	if (oneautologin)
    	{
    	
    		justOnce = true;
    		
    		oneautologin = false;
    		
    		// The default of 0 makes the age check pass on first run, so stores are always fetched
    		// then.
    		long lastUpdate = getSharedPreferences("update_times", Context.MODE_PRIVATE).getLong("stores_update", 0);
    		ArrayList<Store> stores = DbHelper.readStores(this);
    		if (new Date().getTime() - lastUpdate > ONE_DAY_MILIS || stores == null || stores.size()==0){
    			// StoresTask reports back through onLoadComplete, which records the time and then
    			// calls operarCiudades.
    			new StoresTask(this, this, getResources().getInteger(R.integer.website_id)).execute("");
    		}else{
    			operarCiudades();
    		}
    	}
    }
    
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
     */
    private static long ONE_DAY_MILIS = 86400000;
	public void operarCiudades()
    {
    		ArrayList<Store> nearStores = new ArrayList<Store>();
    	// Read the stores from the local store 
    	ArrayList<Store> stores = DbHelper.readStores(this);
    		
    		//Filtrar las cercanas
    		
    		for (int i=0;i<stores.size();i++)
			{
				// Stores marked UNKNOWN_DISTANCE are excluded even if that value is within the
				// limit; for distances 3, 12 and 8 only 3 and 8 are kept.
				if (stores.get(i).getDistance()<=DISTANCEOFFSET && stores.get(i).getDistance()!=Store.UNKNOWN_DISTANCE)
				{
					nearStores.add(stores.get(i));
				}
			}
    		
    		//ordenar las cercanas
    		
    		Collections.sort(nearStores, new CiudadComparatorByLocation());
    
    		try {
				// The location branch is taken only when automatic location is enabled and a fix
				// has been stored; otherwise the manual branch runs.
				if (AppConfig.getInstance().getUtilizarLocalizacionAutomatica(this) && AppConfig.getInstance().getLocation()!=null)
				{
					//POR LOCALIZACION
					
					//COMPROBAMOS SI EXISTE ALGUNA CIUDAD CERCANA, nearStores.size==0 por ejemplo si el usuario vive fuera de espa√±a
					if (nearStores.size()==0)
					{
						// With no nearby store, the full list opens if nothing was chosen before,
						// shown by first-time state or an empty saved store id.
						if (AppConfig.getInstance().isFirstTime(getApplicationContext()) || AppConfig.getInstance().getCurrentStore(this).getStoreId().equals("")) //El usuario no tiene nada guardado
						{
							abrirCiudades("todas");
						}
						else
						{
							if (oneCountryAlert == false)
								initMainApp();
						}
					}
					else if (nearStores.size()==1)
					{	
						// A single nearby store equal to the saved one starts the app without
						// asking; a different one opens the chooser dialog.
						if (nearStores.get(0).equals(AppConfig.getInstance().getCurrentStore(this)))
						{
							
							AppConfig.getInstance().setCurrentStore(AppConfig.getInstance().getCurrentStore(this), this);
							initMainApp();
						}
						
						else
						{
							escogerCiudad(nearStores);
						}
					} 
					else if (nearStores.size()>1) 
					{
						if (AppConfig.getInstance().isFirstTime(getApplicationContext()))
						{
							// On first run with several nearby stores, the first after sorting is
							// chosen without asking.
							AppConfig.getInstance().setCurrentStore(nearStores.get(0), this);
							initMainApp();
						}
						else if (AppConfig.getInstance().getCurrentStore(this).getStoreId().equalsIgnoreCase(nearStores.get(0).getStoreId())) 
						{						 
							
							AppConfig.getInstance().setCurrentStore(AppConfig.getInstance().getCurrentStore(this), this);
							initMainApp();
						}
						else
						{
							escogerCiudad(nearStores);
						}
					}
				} 
				else //---------------------------------------------------------POR SELECCION MANUAL
				{
					//El usuario aun no ha escogido ninguna ciudad
					if (AppConfig.getInstance().isFirstTime(getApplicationContext()))
					{
						// A manual user with no saved store must choose one from the full list.
						abrirCiudades("todas");
					}
					else //el usuario ya eligio alguna ciudad
					{
						AppConfig.getInstance().setCurrentStore(AppConfig.getInstance().getCurrentStore(this), this);
						initMainApp();
					}
				}       
    		} catch (JalvetixAppException e1) {

				// Any JalvetixAppException from the settings lookups falls back to the full list.
				abrirCiudades("todas");

			}
    	
    }
    
    public void abrirCiudades(String tipo)
    {
    	// The ciudadesAbiertas flag lets only the first call open the list; later calls do
    	// nothing.
    	if (!ciudadesAbiertas)
    	{
    		Intent i = new Intent(SplashActivity.this, CiudadesActivity.class);
    		// A tipo other than "cercanas" or "todas" opens the list with no extra.
    		if(tipo.equalsIgnoreCase("cercanas"))
    		{
    			i.putExtra("cercanas", true);
    		} 
    		else if(tipo.equalsIgnoreCase("todas"))
    		{
    			i.putExtra("todas", true);
    		}
            // Request code 1 is the one onActivityResult handles.
            startActivityForResult(i,1);
    		overridePendingTransition(R.anim.slide_in_from_right,R.anim.nothing);
    		ciudadesAbiertas = true;
    	}
    }
    
    
    public void escogerCiudad(final ArrayList<Store> nearStores)
    {
		try {
			// The saved store is added to the caller's list when missing, so it can be picked in
			// the dialog too.
			if (!nearStores.contains(AppConfig.getInstance().getCurrentStore(this)))
			{
				if (oneCountryAlert == false)
					nearStores.add(AppConfig.getInstance().getCurrentStore(this));
			}
			
		
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selecciona_ciudad_dialog);
		// The dialog cannot be cancelled, so the user must pick a store or ask for the full list.
		dialog.setCancelable(false);
		ListView storesList = (ListView) dialog
				.findViewById(R.id.selecciona_list);

		storesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int index, long id) {
				// The index maps straight into nearStores because that same list is given to the
				// adapter below.
				AppConfig.getInstance().setCurrentStore(nearStores.get(index), SplashActivity.this);
				dialog.dismiss();
				initMainApp();
			}
		});

		RobotoButton mostrarTodas = (RobotoButton) dialog
				.findViewById(R.id.mostrar_todas);

		mostrarTodas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				abrirCiudades("todas");
				dialog.dismiss();
			}
		});

		final RobotoCheckBox noPreguntar = (RobotoCheckBox) dialog
				.findViewById(R.id.nopreguntar);
		noPreguntar
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the box turns automatic location off by saving the inverse of
						// its state.
						AppConfig.getInstance().saveUtilizarLocalizacionAutomatica(!noPreguntar.isChecked(), SplashActivity.this);
					}
				});

		SeleccionaCiudadAdapter scAdapter = new SeleccionaCiudadAdapter(this);


		ArrayList<Store> NewnearStores = new ArrayList<Store>();
		//COLOCANDO LA CIUDAD ACTUAL AL FINAL

		Store currentStore = AppConfig.getInstance().getCurrentStore(this);
		for (int i=0;i<nearStores.size();i++)
		{
			if (!nearStores.get(i).getStoreId().equalsIgnoreCase(AppConfig.getInstance().getCurrentStore(this).getStoreId()))
			{
				NewnearStores.add(nearStores.get(i));
			} 
			else
			{ 
				currentStore = nearStores.get(i);
			} 
		}
		NewnearStores.add(currentStore);
		scAdapter.setStores(nearStores);
		storesList.setAdapter(scAdapter);
		// With automatic location turned off, the dialog is skipped and the app starts with the
		// saved store.
		if (AppConfig.getInstance().getUtilizarLocalizacionAutomatica(this))
		{
			dialog.show();
		}
		else
		{
			initMainApp();
		}
		
		
		} catch (JalvetixAppException e) {

			abrirCiudades("todas");
		}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   	 
        // RESULT_OK trae la ciudad elegida; RESULT_CANCELED cierra la app
        if(requestCode==1)
        {
       	 // Other result codes do nothing.
       	 if (resultCode==RESULT_OK)
       	 {
            // The chosen Store is read from the "result" extra of the returned intent.
            Store result = (Store) data.getExtras().get("result");
            
           
            AppConfig.getInstance().setCurrentStore(result, this);
            initMainApp();
       	 }
       	 else if (resultCode==RESULT_CANCELED)
       	 {
       		SplashActivity.this.finish();
       	 }
        }
   }
    
    private void initMainApp()
    {
 	   // justOneStart lets HomeActivity start only once even if several paths call this.
 	   if (!justOneStart)
 	   {
 		   //Inicializar etur
 		   etur.initializeEtur(SplashActivity.this);
 		   
 		   justOneStart = true;
 		   AppConfig.getInstance().loadSavedCountry(this);
 		   Intent intent = new Intent(
 	    			 SplashActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 	         startActivity(intent);
 	         A4S.get(SplashActivity.this).setPushNotificationLocked(false);
 	         SplashActivity.this.finish();
 	         
 	      
 	   }
    }
	@Override
	public void onLoadComplete(ArrayList<Store> stores) {
		// guardar update
		getSharedPreferences("update_times", Context.MODE_PRIVATE).edit().putLong("stores_update", new Date().getTime()).commit();
		// operarCiudades reads the stores again from DbHelper rather than using the list passed
		// in.
		operarCiudades();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant starts localization; a denial or an empty result continues startup
                    // without location.
                    geolocGranted();

                } else {

                    doAutoLogin();


                }
                return;
            }


        }
	}
}
