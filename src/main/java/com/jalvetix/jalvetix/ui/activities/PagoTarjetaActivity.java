/*
 * Collects a bank card's number, CVV and expiry for the cart held by AppConfig, checks them
 * locally, then pays in two server steps. The expiry comes from two spinners filled in onCreate,
 * and an optional card.io camera scan fills the number field and selects the matching spinner
 * entries. comprar validates the form and, on success, starts PreCheckOutAsync. Only when that
 * step returns without error does it start CheckOutAsync, which sends the card data and on success
 * opens GraciasActivity and finishes this screen. Both steps pick the pay-method id the same way,
 * by a code chosen from the AMX flag read from the launch intent.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.PayMethod;
import com.jalvetix.jalvetix.utils.CreditCardValidator;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Form to add a bank card for payment
 */
public class PagoTarjetaActivity extends MyFragmentActivityExtended {

	RobotoEditText numerotextview, ccvtextview;
	RobotoTextView pricetextviewpago;
	RelativeLayout pagotarjetabottonlayout;
	ImageButton cvvInfo;
	ImageView cvvImage;
	
	private int year;
	static int savedyear;
	private int month;
	static String dataCad;
	Deal deal;
	static int savedmonth;
	/**
	 * Sentinel that validarDatos returns on success; comprar treats any other return value as an
	 * error message to show.
	 */
	String RESULT_OK = "RESULT_OK";
	ScrollView scroll;
	/**
	 * Set in onCreate from the intent extra "mastercard"; when true, the pay-method lookups use
	 * the code "global_collect" instead of "sermepa".
	 */
	boolean AMX = false;
	
	static final int DATE_DIALOG_ID = 999;
	private static final int MY_SCAN_REQUEST_CODE = 64442; // arbitrary int
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 17;

