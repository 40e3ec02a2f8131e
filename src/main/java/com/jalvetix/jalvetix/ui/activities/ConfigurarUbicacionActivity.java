/*
 * Settings screen for the city list. It covers automatic location, sort order by name or by
 * distance, and the country row, which is always marked as Spain. Initial state comes from the
 * "JalvetixPreferences" SharedPreferences and from AppConfig. Order choices are kept in
 * currentOrder and only persisted in tiraEnrera, which is reached from the toolbar home item.
 * tiraEnrera also sets a result code that summarises what changed and then finishes.
 * configurarVista looks up views, so it must run after setContentView. configuraButton relies on
 * distancia and alfabetico having been assigned by configuraOrdre.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.CiudadesFragment;
import com.jalvetix.jalvetix.util.exceptions.JalvetixAppException;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

public class ConfigurarUbicacionActivity extends AppCompatActivity {

	RadioButton rbsp;
	RobotoTextView paissp;
	RelativeLayout layoutpaisspain;
	private RobotoCheckBox utilizar;
	RobotoButton distancia;
	RobotoButton alfabetico;
	ImageButton back;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private String currentOrder;
	
	private CiudadesFragment ciudadesFragment;
	
	String websiteSaved;


	private boolean countryChanged = false;
	private boolean orderChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_ubicacion_layout);
		Toolbar tb = (Toolbar) findViewById(R.id.navbargraymenu);
		setSupportActionBar(tb);
		// currentOrder is taken from "storesOrder" with a default of "name". tiraEnrera compares
		// it with the stored value again to decide whether the order changed. The editor is
		// created once here and reused there.
		sp = this.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		currentOrder = sp.getString("storesOrder", "name");
		edit = sp.edit();
		configurarVista();
	}

	/**
	 * Configura la vista de l'activitat
	 */
	public void configurarVista() {

		utilizar = (RobotoCheckBox) findViewById(R.id.utilizarcheckbox);
		try {
            // If AppConfig throws, the checkbox keeps the checked state defined in the layout.
            utilizar.setChecked(AppConfig.getInstance().getUtilizarLocalizacionAutomatica(this));
		} catch (JalvetixAppException exceptionJalvetix) {
			exceptionJalvetix.printStackTrace();
		} catch (Exception exc) {

		}
		configuraOrdre();

		// Snapshot of website_id as a string, which tiraEnrera compares against the resource when
		// leaving.
		websiteSaved = getResources().getInteger(R.integer.website_id) + "";
		configuraPais();
        
        setTitle();

	}

	/**
	 * Runs on every onCreate through configuraPais. It highlights the Spain row and saves the
	 * country through AppConfig. Any failure in trackUser is swallowed so the screen still opens.
	 */
	public void marcarEspana() {

		rbsp.setChecked(true);
		rbsp.setBackgroundResource(R.drawable.radiobuttonact);
		paissp.setTextColor(Color.parseColor("#FFFFFF"));
		layoutpaisspain.setBackgroundColor(Color.parseColor("#0099cc"));

		AppConfig.getInstance().saveCountry(this);
		try {
			AppConfig.getInstance().trackUser(this);
		} catch (Exception e) {

		}
	}

	/**
	 * Configura els paisos mostrant el que toqui segun el pais seleccionat
	 */
	public void configuraPais() {

		rbsp = (RadioButton) findViewById(R.id.radiobuttonsp);

		layoutpaisspain = (RelativeLayout) findViewById(R.id.paispain);

		paissp = (RobotoTextView) findViewById(R.id.textespain);
		paissp.setText(getResources().getString(R.string.city_labelspain));
		marcarEspana();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: {
			tiraEnrera();
			return true;
		}
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tira enrera a la cridada
	 */

	public void tiraEnrera() {

		// When the snapshot matches the resource id, the shared AppConfig countrychanged flag is
		// raised for other screens to read.
		if (websiteSaved.equalsIgnoreCase(getResources().getInteger(R.integer.website_id) + "")) {
			AppConfig.getInstance().countrychanged = true;
		}
		
		// The location checkbox is saved on every exit, whether or not it changed.
		AppConfig.getInstance().saveUtilizarLocalizacionAutomatica(utilizar.isChecked(),this);
		
		// The order is written, using a synchronous commit, only when it differs from the stored
		// value. For example, stored "name" and current "distance" writes "distance" and sets
		// orderChanged.
		if(!currentOrder.equalsIgnoreCase(sp.getString("storesOrder", "name"))){
			edit.putString("storesOrder", currentOrder);
			edit.commit();
			orderChanged = true;
		}
		
		
		// countryChanged and orderChanged map to four result codes. With countryChanged false and
		// the order changed from name to distance, the result is STORE_SETTINGS_ORDER_CHANGED.
		if(countryChanged && orderChanged){
			setResult(AppConfig.STORE_SETTINGS_COUNTRY_ORDER_CHANGED);
		} else if(countryChanged) {
			setResult(AppConfig.STORE_SETTINGS_COUNTRY_CHANGED);
		} else if(orderChanged){
			setResult(AppConfig.STORE_SETTINGS_ORDER_CHANGED);
		} else {
			setResult(AppConfig.STORE_SETTINGS_NOTHING_CHANGED);
		}
		

		// AppConfig is notified after the result is set and before the activity finishes.
		AppConfig.getInstance().onCiudadesConfigurationChanged();

		this.finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
	public void setTitle(){
		
		// Enabling the up arrow makes its tap arrive in onOptionsItemSelected as
		// android.R.id.home, which routes to tiraEnrera.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
		RobotoTextView titol = (RobotoTextView) findViewById(R.id.home_navbar_title);
		
	}

	public void configuraOrdre() {

		distancia = (RobotoButton) findViewById(R.id.distancebuttoncity);
		alfabetico = (RobotoButton) findViewById(R.id.alfabeticobutton);

		// Any stored value other than "name", compared case-insensitively, highlights the distance
		// button.
		if (currentOrder.equalsIgnoreCase("name")) {
			configuraButton(alfabetico);
		} else {
			configuraButton(distancia);
		}

		distancia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Distance can only be chosen while AppConfig holds a location. Tapping the option
				// that is already current does nothing. Only the field changes here; the
				// preference is written in tiraEnrera.
				if ((AppConfig.getInstance().getLocation() != null && !currentOrder.equalsIgnoreCase("distance"))) {
					configuraButton(v);
					currentOrder = "distance";
				}
			}
		});
		
		alfabetico.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!currentOrder.equalsIgnoreCase("name")) {
					configuraButton(v);
					currentOrder = "name";
				}
			}
		});

	}

	/**
	 * v is compared by identity with the two buttons, and any other view leaves the styling
	 * unchanged. The selected option gets the blue border and white text, and the location icon
	 * switches between its white and black variants to match.
	 */
	public void configuraButton(View v) {

		ImageView icoubicacion = (ImageView) findViewById(R.id.icoubicacion);
		RelativeLayout alfabetolayout = (RelativeLayout) findViewById(R.id.alfabetolayout);
		RelativeLayout distancialayout = (RelativeLayout) findViewById(R.id.distancialayout);

		if (v == distancia) {
			distancialayout.setBackgroundResource(R.drawable.blueborderline);
			distancia.setTextColor(Color.parseColor("#FFFFFF"));
			alfabetolayout.setBackgroundResource(R.drawable.borderlinegraybackground);
			alfabetico.setTextColor(Color.parseColor("#000000"));
			icoubicacion.setImageResource(R.drawable.icofiltroubicacionblanco);
			
		} else if (v == alfabetico) {
			distancialayout.setBackgroundResource(R.drawable.borderlinegraybackground);
			distancia.setTextColor(Color.parseColor("#000000"));
			alfabetolayout.setBackgroundResource(R.drawable.blueborderline);
			alfabetico.setTextColor(Color.parseColor("#FFFFFF"));
			icoubicacion.setImageResource(R.drawable.icoubicacionnegro);
			
		}
	}
	

}
