/*
 * Keeps app-wide state in one shared instance and drives the in-app checkout flow. getInstance
 * creates the single AppConfig on first use, and that object holds in memory the signed-in user,
 * the selected voucher or promo code, multi-option choices, contact lists and listeners. Store,
 * country, login and location settings are saved in the "JalvetixPreferences" shared preferences.
 * evaluarOpcionCompra reads a Deal's flags and opens a shipping, pickup, form, ServiTicket,
 * free-purchase or payment step. CompraFree, PreCheckOutAsync and CheckOutAsync call WSManager on
 * a background thread and open GraciasActivity on success, after trackCompra reports the purchase
 * to Tag Manager and AppsFlyer.
 */
package com.jalvetix.jalvetix.webservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.gson.Gson;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.listener.CiudadesConfigurationListener;
import com.jalvetix.jalvetix.listener.JalvetixLocationChanged;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.CompraActivity;
import com.jalvetix.jalvetix.ui.activities.ExtraFormActivity;
import com.jalvetix.jalvetix.ui.activities.FormulariosActivity;
import com.jalvetix.jalvetix.ui.activities.GraciasActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.activities.PagoTarjetaActivity;
import com.jalvetix.jalvetix.ui.activities.RecogidaEnTiendaActivity;
import com.jalvetix.jalvetix.ui.activities.ServiTicketActivity;
import com.jalvetix.jalvetix.ui.adapters.TokenAdapter;
import com.jalvetix.jalvetix.util.exceptions.JalvetixAppException;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Carro;
import com.jalvetix.jalvetix.util.model.Contact;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.util.model.PayMethod;
import com.jalvetix.jalvetix.util.model.PayToken;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.util.model.Voucher;
import com.jalvetix.jalvetix.utils.DrawableManager;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.PayPalWebView;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoRadioButton;
import com.jalvetix.jalvetix.utils.TimeCalculator;
import com.jalvetix.melvarel.MelvarelController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Callers reach the shared object only through getInstance, because the constructor is private.
 * Most checkout methods read getInstance().getUser().getMiCarro() without null checks, so they
 * need a signed-in user who has a cart.
 */
public class AppConfig {
	
	private Location location;
	/**
	 * Always returns false, so any branch guarded by this flag never runs.
	 */
	public Boolean getDEBUG_ENABLED() {
		return false;
	}
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static AppConfig instance = null;
	/**
	 * Set by setUser. Checkout, tracking and voucher code read its cart through getMiCarro.
	 */
	private User user;
	private Voucher selectedVoucher;
	private ArrayList<String> idPools;
	private String instructionIdPool;
	private ArrayList<Voucher> cheques;
	
	/**
	 * Public, static and not final, so these identifiers can be reassigned from anywhere. Nothing
	 * in this class reads them.
	 */
	public static String STORE_SHOPPING_ES="155";
	public static String STORE_TRAVEL_ES="131";
	
	/**
	 * A single TimeCalculator shared by the whole process through a static field.
	 */
	public static TimeCalculator tm = new TimeCalculator();
	
	/**
	 * Public static flags that other classes set and read. No method in this class reads or writes
	 * them.
	 */
	public static boolean IneedUpdate=false;
	
	public static boolean updateCupones=false;
	
	
	
	public ArrayList<Deal> getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(ArrayList<Deal> searchResult) {
		this.searchResult = searchResult;
	}

	private JalvetixLocationChanged providerChanged;
	public JalvetixLocationChanged getProviderChanged() {
		return providerChanged;
	}

	public boolean isTincfacebook() {
		return tincfacebook;
	}

	public JalvetixLocationChanged getLocationChanged() {
		return locationChanged;
	}

	private JalvetixLocationChanged locationChanged;
	public Voucher getSelectedVoucher() {
		return selectedVoucher;
	}

	/**
	 * A voucher and a promo code never stay selected together: a non-null voucher clears the promo
	 * code first. The recursion stops because setPromoCode(null) skips its own clearing branch.
	 * Trace: setSelectedVoucher(v) calls setPromoCode(null), which sets promoCode to null, and
	 * then selectedVoucher becomes v. Passing null clears only the voucher.
	 */
	public void setSelectedVoucher(Voucher selectedVoucher) {
		if(selectedVoucher != null){
			this.setPromoCode(null);
		}
		this.selectedVoucher = selectedVoucher;
	}

	private ArrayList<Deal> searchResult;
	
	public ArrayList<Voucher> getCheques() {
		return cheques;
	}

	public void setCheques(ArrayList<Voucher> cheques) {
		this.cheques = cheques;
	}

