/*
 * Runs the checkout step that collects shipping and billing addresses for the cart's deal, checks
 * them, and sends a precheckout request to the web service. onCreate binds the views, sets up the
 * "same data" checkbox, fills both province spinners from a resource list filtered against the
 * deal's shipping info, and wires the continue button. Choosing a shipping province starts
 * PreCheckOutAsync in the province phase; its response writes shipping price and total into the
 * cart and redraws the price summary. The continue button checks the fields, stores the addresses
 * in the cart through guardaAddress, and starts the same task in the continue phase, which then
 * opens the payment method dialog. State is shared through the AppConfig singleton's user cart and
 * this activity's shipping, billing and precioNuevo fields.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Address;
import com.jalvetix.jalvetix.util.model.Carro;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.DniValidator;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the deal from the cart held by the AppConfig user. The deal's billing form flag, shipping
 * flag and features decide which form blocks are shown and which fields must be filled.
 */
public class FormulariosActivity extends MyFragmentActivityExtended {
	/**
	 * Input fields of the shipping form and of the billing form. The billing number, floor and
	 * door fields are only looked up in configuramismosdatos.
	 */
	RobotoEditText name,lastname,address,cp,numero,interno,porta,namebilling,dnibilling,addressbilling,cpbilling,
	citybilling,numerobilling,internobilling,portabilling,phone,additional,city;
	/**
	 * Shipping and billing province pickers. configuraProvincias gives both the same adapter, so a
	 * position means the same province in each.
	 */
	Spinner shippingprov,billingprov;
	Deal deal;
	RobotoButton seguirCompra;
	RobotoTextView province,provincebilling,preciooriginaltitle,preciooriginalvalue,teahorrastitle,teahorrasvalue,
	preciogroupaliatitle,preciogroupaliavalue,gastostitle,gastosvalue,garantiatitle,garantiavalue,
	chequestitle,chequesvalue,priceTextView,chequesregalo;
	/**
	 * Containers shown or hidden by configuraformularios, configuramismosdatos and
	 * configuraresumen. The two province layouts forward taps to their spinners.
	 */
	RelativeLayout layoutprovinciabilling,gastoslayout,garantialayout,chequeslayoutlayout,elshipping,
	chequesregalolayout,billingformlayout,losresumenes,formularioslayout,provincialayoutshipping;
	RobotoCheckBox mismosdatoscheckbox,remembershipping,rememberbilling;
	/**
	 * Last addresses built by guardaAddress. shipping is only assigned when the deal ships or has
	 * the "logis" feature, so for other deals it stays null.
	 */
	Address shipping;
	Address billing;
    /**
     * filteredProvinces holds the kept province names in its first slots, with null after them;
     * shownProvinces is the same list without the null tail.
     */
    String[] filteredProvinces = null;
	String[] shownProvinces=null;
    /**
     * Phase markers passed as the second argument of PreCheckOutAsync. onPostExecute compares them
     * to choose between redrawing the summary and opening payment.
     */
    private String PROVINCE_PRECHECKOUT="0";
    private String SEGUIR_PRECHECKOUT="1";
    /**
     * Whether the cart's total is the fresh price of a successful province precheckout (goods and
     * shipping, before the cheque, the promo code and the insurance). Otherwise it is already the
     * total to pay, and the summary shows it as it is.
     */
    private boolean precioNuevo = false;
    
	/**
	 * Builds the amount to pay from a fresh precheckout total. Shipping is taken out first so that
	 * the zero floor only limits the goods after discounts, and shipping is added back in full at
	 * the end. Example: total 50, shipping 5, cheque 10, promo 3, insurance "2.5" gives 45, then
	 * 35, then 32, then 34.5, then 39.5. With total 15, shipping 5 and cheque 20 the goods fall to
	 * -10 and are clamped to 0, so the result is 5.
	 */
	private double calculateTotalPrice(Carro carro) {
		double price = Double.parseDouble(carro.getTotal());
		
		// si tiene envios, los restamos para no doblarlos
		if (carro.getShippingPrice() != null && carro.getShippingPrice() > 0) {	
		    price = price - carro.getShippingPrice();
		}
		
		// si tiene cheque, restamos primero
		if (carro.getCheque() != null) {
			price = price - carro.getCheque().getAmount();
		}
		
		// Si tiene PromoCode aplicado, restamos
		if (carro.getPromocode() != null) {
		    price = price - carro.getPromocode().getDiscount();
		}

		// no dejo que esto se vaya a negativos
		if (price < 0) {
		    price = 0;
		}
		
		// le añadimos el precio del seguro
		if (carro.getInsuranceprice() != null && !carro.getInsuranceprice().equals(""))  {
		    price = price + Double.parseDouble(carro.getInsuranceprice());
		}
		
		// añadimos de nuevo envíos
		if (carro.getShippingPrice() != null && carro.getShippingPrice() > 0) {
			price = price + carro.getShippingPrice();
		}
		
		return price;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.formularios);
		setSupportActionBar((Toolbar) findViewById(R.id.navbargraymenu));
		