    /**
     * This method is called when the user enters the activity.
     * It calls super.onCreate, sets pagotarjeta as content view,
     * it configures the action bar (menu bar), it checks if camera permission granted
     * launches google event and assigns variables to de views
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pagotarjeta);
		Toolbar menubar = (Toolbar) findViewById(R.id.navbargraymenu);
		setSupportActionBar(menubar);
		
		configureActionBar(getResources().getString(R.string.creditcard_titulopantalla), true, null, null);
		
		// When the camera is not granted and no rationale should be shown, the scan button is
		// hidden here. Its final visibility is still decided further down, after the feature flag
		// is read.
		int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            	findViewById(R.id.scan_button).setVisibility(View.GONE);
            }
        }
		
		AppConfig.getInstance().trackEvent(this, "checkout_step_creditcard");
		// The cart's deal is cached in a field; both async tasks and both pay-method lookups read
		// this field.
		deal = AppConfig.getInstance().getUser().getMiCarro().getDeal();
		setCurrentDateOnView();
		dataCad = getResources().getString(R.string.creditcard_fecha);
		
		numerotextview = (RobotoEditText) findViewById(R.id.numerotextview);
		ccvtextview = (RobotoEditText) findViewById(R.id.ccvtextview);
		
		pagotarjetabottonlayout = (RelativeLayout) findViewById(R.id.pagotarjetabottomlayout);
		// An alpha of 204 out of 255 leaves the bottom bar about 80% opaque.
		pagotarjetabottonlayout.getBackground().setAlpha(204);
		
		pricetextviewpago = (RobotoTextView) findViewById(R.id.pricetextviewpago);
		// The total is joined directly to the euro string, with no number formatting.
		pricetextviewpago.setText(AppConfig.getInstance().getUser().getMiCarro().getTotal()+ this.getResources().getString(R.string.euro));
		 
		//Spinner mes
        Spinner temp_spinner = (Spinner) findViewById(R.id.exp_month_spinner);
        
        // Months 1 to 12 as boxed Integers, so index i holds month i + 1. onActivityResult relies
        // on this when it selects expiryMonth - 1.
        Integer[] arr = new Integer[12];
        int counter1 = 1;
        int counter = 0;
        while(counter < 12) {
            arr[counter] = counter1;
            counter1++;
            counter++;
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,R.layout.spinner_adapter, arr);
        temp_spinner.setAdapter(adapter);
        
        //Spinner Año
        Spinner temp_spinner1 = (Spinner) findViewById(R.id.exp_year_spinner);
        
        // Years from the current year through 2030 inclusive. With current year Y the array holds
        // 2031 - Y entries, so a current year of 2030 gives a single entry.
        counter1 = Calendar.getInstance().get(Calendar.YEAR);
        arr = new Integer[2030-counter1+1];
        int counter3 = 0;
        while(counter1 <= 2030)
        {
        	arr[counter3] = counter1;
        	counter1++;
        	counter3++;
        }
        ArrayAdapter<Integer> adapter1 = new ArrayAdapter<Integer>(this,R.layout.spinner_adapter, arr);
        temp_spinner1.setAdapter(adapter1);
        
        // Registers this screen in the shopping list shared through AppConfig.
        AppConfig.getInstance().shoppingActivitys.add(this);
        try {
        	// Any failure while reading the extra, such as an intent with no extras bundle, leaves
        	// AMX false.
        	AMX = getIntent().getExtras().getBoolean("mastercard");
        } catch(Exception ex) {AMX = false;}
        if(AMX) {
	        ccvtextview.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
	        numerotextview.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
        }
        else {
        	ccvtextview.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        	numerotextview.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
        }
        
        // The button is hidden first and then shown only when the card.io flag is on, so this flag
        // decides the visibility the user finally sees.
        findViewById(R.id.scan_button).setVisibility(View.GONE);
        if (cardIOEnabled()) {
        	findViewById(R.id.scan_button).setVisibility(View.VISIBLE);
    	}
        
        scroll = (ScrollView) findViewById(R.id.tarjeta_scroll);
        
        cvvInfo = (ImageButton) findViewById(R.id.cvv_info_button);
        cvvImage = (ImageView) findViewById(R.id.cvv_image);
        
        cvvInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog cvvDialog = new Dialog(PagoTarjetaActivity.this);
				cvvDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            cvvDialog.setTitle("");
	            cvvDialog.setContentView(R.layout.ccvinfolayout);
	            
	            RobotoButton aceptar = (RobotoButton) cvvDialog.findViewById(R.id.aceptarccv);
	            
	            ImageView imatge = (ImageView) cvvDialog.findViewById(R.id.imagentarj);
	            // The sample card image follows the first digit typed: a number starting with 3
	            // shows the amex picture, and anything else, including an empty field, shows the
	            // visa one.
	            if(numerotextview.getText().toString().length() > 0 && numerotextview.getText().toString().startsWith("3")) {
	            	imatge.setImageResource(R.drawable.tarjeta_amex);
	            }
	            else {
	            	imatge.setImageResource(R.drawable.tarjeta_visa);
	            }
	            
	            aceptar.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View arg0) {
	    				cvvDialog.dismiss();
	    			}
	    		});
	            
	            cvvDialog.show();
			}
		});
        
        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScanPress(v);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // The toolbar's home arrow closes the screen with the same slide-out animation as
	            // the back key.
	            goBack();
	            break;
	        default:
	            res = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return res;
	}
	
	private void goBack(){
        this.finish();
		// Runs after finish so that the closing transition slides this screen out to the right.
		this.overridePendingTransition(R.anim.nothing,
                R.anim.slide_out_to_right);
	}
    
	/**
	 * Stores the current year and the zero-based Calendar month in the fields.
	 */
	public void setCurrentDateOnView() {
		 
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * This method is called when the user wants to buy and only calls a validate
	 * method, which on success call indirectly, a preCheckOut to POST user data to the webservice
	 * @param v View that calls this method (confirmBuy-button)
	 */

	public void comprar(View v)
	{
		// Only a RESULT_OK answer starts the server calls. Every other answer is an error text,
		// which is shown instead.
		String resultado = this.validarDatos();
		if(resultado.equalsIgnoreCase(RESULT_OK))
		{
			PayMethod pm1 = new PayMethod();
			pm1.setCode("sermepa");
			if(AMX)
				pm1.setCode("global_collect");
			
			// Finds the pay method by List.indexOf with a PayMethod that has only its code set, so
			// the match depends on PayMethod.equals. The deal's list must contain a match,
			// otherwise get(-1) throws.
			new PreCheckOutAsync().execute(((PayMethod)deal.getPayMethodsArray().get(deal.getPayMethodsArray().indexOf(pm1))).getId());
			
			
			
		}
		else
		{
			AppConfig.getInstance().showError(this, resultado);
		}
	}
	
	/**
	 * Checks if inputs on cardInfo are valid
	 * @return String response of error or just "RESULT_OK" if success
	 */
	private String validarDatos()
	{ 
		// The empty check comes first so that the later substring(0, 1) calls always have a first
		// character to read.
		if(numerotextview.getText().toString().length() == 0)
		{
			return this.getResources().getString(R.string.error_checkouttarjetanovalida);
		}
		else if(!CreditCardValidator.validate(numerotextview.getText().toString()))
		{
			return this.getResources().getString(R.string.error_checkouttarjetanovalida);
		}
		else if(numerotextview.getText().toString().substring(0, 1).equalsIgnoreCase("3") && ccvtextview.getText().toString().length() != 4)
		{
			return this.getResources().getString(R.string.error_cvvamexnovalido);
		}
		else if(!numerotextview.getText().toString().substring(0, 1).equalsIgnoreCase("3") && ccvtextview.getText().toString().length() != 3)
		{
			return this.getResources().getString(R.string.error_cvvvisanovalido);
		}
		else if(!this.DateValidation())
		{
			return this.getResources().getString(R.string.error_caducidadincorrecta);
		}
		else 
		{
			return RESULT_OK;
		}
		
	}
	
	private boolean DateValidation()
	{
		Spinner sp = (Spinner) findViewById(R.id.exp_year_spinner);
		String year = sp.getSelectedItem().toString();
		
		Spinner sp1 = (Spinner) findViewById(R.id.exp_month_spinner);
		String month = sp1.getSelectedItem().toString();
		
		Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.MONTH is zero-based, so 1 is added to compare it with the spinner's values of 1
        // to 12.
        int currentMonth = localCalendar.get(Calendar.MONTH) + 1;
        int currentYear = localCalendar.get(Calendar.YEAR);
        
        if(Integer.parseInt(year) < currentYear)
        	return false;
        else if(Integer.parseInt(year) > currentYear)
        	return true;
        else
        {
        	// In the current year the card passes when its month is the current month or later: in
        	// month 5, a selected 4 fails and a selected 5 passes.
        	if(Integer.parseInt(month) < currentMonth && Integer.parseInt(year) <= currentYear)
        	{
        		return false;
        	}
        	else
        	{
        		return true;
        	}
        }
		
		
	}

	/*SCAN CARD METHODS*/

	/*
	 * Button for scanning a card with its camera
	 */
	public void onScanPress(View v) {

	    // Requests the permission when it is missing; when it is already granted, the scanner
	    // starts straight away through the same handler as a granted request.
	    int hasCameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            onRequestPermissionsResult(MY_PERMISSIONS_REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
	    
	    
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CAMERA:
			// The scanner opens only when the first result is granted. A denial hides the scan
			// button while this screen stays open.
			if (grantResults.length > 0
			        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			   Intent scanIntent = new Intent(this, CardIOActivity.class);

		        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
		        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
		        
		        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, true);
		        // Expiry is scanned and required, but CVV and postal code are not, so the CVV
		        // field still has to be typed by hand.
		        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
		        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
		        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
		        
		        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
			} else {
				findViewById(R.id.scan_button).setVisibility(View.GONE);
				// permission denied! disable the
			    // functionality that depends on this permission.
			}
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_SCAN_REQUEST_CODE) {
			if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
				// The scanned number and a readable expiry go into the form. expiryMonth runs from
				// 1 to 12, so subtracting 1 gives the spinner index: month 3 sits at index 2.
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

				((RobotoEditText) findViewById(R.id.numerotextview)).setText(scanResult.cardNumber);
				((RobotoTextView) findViewById(R.id.fechacaducidadtextview)).setText(scanResult.expiryMonth + " / " + scanResult.expiryYear);
				// Validation and checkout read the expiry from the spinners. A year the list does
				// not offer leaves the year spinner as it was.
				((Spinner) findViewById(R.id.exp_month_spinner)).setSelection(scanResult.expiryMonth - 1);
				Spinner years = (Spinner) findViewById(R.id.exp_year_spinner);
				// getPosition gives -1 when the scanned year is not among the spinner's entries.
				int yearPosition = ((ArrayAdapter<Integer>) years.getAdapter()).getPosition(scanResult.expiryYear);
				if (yearPosition >= 0) {
					years.setSelection(yearPosition);
				}
			}
		}
	}

	/**
	 * Expiry month selected in the month spinner
	 * @return Expiry month as two digits
	 */
	public String getFechaMonth() {
		Spinner sp = (Spinner) findViewById(R.id.exp_month_spinner);
		String month = sp.getSelectedItem().toString().trim();

		// Pads the month to two digits: 7 gives "07" and 11 gives "11".
		int numero = Integer.parseInt(month);
		if (numero < 10)
			return "0" + numero;
		else
			return "" + numero;
	}
	
	/**
	 * Expiry year selected in the year spinner
	 * @return Last two digits of the expiry year
	 */
	public String getFechaYear() {
		Spinner sp = (Spinner) findViewById(R.id.exp_year_spinner);
		// Takes characters 2 and 3 of the four-digit year, so 2030 gives "30".
		String year = sp.getSelectedItem().toString().trim().substring(2, 4);

		return year;
	}

	/**
	 * Check if a GTM property for card.io-scan is enabled
	 * @return boolean: true if is enabled or false if disabled
	 */
	private boolean cardIOEnabled() {
		String option = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) getApplicationContext())
				.getContainer().getString("features.cardIO.enabled");

		// Only the exact string "1" enables scanning; a missing value or any other value returns
		// false.
		if (option != null && option.equals("1")) {
			return true;
		}

		return false;
	}

	/*END SCAN CARD METHODS*/

	/*
	 * ASYNC TASK CHECK OUT
	 */
	
	public class CheckOutAsync extends AsyncTask<String, Void, String> {

        MyProgressDialog dialog;
        /**
         * error marks that an exception was caught, so onPostExecute treats res as a message
         * rather than an order id.
         */
        boolean error = false; //If error is got
        String codeError = ""; //Error code

        @Override
        public void onPreExecute() {
            dialog = new MyProgressDialog(PagoTarjetaActivity.this);
            dialog.mostra();
        }

        @Override
        protected String doInBackground(String... params) {
            // A null result means no message at all, and onPostExecute handles it as a network
            // error.
            String res = null;
            String codePromo = null;
            // A missing promo code or cheque is sent as null.
            if (AppConfig.getInstance().getUser().getMiCarro().getPromocode() != null)
                codePromo = AppConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname();

            String chequeId = null;
            if (AppConfig.getInstance().getUser().getMiCarro().getCheque() != null)
                chequeId = AppConfig.getInstance().getUser().getMiCarro().getCheque().getId();


            try {

                // Sends the number, the CVV, the two-digit month and year, and "1" or "0" from the
                // save-card switch. On success the returned string is stored as the deal's
                // increment id.
                res = WSManager.getInstance().checkOut(deal, params[0], chequeId, codePromo, null, PagoTarjetaActivity.this,
                        numerotextview.getText().toString(), ccvtextview.getText().toString(), getFechaMonth(), getFechaYear(), ((Switch)findViewById(R.id.guardar_tarjeta)).isChecked() ? "1":"0",null);
            } catch (ClientProtocolException e) {
                error = true;
                res = e.getMessage();
            } catch (IOException e) {
                error = true;
                res = e.getMessage();
            } catch (JSONException e) {
                error = true;
                res = e.getMessage();
            }
            catch(NetworkException e) {
                error=true;
                res=e.getMessage();
            }
            catch(GrpApiException e) {
                error = true;
                // GrpApiException carries a server code as well as its message; the code decides
                // which field onPostExecute clears.
                codeError = e.er.getCode();
                res = e.er.getMessage();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            if (dialog != null) dialog.amaga();
            // An exception with a null message also lands here, because res is checked before
            // error.
            if (res == null) { //Network error
                AppConfig.getInstance().showError(PagoTarjetaActivity.this, PagoTarjetaActivity.this.getResources().getString(R.string.error_networkerror));
            } else if (!error) { //Successful checkout
                Intent intento = new Intent(PagoTarjetaActivity.this, GraciasActivity.class);
                AppConfig.getInstance().getUser().getMiCarro().getDeal().setIncrementId(res);
                AppConfig.getInstance().trackCompra(PagoTarjetaActivity.this, AppConfig.PAYMENT_METHOD_TARJETA);
                PagoTarjetaActivity.this.startActivity(intento);
                PagoTarjetaActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                PagoTarjetaActivity.this.finish();
            } else { //Error on services
                AppConfig.getInstance().showError(PagoTarjetaActivity.this, res);
                System.out.println("code " + codeError);

                // One server code empties the CVV field and another empties the number field, so
                // the user types it again. Any other code leaves the form as it is.
                if (codeError.equals("40010025"))
                  ccvtextview.setText("");
                else if (codeError.equals("40010021"))
                  numerotextview.setText("");
            }
        }
    }
	
	public class PreCheckOutAsync extends AsyncTask<String, Void, String> {

		MyProgressDialog dialog;
		boolean error = false;

		@Override
		public void onPreExecute() {
			dialog = new MyProgressDialog(PagoTarjetaActivity.this);
			dialog.mostra();
		}

		@Override
		protected String doInBackground(String... params) {
			String res = null;
			// Defaults to an empty string, not to null as in CheckOutAsync. Any exception, such as
			// a cart without a promo code, keeps it empty.
			String codePromo = "";
			try  {
				codePromo = AppConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname();
			} catch (Exception e) {}
			try {
				// Validates the order before payment; no card data is sent at this step.
				res = WSManager.getInstance().preCheckOutValidation(deal, params[0], AppConfig.getInstance().getUser().getMiCarro().getCheque(), null, PagoTarjetaActivity.this,codePromo);
			} catch (ClientProtocolException e) {
				error = true;
				res = e.getMessage();
			} catch (IOException e) {
				error = true;
				res = e.getMessage();
			} catch (JSONException e) {
				error = true;
				res = e.getMessage();
			} catch (NetworkException e) {
				error = true;
				res = e.getMessage();
			}
			catch(GrpApiException e) {
				error=true;
				res = e.er.getMessage();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			if (dialog != null) dialog.amaga();
			if (res == null) {
				AppConfig.getInstance().showError(PagoTarjetaActivity.this, PagoTarjetaActivity.this.getResources().getString(R.string.error_networkerror));
			} else if (!error) {
				// Repeats the pay-method lookup from comprar, so both server steps use the same
				// id.
				PayMethod pm1 = new PayMethod();
				pm1.setCode("sermepa");
				if(AMX)
					pm1.setCode("global_collect");
				
				new CheckOutAsync().execute(((PayMethod)deal.getPayMethodsArray().get(deal.getPayMethodsArray().indexOf(pm1))).getId());
				
			} else {
				AppConfig.getInstance().showError(PagoTarjetaActivity.this, res);
			}
		}

	}



}