	/**
	 * The activity that CompraFree uses for its progress dialog, error dialogs and navigation.
	 * startDummyCompra sets it just before each execute, because onPreExecute takes no parameters.
	 */
	Activity comprafree;
	private BaseHomeActivity homeActivity;

	
	/**
	 * Creating the first instance also sets the static DrawableManager dm, so dm stays null until
	 * getInstance has been called once.
	 */
	private AppConfig(){
		dm=new DrawableManager();
		
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static AppConfig getInstance(){
		if(instance==null){
			instance = new AppConfig();
		}
		return instance;
	}
	
	/**
	 * A public list that callers fill and clear directly. This class only creates it.
	 */
	public ArrayList<Activity> shoppingActivitys = new ArrayList<Activity>();
	
	public Gson gson= new Gson();
	
	public boolean countrychanged=false;
	
	public boolean updatedeals=false;
	
	private boolean tincfacebook=false;
	
	/**
	 * Overwrites pushPromocode.bin in app-private storage with the serialized PromoCode. Any
	 * IOException is dropped silently, so the caller gets no sign that the save failed.
	 */
	public void savePushPromocode(Context context, PromoCode promo){
		try{
			FileOutputStream fStream = context.openFileOutput("pushPromocode.bin", Context.MODE_PRIVATE);
			ObjectOutputStream oStream = new ObjectOutputStream(fStream);
			oStream.writeObject(promo);
			oStream.flush();
			oStream.close();
		}
		catch (IOException iee) {
		}
	}
	
	/**
	 * Returns null when the file is missing, cannot be read, or holds something other than a
	 * PromoCode. Every exception is caught, including a failed cast.
	 */
	public PromoCode loadPushPromocode(Context ctx){
		PromoCode result = null;
		try{
			FileInputStream fStream = ctx.openFileInput("pushPromocode.bin");
			ObjectInputStream iStream = new ObjectInputStream(fStream);
			result = (PromoCode)iStream.readObject();
		}
		catch (Exception iee) {
		}
		
		return result;
	}


	public static DrawableManager dm;
	
	//multioption
	
	private ArrayList<DefinitionMultiOption> selectedOptions;
	/**
	 * Empty until fillHashMap runs. Callers get the live map through getProvCodesHashMap and may
	 * change it.
	 */
	private HashMap<String, Object> provCodesHashMap= new HashMap<String, Object>();


	/**
	 * Shared error keys for callers. They are public and static.
	 */
	public static final String NETWORK_ERROR = "network_error";
	public static final String JSON_ERROR = "json_error";
	
	public ArrayList<DefinitionMultiOption> getSelectedOptions() {
		return selectedOptions;
	}

	public void setSelectedOptions(ArrayList<DefinitionMultiOption> selectedOptions) {
		this.selectedOptions = selectedOptions;
	}

	

	public HashMap<String, Object> getProvCodesHashMap() {
		return provCodesHashMap;
	}

	
	private ArrayList<String> CorreosSeleccionados;

	public ArrayList<String> getCorreosSeleccionados() {
		return CorreosSeleccionados;
	}
	
	private ArrayList<Contact> temporal;
	private ArrayList<Contact> Buscador;
	/**
	 * Starts as an empty list and has no setter, so callers fill it through the reference returned
	 * by getContactos.
	 */
	private ArrayList<Contact> Contactos = new ArrayList<Contact>();
	private ArrayList<Contact> Contactosseleccionados;


	public void setArraymisVales(ArrayList<Coupon> arraymisVales) {

	}


	public ArrayList<Contact> getTemporal() {
		return temporal;
	}

	public void setTemporal(ArrayList<Contact> temporal) {
		this.temporal = temporal;
	}


	public ArrayList<Contact> getBuscador() {
		return Buscador;
	}

	public void setBuscador(ArrayList<Contact> buscador) {
		Buscador = buscador;
	}


	public ArrayList<Contact> getContactos() {
		return Contactos;
	}

	public ArrayList<Contact> getContactosseleccionados() {
		return Contactosseleccionados;
	}

	public void setContactosseleccionados(
			ArrayList<Contact> contactosseleccionados) {
		Contactosseleccionados = contactosseleccionados;
	}

	public void loadProperties(Context ctx) throws IOException {
		Properties prop = new Properties();
		try {
			prop.load(ctx.getAssets().open("jalvetix_pro.properties"));
		} catch (Exception e) {
		}
	}

	/**
	 * Stores both values under the "email" and "password" keys. commit writes synchronously, and
	 * its boolean result is ignored.
	 */
	public void saveLogin(String password, String mail, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("email", mail);
		edit.putString("password", password);
		edit.commit();
	}

	/**
	 * Always writes "es", whatever country is active at the time.
	 */
	public void saveCountry(Context ctx) {
		String country = "es";
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("country", country);
		edit.commit();
	}
	/**
	 * Returns the display width in pixels. Before API 13 it uses Display.getWidth, and from API 13
	 * on it uses getSize, which the NewApi suppression allows.
	 */
	@SuppressLint("NewApi")
	public int getScreenWidht(Activity ctx){
		Display display = ctx.getWindowManager().getDefaultDisplay();
		int width;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			 width = display.getWidth();
		}else{
			  Point size = new Point();
		      display.getSize(size);
			  width = size.x;
		}
		
		return width;
	}
	
	/**
	 * Groups density into three labels. DENSITY_LOW and DENSITY_MEDIUM both give "low",
	 * DENSITY_HIGH gives "medium", and DENSITY_XHIGH and every other value fall through to "high".
	 * For example, a 480 dpi screen matches no case and gets "high".
	 */
	public String getTypeDensityScreen(Context ctx){
		String type="";
		DisplayMetrics metrics=new DisplayMetrics();
		WindowManager w=(WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		w.getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
	    case DisplayMetrics.DENSITY_LOW:
	    	type ="low";
	    	break;
	    case DisplayMetrics.DENSITY_MEDIUM:
	    	type ="low";
	    	break;
	    case DisplayMetrics.DENSITY_HIGH:
	    	type="medium";
	        break;
	    case DisplayMetrics.DENSITY_XHIGH:
	    default:
	    	type="high";
	    	break;
		}
		return type;
	}
	