		configureActionBar(getString(R.string.shippinform_donde), true, null, null);
		namebilling = (RobotoEditText)findViewById(R.id.namebilling);
		dnibilling = (RobotoEditText)findViewById(R.id.dnibilling);
		addressbilling = (RobotoEditText)findViewById(R.id.addressbilling);
		cpbilling = (RobotoEditText)findViewById(R.id.codicopostaltextbilling);
		citybilling = (RobotoEditText)findViewById(R.id.ciudadbilling);
		layoutprovinciabilling = (RelativeLayout)findViewById(R.id.layoutprovinciabilling);
		mismosdatoscheckbox = (RobotoCheckBox)findViewById(R.id.mismodatoscheckbox);
		elshipping = (RelativeLayout)findViewById(R.id.elshipping);
        // The checkbox is checked and the billing address fields are hidden before the listener is
        // attached, so this first state does not depend on the listener.
        mismosdatoscheckbox.setChecked(true);
		configuramismosdatos(true);
		AppConfig.getInstance().trackEvent(this, "checkout_step_forms");
		
		mismosdatoscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// Each toggle shows or hides the billing address fields. Name and DNI stay visible
			// either way.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				configuramismosdatos(isChecked);
			}
		});
		seguirCompra = (RobotoButton) findViewById(R.id.buttoncomprar);
		billingformlayout = (RelativeLayout)findViewById(R.id.elbilling);
		provincebilling = (RobotoTextView)findViewById(R.id.provinciatextbilling);
		formularioslayout = (RelativeLayout)findViewById(R.id.formularioslayout);
		provincialayoutshipping = (RelativeLayout)findViewById(R.id.layoutprovincia);
		// 204 out of 255 makes the form background about 80 percent opaque.
		formularioslayout.getBackground().setAlpha(204);
		remembershipping = (RobotoCheckBox) findViewById(R.id.recordarshipping);
		rememberbilling =  (RobotoCheckBox) findViewById(R.id.recordarbilling);
		// deal must be set before configuraformularios and configuraProvincias run, since both
		// read it.
		deal = AppConfig.getInstance().getUser().getMiCarro().getDeal();
		province =(RobotoTextView) findViewById(R.id.provinciatext);
		name = (RobotoEditText)findViewById(R.id.nameedittext);
		lastname = (RobotoEditText)findViewById(R.id.lastnameedittext);
		losresumenes = (RelativeLayout)findViewById(R.id.losresumenes);
		address = (RobotoEditText)findViewById(R.id.direcciontext);
		cp = (RobotoEditText)findViewById(R.id.codicopostaltext);
		phone = (RobotoEditText)findViewById(R.id.telefonotext);
		additional = (RobotoEditText)findViewById(R.id.observacionestext);
		city = (RobotoEditText)findViewById(R.id.citytext);
		numero = (RobotoEditText)findViewById(R.id.numerotext);
		interno = (RobotoEditText)findViewById(R.id.internotext);
		porta = (RobotoEditText)findViewById(R.id.portatext);
		deal = AppConfig.getInstance().getUser().getMiCarro().getDeal();
		shippingprov = (Spinner)findViewById(R.id.spinnerprovincia);
		billingprov = (Spinner)findViewById(R.id.spinnerprovinciabilling);
		garantialayout = (RelativeLayout)findViewById(R.id.garantiaserviciolayoutresumen);
		// Order matters here. configuraformularios may uncheck the checkbox and fills the saved
		// address fields. configuraProvincias then builds the spinners and selects the saved
		// province, which can start a province precheckout.
		configuraformularios();
		configuraProvincias();
		// The province row is a plain layout, so tapping it opens the spinner's popup with
		// performClick.
		provincialayoutshipping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shippingprov.performClick();
			}
		});
		
		layoutprovinciabilling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				billingprov.performClick();					
			}
		});

		// Adds this screen to the shared list of shopping activities kept by AppConfig.
		AppConfig.getInstance().shoppingActivitys.add(FormulariosActivity.this);

		// Deals with a billing form go through checkFieldsBilling. Deals without one but with
		// shipping go through checkFields. For any other deal the button does nothing.
		seguirCompra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean check = false;
				if (deal.getBillingForm().equalsIgnoreCase("1")) {

						// usar is true only when the checkbox is both checked and visible. In that
						// case address, postcode and city are checked on the shipping fields
						// instead of the billing ones.
						check = checkFieldsBilling((mismosdatoscheckbox.isChecked() && mismosdatoscheckbox.getVisibility() == View.VISIBLE), true);
						if(check){							
							guardaAddress(true);							
							// The precheckout province comes from shipping when the billing
							// address copies it, otherwise from the billing province text.
							if(mismosdatoscheckbox.isChecked() && mismosdatoscheckbox.getVisibility() == View.VISIBLE)
							{
								new PreCheckOutAsync().execute(shipping.getProvince(),SEGUIR_PRECHECKOUT);
							}else
							{
								new PreCheckOutAsync().execute(billing.getProvince(),SEGUIR_PRECHECKOUT);
							}
						}
				} else {
					if(deal.getUsesShipping().equalsIgnoreCase("1"))
					{
						// Addresses are stored before the check result is tested, so the cart
						// holds the typed values even when a field is empty. The billing address
						// is then cleared because this deal has no billing form.
						check = checkFields();
						guardaAddress(false);
						AppConfig.getInstance().getUser().getMiCarro().setBillingAddress(null);
						if(check)
						{
							// If shipping is null, reading its province throws, and the billing
							// province is sent instead.
							try{
								new PreCheckOutAsync().execute(shipping.getProvince(),SEGUIR_PRECHECKOUT);
							}catch(Exception e)
							{
								new PreCheckOutAsync().execute(billing.getProvince(),SEGUIR_PRECHECKOUT);
							}
						}
					}
				}

			}
		});
	}
	
	
	/**
	 * Fills the shipping fields from the user's saved shipping address. The first exception, such
	 * as a missing saved address or a null number, leaves the remaining fields as they were. A
	 * number of "0" means no number and leaves the field empty. The province is not set here;
	 * loadProvince handles it.
	 */
	public void loadAddress()
	{
		try{
			name.setText(AppConfig.getInstance().getUser().getShippingAddress().getName());
			lastname.setText(AppConfig.getInstance().getUser().getShippingAddress().getLastName());
			address.setText(AppConfig.getInstance().getUser().getShippingAddress().getAddress());
			cp.setText(AppConfig.getInstance().getUser().getShippingAddress().getPostCode());
			city.setText(AppConfig.getInstance().getUser().getShippingAddress().getCity());
			phone.setText(AppConfig.getInstance().getUser().getShippingAddress().getPhone());
			if(!AppConfig.getInstance().getUser().getShippingAddress().getNumber().equalsIgnoreCase("0"))
			{
				numero.setText(AppConfig.getInstance().getUser().getShippingAddress().getNumber());
			}
		}catch(Exception e)
		{

		}
	}


	/**
	 * Selects the first entry of shownProvinces that matches prov, ignoring case, at the same
	 * position in both spinners, and copies the name into both province labels. A change of
	 * selection reaches the listeners installed in configuraProvincias. If nothing matches, the
	 * selection stays as it is; any exception is swallowed.
	 */
	private void loadProvince(String prov){
        try {


            for (int i = 0; i < shownProvinces.length; i++) {
                if (shownProvinces[i].equalsIgnoreCase(prov)) {
                    shippingprov.setSelection(i);
                    province.setText(shownProvinces[i].toString());
                    billingprov.setSelection(i);
                    provincebilling.setText(province.getText());
                    break;
                }
            }
        }catch (Exception e){}
	}
	
	/**
	 * Fills the billing fields from the saved billing address, following the same rules as
	 * loadAddress. numerobilling is already bound at this point because onCreate calls
	 * configuramismosdatos before configuraformularios.
	 */
	public void loadAddressBilling()
	{
		try{
			namebilling.setText(AppConfig.getInstance().getUser().getBillingAddress().getName());
			dnibilling.setText(AppConfig.getInstance().getUser().getBillingAddress().getPersonalId());
			addressbilling.setText(AppConfig.getInstance().getUser().getBillingAddress().getAddress());
			cpbilling.setText(AppConfig.getInstance().getUser().getBillingAddress().getPostCode());
			citybilling.setText(AppConfig.getInstance().getUser().getBillingAddress().getCity());
			
			if(!AppConfig.getInstance().getUser().getBillingAddress().getNumber().equalsIgnoreCase("0"))
			{
				numerobilling.setText(AppConfig.getInstance().getUser().getBillingAddress().getNumber());
			}
		}catch(Exception e){}
	}

	
	/**
	 * Binds the billing number, floor and door fields; this is the only place they are looked up.
	 * true hides the billing address, postcode, province and city, because those values are then
	 * copied from shipping. false shows them.
	 */
	public void configuramismosdatos(boolean status)
	{
		numerobilling = (RobotoEditText)findViewById(R.id.numerotextbilling);
		internobilling = (RobotoEditText)findViewById(R.id.internotextbilling);
		portabilling = (RobotoEditText)findViewById(R.id.portatextbilling);
		if(status){
			addressbilling.setVisibility(View.GONE);
			cpbilling.setVisibility(View.GONE);
			layoutprovinciabilling.setVisibility(View.GONE);
			citybilling.setVisibility(View.GONE);
		}else{
			addressbilling.setVisibility(View.VISIBLE);
			cpbilling.setVisibility(View.VISIBLE);
			layoutprovinciabilling.setVisibility(View.VISIBLE);
			citybilling.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Reads the comma-separated province names and lets AppConfig fill its name-to-code map. The
	 * loop runs over the map's size and reads the names by index, so the name list is expected to
	 * be at least that long.
	 */
	public void configuraProvincias(){
		String arrayProv = getResources().getString(R.string.Provincias);
		arrayProv.split(",");
		String provinces[] = arrayProv.split(",");
		AppConfig.getInstance().fillHashMap();
		filteredProvinces = new String[AppConfig.getInstance().getProvCodesHashMap().size()];
		// Becomes true as soon as at least one province is kept by the filter.
		boolean entro = false;
		filteredProvinces = new String[AppConfig.getInstance().getProvCodesHashMap().size()];
		int filteredCount = 0;
        int i =0;
		// Keeps a province when its code in the map is empty or is contained in the deal's
		// shipping info. Example: names "A,B,C" with codes "", "c1" and "c2", and shipping info
		// holding "c1", keep A and B, so filteredCount ends at 2.
		for(  i = 0;i < AppConfig.getInstance().getProvCodesHashMap().size(); i++){
            // A name missing from the map, or any other exception, replaces filteredProvinces with
            // the full list. The loop then goes on writing later kept names from index
            // filteredCount onward.
            try
				{
						if((!AppConfig.getInstance().getProvCodesHashMap().get(provinces[i]).equals(""))&&(!deal.getShipingInfo().contains(AppConfig.getInstance().getProvCodesHashMap().get(provinces[i]))))
						{
							
						}else
						{
							entro = true;
							filteredProvinces[filteredCount] = provinces[i];
							filteredCount++;
						}
				}catch(Exception eio){filteredProvinces = provinces;eio.printStackTrace();
				filteredProvinces = getResources().getString(R.string.Provincias).split(",");}	
			
		}
		// shownProvinces holds the first filteredCount non-null entries of filteredProvinces and is
		// what both spinners show; it is empty when nothing was kept.
		shownProvinces = new String[filteredCount];
		int contador =0;
		for (  i = 0; i < filteredProvinces.length;i++){
			// Copies non-null entries in order. When shownProvinces is empty, nothing is copied
			// and both spinners stay empty.
			if(filteredProvinces[i] != null && shownProvinces != null && filteredProvinces.length > 0 && shownProvinces.length > 0){
				 shownProvinces[contador]=filteredProvinces[i];
				 contador++;
			 }
		}
		// This restores the full list in filteredProvinces only; shownProvinces and the adapter are
		// not affected.
		if(!entro)
		{
			filteredProvinces = getResources().getString(R.string.Provincias).split(",");	
		}
        // One adapter is shared by both spinners, so the billing listener can read items through
        // shippingprov.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_white, android.R.id.text1, shownProvinces);
        shippingprov.setAdapter(adapter);
        billingprov.setAdapter(adapter);
        shippingprov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // A real province (anything but the "Selecciona una provincia" placeholder) updates
            // the shipping label and starts a province precheckout. Each new selection therefore
            // makes a network call behind a progress dialog.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!shippingprov.getAdapter().getItem(position).toString().equals("Selecciona una provincia")) {
                    try {
                        province.setText(shippingprov.getAdapter().getItem(position).toString());
                        new PreCheckOutAsync().execute(shippingprov.getAdapter().getItem(position).toString(), PROVINCE_PRECHECKOUT);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        billingprov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the shared adapter through shippingprov; the item at position is the one
                // billingprov shows.
                if (!shippingprov.getAdapter().getItem(position).toString().equals("Selecciona una provincia")) {
                    // filteredProvinces holds the kept names in its first filteredCount slots, in
                    // the same order as shownProvinces, so position picks the name the spinner
                    // shows. An index outside that range is swallowed.
                    try {
                        provincebilling.setText(filteredProvinces[position].toString());
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        // Preselects the saved shipping province. A user with no saved address throws here, and
        // the spinners keep their first item.
        try{
            loadProvince(AppConfig.getInstance().getUser().getShippingAddress().getProvince());
        }catch(Exception e){

        }
	}

	
	/**
	 * Shows the billing block only when the deal's billing form flag is "1", and loads the saved
	 * billing data into it. Otherwise the checkbox is hidden too, which makes the "same data"
	 * condition false everywhere it is tested. The shipping block is shown for "logis" deals or
	 * deals that ship.
	 */
	public void configuraformularios(){
	
        if(deal.getBillingForm().equalsIgnoreCase("1"))
        {
        	billingformlayout.setVisibility(View.VISIBLE);
        	loadAddressBilling();
        }
        else
        {
        	billingformlayout.setVisibility(View.GONE);
        	mismosdatoscheckbox.setVisibility(View.GONE);
        }
        if(deal.getFeatures().contains("logis") || deal.getUsesShipping().equalsIgnoreCase("1"))
        {	
        	elshipping.setVisibility(View.VISIBLE);
        	loadAddress();
        }else{
        	elshipping.setVisibility(View.GONE);
        }
        // For a billing-only deal the summary is hidden and the billing address fields are shown.
        // Unchecking also fires the listener, which calls configuramismosdatos(false) a second
        // time. The cart total is then shown as it stands, formatted by decimalFunction.
        if( !deal.getUsesShipping().equals("1") && (deal.getBillingForm().equalsIgnoreCase("1")) ){
        	losresumenes.setVisibility(View.GONE);
        	configuramismosdatos(false);
        	mismosdatoscheckbox.setChecked(false);
        	priceTextView =(RobotoTextView)findViewById(R.id.pricetextviewform);
        	Double price = Double.parseDouble(AppConfig.getInstance().getUser().getMiCarro().getTotal());
        	priceTextView.setText((AppConfig.getInstance().decimalFunction(price)+" "+getResources().getString(R.string.euro)));
        }   
	}

	
	/**
	 * Reached only from a successful continue-phase precheckout. It opens the AppConfig dialog for
	 * picking a payment method.
	 */
	public void comprar(){
		AppConfig.getInstance().showCustomAlertPayMethods(this,deal);
	}

	
	/**
	 * Writes the form contents into the cart. The shipping province is the spinner's selected
	 * item, while the billing province is the billing label text, which the billing spinner
	 * listener or loadProvince sets.
	 */
	public void guardaAddress(boolean onlybilling){

		if (deal.getFeatures().contains("logis") || (deal.getUsesShipping()!=null && deal.getUsesShipping().equalsIgnoreCase("1"))) {
			shipping = new Address();
			shipping.setName(name.getText().toString());
			shipping.setLastName(lastname.getText().toString());
			shipping.setAddress(address.getText().toString());
			shipping.setPostCode(cp.getText().toString());
			shipping.setProvince(shippingprov.getSelectedItem().toString());
			shipping.setCity(city.getText().toString());
			shipping.setPhone(phone.getText().toString());
			shipping.setAdditional(additional.getText().toString());
	        // Number, floor and door are set inside their own try, so a failure there still lets
	        // the address be stored.
	        try
	        {
	        shipping.setNumber(numero.getText().toString());
	        shipping.setFloor(interno.getText().toString());
	        shipping.setDoor(porta.getText().toString());
	        }catch(Exception e){}
	        AppConfig.getInstance().getUser().getMiCarro().setShippingAdress(shipping);
	        AppConfig.getInstance().getUser().getMiCarro().setRememberShipping(remembershipping.isChecked());
		}
		
		billing = new Address();
		billing.setName(namebilling.getText().toString());
		billing.setPersonalId(dnibilling.getText().toString());
		// When the billing address copies shipping, only name and DNI come from the billing form.
		// Everything else is taken from the shipping address built above.
		if(mismosdatoscheckbox.isChecked() && mismosdatoscheckbox.getVisibility() == View.VISIBLE){
			billing.setAddress(shipping.getAddress());
			billing.setPostCode(shipping.getPostCode());
			billing.setProvince(shipping.getProvince());
			billing.setCity(shipping.getCity());
	        try
	        {
				billing.setNumber(shipping.getNumber());
				billing.setFloor(shipping.getFloor());
				billing.setDoor(shipping.getDoor());
			}catch(Exception e){}
		} else {
			billing.setAddress(addressbilling.getText().toString());
			billing.setPostCode(cpbilling.getText().toString());
			billing.setProvince(provincebilling.getText().toString());
			billing.setCity(citybilling.getText().toString());
			try
			{
				billing.setNumber(numerobilling.getText().toString());
				billing.setFloor(internobilling.getText().toString());
				billing.setDoor(portabilling.getText().toString());
			}catch(Exception e){}
		}

		AppConfig.getInstance().getUser().getMiCarro().setBillingAddress(billing);
		AppConfig.getInstance().getUser().getMiCarro().setRememberBilling(rememberbilling.isChecked());
		// Writes shipping a second time. When the shipping block above was skipped, the cart gets
		// whatever shipping holds from an earlier call, or null on the first call.
		AppConfig.getInstance().getUser().getMiCarro().setShippingAdress(shipping);
	}

	
	/**
	 * Checks one rule at a time in a fixed order, shows the error of the first rule that fails,
	 * and stops there. The phone is required only when the deal ships or has the "logis" feature.
	 * A DNI that DniValidator.isNifNie rejects opens the residency dialog instead of a plain
	 * error; the method still returns false, and the dialog's "no" answer carries the purchase on.
	 */
	public boolean checkFieldsBilling(Boolean usar, boolean onlybilling){
	    boolean check = true;
		if(namebilling.getText().toString().length() == 0)
	    {
	          AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errorname));
	          check = false;
	    }else if(dnibilling.getText().toString().length() == 0)
	    {
	          AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errordni));
	          check = false;
	    }else if(addressbilling.getText().toString().length() == 0 && !usar){
	          AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_erroraddress));
	          check = false;
	    }else if(address.getText().toString().length() == 0 && usar){
            AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_erroraddress));
            check = false;
        }else if(cpbilling.getText().toString().length() == 0 && !usar) {
            AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errorcp));
            check = false;
        }else if(cp.getText().toString().length() == 0 && usar) {
            AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errorcp));
            check = false;
        }else if(citybilling.getText().toString().length() == 0 && !usar) {
            AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errorciudad));
            check = false;
        }else if(city.getText().toString().length() == 0 && usar) {
            AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errorciudad));
            check = false;
        }else if(phone.getText().toString().length() == 0 && (deal.getFeatures().contains("logis")|| deal.getUsesShipping().equalsIgnoreCase("1"))) {
            AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorphone));
            check = false;
        }else if(!DniValidator.isNifNie(dnibilling.getText().toString())){
			showErrorResidente(this,getResources().getString(R.string.billingform_eresresidente),onlybilling);
			check = false;
		}
		return check;
	}
	
	/**
	 * Draws the price summary from the cart and the deal prices. Example: price "30", special
	 * price "20" and quantity 2 give an original of 60, savings of 20 and a special total of 40.
	 * The amount to pay goes through calculateTotalPrice only right after a successful province
	 * precheckout.
	 */
	public void configuraresumen(){

    	preciooriginaltitle = (RobotoTextView)findViewById(R.id.preciooriginaltitle);
    	preciooriginalvalue = (RobotoTextView)findViewById(R.id.preciooriginalvalue);
    	teahorrastitle = (RobotoTextView)findViewById(R.id.teahorrastitle);
    	teahorrasvalue =(RobotoTextView)findViewById(R.id.teahorrasvalue);
    	preciogroupaliatitle = (RobotoTextView)findViewById(R.id.preciogroupaliatitle);
    	preciogroupaliavalue = (RobotoTextView)findViewById(R.id.preciogroupaliavalue);
    	chequestitle = (RobotoTextView)findViewById(R.id.chequestitle);
    	chequesvalue = (RobotoTextView)findViewById(R.id.chequesvalue);
    	garantiatitle = (RobotoTextView)findViewById(R.id.garantiatitle);
    	garantiavalue = (RobotoTextView)findViewById(R.id.garantiavalue);  	
    	priceTextView =(RobotoTextView)findViewById(R.id.pricetextviewform);
        
        double price = precioNuevo ? calculateTotalPrice(AppConfig.getInstance().getUser().getMiCarro()) : Double.parseDouble(AppConfig.getInstance().getUser().getMiCarro().getTotal());
        priceTextView.setText((AppConfig.getInstance().decimalFunction(price)+" "+ getResources().getString(R.string.euro)));

        preciooriginaltitle.setText(getResources().getString(R.string.checkout_preciooriginal) + " " + Integer.toString(AppConfig.getInstance().getUser().getMiCarro().getQuantity()) + " x " + deal.getPrices().getPrice() + " " + getResources().getString(R.string.euro));
        preciooriginalvalue.setText((AppConfig.getInstance().decimalFunction((Double.parseDouble(deal.getPrices().getPrice())*AppConfig.getInstance().getUser().getMiCarro().getQuantity()))+" "+getResources().getString(R.string.euro)));
        
        teahorrastitle.setText(getResources().getString(R.string.checkout_teahorras));
        teahorrasvalue.setText((AppConfig.getInstance().decimalFunction(((Double.parseDouble(deal.getPrices().getPrice())-Double.parseDouble(deal.getPrices().getSpecialPrice()))*AppConfig.getInstance().getUser().getMiCarro().getQuantity()))+" "+getResources().getString(R.string.euro)));
        
        preciogroupaliatitle.setText(getResources().getString(R.string.checkout_preciogroupalia));
        int quantity = AppConfig.getInstance().getUser().getMiCarro().getQuantity();
        preciogroupaliavalue.setText((AppConfig.getInstance().decimalFunction((Double.parseDouble(deal.getPrices().getSpecialPrice())*quantity))+" "+getResources().getString(R.string.euro)));
       
        garantiatitle.setText(getResources().getString(R.string.checkout_garantiadeservicio));
        
        // The cheque and the promo code share the same row and value view. When the cart has both,
        // the promo discount is the value left shown.
        if(AppConfig.getInstance().getUser().getMiCarro().getCheque()!=null)
		 {						
            chequesregalolayout = (RelativeLayout) findViewById(R.id.chequesregalolayout);
            chequesregalo = (RobotoTextView) findViewById(R.id.chequesvalue);
            chequeslayoutlayout = (RelativeLayout) findViewById(R.id.chequeslayoutlayout);
		    chequesregalo.setText (getResources().getString(R.string.checkout_chequeregalo));
		    chequeslayoutlayout.setVisibility(View.VISIBLE);		   
		    chequesvalue.setText("-"+AppConfig.getInstance().getUser().getMiCarro().getCheque().getAmount()+" "+
		            getResources().getString(R.string.euro));				      				 
		}
        
     // control promocode
        if (AppConfig.getInstance().getUser().getMiCarro().getPromocode()!=null)
     	 {						
             chequesregalolayout = (RelativeLayout) findViewById(R.id.chequesregalolayout);
             chequesregalo = (RobotoTextView) findViewById(R.id.chequesvalue);
             chequeslayoutlayout = (RelativeLayout) findViewById(R.id.chequeslayoutlayout);
 		    chequesregalo.setText (getResources().getString(R.string.checkout_chequeregalo));
 		    chequeslayoutlayout.setVisibility(View.VISIBLE);		   
 		    chequesvalue.setText("-"+AppConfig.getInstance().getUser().getMiCarro().getPromocode().getDiscount()+" "+
 		            getResources().getString(R.string.euro));				      				 
 		}
        
    	gastoslayout = (RelativeLayout) findViewById(R.id.gastoslayout);
		gastoslayout.setVisibility(View.VISIBLE);
		gastostitle = (RobotoTextView) findViewById(R.id.gastostitle);
		gastosvalue = (RobotoTextView) findViewById(R.id.gastosvalue);
		
		gastostitle.setText(getResources().getString(R.string.checkout_gastosenvio));
		// The shipping price is printed with Double.toString rather than decimalFunction, so 4.5
		// shows as "4.5" followed by the euro sign. A null price shows the not-available text.
		if(AppConfig.getInstance().getUser().getMiCarro().getShippingPrice()!=null)
		gastosvalue.setText(Double.toString(AppConfig.getInstance().getUser().getMiCarro().getShippingPrice())+" "+getResources().getString(R.string.euro));
		else {
			 gastosvalue.setText(R.string.shipping_not_available);
		}
		// A null insurance price hides the guarantee row; any other value is printed as it is.
		if(AppConfig.getInstance().getUser().getMiCarro().getInsuranceprice()==null)
		{
			garantialayout.setVisibility(View.GONE);
		}else
		{
			garantiavalue.setText(AppConfig.getInstance().getUser().getMiCarro().getInsuranceprice()+" "+getString(R.string.euro));
		}
	
		// Stores the displayed total back in the cart. A second summary pass made before a
		// precheckout response replaces it shows this value as it is.
		AppConfig.getInstance().getUser().getMiCarro().setTotal(Double.toString(price));
		// Without this reset, a later summary pass would run calculateTotalPrice on a total that
		// is already adjusted. Example: a stored 39.5 with shipping 5, cheque 10, promo 3 and
		// insurance 2.5 would become 29.
		precioNuevo = false;
	}

	
	/**
	 * Checks that the shipping fields are not empty, in the order name, last name, address, city,
	 * postcode, phone. It shows only the first failing message. Whitespace counts as content.
	 */
	public boolean checkFields(){
		    boolean check = true;
		    if(name.getText().toString().length() == 0)
		    {
		          AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorname));
		          check = false;
		    }else if(lastname.getText().toString().length() == 0)
		    {
		          AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorlastname));
		          check = false;
		    }else if(address.getText().toString().length() == 0)
		    {
		          AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_erroraddress));
		          check = false;
		    }else if( city.getText().toString().length() == 0 )
		    {
		          AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorcity));
		          check = false;
		    }else if(cp.getText().toString().length() == 0){
		          AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorcp));
		          check = false;
		    }else if(phone.getText().toString().length() == 0)
		    {
		          AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorphone));
		          check = false;
		    }
		    return check;
		}

	
	/**
	 * Takes the province name as the first argument and a phase marker as the second. error and
	 * fase are written in the background and read afterwards in onPostExecute; a task instance
	 * runs only once, so each call site creates a new one.
	 */
	public class PreCheckOutAsync extends AsyncTask<String, Void, String>{
		 	boolean error =false;
			MyProgressDialog dialog;
			String fase="";
			public PreCheckOutAsync() {
				super();
			}
		
			@Override
			public void onPreExecute() {
				dialog = new MyProgressDialog(FormulariosActivity.this);
				dialog.mostra();
			}
			
			/**
			 * Sends the deal, the cart's cheque and the province to the precheckout web service.
			 * Each listed exception becomes error plus its message, and for GrpApiException the
			 * message comes from its er field. Other runtime exceptions are not caught here.
			 */
			@Override
			protected String doInBackground(String... params) {
					String s = ""; 
					fase =params[1];
					try {
						s = WSManager.getInstance().preCheckOutValidationEnvios(deal, AppConfig.getInstance().getUser().getMiCarro().getCheque(), FormulariosActivity.this,params[0]);
				
					} catch (ClientProtocolException e) {
						error = true;
						s = e.getMessage();
					} catch (IOException e) {
						error = true;
						s = e.getMessage();
					} catch (JSONException e) {
						error = true;
						s = e.getMessage();
					} catch (NetworkException e) {
						error = true;
						s = e.getMessage();
					} catch (GrpApiException e) {
						error = true;
						s = e.er.getMessage();
					}
					return s;	
			}
			
			/**
			 * A null result, for example from an exception with no message, shows the generic
			 * network error. A failure shows its message. Both redraw the summary whatever the
			 * phase.
			 */
			@Override
			protected void onPostExecute(String res) {

				if (dialog!=null)
					dialog.amaga();
				if (res==null){
					AppConfig.getInstance().showError(FormulariosActivity.this, getResources().getString(R.string.error_networkerror));		
					configuraresumen();
				}else
				if (error) {
					AppConfig.getInstance().showError(FormulariosActivity.this, res);		
					configuraresumen();
				}else 
				if (res!=null) {
					// Example: {"response":{"shippingPrice":5,"price":"50"}} stores shipping 5 and
					// total "50" and marks the total as fresh. If parsing fails before the price
					// is read, the shipping price becomes 0.0 and the total is left unchanged.
					if(fase.equalsIgnoreCase(PROVINCE_PRECHECKOUT)){
            			Double shippingprice = 0.0;
            			try {
							shippingprice = new JSONObject(res).getJSONObject("response").getDouble("shippingPrice");
							AppConfig.getInstance().getUser().getMiCarro().setTotal(new JSONObject(res).getJSONObject("response").getString("price"));
							precioNuevo = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						AppConfig.getInstance().getUser().getMiCarro().setShippingPrice(shippingprice);
						configuraresumen();
					}else if(fase.equalsIgnoreCase(SEGUIR_PRECHECKOUT)){
						comprar();
					}
				}
			}
		 
	 }
	
	
	/**
	 * Non-cancelable dialog. "Yes" only closes it, so the user can correct the DNI. "No" marks the
	 * cart as non-resident, stores the addresses and runs the continue precheckout itself, because
	 * checkFieldsBilling returned false and the click handler stopped.
	 */
	public void showErrorResidente(Context ctx, String message,final boolean onlybilling) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(ctx.getResources().getString(R.string.billingform_esresidentesi), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(ctx.getResources().getString(R.string.billingform_esresidenteno), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppConfig.getInstance().getUser().getMiCarro().setResidente(false);
				
				guardaAddress(onlybilling);
				try{
					// As in the click handler, a null shipping address makes this throw, and the
					// billing province is sent instead.
					new PreCheckOutAsync().execute(shipping.getProvince(),SEGUIR_PRECHECKOUT);
				}catch(Exception e)
				{
					new PreCheckOutAsync().execute(billing.getProvince(),SEGUIR_PRECHECKOUT);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The toolbar's home arrow leaves the screen the same way as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch(item.getItemId()) {
		case android.R.id.home:
			goBack();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * overridePendingTransition after finish sets the exit animation, so the screen slides out to
	 * the right.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
}
