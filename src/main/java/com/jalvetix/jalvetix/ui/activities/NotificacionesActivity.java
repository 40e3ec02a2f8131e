/*
 * Lets the user switch push notifications on or off as a whole and per category, then stores and
 * reports those choices. onCreate restores the global switch from shared preferences. It takes the
 * category list from the database and merges in the per-category flags serialized to a file, then
 * binds the list adapter and wires the two mutually exclusive checkboxes. The adapter, the
 * checkbox listeners and the saving code all share the notifications list, so flags toggled in the
 * list are the ones that get saved. Leaving by the home button or the back key runs tiraenrere,
 * which saves to preferences and the file and sends the choices as device info before finishing.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.adapters.CategoriesNotificationAdapter;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.melvarel.sdk.SMManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class NotificacionesActivity extends MyFragmentActivityExtended{

	ArrayList<Category> notifications = new ArrayList<Category>(); //arraylist con todas las notificaciones que muestro
	ArrayList<Category> savedNotifications = new ArrayList<Category>(); //arraylist con todas las notificaciones bien definidas
	CategoriesNotificationAdapter cnAdapter;
	RobotoCheckBox si;
	RobotoCheckBox no;
	ListView lista;
	ImageButton back;
	
	/**
	 * Filled by enviaNotifications with si or no per category, keyed by resource strings; entries
	 * persist between calls because nothing here clears the map.
	 */
	private Map<String, String> confMap = new HashMap<String, String>();
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.notificaciones);
		  setSupportActionBar((Toolbar)findViewById(R.id.homeNavbarLayout));
		  configureActionBar(getResources().getString(R.string.menu_labelNotifications), true, null, null);
		  
		  // loadsavednotifications must run before setAdapter because it replaces the
		  // notifications list the adapter is built on. Building the adapter first would bind it
		  // to the empty initial list.
		  loadsavednotifications();
		  setAdapter();
		  configurachecksuperior();
		  
	 }
	 
	 @Override
	public void onResume() {
		 super.onResume();
		 A4S.get(this).setView("Notifications");
	 }
	 
	 private void configurachecksuperior() {
		 si = (RobotoCheckBox) findViewById(R.id.checksi);
		 no = (RobotoCheckBox) findViewById(R.id.checkno);
		 
		 // Turns everything on. It unchecks the other box and forces this one to stay checked even
		 // if the click toggled it off. It then marks every category checked so the list redraws
		 // with all rows ticked.
		 si.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SMManager.getInstance().enableNotifications();
				
				no.setChecked(false);
				
				if (!si.isChecked())
					si.setChecked(true);
				
				for (int i=0;i<notifications.size();i++) {
					notifications.get(i).setChecked(true);
					cnAdapter.setCategories(notifications);
					cnAdapter.notifyDataSetChanged();
				}				
			}
		});
		 
		 // Mirror of the listener above: it turns everything off, keeps this box checked and
		 // unticks every category.
		 no.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SMManager.getInstance().disableNotifications();
					si.setChecked(false);
				
					if (!no.isChecked())
						no.setChecked(true);
					
					for (int i=0;i<notifications.size();i++) {
						notifications.get(i).setChecked(false);
						cnAdapter.setCategories(notifications);
						cnAdapter.notifyDataSetChanged();
					}	
				}
			});	
		 
		 
	 }
	 
	 public void setAdapter() {
		 lista = (ListView) findViewById(R.id.llista);
		 cnAdapter = new CategoriesNotificationAdapter(this, notifications);
		 // Expects the clicked view's tag to be the row position as an Integer. It flips only the
		 // model flag, with no redraw, and the change reaches the file when the user leaves the
		 // screen.
		 cnAdapter.escolta = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				int pos = (Integer) view.getTag();
				
				if (notifications.get(pos).isChecked()) notifications.get(pos).setChecked(false);
				else notifications.get(pos).setChecked(true);
				
				
			}
		};
		lista.setAdapter(cnAdapter);
		
		cnAdapter.notifyDataSetChanged();
	 }
	 
	 private void loadsavednotifications() {
			si = (RobotoCheckBox) findViewById(R.id.checksi);
			no = (RobotoCheckBox) findViewById(R.id.checkno);
			
			SharedPreferences sp= getSharedPreferences("JalvetixPreferences", MODE_PRIVATE);
			// Defaults to true, so on a first run, with nothing saved yet, notifications show as
			// enabled.
			Boolean dia = sp.getBoolean("dia", true);
			
			if (dia){ //Si ya habia guardado previamente lo que querias ver
				si.setChecked(true);
				no.setChecked(false);
			}else{
				si.setChecked(false);
				no.setChecked(true);
			}
			// Replaces the list with the current store's categories from the database; the two
			// false flags are passed as they stand.
			notifications = DbHelper.readCategories(this, AppConfig.getInstance().getCurrentStore(this).getStoreId(), false, false);
			// The per-category choices saved on leaving (saveNotifications) are put back.
			try {
				// Picks the file by the same rule as saveNotifications: website id 2 reads
				// notificaciones.bin and any other id reads notificacionesit.bin. A missing or
				// unreadable file is swallowed by the catch, and each category keeps the checked
				// state readCategories gave it.
				ObjectInputStream iStream = new ObjectInputStream(openFileInput((""+getResources().getInteger(R.integer.website_id)).equalsIgnoreCase("2") ? "notificaciones.bin" : "notificacionesit.bin"));
				savedNotifications = (ArrayList<Category>) iStream.readObject();
				iStream.close();
				// Matches by id, so saved entries whose category is gone from the database are
				// ignored, and new categories keep their database state.
				for (Category category : notifications)
					for (Category saved : savedNotifications)
						if (saved.getId().equals(category.getId())) category.setChecked(saved.isChecked());
			} catch (Exception e) {
			}
	 }
	 
	 /**
	 	 * objetivo:      Guarda las notificiones seleccionadas
	 	 */
	 	public boolean saveNotifications(ArrayList<Category> notificaciones,String country){
	 		// Returns true only after the list is fully written and closed. The global switch is
	 		// committed to preferences first and stays saved even if the file write throws.
	 		ObjectOutputStream oStream;
	 		boolean guardado = false;
	 		
	 		SharedPreferences sp = getSharedPreferences("JalvetixPreferences", MODE_PRIVATE);
	 		SharedPreferences.Editor edit = sp.edit();
	 		edit.putBoolean("dia", si.isChecked());
	 		edit.commit();
	 		try{
	 			FileOutputStream fStream;
	 			
	 			//Si country es "2" coge el fichero notificaciones, sino el de italia
	 			if(country.equalsIgnoreCase("2")){
	 				 fStream = openFileOutput("notificaciones.bin", MODE_PRIVATE);
	 			}else{
	 				 fStream = openFileOutput("notificacionesit.bin", MODE_PRIVATE);
	 			}
	 			
	 			oStream = new ObjectOutputStream(fStream);				
	 			oStream.writeObject(notificaciones);
	 			oStream.flush();
	 			oStream.close();
	 			guardado = true;
	 		}catch(IOException e){
	 			
	 		}
	 		
	 		return guardado;
	 	}
	 	
	 	private void tiraenrere(){
	 		// Saving and sending are skipped when the list has one category or none, for example a
	 		// store with a single category; finishing happens either way.
	 		if (notifications != null && notifications.size() > 1) {
	 			saveNotifications(notifications,""+getResources().getInteger(R.integer.website_id));
	 			enviaNotifications();
	 		}
	 		finish();
	 		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	 		
	 	}
	 	
		/**
		 * Sent instead of Y for an option that is switched off.
		 */
		private static final String empty = "empty";
		
		public void enviaNotifications() {
			Bundle bundle = new Bundle();
			
			if (si.isChecked()) confMap.put(getResources().getString(R.string.emmapush_oferteasdeldia), "si");
			else confMap.put(getResources().getString(R.string.emmapush_oferteasdeldia), "no");
			
			// Each bundle key gets Y when its option is on and the empty constant otherwise.
			bundle.putString("enabled_notifs", si.isChecked() ? "Y" : empty);
			
			// Each category with one of the six ids tested below gets a named entry in both
			// confMap and the bundle. Any other id gets only a confMap entry, keyed by the
			// other-prefix string plus the id, and is left out of the bundle.
			for (Category type : notifications) {
				if (type.getId().equalsIgnoreCase("273")) {
					//restauracion
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_restaurantes), "si");
					else confMap.put(getResources().getString(R.string.emmapush_restaurantes), "no");
					
					bundle.putString("pref_restaurantes", type.isChecked() ? "Y" : empty);
				} else
				if (type.getId().equalsIgnoreCase("137")) {
					//salud
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_saludbelleza), "si");
					else confMap.put(getResources().getString(R.string.emmapush_saludbelleza), "no");
					
					bundle.putString("pref_saludybelleza", type.isChecked() ? "Y" : empty);
				} else
				if (type.getId().equalsIgnoreCase("2")) {
					//ocio
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_ocio), "si");
					else confMap.put(getResources().getString(R.string.emmapush_ocio), "no");
					
					bundle.putString("pref_ocio", type.isChecked() ? "Y" : empty);
				} else	
				if (type.getId().equalsIgnoreCase("81")) {
					//cursos
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_cursos), "si");
					else confMap.put(getResources().getString(R.string.emmapush_cursos), "no");
					
					bundle.putString("pref_cursos", type.isChecked() ? "Y" : empty);
				} else				
				if (type.getId().equalsIgnoreCase("339")) {
					//viajes
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_viajes), "si");
					else confMap.put(getResources().getString(R.string.emmapush_viajes), "no");
					
					bundle.putString("pref_viajes", type.isChecked() ? "Y" : empty);
				} else	
				if (type.getId().equalsIgnoreCase("290")) {
					//shopping
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_shopping), "si");
					else confMap.put(getResources().getString(R.string.emmapush_shopping), "no");
					
					bundle.putString("pref_shopping", type.isChecked() ? "Y" : empty);
				} else {
					//otras categorias
					if (type.isChecked()) confMap.put(getResources().getString(R.string.emmapush_other)+type.getId(), "si");
					else confMap.put(getResources().getString(R.string.emmapush_other)+type.getId(), "no");
				}		
			}

			confMap.put("push_GPL-Modified", "si");
			
			// Only the bundle is passed to A4S, holding the global switch and the six named
			// category preferences.
			A4S.get(this).updateDeviceInfo(bundle);
		}
	 	
	 	@Override
	    public boolean onOptionsItemSelected(MenuItem item) {	    	
	    	boolean func = false;
	    	switch (item.getItemId()) {
	    	
	    	// The toolbar's up button leaves through the same saving path as the back key.
	    	case android.R.id.home:
	    		tiraenrere();
	    		func = true;
	    		break;
	        default:
	            func = super.onOptionsItemSelected(item);
	            break;
	    	}
	    	
	    	return func;
	    }
	 	
	 	@Override
	    public void onBackPressed() {
	        // Runs the default back handling and then the saving exit path, including its
	        // slide-out animation.
	        super.onBackPressed();
	        tiraenrere();
	    }

}