	/**
	 * Both branches set Spanish as the process default locale and update ctx's resources, so the
	 * stored value never changes the language. The test uses the default "es" but the return uses
	 * "novalue". With no saved key, Spanish is still applied and the method returns "novalue".
	 */
	public String loadSavedCountry(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
				ctx.MODE_PRIVATE);
		if (sp.getString("country", "es").equalsIgnoreCase("es")) {
			String languageToLoad = "es";
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config,
					ctx.getResources().getDisplayMetrics());
		} else {
			String languageToLoad = "es";
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config,
					ctx.getResources().getDisplayMetrics());
		}
		return sp.getString("country", "novalue");
	}

	/**
	 * Written under "utilizar", which getUtilizarLocalizacionAutomatica reads back with a default
	 * of true.
	 */
	public void saveUtilizarLocalizacionAutomatica(boolean utilizar, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
				ctx.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("utilizar", utilizar);
		edit.commit();
	}

	/**
	 * Returns true while the "firstTime" key is missing or true; setCurrentStore is the method
	 * here that writes it false. Any exception, such as a null ctx, gives false.
	 */
	public boolean isFirstTime(Context ctx) {
		try {
			SharedPreferences sp = ctx.getSharedPreferences(
					"JalvetixPreferences",  Context.MODE_PRIVATE);
			if (sp != null && sp.getBoolean("firstTime", true)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press one of its two buttons. "Ok" only
	 * dismisses it. The retry button runs the caller's listener, and a null listener makes that
	 * button just close the dialog.
	 */
	public void showNetworkError(Context ctx,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setMessage(ctx.getResources().getString(R.string.error_networkerror));
		dialog.setCancelable(false);
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});
		dialog.setNegativeButton(ctx.getResources().getString(R.string.error_reintentar), listener);
		AlertDialog alert = dialog.create();
		alert.show();
	}

	

	/**
	 * Any failure while building or showing the dialog is swallowed. An example is showing it on
	 * an activity that has already finished, which makes the error vanish without notice.
	 */
	public void showError(Context ctx, String error) {
		try{
			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
				dialog.setMessage(error);
			dialog.setCancelable(false);
			dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					dialog.dismiss();
	
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		}catch(Exception ex){
			
		}
	}

	/**
	 * Uses Double.parseDouble, so "12", " 12 ", "1e3", "NaN" and "Infinity" all count as numeric.
	 * "" and "12a" do not. A null text throws inside the try and gives false.
	 */
	public boolean isNumericString(String text) {
		boolean result = false;
		try {
			@SuppressWarnings("unused")
			double dbl = Double.parseDouble(text);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9+._%-+-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}"
					+ "(.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+");

	public boolean checkEmail(String email) {

		// The caller must pass a non-null string, because Pattern.matcher throws on null.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Requires at least six characters, so "12345" fails and "123456" passes. A null pass throws.
	 */
	public boolean checkPass(String pass) {
		return (pass.length() > 5);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Builds a new Store from preferences on each call and never returns null. Before any save it
	 * holds empty strings and "0" coordinates. Changes to the returned object are not saved unless
	 * it is passed back to setCurrentStore.
	 */
	public Store getCurrentStore(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
				ctx.MODE_PRIVATE);
		Store store = new Store();
		store.setSegmentLabel(sp.getString("storeName", ""));
		store.setStoreId(sp.getString("storeId", ""));
		store.setLatitude(sp.getString("latitude", "0"));
		store.setLongitude(sp.getString("longitude", "0"));
		store.setSegmentCode(sp.getString("segmentcode", ""));
		return store;
	}

	/**
	 * A null store is ignored, and nothing is written or tracked. The store id goes to Tag Manager
	 * only after commit has finished.
	 */
	public void setCurrentStore(Store currentStore, Context ctx) {
		if (currentStore != null) {
			SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("storeName", currentStore.getSegmentLabel());
			editor.putString("storeId", currentStore.getStoreId());
			editor.putString("latitude", currentStore.getLatitude());
			editor.putString("longitude", currentStore.getLongitude());
			editor.putString("segmentcode", currentStore.getSegmentCode());
			// The first run lasts until a city is chosen.
			editor.putBoolean("firstTime", false);
			editor.commit();
			JalvetixApplication.pushToTagManager(ctx, "storeId", currentStore.getStoreId());
		}
	}

	

	/**
	 * Unlike the other preference helpers here, a null context raises a JalvetixAppException
	 * instead of a NullPointerException. Without a saved value the result is true.
	 */
	public boolean getUtilizarLocalizacionAutomatica(Context ctx)
			throws JalvetixAppException {
		if (ctx == null) {
			throw new JalvetixAppException(JalvetixAppException.NULL_CONTEXT);
		}
		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences",
				ctx.MODE_PRIVATE);
		return sp.getBoolean("utilizar", true);
	}


	/**
	 * Picks the first matching rule. A ServiTicket deal ("1" or "true") opens ServiTicketActivity.
	 * A cart total that parses to 0 starts the free purchase after a confirmation. Anything else
	 * opens the payment chooser dialog. A total that is not numeric makes Double.parseDouble throw
	 * here.
	 */
	public void showCustomAlertPayMethods(final Activity ctx,
			final Deal deal) {
		trackEvent(ctx, "checkout_steps_choosePayment");
		
		if(deal.getServiticket()!=null && (deal.getServiticket().equalsIgnoreCase("1")||deal.getServiticket().equalsIgnoreCase("true"))){
			Intent intent = new Intent(ctx, ServiTicketActivity.class);
			ctx.startActivity(intent);
			ctx.overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.nothing);
		}else if(Double.parseDouble(AppConfig.getInstance().getUser().getMiCarro().getTotal())==0.){
			startDummyCompra(ctx, true);
			
		}else{
			// custom dialog
			final Dialog pauseDialog = new Dialog(ctx);
			// The title is removed so the custom layout fills the whole dialog.
			pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pauseDialog.setTitle("");
			// Setting custom view layout
			pauseDialog.setContentView(R.layout.selectordepago);
			final LinearLayout paypalLayout = (LinearLayout) pauseDialog
					.findViewById(R.id.paypalayout);
			final LinearLayout mastercardlayout= (LinearLayout) pauseDialog
					.findViewById(R.id.mastercard);
			final RobotoRadioButton paypal = (RobotoRadioButton) pauseDialog
					.findViewById(R.id.robotoRadioButtontpayp);
			final RobotoRadioButton tarja = (RobotoRadioButton) pauseDialog
					.findViewById(R.id.robotoRadioButtontarja);
		RobotoRadioButton masterbutton = (RobotoRadioButton) pauseDialog
					.findViewById(R.id.robotoRadioButtontmaster);

			RobotoButton aceptar = (RobotoButton) pauseDialog
					.findViewById(R.id.aceptarpago);
			RobotoButton cancelar = (RobotoButton) pauseDialog
					.findViewById(R.id.cancelar);
			LinearLayout creditCardLayout = (LinearLayout) pauseDialog
					.findViewById(R.id.creditCardLayout);
			LinearLayout savedCreditCardLayout = (LinearLayout) pauseDialog
					.findViewById(R.id.savedCreditCardLayout);
			RobotoRadioButton savedCreditCardCheckbox=(RobotoRadioButton)pauseDialog
					.findViewById(R.id.robotoRadioButtontarjaGuardada);
			final Spinner spinner = (Spinner) pauseDialog
					.findViewById(R.id.saved_card_spinner);
			// The saved-card row and its spinner of PayTokens appear only when the deal has at
			// least one card token.
			if(deal.getCardTokens() !=null && deal.getCardTokens().size()>0){
				savedCreditCardLayout.setVisibility(View.VISIBLE);
				spinner.setAdapter(new TokenAdapter(deal.getCardTokens()));
			}else{
				savedCreditCardLayout.setVisibility(View.GONE);
			}
			
			
			
			// Checks the boxes in this order: saved card, PayPal, Mastercard, and then the generic
			// card. The first checked box wins. For a saved card it takes the first pay method
			// whose isActiveToken is 1, and startSavedCreditCard dereferences that method, so such
			// an entry must exist.
			aceptar.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					PayToken tok;
					if(savedCreditCardCheckbox.isChecked()){
						tok=(PayToken)spinner.getSelectedItem();
						PayMethod pm=null;
						for (PayMethod payMethod : deal.getPayMethodsArray()) {
							if(payMethod.getIsActiveToken()==1){
								pm=payMethod;
								break;
							}
						}
						startSavedCreditCard(ctx,deal, tok,pm);
					}else if (paypal.isChecked()) {
						startPayPal(ctx,deal);
					} else if (masterbutton.isChecked()) {
						startCreditCard(ctx, true);
					} else {
						startCreditCard(ctx, false);
					}
					pauseDialog.dismiss();
				}
	
			});
	
			cancelar.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					pauseDialog.dismiss();
				}
	
			});
			// The four row listeners act as one radio group by hand. Each row checks its own
			// button, clears the other three and shows the card spinner only for the saved-card
			// row.
			savedCreditCardLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					savedCreditCardCheckbox.setChecked(true);
					spinner.setVisibility(View.VISIBLE);
					paypal.setChecked(false);
					tarja.setChecked(false);
					masterbutton.setChecked(false);
				}
			});
			paypalLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					savedCreditCardCheckbox.setChecked(false);
					paypal.setChecked(true);
					spinner.setVisibility(View.GONE);
					tarja.setChecked(false);
					masterbutton.setChecked(false);
				}
			});
			creditCardLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					savedCreditCardCheckbox.setChecked(false);
					paypal.setChecked(false);
					spinner.setVisibility(View.GONE);
					tarja.setChecked(true);
					masterbutton.setChecked(false);
				}
			});
			mastercardlayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					savedCreditCardCheckbox.setChecked(false);
					paypal.setChecked(false);
					spinner.setVisibility(View.GONE);
					tarja.setChecked(false);
					masterbutton.setChecked(true);
				}
			});
			// Sets the starting selection. With tokens, the saved-card box is checked and the
			// spinner is shown. Because the accept handler tests that box first, it wins over any
			// other checked box. Without tokens, the generic card option starts selected.
			if(deal.getCardTokens() !=null && deal.getCardTokens().size()>0){
				savedCreditCardCheckbox.setChecked(true);
				paypal.setChecked(false);
				spinner.setVisibility(View.VISIBLE);
				tarja.setChecked(false);
				masterbutton.setChecked(true);
			}else{
				savedCreditCardCheckbox.setChecked(false);
				paypal.setChecked(false);
				spinner.setVisibility(View.GONE);
				tarja.setChecked(true);
				masterbutton.setChecked(false);
			}
			// Showing Alert Message
			pauseDialog.show();
		}
	}

	/**
	 * Used by startCreditCard to find the card pay method. evaluarOpcionCompra uses the same code
	 * as a literal.
	 */
	private static String CREDIT_CARD = "sermepa";

	/**
	 * With alerta true, the purchase runs only after the user confirms the message. In both paths
	 * comprafree is set before execute because CompraFree.onPreExecute reads it.
	 */
	public void startDummyCompra(Activity ctx, boolean alerta) {

		if (alerta) {
			String message = ctx.getResources().getString(R.string.checkout_dummycompra);
			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					comprafree = ctx;
					new CompraFree().execute(ctx);
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		} else {
			comprafree = ctx;
			new CompraFree().execute(ctx);
		}

	}

	/**
	 * Finds out whether the Facebook app package is installed and stores the answer in
	 * tincfacebook. isTincfacebook returns that stored value until this method runs again.
	 */
	public boolean isFacebookInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			this.tincfacebook = true;
			return true;

		} catch (PackageManager.NameNotFoundException e) {
			this.tincfacebook = false;
			return false;
		}
	}

	/**
	 * An inner task that checks out a zero-total cart. The error flag tells whether the returned
	 * string is an order increment id or an error message.
	 */
	public class CompraFree extends AsyncTask<Activity, Void, String> {

		MyProgressDialog dialog;
		boolean error = false;
		private Activity activity;

		@Override
		public void onPreExecute() {

			// Reads the outer comprafree field because onPreExecute gets no parameters. The dialog
			// cannot be cancelled, which keeps the user on screen until the call finishes.
			dialog = new MyProgressDialog(comprafree, false);
			dialog.cancel = false;
			dialog.setCancelable(false);

			dialog.mostra();

		}

		@Override
		protected String doInBackground(Activity... params) {
			activity = params[0];
			try {
				// Checks out the current user's cart deal. The payment method text comes from the
				// R.string.payment_method resource of the passed activity.
				return WSManager.getInstance().checkOutFree(getInstance().getUser().getMiCarro().getDeal(), activity.getResources().getString(R.string.payment_method),activity);

			} catch (ClientProtocolException e) {
				error = true;
				return e.getMessage();
			} catch (IOException e) {
				error = true;
				return e.getMessage();
			} catch (JSONException e) {
				error = true;
				return e.getMessage();
			} catch (NetworkException e) {
				error = true;
				return e.getMessage();
			} catch (GrpApiException e) {
				error = true;
				// For API errors, the message comes from the wrapped e.er object, not from the
				// exception itself.
				return e.er.getMessage();
			}

		}

		@Override
		protected void onPostExecute(String res) {
			if (this.dialog != null)
				this.dialog.amaga();
			// A null result covers both a null response and an exception whose message is null.
			// For example, an IOException with no message shows the generic network error instead
			// of an empty dialog.
			if (res == null) {
				getInstance().showError(comprafree,comprafree.getResources().getString(R.string.error_networkerror));
			} else if (!error) {
				// The increment id must be set before trackCompra, because onPurchaseCompleted
				// sends getIncrementId as the transactionId.
				getInstance().getUser().getMiCarro().getDeal().setIncrementId(res);
				getInstance().trackCompra(comprafree, PAYMENT_METHOD_FREE);
				Intent intento = new Intent(comprafree, GraciasActivity.class);
				comprafree.startActivity(intento);
				comprafree.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				// Finishing here removes the checkout screen, so going back from GraciasActivity
				// does not return to it.
				comprafree.finish();
			} else {
				getInstance().showError(comprafree, res);
			}
		}
	}

	
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	
	

	// true when the end date has already passed
	public boolean isCaducated(Date end_date) {
		// A null date counts as not expired. Date.after is strict, so an end date equal to the
		// current millisecond also returns false.
		if (end_date != null) {
			Date datenew = new Date();
			if (datenew.after(end_date)) {
				return true;
			}else{
				return false;
			}

		} else {
			return false;
		}

	}

	/**
	 * A non-numeric or null string throws from Double.parseDouble here. That happens before the
	 * try block in the Double overload can catch it.
	 */
	public String decimalFunction(String d){
		return decimalFunction(Double.parseDouble(d));
	}
	/**
	 * Formats to two decimals with "###.00" (no grouping) and turns a locale comma into a dot. It
	 * then drops ".00". Traces: 5.0 gives "5.00" and then "5". 0.5 formats as ".50", and the
	 * leading-zero branch makes it "0.50". 1234.5 gives "1234.50". A null d fails on unboxing and
	 * returns "0".
	 */
	public String decimalFunction(Double d) {
		try {
			String res="";
			String temp = Double.toString(d);
			DecimalFormat decimalFormat = new DecimalFormat("###.00");
			if (temp.startsWith("0"))
				res= "0" + decimalFormat.format(Double.parseDouble(temp)).replace(",", ".");
			else
				res= decimalFormat.format(Double.parseDouble(temp)).replace(",",".");
			if(res.contains(".00"))
				res=res.replace(".00", "");
			return res;
		} catch (Exception eio) {
			eio.printStackTrace();
			try {
				return "0";
			} catch (Exception g) {
			}
		}

		return "0";
	}
	
	
	
	
	/**
	 * Passes the pay method id as the task parameter, together with the method and token, so the
	 * saved-card path can later go on to CheckOutAsync.
	 */
	public void startSavedCreditCard(Activity ctx,Deal deal,PayToken token, PayMethod pm){
		new PreCheckOutAsync(ctx, deal, pm,token).execute(pm.getId());
	}
	
	/**
	 * The probe holds only the PayPal code and isActiveToken 0. indexOf finds the deal's matching
	 * entry so that its id can be sent. If there is no match, get receives -1 and fails. The
	 * probe, not the deal's entry, goes to PreCheckOutAsync, and its 0 flag sends the user to the
	 * PayPal web view.
	 */
	public void startPayPal(Activity activity, Deal deal) {

		PayMethod pm = new PayMethod();
		pm.setCode(PAYPAL);
		pm.setIsActiveToken(0);
		new PreCheckOutAsync(activity, deal, pm,null).execute(deal
				.getPayMethodsArray()
				.get(deal.getPayMethodsArray().indexOf(pm)).getId());

	}

	/**
	 * Starts the card activity and records the deal's card method on the cart. The "mastercard"
	 * extra tells PagoTarjetaActivity which option was chosen. getTipoPago throws if the deal does
	 * not list a card method.
	 */
	public void startCreditCard(Activity ctx, boolean master) {
		Intent intento = new Intent(ctx, PagoTarjetaActivity.class);
		intento.putExtra("mastercard", master);
		ctx.startActivity(intento);
		getInstance()
				.getUser()
				.getMiCarro()
				.setPayMethod(
						getInstance().getTipoPago(
								CREDIT_CARD,
								getInstance().getUser().getMiCarro().getDeal()));
		ctx.overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.nothing);
	}

	/**
	 * Validates the order with the server before payment. On success it either charges a saved
	 * card through CheckOutAsync or opens the PayPal web view, depending on pm's isActiveToken.
	 */
	public class PreCheckOutAsync extends AsyncTask<String, Void, String> {

		MyProgressDialog dialog;
		boolean error = false;
		private final Activity ctx;
		private final Deal deal;
		private final PayMethod pm;
		private final PayToken  token;

		public PreCheckOutAsync(Activity ctx, Deal deal, PayMethod pm,PayToken token) {
			this.ctx = ctx;
			this.deal = deal;
			this.pm = pm;
			this.token=token;
		}

		@Override
		public void onPreExecute() {

			dialog = new MyProgressDialog(ctx);
			dialog.mostra();

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The promo code is optional. Any failure while reading it, such as a missing cart
				// or promo code, leaves idname null and the validation still runs.
				String idname=null; 
				try{
					idname = AppConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname(); 
				}catch(Exception e){
					
				}
				// params[0] is the pay method id. The cart's voucher object is sent as it is, so
				// any voucher moved into the cart earlier is part of the validation.
				return WSManager.getInstance().preCheckOutValidation(deal,
						params[0], AppConfig.getInstance().getUser()
								.getMiCarro().getCheque(), null, ctx, idname);

			} catch (ClientProtocolException e) {
				error = true;
				return e.getMessage();
			} catch (IOException e) {
				error = true;
				return e.getMessage();
			} catch (JSONException e) {
				error = true;
				return e.getMessage();
			} catch (NetworkException e) {
				error = true;
				return e.getMessage();
			} catch (GrpApiException e) {
				error = true;
				return e.er.getMessage();
			}

		}

		@Override
		protected void onPostExecute(String res) {
			if (this.dialog != null)
				this.dialog.amaga();
			if (res == null) {
				getInstance().showError(ctx, ctx.getResources().getString(R.string.error_networkerror));
			} else if (error) {
				getInstance().showError(ctx, res);
			} else {
				// Only the saved-card path builds pm with isActiveToken 1, and that path supplies
				// the token that CheckOutAsync needs.
				if (pm.getIsActiveToken()==1) {
					
					new CheckOutAsync(ctx, deal, token).execute(pm.getId());
				} else {
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing PayPalWebView in the task instead
					// of stacking a second one. The cart's method is then set to the deal's own
					// PayPal entry.
					Intent intent = new Intent(ctx, PayPalWebView.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ctx.startActivity(intent);
					getInstance()
							.getUser()
							.getMiCarro()
							.setPayMethod(
									getTipoPago(PAYPAL, getInstance().getUser()
											.getMiCarro().getDeal()));
				}
			}
		}

	}

	/**
	 * Runs the final checkout with a saved card token. The token must not be null, because
	 * doInBackground calls getTokenId on it and no catch clause covers that failure.
	 */
	public class CheckOutAsync extends AsyncTask<String, Void, String> {

		MyProgressDialog dialog;
		boolean error = false;
		String codeError = "";
		private Activity ctx;
		private final Deal deal;
		private final PayToken token;

		public CheckOutAsync(Activity ctx, Deal deal,PayToken token) {
			this.ctx = ctx;
			this.deal = deal;
			this.token=token;
		}

		@Override
		public void onPreExecute() {

			dialog = new MyProgressDialog(ctx);
			dialog.mostra();

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Promo code and voucher ids are optional and go to the server as null when the
				// cart has none.
				String promo = null;
				if (getInstance().getUser().getMiCarro().getPromocode() != null) {
					promo = getInstance().getUser().getMiCarro().getPromocode()
							.getIdname();
				}
				String cheque = null;
				if (getInstance().getUser().getMiCarro().getCheque() != null) {
					cheque = getInstance().getUser().getMiCarro().getCheque()
							.getId();
				}
				return WSManager.getInstance().checkOut(deal, params[0],
						cheque, promo, null, ctx,"","","","","", token.getTokenId());

			} catch (ClientProtocolException e) {
				error = true;
				return e.getMessage();
			} catch (IOException e) {
				error = true;
				return e.getMessage();
			} catch (JSONException e) {
				error = true;
				return e.getMessage();
			} catch (NetworkException e) {
				error = true;
				return e.getMessage();
			} catch (GrpApiException e) {
				error = true;
				codeError = e.er.getCode();
				return e.er.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String res) {
			if (this.dialog != null)
				this.dialog.amaga();
			// Same handling as CompraFree: null means a network error, and otherwise the error
			// flag decides between an error dialog and the thank-you screen.
			if (res == null) {
				getInstance().showError(ctx, ctx.getResources().getString(R.string.error_networkerror));
			} else if (!error) {
				Intent intento = new Intent(ctx, GraciasActivity.class);
				// The increment id is set before trackCompra so that the Tag Manager transaction
				// carries the order id.
				getInstance().getUser().getMiCarro().getDeal()
						.setIncrementId(res);

				getInstance().trackCompra(ctx, PAYMENT_METHOD_TARJETA);
				ctx.startActivity(intento);
				ctx.overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.nothing);
				ctx.finish();
			} else {
				getInstance().showError(ctx, res);
			}
		}
	}
	
	public static String PAYPAL = "paypal_express";
	
	public static String PAYMENT_METHOD_PAYPAL="PayPal";
	
	public static String PAYMENT_METHOD_TARJETA="CreditCard";
	
	public static String PAYMENT_METHOD_FREE="Free";
	/**
	 * Returns the deal's own PayMethod whose entry indexOf matches the code-only probe, so fields
	 * such as id come from the deal. If the code is missing, indexOf gives -1 and get fails.
	 */
	public PayMethod getTipoPago(String tipopago, Deal plan) {
		PayMethod pago = new PayMethod();
		pago.setCode(tipopago);
		return plan.getPayMethodsArray().get(
				plan.getPayMethodsArray().indexOf(pago));

	}

	/**
	 * Routes the order by the first deal flag that applies, in this order: shipping with store
	 * pickup, shipping, pickup, extra form, billing form, ServiTicket, zero total, and then the
	 * pay methods. Card only opens the card screen, PayPal only starts PayPal, and both or neither
	 * show the chooser. The flag getters are compared without a null check, so they must return
	 * values; only the ServiTicket flag is null-checked.
	 */
	public void evaluarOpcionCompra(Carro carro, Activity activity) {
		PayMethod pm_tarjeta = new PayMethod();
		PayMethod pm_paypal = new PayMethod();
		PayMethod pm_pmc = new PayMethod();
		pm_tarjeta.setCode("sermepa");
		pm_paypal.setCode(PAYPAL);
		pm_pmc.setCode("global_collect");
		final Deal deal = carro.getDeal();
		if (deal.getUsesShipping().equalsIgnoreCase("1")
				&& deal.getShippingStore().equalsIgnoreCase("1")) {

			getInstance().showSeleccionEnvios(activity, deal);
			// Moves the selected voucher into the cart and then clears the selection.
			// setSelectedVoucher(null) leaves the promo code untouched. The ServiTicket,
			// zero-total and chooser branches do not move the voucher.
			getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
			getInstance().setSelectedVoucher(null);

		} else {

			if (deal.getUsesShipping().equalsIgnoreCase("1")) {
				Intent intento = new Intent(activity, FormulariosActivity.class);
				intento.putExtra("deal", deal);
				activity.startActivity(intento);
				activity.overridePendingTransition(
						R.anim.slide_in_from_right, R.anim.nothing);
				getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
				getInstance().setSelectedVoucher(null);
			} else {
				if (deal.getShippingStore().equalsIgnoreCase("1")) {
					Intent intento = new Intent(activity,
							RecogidaEnTiendaActivity.class);
					intento.putExtra("deal", deal);
					activity.startActivity(intento);
					activity.overridePendingTransition(
							R.anim.slide_in_from_right, R.anim.nothing);
					getInstance().getUser().getMiCarro()
							.setCheque(selectedVoucher);
					getInstance().setSelectedVoucher(null);
				} else {
					if (deal.getExtraForm().equalsIgnoreCase("true") || deal.getExtraForm().equalsIgnoreCase("1")) {
						Intent intento = new Intent(activity, ExtraFormActivity.class);
						activity.startActivity(intento);
						getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
						getInstance().setSelectedVoucher(null);
					} else {
							if (deal.getBillingForm().equalsIgnoreCase("1") || deal.getBillingForm().equalsIgnoreCase("true")) {
							Intent intento = new Intent(activity, FormulariosActivity.class);
							intento.putExtra("deal", deal);
							activity.startActivity(intento);
							activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
							getInstance().getUser().getMiCarro().setCheque(selectedVoucher);
							getInstance().setSelectedVoucher(null);
						} else {
							if(deal.getServiticket()!=null && (deal.getServiticket().equalsIgnoreCase("1")|| deal.getServiticket().equalsIgnoreCase("true"))){
								Intent intent = new Intent(activity, ServiTicketActivity.class);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
							}else if(Double.parseDouble(carro.getTotal())==0.){
								// When the caller is a CompraActivity, a zero-total order goes to
								// ServiTicketActivity instead of the free-purchase confirmation.
								if(activity instanceof CompraActivity){
									Intent intent = new Intent(activity, ServiTicketActivity.class);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
								}else{
									startDummyCompra(activity, true);
								}
							}else{
								if (deal.getPayMethodsArray().contains(pm_tarjeta)
										&& !deal.getPayMethodsArray()
												.contains(pm_paypal)) {
									getInstance().startCreditCard(activity, false);
									getInstance().getUser().getMiCarro()
											.setCheque(selectedVoucher);
									getInstance().setSelectedVoucher(null);
								} else if (!deal.getPayMethodsArray().contains(
										pm_tarjeta)
										&& deal.getPayMethodsArray().contains(
												pm_paypal)) {
									// The voucher is moved into the cart before startPayPal,
									// because PreCheckOutAsync reads the cheque from the cart when
									// it validates.
									getInstance().getUser().getMiCarro()
											.setCheque(selectedVoucher);
									getInstance().setSelectedVoucher(null);
									getInstance().startPayPal(activity, deal);
								} else {

									getInstance()
											.showCustomAlertPayMethods(
													activity,
													deal);
								}
							}
							
						}
					}
				}

			}
		}

	}

	/**
	 * Lets the user choose store pickup or home delivery. Only the pickup row sets the cart's
	 * recogidaEnTienda flag and passes the deal to the next screen. Both rows close the dialog
	 * before they navigate.
	 */
	public void showSeleccionEnvios(final Activity ctx, final Deal deal) {

		// custom dialog
		final Dialog pauseDialog = new Dialog(ctx);
		pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pauseDialog.setTitle("");
		// Setting custom view layout
		pauseDialog.setContentView(R.layout.selectordeenvio);
		LinearLayout recogidaentienda = (LinearLayout) pauseDialog
				.findViewById(R.id.recogidaentiendalayout);

		LinearLayout envio = (LinearLayout) pauseDialog
				.findViewById(R.id.enviodomiciliolayout);

		recogidaentienda.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pauseDialog.dismiss();
				getInstance().getUser().getMiCarro().setRecogidaEnTienda(true);

				Intent intento = new Intent(ctx, RecogidaEnTiendaActivity.class);
				intento.putExtra("deal", deal);
				ctx.startActivity(intento);
				ctx.overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.nothing);

			}
		});

		envio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pauseDialog.dismiss();
				Intent intento = new Intent(ctx, FormulariosActivity.class);
				ctx.startActivity(intento);
				ctx.overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.nothing);
			}
		});

		// Showing Alert Message
		pauseDialog.show();
	}


	/**
	 * Maps each province name to one of four code strings. The prompt entry maps to "". Keys must
	 * match exactly, including "A Coruña" and the unaccented names. Calling it again rewrites the
	 * same keys with the same values, so repeated calls do no harm.
	 */
	public void fillHashMap() {
		provCodesHashMap.put("Selecciona una provincia", "");
		provCodesHashMap.put("A Coruña", "1");
		provCodesHashMap.put("Alava", "1");
		provCodesHashMap.put("Albacete", "1");
		provCodesHashMap.put("Alicante", "1");
		provCodesHashMap.put("Almeria", "1");
		provCodesHashMap.put("Asturias", "1");
		provCodesHashMap.put("Avila", "1");
		provCodesHashMap.put("Badajoz", "1");
		provCodesHashMap.put("Barcelona", "1");
		provCodesHashMap.put("Burgos", "1");
		provCodesHashMap.put("Caceres", "1");
		provCodesHashMap.put("Cadiz", "1");
		provCodesHashMap.put("Cantabria", "1");
		provCodesHashMap.put("Castellon", "1");
		provCodesHashMap.put("Ceuta", "4");
		provCodesHashMap.put("Ciudad Real", "1");
		provCodesHashMap.put("Cordoba", "1");
		provCodesHashMap.put("Cuenca", "1");
		provCodesHashMap.put("Girona", "1");
		provCodesHashMap.put("Granada", "1");
		provCodesHashMap.put("Guadalajara", "1");
		provCodesHashMap.put("Guipuzcoa", "1");
		provCodesHashMap.put("Huelva", "1");
		provCodesHashMap.put("Huesca", "1");
		provCodesHashMap.put("Islas Baleares", "2");
		provCodesHashMap.put("Jaen", "1");
		provCodesHashMap.put("La Rioja", "1");
		provCodesHashMap.put("Las Palmas", "3");
		provCodesHashMap.put("Leon", "1");
		provCodesHashMap.put("Lleida", "1");
		provCodesHashMap.put("Lugo", "1");
		provCodesHashMap.put("Madrid", "1");
		provCodesHashMap.put("Malaga", "1");
		provCodesHashMap.put("Melilla", "4");
		provCodesHashMap.put("Murcia", "1");
		provCodesHashMap.put("Navarra", "1");
		provCodesHashMap.put("Ourense", "1");
		provCodesHashMap.put("Palencia", "1");
		provCodesHashMap.put("Pontevedra", "1");
		provCodesHashMap.put("Salamanca", "1");
		provCodesHashMap.put("Santa Cruz De Tenerife", "3");
		provCodesHashMap.put("Segovia", "1");
		provCodesHashMap.put("Sevilla", "1");
		provCodesHashMap.put("Soria", "1");
		provCodesHashMap.put("Tarragona", "1");
		provCodesHashMap.put("Teruel", "1");
		provCodesHashMap.put("Toledo", "1");
		provCodesHashMap.put("Valencia", "1");
		provCodesHashMap.put("Valladolid", "1");
		provCodesHashMap.put("Vizcaya", "1");
		provCodesHashMap.put("Zamora", "1");
		provCodesHashMap.put("Zaragoza", "1");

	}

	private PromoCode promoCode;

	public PromoCode getPromoCode() {
		return promoCode;
	}

	/**
	 * Mirrors setSelectedVoucher. A non-null promo code clears the voucher, and a null one clears
	 * only itself.
	 */
	public void setPromoCode(PromoCode promoCode) {
		if(promoCode != null){
			this.setSelectedVoucher(null);
		}
		this.promoCode = promoCode;
	}

	public ArrayList<String> getIdPools() {
		return idPools;
	}

	public void setIdPools(ArrayList<String> idPools) {
		this.idPools = idPools;
	}

	public String getInstructionIdPool() {
		return instructionIdPool;
	}

	public void setInstructionIdPool(String instructionIdPool) {
		this.instructionIdPool = instructionIdPool;
	}
	// Tag Manager screen tracking
	public void trackEvent(Context context, String gAnalytics) {
		// Logs at error level and turns on verbose Tag Manager logging on each call. The screen
		// name is pushed as a data layer key and also as an "openScreen" event.
		Log.e("TRACKER", gAnalytics);
		TagManager tm = TagManager.getInstance(context);
		tm.setVerboseLoggingEnabled(true);
		     DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
		      dataLayer.push("screenName", gAnalytics);
		      dataLayer.pushEvent("openScreen", DataLayer.mapOf(
		              "screenName", gAnalytics));
	}
	
	public void onUserSignIn(Context context,String mail){
		TagManager tagManager = TagManager.getInstance(context);
		DataLayer dataLayer = tagManager.getDataLayer();
		// The mail address becomes the "uid" key in Tag Manager and the AppsFlyer user id. A
		// "registration" event is then sent with an empty value.
		dataLayer.push("uid", mail);
		AppsFlyerLib.setAppUserId(mail);
		AppsFlyerLib.sendTrackingWithEvent(context, "registration", "");
	}
	
	public void trackUser(Activity ctx) {
		try {
		// Any exception from either step is printed and not rethrown, so tracking problems never
		// interrupt the calling screen.
		MelvarelController.getInstance().updateOrRegisterUser(ctx);
			new getCustomerVouchers().execute(ctx);
		
		} catch (Exception eio) {
			eio.printStackTrace();
		}
	}
	private class getCustomerVouchers extends AsyncTask<Context, Void, Boolean> {
		private Context ctx;
		@Override
		protected Boolean doInBackground(Context... params) {
			ctx=params[0];
			try {
				// Returns false when no user is signed in or when the service call fails with one
				// of the listed exceptions.
				if(getInstance().getUser() != null) {
					return WSManager.getInstance().getCustomerVouchers(ctx);
				}
			} catch (JSONException | GrpApiException | IOException
					| NetworkException e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			HashMap<String, String> user = new HashMap<String, String>();
			// res is null-checked before it is unboxed.
			if (res != null && res == true) {
				user.put("country","es");
				try{
				user.put("email", getInstance().getUser().getMail());
				user.put("city", getInstance().getCurrentStore(ctx).getSegmentLabel());
				user.put("nombre", getInstance().getUser().getName() + " " + getInstance().getUser().getLastName());
				user.put("lastBuyDate", getInstance().getUser().getLastBuyDate());
				user.put("voucher", res + "");
					 }catch(Exception ex){
				
					 }
			} else {
				user.put("country", "es");
				try{user.put("city",getInstance().getCurrentStore(ctx).getSegmentLabel());
				}catch(Exception ex){
				}
			}
		}
	}
	public void trackCompra(Context ctx, String paymentMethod) {
		try{
			getInstance().getUser().getMiCarro().getCheque().getId();
		}catch (Exception ex) {
		}
		
		long shippingprice=0;
		try{
			 // Scales the shipping price by 1,000,000 and truncates it to a long. For example, 2.5
			 // becomes 2500000. A missing cart or price leaves 0.
			 shippingprice=(long) (getUser().getMiCarro().getShippingPrice()* 1000000);
		}catch (Exception ex) {
		}
		Map<String, String> orderExtras = new HashMap<String, String>();
		orderExtras.put("PaymentMethod", paymentMethod);
		orderExtras.put("OrderToken", Integer.toString(new Random().nextInt()));
		// Sends the cart total string as the AppsFlyer "purchase" value. After that the data layer
		// transaction is pushed.
		AppsFlyerLib.sendTrackingWithEvent(ctx, "purchase", getUser().getMiCarro().getTotal());
		onPurchaseCompleted(
				getUser().getMiCarro(),
				String.valueOf(shippingprice),
				ctx
		);
	}
	public void onPurchaseCompleted(Carro carro,String shipping,Context ctx) {
		// Push the transaction into the Tag Manager data layer, then clear its keys
		DataLayer dataLayer = TagManager.getInstance(ctx).getDataLayer();

		// Sends exactly one product line: the cart deal, its price and the cart quantity, priced
		// in EUR.
		ArrayList<Map<String, String>> purchasedItems = new ArrayList<Map<String, String>>();
		HashMap<String, String> currentItem = new HashMap<String, String>();
		currentItem.put("name", carro.getDeal().getTitle());
		currentItem.put("sku", carro.getDeal().getSku());
		currentItem.put("category", carro.getDeal().getMainCategory());
		currentItem.put("price", carro.getDeal().getPrices().getPrice());
		currentItem.put("currency", "EUR");
		currentItem.put("quantity", String.valueOf(carro.getQuantity()));
		purchasedItems.add(currentItem);

		dataLayer.push(DataLayer.mapOf("event", "transaction",
				"transactionId", carro.getDeal().getIncrementId(),
				"transactionTotal", carro.getTotal(),
				"transactionAffiliation", "In-app Store",
				"transactionTax", 0,
				"transactionShipping", shipping,
				"transactionCurrency", "EUR",
				"transactionProducts", purchasedItems));
		// The data layer keeps pushed keys, so the transaction keys are reset to null. Without
		// this, a later event could carry the previous order's values.
		dataLayer.push(DataLayer.mapOf(
				"transactionId", null,
				"transactionTotal", null,
				"transactionAffiliation", null,
				"transactionTax", null,
				"transactionShipping", null,
				"transactionCurrency", null,
				"transactionProducts", null));
	}	
	
	private HashMap<String, Date> categoriesLastClick;

	/**
	 * A null or empty map is seeded again with the defaults. Clearing the map therefore restores
	 * the starting dates on the next call.
	 */
	public HashMap<String, Date> getCategoriesLastClick() {
		if (categoriesLastClick == null) {
			initCategoriesLastClick();
		}else if (categoriesLastClick.size()==0) {
			initCategoriesLastClick();
		}
		return categoriesLastClick;
	}
		/**
		 * Seeds six category ids with dates one day apart in early January 2000, "137" being the
		 * latest and "339" the earliest.
		 */
		private void initCategoriesLastClick() {
		categoriesLastClick=new HashMap<String, Date>();
		categoriesLastClick.put("137", stringToDate("06-01-2000 00:00:00",
				"dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("273", stringToDate("05-01-2000 00:00:00",
				"dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("2", stringToDate("04-01-2000 00:00:00",
				"dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("81", stringToDate("03-01-2000 00:00:00",
				"dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("290", stringToDate("02-01-2000 00:00:00",
				"dd-MM-yyyy HH:mm:ss"));
		categoriesLastClick.put("339", stringToDate("01-01-2000 00:00:00",
				"dd-MM-yyyy HH:mm:ss"));
	}
	
	public Date getLastClickFromCategory(String categoryId) {


		// An unknown category gets a 1999 date, earlier than every seeded value. The date is
		// stored, so later calls return the same date.
		if (getCategoriesLastClick().get(categoryId)==null)
		getCategoriesLastClick().put(categoryId, stringToDate("01-01-1999 00:00:00", "dd-MM-yyyy HH:mm:ss"));
		
		return getCategoriesLastClick().get(categoryId);
	}

	/**
	 * Creates a new SimpleDateFormat on every call and uses the default locale.
	 */
	public String dateToString(Date date,String format) {
		DateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}
	
	/**
	 * Never returns null. If the text cannot be parsed, the current time is returned; for example,
	 * "bad" gives now.
	 */
	public Date stringToDate(String date,String format) {
		DateFormat df = new SimpleDateFormat(format);
		Date date1;
		try {
			date1 = df.parse(date);
		} catch (ParseException e) {
			date1 = new Date();
		}
		
		return date1;

	}

	private ArrayList<CiudadesConfigurationListener> ciudadesConfigurationListeners;

	/**
	 * Created on first access, so callers can add listeners without a null check.
	 */
	public ArrayList<CiudadesConfigurationListener> getCiudadesConfigurationListeners() {
		if (ciudadesConfigurationListeners == null) {
			setCiudadesConfigurationListeners(new ArrayList<CiudadesConfigurationListener>());
		}
		return ciudadesConfigurationListeners;
	}

	public void setCiudadesConfigurationListeners(
			ArrayList<CiudadesConfigurationListener> ciudadesConfigurationListeners) {
		this.ciudadesConfigurationListeners = ciudadesConfigurationListeners;
	}
	
	/**
	 * Notifies listeners in the order they were added. A listener that adds or removes entries
	 * during the loop causes a ConcurrentModificationException.
	 */
	public void onCiudadesConfigurationChanged() {
		for (CiudadesConfigurationListener listener : getCiudadesConfigurationListeners()) {
			listener.onCiudadesConfigurationChanged();
		}
	}

	private ArrayList<Activity> openActivities;

	/**
	 * Created lazily and filled by callers. This class only returns the list.
	 */
	public ArrayList<Activity> getOpenActivities() {
		if (openActivities == null) {
			this.openActivities =new ArrayList<Activity>();
		}
		return openActivities;
	}

	private boolean openCupones;

	public boolean isOpenCupones() {
		return openCupones;
	}

	public void setOpenCupones(boolean openCupones) {
		this.openCupones = openCupones;
	}

	public BaseHomeActivity getHomeActivity() {
		return homeActivity;
	}
	
	public void setHomeActivity(BaseHomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}
	
	/**
	 * Codes for how store settings changed: -1 means no change, and the other three mark a country
	 * change, an order change, or both.
	 */
	public static final int STORE_SETTINGS_NOTHING_CHANGED = -1;
	public static final int STORE_SETTINGS_COUNTRY_CHANGED = 0;
	public static final int STORE_SETTINGS_ORDER_CHANGED = 1;
	public static final int STORE_SETTINGS_COUNTRY_ORDER_CHANGED = 2;
}
