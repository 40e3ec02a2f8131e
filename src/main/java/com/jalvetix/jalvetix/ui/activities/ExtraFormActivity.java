/*
 * Collects the destination details for a purchase, which are the name, DNI, address, postcode,
 * province, city, phone and notes. The fields are prefilled from the user's saved shipping
 * address, and the DNI comes from the billing address. The province is chosen with a spinner that
 * is filled from a comma-separated string resource, and each choice is copied into a text view.
 * comprar runs checkFields, builds an Address that becomes the cart's travel address, and then
 * opens the payment-method dialog for the cart's deal.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Address;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.DniValidator;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

/* extras para la compra (destino) */
public class ExtraFormActivity extends MyFragmentActivityExtended {

	RobotoEditText name;
	RobotoEditText lastname;
	RobotoEditText dni;
	RobotoEditText direccion;
	RobotoEditText number;
	RobotoTextView provincia;
	RelativeLayout provinciaLayout;
	RobotoEditText city;
	RobotoEditText additional;
	RobotoEditText cp;
	RobotoEditText phone;
	Spinner provinciaSpinner;
	Address address;
	RelativeLayout layoutbottomextraform;
	Deal deal;
	RobotoTextView pricetextviewextra;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extraform);

		Toolbar toolbar = (Toolbar)findViewById(R.id.navbargraymenu);
		setSupportActionBar(toolbar);

		configureActionBar(getResources().getString(R.string.shippinform_donde), true, null, null);

		layoutbottomextraform = (RelativeLayout) findViewById(R.id.layoutbottomextraform);
		// 204 out of 255 makes the bottom bar background about 80% opaque.
		layoutbottomextraform.getBackground().setAlpha(204);

		name = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.nameextra);
		lastname = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.lastnameextra);
		pricetextviewextra = (RobotoTextView)findViewById(R.id.pricetextviewextra);
		// The shown price is the cart total with the euro string appended.
		pricetextviewextra.setText(AppConfig.getInstance().getUser().getMiCarro().getTotal()+getResources().getString(R.string.euro));
		additional = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.observacionesextra);
		phone = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.phoneextra);
		dni = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.dniextra);

		direccion = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.addressextra);

		number = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.numeroextra);

		// The street number is hidden; it can still be prefilled, but comprar never reads it.
		number.setVisibility(View.GONE);

		provincia = (RobotoTextView) ExtraFormActivity.this.findViewById(R.id.provinciaextra);

		city = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.cityextra);
		cp = (RobotoEditText) ExtraFormActivity.this.findViewById(R.id.cpextra);

		provinciaLayout = (RelativeLayout) ExtraFormActivity.this.findViewById(R.id.provincia_layout);

		provinciaSpinner = (Spinner) ExtraFormActivity.this.findViewById(R.id.provincia_spinner);

		AppConfig.getInstance().getUser().getMiCarro().getDeal();

		// Kept so comprar can pass it to the payment-method dialog.
		this.deal = AppConfig.getInstance().getUser().getMiCarro().getDeal();

		// A tap anywhere on the province row opens the spinner's dropdown.
		provinciaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				provinciaSpinner.performClick();

			}
		});

		configProvincias();

		AppConfig.getInstance().shoppingActivitys.add(this);

	}

	public void configProvincias() {

		// The spinner position indexes this same array, which both onItemSelected and the prefill
		// loop depend on.
		final String[] provinces = getResources().getString(R.string.Provincias).split(",");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, provinces);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		provinciaSpinner.setAdapter(adapter);

		provinciaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				// The text view holds the province that comprar later stores.
				provincia.setText(provinces[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});

		// Any exception while prefilling, such as a missing shipping address, resets the spinner
		// to the first province.
		try {

			Address add = AppConfig.getInstance().getUser().getShippingAddress();

			// The literal text "null" counts as missing, like a real null.
			if (add.getCity()!=null && !add.getCity().equalsIgnoreCase("null")) {
				city.setText(add.getCity());
			}

			if (add.getName()!=null && !add.getName().equalsIgnoreCase("null")) {
				name.setText(add.getName());
			}

			if (add.getLastName()!=null && !add.getLastName().equalsIgnoreCase("null")) {
				lastname.setText(add.getLastName());
			}

			if (add.getAddress()!=null && !add.getAddress().equalsIgnoreCase("null")) {
				direccion.setText(add.getAddress());
			}

			if (add.getNumber()!=null && !add.getNumber().equalsIgnoreCase("null")) {
				number.setText(add.getNumber());
			}
			if (add.getPostCode()!=null && !add.getPostCode().equalsIgnoreCase("null")) {
				cp.setText(add.getPostCode());
			}

			if (add.getPhone()!=null && !add.getPhone().equalsIgnoreCase("null")) {
				phone.setText(add.getPhone());
			}

			// The match ignores case; if no province matches, the spinner keeps its current
			// selection.
			for (int i = 0; i < provinces.length; i++) {
				
				if (provinces[i].equalsIgnoreCase(add.getProvince())) {
					provinciaSpinner.setSelection(i);
					break;
				}
				
			}

		} catch (Exception e) {
			provinciaSpinner.setSelection(0);
		}

		// Failures here are ignored, which leaves the DNI field empty.
		try {

			Address bill = AppConfig.getInstance().getUser().getBillingAddress();

			if (bill.getPersonalId()!=null && !bill.getPersonalId().equalsIgnoreCase("null")) {
				dni.setText(bill.getPersonalId());
			}

		} catch (Exception e) {
		}

	}


	@Override
	public void onBackPressed() {

		goBack();

	}

	private void goBack() {

		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result=true;

		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:

				goBack();

				break;

			default:
				result=super.onOptionsItemSelected(item);

				break;

		}

		return result;

	}

	public void comprar(View v) {
		if(checkFields()){

			address = new Address();
			address.setName(name.getText().toString());
			address.setLastName(lastname.getText().toString());
			address.setPersonalId(dni.getText().toString());
			address.setAddress(direccion.getText().toString());
			address.setPostCode(cp.getText().toString());
			// The province is read from the text view that the spinner selection fills.
			address.setProvince(provincia.getText().toString());
			address.setCity(city.getText().toString());
			address.setPhone(phone.getText().toString());
			address.setAdditional(additional.getText().toString());
			// The address is stored on the user's cart before the payment dialog opens.
			AppConfig.getInstance().getUser().getMiCarro().setTravelAddress(address);

			AppConfig.getInstance().showCustomAlertPayMethods(this, deal);

		}
	}

	/**
	 * Checks run in a fixed order and only the first failing field shows an error, followed by
	 * false; true is returned only when every check passes.
	 */
	public boolean checkFields(){

		if(name.getText().toString().length()==0){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.extraform_errorname));

		}else if(lastname.getText().toString().length()==0){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.extraform_errorlastname));

		}
		else if(direccion.getText().toString().length()==0){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_erroraddress));

		}
		// number is hidden so it is not checked
		else if(cp.getText().toString().length()==0 && !AppConfig.getInstance().isNumericString(cp.getText().toString())){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorcp));

		}else if(city.getText().toString().length()==0){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.shippingform_errorcity));

		}
		else if(phone.getText().toString().length()==0 && !AppConfig.getInstance().isNumericString(phone.getText().toString())){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.extraform_errorphone));

		}
		else if(!DniValidator.isNifNie(dni.getText().toString()) && Integer.valueOf(getResources().getInteger(R.integer.website_id)).toString().equalsIgnoreCase("2")){

			AppConfig.getInstance().showError(this, getResources().getString(R.string.billingform_errordni));

		} else{
			return true;
		}
		return false;
	}


}
