/*
 * Runs the quantity-and-discount step of buying a deal. It reads a Deal from the intent extras,
 * offers quantities built from the deal's min/max/multiple limits, and keeps a running `total`:
 * special price times quantity, plus selected options, minus voucher and promo discounts, plus
 * insurance when checked. The chosen voucher and promo code live in the shared AppConfig
 * singleton, so this screen, ChequesActivity and the checkout code all read the same discount.
 * Background tasks load vouchers, validate promo codes, fetch insurance prices, log in with stored
 * credentials and pre-validate the purchase. Checkout then loads payment methods and card tokens,
 * builds a Carro on the user and hands it to AppConfig.evaluarOpcionCompra.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.analytics.Cart;
import com.ad4screen.sdk.analytics.Item;
import com.appsflyer.AppsFlyerLib;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.net.GetAvailablePaymentMethods;
import com.jalvetix.jalvetix.net.GetAvailableTokens;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Carro;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.util.model.PayMethod;
import com.jalvetix.jalvetix.util.model.PayToken;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.util.model.Voucher;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.classes.EventId;
import sylefen.android.classes.ItemType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CompraActivity extends MyFragmentActivityExtended {

	// OBJECTES GENERALS
	Deal deal;
	Carro carro;
	/**
	 * Running price shown to the user. Only calcularTotales recomputes it. The discount checks,
	 * the ChequesActivity launch and the Carro built at checkout all read it, so it is only as
	 * fresh as the last calcularTotales call.
	 */
	Double total = 0.0;
	/**
	 * Copy of `total` taken when afegeixoptions redraws the option price rows.
	 */
	Double totalmultioptions = 0.0;
	/**
	 * Kept so onResume can stop the same CheckService that onStop started when the app left the
	 * foreground; it stays null until that happens.
	 */
	Intent intentService;
	private EturUtils etur;

	String titulopadre = "";

	/**
	 * Quantities offered by the spinner, in display order; a spinner position is an index into
	 * this list.
	 */
	ArrayList<Integer> itemsCantidad;
	/**
	 * Quantity cached by calcularTotales from the spinner. The option pricing, insurance checkbox
	 * and Carro building read this cached value, so it lags a new spinner choice until
	 * calcularTotales runs again.
	 */
	int cantidadseleccionada;
	LayoutInflater inflater;

	/**
	 * Spinner position cached together with cantidadseleccionada. It lets a declined "drop the
	 * discount" prompt put the spinner back on the previous quantity.
	 */
	private int cantidadPosition = 0;

	// OBJECTES DEL LAYOUT
	RobotoEditText promoCode;
	RobotoButton checkPromoCode;
	RobotoTextView priceTextView, cantidadTextView, chequesregalo,
			chequestitle, chequesvalue, chequeregalotextview, preciooriginaltitle, preciooriginalvalue,
			insuranceConditions, teahorrastitle, teahorrasvalue, preciogroupaliatitle, preciogroupaliavalue;

	RelativeLayout teahorraslayout, chequesregalolayout, chequeslayoutlayout,
			preciooriginallayout, checkoutbottomlayout;

	ImageView insurancesello, icocruz;

	LinearLayout multioptionslayout, multioptionspriceslayout;

	Spinner cantidad;

	RobotoCheckBox checkInsurance;

	/**
	 * Mirrors the insurance checkbox; a Carro gets the insurance id and price only while this is
	 * true.
	 */
	private boolean insuranceActive = false;

	RelativeLayout opcionslayout;

	/**
	 * Returns true when the top activity of the most recent task belongs to another package.
	 * getRunningTasks(1) yields at most one task, and an empty list counts as still in the
	 * foreground.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the screen, applies any pending promo code, starts background login and voucher
		// loading, and reports the cart to analytics. initSpinnerQuant must run before
		// calcularTotales, because calcularTotales reads the spinner's selected item.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compra);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.header);
		setSupportActionBar(toolbar);

		etur = new EturUtils();
		
		// Push notifications and in-app messages stay locked while checkout is open; onDestroy
		// unlocks both.
		A4S.get(this).setPushNotificationLocked(true);
		getA4S().setInAppDisplayLocked(true);

		// A missing extras bundle throws here, and the catch falls back to an empty Deal; the
		// parent title keeps its empty default.
		try {
			Bundle b = getIntent().getExtras();
			deal = (Deal) b.get("deal");
			titulopadre = b.getString("padre");
		} catch (Exception e) {
			deal = new Deal();
		}

		// Clears any voucher or promo left in the shared AppConfig by an earlier checkout, so the
		// first total carries no discount.
		AppConfig.getInstance().setSelectedVoucher(null);
		AppConfig.getInstance().setPromoCode(null);

		AppConfig.getInstance().trackEvent(CompraActivity.this,
				"checkout_step_quantity");

		checkoutbottomlayout = (RelativeLayout) findViewById(R.id.checkoutbottomlayout);
		checkoutbottomlayout.getBackground().setAlpha(204);

		insurancesello = (ImageView) findViewById(R.id.insurancesello);
		insurancesello.setImageResource(R.drawable.icogarantiaservicio);

		chequesregalolayout = (RelativeLayout) findViewById(R.id.chequesregalolayout);
		chequesregalo = (RobotoTextView) findViewById(R.id.chequesregalo);
		chequeregalotextview = (RobotoTextView) findViewById(R.id.chequeregalotextview);

		chequeslayoutlayout = (RelativeLayout) findViewById(R.id.chequeslayoutlayout);
		chequestitle = (RobotoTextView) findViewById(R.id.chequestitle);
		chequesvalue = (RobotoTextView) findViewById(R.id.chequesvalue);

		icocruz = (ImageView) findViewById(R.id.icocruz);

		multioptionspriceslayout = (LinearLayout) findViewById(R.id.multioptionspriceslayout);

		promoCode = (RobotoEditText) findViewById(R.id.editText1);
		checkPromoCode = (RobotoButton) findViewById(R.id.button1);

		preciooriginallayout = (RelativeLayout) findViewById(R.id.preciooriginallayout);

		insuranceConditions = (RobotoTextView) findViewById(R.id.siaceptotexte);
		checkInsurance = (RobotoCheckBox) findViewById(R.id.checkinsurance);
		checkInsurance.setChecked(false);
		insuranceActive = false;

		// Checking the box fetches the insurance price for the cached quantity, and that task's
		// result recalculates the totals. Unchecking recalculates at once, which drops the
		// insurance price from `total`.
		checkInsurance
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							new getInsuranceInfo().execute(deal.getProductId(),
									new Integer(cantidadseleccionada)
											.toString());
							insuranceActive = true;
						} else {
							insuranceActive = false;
							calcularTotales();
						}
					}

				});

		configureActionBar(getResources().getString(R.string.navbar_comprar),
				true, null, null);

		priceTextView = (RobotoTextView) findViewById(R.id.pricetextview);
		cantidad = (Spinner) findViewById(R.id.spinnerquantitat);
		cantidadTextView = (RobotoTextView) findViewById(R.id.cantidadtextview);

		preciooriginaltitle = (RobotoTextView) findViewById(R.id.preciooriginaltitle);
		preciooriginalvalue = (RobotoTextView) findViewById(R.id.preciooriginalvalue);

		teahorrastitle = (RobotoTextView) findViewById(R.id.teahorrastitle);
		teahorrasvalue = (RobotoTextView) findViewById(R.id.teahorrasvalue);

		preciogroupaliatitle = (RobotoTextView) findViewById(R.id.preciogroupaliatitle);
		preciogroupaliavalue = (RobotoTextView) findViewById(R.id.preciogroupaliavalue);

		chequestitle = (RobotoTextView) findViewById(R.id.chequestitle);
		chequesvalue = (RobotoTextView) findViewById(R.id.chequesvalue);

		opcionslayout = (RelativeLayout) findViewById(R.id.opcionslayout);
		multioptionslayout = (LinearLayout) findViewById(R.id.multioptionslayout);

		teahorraslayout = (RelativeLayout) findViewById(R.id.teahorraslayout);

		// initSpinnerQuant selects the first quantity. configuraVista then shows the default total
		// of 0.0 until calcularTotales below fills in the real amount.
		initSpinnerQuant();

		configuraVista();

		if (deal.isMultiOptions()) {
			configuraOptions();
		}

		// A logged-in user gets a voucher row handler and the voucher list loaded. For a guest,
		// tapping the row opens login with request code 1, and only the restriction rules are
		// applied here.
		if (AppConfig.getInstance().getUser() != null) {

			chequesregalolayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					configuraabrecheques();
				}
			});
			checkCheques();

		} else {

			chequesregalolayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intento = new Intent(CompraActivity.this,
							IdentificateActivity.class);
					intento.putExtra("compra", true);
					startActivityForResult(intento, 1);
					overridePendingTransition(R.anim.slide_in_from_right,
							R.anim.nothing);
				}
			});

			configuraRestrictions();

		}

		// The hide-price flag accepts "1" or "true" in any case; hiding removes the savings and
		// original-price rows but keeps the final price.
		if (deal.getHidePrice().equalsIgnoreCase("1")
				|| deal.getHidePrice().equalsIgnoreCase("true")) {
			teahorraslayout.setVisibility(View.GONE);
			preciooriginallayout.setVisibility(View.GONE);
		}

		checkPromoCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input that is empty or only whitespace shows an error and is never sent to the
				// server.
				if (promoCode.getText().toString().trim().equals("")) {
					AppConfig
							.getInstance()
							.showError(
									CompraActivity.this,
									getResources()
											.getString(
													R.string.checkout_checkpromocodeempty));
				} else {
					new checkPromoCodeAsync().execute(promoCode.getText()
							.toString());
				}
			}
		});

		calcularTotales();

		AppConfig.getInstance().shoppingActivitys.add(this);

		// A promo code waiting in JalvetixApplication.promocode is used once. It is copied into
		// the field, cleared, and validated through the same button handler as a typed code.
		if (JalvetixApplication.promocode != null
				&& !JalvetixApplication.promocode.equalsIgnoreCase("")) {
			promoCode.setText(JalvetixApplication.promocode);
			JalvetixApplication.promocode = "";
			checkPromoCode.performClick();
		}

		// A saved push promo code is applied only while its end date is in the future and its
		// minimum purchase fits the current total. For example, a minimum of 20 with a total of 15
		// leaves the code stored but unapplied. An expired code is erased from storage.
		PromoCode code = AppConfig.getInstance().loadPushPromocode(
				CompraActivity.this);

		if (code != null) {
			if (code.getToDate().after(new Date())) {
				if (code.getInPurchase() <= total) {
					promoCode.setText(code.getIdname());
					checkPromoCode.performClick();
				}
			} else {
				AppConfig.getInstance().savePushPromocode(CompraActivity.this,
						null);
			}
		}

		// Stored credentials start a background login only when both email and password are
		// non-empty and no user is set yet.
		SharedPreferences sp = getSharedPreferences("JalvetixPreferences",
				MODE_PRIVATE);
		String mail = sp.getString("email", "");
		String pass = sp.getString("password", "");

		if (!mail.equals("") && !pass.equals("")
				&& AppConfig.getInstance().getUser() == null) {
			new getLogin().execute(mail, pass);
		}

		configuragarantiavistas();

		// With an insurance id present, onPostExecute is called directly, on the UI thread, with
		// the deal itself. The insurance fields are copied onto the same object and the totals and
		// option rows are redrawn without a request. The dialog is null here because onPreExecute
		// never ran.
		if (deal.getInsuranceId() != null && !deal.getInsuranceId().equals("")) {
			new getInsuranceInfo().onPostExecute(deal);
		}
		
		Category category = deal.getFirstCategoryId(this);
		String categoryID = "";
		if (category != null)
			categoryID = category.getId();
		// The add-to-cart event uses the special price in EUR, the spinner's current quantity (the
		// first entry at this point) and a random UUID as cart id. A missing category leaves the
		// category id as an empty string.
		Item item = new Item(deal.getProductId(), deal.getFirstSubCategoryId(category),
				categoryID, "EUR", Double.parseDouble(deal.getPrices()
						.getSpecialPrice()),
				(Integer) cantidad.getSelectedItem());
		A4S.get(this).trackAddToCart(
				new Cart(UUID.randomUUID().toString(), item));
		
		Bundle bundle = new Bundle();

		bundle.putString("last_cart_status", "Started");

		// The pattern uses hh, which is the hour on a 12-hour clock.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		bundle.putString("last_cart_date", sf.format(new Date()));

		bundle.putString("last_cart_offer_label", deal.getTitle());
		bundle.putString("last_cart_offer_id", deal.getSku());

		A4S.get(this).updateDeviceInfo(bundle);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Up navigation clears the deal's selected options and leaves with the same exit animation
		// as onBackPressed.
		case android.R.id.home:
			AppsFlyerLib.sendTrackingWithEvent(this, "Back from checkout", "");
			finish();
			deal.setSelectedDefinitions(new ArrayList<DefinitionMultiOption>());
			overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Applies only when the voucher restriction equals "all" in any case. The voucher row, promo
	 * box and restriction row are removed, and the quantity row loses its background. Null or any
	 * other value leaves the layout unchanged.
	 */
	private void configuraRestrictions() {
		if (deal.getRestrictionVouchers() != null
				&& deal.getRestrictionVouchers().equalsIgnoreCase("all")) {
			chequesregalolayout.setVisibility(View.GONE);
			findViewById(R.id.promocodesBoxlayout).setVisibility(View.GONE);
			findViewById(R.id.restrictionLayout).setVisibility(View.GONE);
			findViewById(R.id.quantitatlayout).setBackgroundColor(
					Color.TRANSPARENT);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isApplicationSentToBackground(CompraActivity.this)) {
			intentService = new Intent(CompraActivity.this, CheckService.class)
					.putExtra("type", 1);
			startService(intentService);
		}
	}

	private void configuragarantiavistas() {
		if (deal.getInsuranceId() != null && !deal.getInsuranceId().equals("")
				&& !deal.getInsuranceId().equalsIgnoreCase("null")) {

		}
	}

	/**
	 * Price of one selected option. "unique" counts once, "incremental" is multiplied by the
	 * cached quantity, and any other type gives 0. For example, price "2.5", incremental, at
	 * quantity 3 gives 7.5.
	 */
	public double calcularTotal1Multioptions(DefinitionMultiOption type) {

		double valor = 0;

		if (type.getType().equalsIgnoreCase("unique")) {
			valor += Double.parseDouble((type.getPrice()));
		}

		if (type.getType().equalsIgnoreCase("incremental")) {
			valor += Double.parseDouble(type.getPrice()) * cantidadseleccionada;
		}

		return valor;
	}

	/**
	 * Sums every selected option by the same rule as calcularTotal1Multioptions, unique ones
	 * first. For example, unique 5 plus incremental 2 at quantity 4 gives 5 + 8 = 13. A
	 * non-numeric price throws NumberFormatException.
	 */
	public double calcularTotalMultioptions() {

		double valor = 0;

		for (DefinitionMultiOption type : deal.getSelectedDefinitions()) {
			if (type.getType().equalsIgnoreCase("unique")) {
				valor += Double.parseDouble((type.getPrice()));
			}
		}

		for (DefinitionMultiOption type : deal.getSelectedDefinitions()) {
			if (type.getType().equalsIgnoreCase("incremental")) {
				valor += Double.parseDouble(type.getPrice())
						* cantidadseleccionada;
			}
		}

		return valor;
	}

	public void checkCheques() {
		new getChequesAsynk().execute();
	}

	/**
	 * Replaces the voucher row's click handler. The handler opens ChequesActivity in purchase mode
	 * and passes `total` as read at tap time, so the latest recalculated amount is sent.
	 */
	public void configuraabrecheques() {
		chequesregalolayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intento = new Intent(CompraActivity.this,
						ChequesActivity.class);
				intento.putExtra("compra", true);
				intento.putExtra("total", total);
				startActivity(intento);
				overridePendingTransition(R.anim.slide_in_from_right,
						R.anim.slide_out_to_left);

			}
		});

	}

	/**
	 * Reads the PromoCode list that Java serialization stored in the private file promocodes.bin.
	 * A missing file is replaced by a newly written empty list, and any other I/O error also
	 * returns an empty list. ClassNotFoundException from a stream with unknown classes is passed
	 * to the caller.
	 */
	public ArrayList<PromoCode> loadValesFile() throws ClassNotFoundException {

		FileInputStream fStream;

		try {

			fStream = openFileInput("promocodes.bin");
			ObjectInputStream iStream = new ObjectInputStream(fStream);
			return (ArrayList<PromoCode>) iStream.readObject();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ArrayList<PromoCode> cheques = new ArrayList<PromoCode>();
			saveValesFile(cheques);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ArrayList<PromoCode> p = new ArrayList<PromoCode>();
		return p;

	}

	/**
	 * Overwrites promocodes.bin with the given list. It returns true only after the write, flush
	 * and close all succeed, and false after a file or I/O error.
	 */
	public boolean saveValesFile(ArrayList<PromoCode> cheques) {

		FileOutputStream fStream;
		boolean saved = false;

		try {

			// OPEN FILE AND WRITE MODE
			fStream = openFileOutput("promocodes.bin", MODE_PRIVATE);

			// CREATE OBJECT OUTPUT STREAM
			ObjectOutputStream oStream = new ObjectOutputStream(fStream);

			// WRITE OBJECT
			oStream.writeObject(cheques);

			oStream.flush();
			oStream.close();
			saved = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Fetches the user's vouchers behind a progress dialog; every network, protocol or parse
	 * failure becomes a null result.
	 */
	private class getChequesAsynk extends AsyncTask<String, Void, ArrayList<Voucher>> {

		MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new MyProgressDialog(CompraActivity.this);
			dialog.show(CompraActivity.this, "", "");
		}

		@Override
		protected ArrayList<Voucher> doInBackground(String... params) {
			try {

				return WSManager.getInstance().getCheques(
						CompraActivity.this);

			} catch (ClientProtocolException e1) {

			} catch (IOException | JSONException | NetworkException
					| GrpApiException e1) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Voucher> result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.amaga();
			}

			// A null result (failed fetch) shows the empty-voucher label. Otherwise the vouchers
			// are stored in AppConfig, and the empty label is chosen only when both the server
			// list and the local promocodes.bin list are empty.
			if (result == null) {
				amagaCheques();
			} else {

				Integer sizeValesFile;

				try {
					sizeValesFile = loadValesFile().size();
				} catch (ClassNotFoundException e) {
					sizeValesFile = 0;
				}

				if (sizeValesFile == null) {
					sizeValesFile = 0;
				}

				AppConfig.getInstance().setCheques(result);

				if (result.size() == 0 && sizeValesFile == 0) {
					amagaCheques();
				} else {
					mostraCheques();
				}
			}

			// Runs after both success and failure, so the row always gets the ChequesActivity
			// handler and the "all" restriction is re-applied after the row was made visible
			// above.
			configuraabrecheques();
			configuraRestrictions();
		}

	}

	/**
	 * Keeps the row visible but not clickable, and shows the no-vouchers label instead of hiding
	 * the row.
	 */
	public void amagaCheques() {
		chequesregalolayout.setVisibility(View.VISIBLE);
		chequesregalolayout.setClickable(false);
		chequesregalo.setText(getResources().getString(
				R.string.menu_labelChecksEmpty));
	}

	public void mostraCheques() {
		chequesregalolayout.setVisibility(View.VISIBLE);
		chequesregalolayout.setClickable(true);
		chequesregalo.setText(getResources().getString(
				R.string.checkout_chequeregalo));
	}

	/**
	 * Rebuilds the summary of chosen options as one inflated row per selected definition. The
	 * label comes from getTitleToCompra, with a fallback to getTitle when that throws.
	 * afegeixoptions reuses the inflater assigned here.
	 */
	private void configuraOptions() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		opcionslayout.setVisibility(View.VISIBLE);
		multioptionslayout.removeAllViews();
		if (deal.getSelectedDefinitions() != null) {
			for (int i = 0; i < deal.getSelectedDefinitions().size(); i++) {
				View vistachild = inflater.inflate(R.layout.layoutresumeoption,
						null);
				RobotoTextView title = (RobotoTextView) vistachild
						.findViewById(R.id.optiontitle);
				RobotoTextView value = (RobotoTextView) vistachild
						.findViewById(R.id.optionvalue);
				try {
					title.setText(deal.getSelectedDefinitions().get(i)
							.getTitleToCompra());
				} catch (Exception e) {
					title.setText(deal.getSelectedDefinitions().get(i)
							.getTitle());
				}
				value.setText(deal.getSelectedDefinitions().get(i).getTitle());
				multioptionslayout.addView(vistachild);
			}
		}
	}

	/**
	 * Loads the deal image over a placeholder. The parent and child titles are both shown only
	 * when a parent exists with a different title; otherwise the second line is hidden.
	 */
	private void configuraVista() {

		ImageView imatgeCompra = (ImageView) findViewById(R.id.imatgeCompra);
		RobotoTextView textcompra1 = (RobotoTextView) findViewById(R.id.textcompra1);
		RobotoTextView textcompra2 = (RobotoTextView) findViewById(R.id.textcompra2);

		GrpImageLoader.loadUrlOnImageView(imatgeCompra, deal.getImage(),
				R.drawable.placeholdergroupaliagris, this);

		if (deal.getParent() != null
				&& !deal.getParent().getTitle().equals(deal.getTitle())) {
			textcompra1.setText(deal.getParent().getTitle());
			textcompra2.setText(deal.getTitle());
		} else {
			textcompra2.setVisibility(View.GONE);
			textcompra1.setText(deal.getTitle());
		}

		priceTextView.setText(Double.toString(total) + " "
				+ getResources().getString(R.string.euro));
	}

	/**
	 * Builds the quantity choices. A zero min or zero multiple becomes 1, and a zero max becomes
	 * min + 9. Then every value from min to max that divides evenly by multiple is offered. For
	 * example, min 0, max 0 and multiple 2 become min 1 and max 10, giving choices 2, 4, 6, 8, 10.
	 */
	public void initSpinnerQuant() {

		int max = deal.getMaxCartSell();
		int min = deal.getMinimCartSell();
		int multiple = deal.getMultipleCartSell();

		if (min == 0) {
			min = 1;
		}

		int valor = min;
		int index = 0;

		if (multiple == 0) {
			multiple = 1;
		}

		if (max == 0) {
			max = min + 9;
		}
		int sizeQuant = max / multiple;
		Integer[] items = new Integer[sizeQuant];
		itemsCantidad = new ArrayList<Integer>();

		for (int i = 0; valor <= max; i++) {
			if (valor % multiple == 0) {
				items[index] = valor;
				itemsCantidad.add(valor);
				index++;
			}
			valor++;
		}

		// Only itemsCantidad feeds the adapter; the simple_spinner_white layout puts each quantity
		// into text1.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this,
				R.layout.simple_spinner_white, android.R.id.text1, itemsCantidad);

		// Apply the adapter to the spinner
		cantidad.setAdapter(adapter);

		// Each selection shows the chosen quantity. A deal with an insurance id refetches the
		// insurance price for that quantity, and that result recalculates and rechecks any
		// discount. Other deals recalculate directly.
		cantidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				cantidadTextView.setText(Integer.toString(itemsCantidad
						.get(arg2)));
				if (deal.getInsuranceId() != null
						&& !deal.getInsuranceId().equals("")) {
					new getInsuranceInfo().execute(deal.getProductId(),
							itemsCantidad.get(arg2).toString());
				} else {
					calcularTotales();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		cantidad.setSelection(0);
	}

	/**
	 * Validates one promo code with the server. A network failure offers a retry with the same
	 * code, the generic API error key shows the not-started message, and any other API or JSON
	 * error text is shown as it is.
	 */
	private class checkPromoCodeAsync extends
			AsyncTask<String, Void, PromoCode> {

		MyProgressDialog dialog;
		String error = "";
		String promo = "";

		@Override
		protected void onPreExecute() {
			dialog = new MyProgressDialog(CompraActivity.this);
			dialog.show(CompraActivity.this, "", "");
		}

		@Override
		protected PromoCode doInBackground(String... params) {

			try {

				promo = params[0];

				PromoCode check = WSManager.getInstance().checkPromoCode(promo,
						CompraActivity.this);

				return check;

			} catch (NetworkException e) {
				error = "network_error";
			} catch (GrpApiException e) {
				error = e.getMessage();
			} catch (JSONException e) {
				error = "json_error";
			}

			return null;
		}

		@Override
		protected void onPostExecute(PromoCode res) {
			if (dialog != null)
				dialog.amaga();

			// A valid code goes through configNewPromoCode with newPromo true, so an existing
			// voucher or promo triggers a confirmation before replacement.
			if (res != null && res instanceof PromoCode) {
				configNewPromoCode(res, true);
			} else if (error.equals("network_error")) {
				AppConfig.getInstance().showNetworkError(CompraActivity.this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new checkPromoCodeAsync()
										.execute(new String[] { promo });
							}
						});
			} else if (error.equals("error.errorgenerico")) {
				AppConfig
						.getInstance()
						.showError(
								CompraActivity.this,
								getResources().getString(
										R.string.checkout_alertapromostart));
			} else {
				AppConfig.getInstance().showError(CompraActivity.this, error);
			}
		}

	}

	/**
	 * Asks the server for the insurance price for a product id (params[0]) and a quantity string
	 * (params[1]); both are kept so a retry can resend them.
	 */
	private class getInsuranceInfo extends AsyncTask<String, Void, Deal> {

		MyProgressDialog dialog;
		String error = "";

		String id = "";
		String amount = "";

		@Override
		protected void onPreExecute() {
			dialog = new MyProgressDialog(CompraActivity.this);
			dialog.show(CompraActivity.this, "", "");
		}

		@Override
		protected Deal doInBackground(String... params) {

			id = params[0];
			amount = params[1];

			try {

				Deal check = WSManager.getInstance().getInsurancePrice(id,
						amount, CompraActivity.this);

				return check;

			} catch (NetworkException e) {
				error = "network_error";
			} catch (GrpApiException e) {
				error = e.getMessage();
			} catch (JSONException e) {
				error = "json_error";
			}

			return null;
		}

		@Override
		protected void onPostExecute(Deal res) {

			try {
				if (dialog != null) {
					dialog.amaga();
				}
			} catch (Exception ex) {

			}

			// On success the conditions and price are copied onto the deal, then the discount
			// still in force is rechecked. A voucher takes priority over a promo code, and with
			// neither active the totals are just recalculated. newPromo false skips the
			// already-applied prompt.
			if (res != null) {

				deal.setInsuranceConditions(res.getInsuranceConditions());
				deal.setInsurancePrice(res.getInsurancePrice());

				configuragarantiavistas();

				if (AppConfig.getInstance().getSelectedVoucher() != null) {

					try {
						configNewVoucher(AppConfig.getInstance()
								.getSelectedVoucher(), false);
					} catch (Exception ex) {
					}

				} else if (AppConfig.getInstance().getPromoCode() != null) {
					configNewPromoCode(
							AppConfig.getInstance().getPromoCode(), false);
				} else {
					calcularTotales();
				}

			} else if (error == null) {
				AppConfig.getInstance().showNetworkError(CompraActivity.this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new getInsuranceInfo().execute(id, amount);
							}
						});
			} else if (error.equals("network_error")) {
				AppConfig.getInstance().showNetworkError(CompraActivity.this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new getInsuranceInfo().execute(id, amount);
							}
						});
			} else if (error.equals("")) {
				AppConfig
						.getInstance()
						.showError(
								CompraActivity.this,
								getResources().getString(
										R.string.checkout_alertapromostart));
			} else {
				AppConfig.getInstance().showError(CompraActivity.this, error);
			}

			// The option price rows are redrawn after every insurance result, successful or not,
			// whenever the deal has multi-options.
			if (deal.getMultiOptions().size() > 0) {
				afegeixoptions();
			}

		}

	}

	/**
	 * Recomputes everything from the spinner. The total is the special price times quantity plus
	 * the selected options, minus voucher amount and promo discount, floored at 0, plus insurance
	 * when the box is checked. For example, special 12.5 at quantity 2, options 3, voucher 10 and
	 * insurance 4 give 25 + 3 − 10 + 4 = 22.
	 */
	public void calcularTotales() {

		// Insurance text and its conditions link appear only once the deal has non-empty insurance
		// conditions, from the deal itself or from getInsuranceInfo.
		if (deal.getInsuranceConditions() != null
				&& !deal.getInsuranceConditions().equals("")) {
			insuranceConditions
					.setText(Html.fromHtml(getResources().getString(
							R.string.checkout_quierocontratar)
							+ " ("
							+ deal.getInsurancePrice()
							+ " "
							+ getResources().getString(R.string.euro) + ")"));
			insuranceConditions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(CompraActivity.this,
							CondicionesActivity.class);
					intent.putExtra("text", "insurance"
							+ deal.getInsuranceConditions());
					CompraActivity.this.startActivity(intent);
					CompraActivity.this.overridePendingTransition(
							R.anim.slide_in_from_bottom, R.anim.nothing);

				}
			});
		}

		Log.e("calc", "LLEGO!!");
		// The quantity and position cached here are what the option pricing, discount prompts and
		// Carro building read later; a spinner with no items returns null and unboxing it throws.
		cantidadseleccionada = (Integer) cantidad.getSelectedItem();
		cantidadPosition = cantidad.getSelectedItemPosition();
		// Prices are strings on the deal and are parsed on every call, so a non-numeric price
		// throws here.
		total = Double.parseDouble(deal.getPrices().getSpecialPrice())
				* cantidadseleccionada + calcularTotalMultioptions();
		priceTextView.setText(AppConfig.getInstance().decimalFunction(
				Double.toString(total))
				+ " " + getResources().getString(R.string.euro));

		preciooriginaltitle
				.setText(getResources().getString(
						R.string.checkout_preciooriginal)
						+ " "
						+ cantidadseleccionada
						+ " x "
						+ deal.getPrices().getPrice()
						+ " "
						+ getResources().getString(R.string.euro));
		preciooriginalvalue
				.setText(AppConfig
						.getInstance()
						.decimalFunction(
								Double.toString(Double.parseDouble(deal
										.getPrices().getPrice())
										* cantidadseleccionada))
						+ " " + getResources().getString(R.string.euro));

		teahorrastitle.setText(getResources().getString(
				R.string.checkout_teahorras));

		preciogroupaliatitle.setText(getResources().getString(
				R.string.checkout_preciogroupalia));
		preciogroupaliavalue
				.setText(AppConfig
						.getInstance()
						.decimalFunction(
								Double.toString(Double.parseDouble(deal
										.getPrices().getSpecialPrice())
										* cantidadseleccionada))
						+ " " + getResources().getString(R.string.euro));

		// Savings are the original price times quantity minus the special price times quantity.
		// For example, price 40 and special 25 at quantity 2 give 80 − 50 = 30.
		teahorrasvalue
				.setText(AppConfig
						.getInstance()
						.decimalFunction(
								Double.toString(Double.parseDouble(deal
										.getPrices().getPrice())
										* cantidadseleccionada
										- Double.parseDouble(deal.getPrices()
												.getSpecialPrice())
										* cantidadseleccionada))
						+ " " + getResources().getString(R.string.euro));

		// Voucher and promo discounts are subtracted independently, so both apply if both are set
		// in AppConfig.
		if (AppConfig.getInstance().getSelectedVoucher() != null) {
			Log.e("rec", "llego!!");
			total -= AppConfig.getInstance().getSelectedVoucher().getAmount();
		}

		if (AppConfig.getInstance().getPromoCode() != null) {
			total -= AppConfig.getInstance().getPromoCode().getDiscount();
		}

		// The floor is applied before insurance, so insurance is always charged in full even when
		// discounts exceed the price.
		if (total < 0) {
			total = 0.0;
		}

		// Insurance is added only when its price is not null, empty or the text "null", and when
		// the checkbox (not insuranceActive) is checked.
		if (deal.getInsurancePrice() != null
				&& !deal.getInsurancePrice().equals("")
				&& !deal.getInsurancePrice().equals("null")
				&& checkInsurance.isChecked()) {
			total += Double.parseDouble(deal.getInsurancePrice());
			priceTextView.setText(AppConfig.getInstance().decimalFunction(
					Double.toString(total))
					+ " " + getResources().getString(R.string.euro));
		}

		priceTextView.setText(AppConfig.getInstance().decimalFunction(
				Double.toString(total)) + " " + getResources().getString(R.string.euro));

	}

	/**
	 * Takes a View so it can act as a click handler; it opens the quantity dropdown.
	 */
	public void quantitat(View v) {
		cantidad.performClick();
	}

	/**
	 * Draws one price row per selected option, using calcularTotal1Multioptions with the cached
	 * quantity. It shows `total` again without recomputing it and needs the inflater from
	 * configuraOptions.
	 */
	public void afegeixoptions() {

		multioptionspriceslayout.removeAllViews();
		multioptionspriceslayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < deal.getSelectedDefinitions().size(); i++) {

			RelativeLayout vista = (RelativeLayout) inflater.inflate(
					R.layout.optionslayout, null);

			RobotoTextView multioptionspricestitle = (RobotoTextView) vista
					.findViewById(R.id.multioptionspricestitle);
			RobotoTextView multioptionspricesvalue = (RobotoTextView) vista
					.findViewById(R.id.multioptionspricesvalue);

			try {
				multioptionspricestitle.setText(deal
						.getSelectedDefinitions().get(i).getTitleToCompra());
			} catch (Exception ex) {
				multioptionspricestitle.setText(deal.getSelectedDefinitions()
						.get(i).getTitle());
			}
			multioptionspricesvalue
					.setText(AppConfig
							.getInstance()
							.decimalFunction(
									Double.valueOf(calcularTotal1Multioptions(deal
											.getSelectedDefinitions().get(i))))
							+ " " + getResources().getString(R.string.euro));
			multioptionspriceslayout.addView(vista);

		}

		totalmultioptions = total;
		priceTextView.setText(AppConfig.getInstance().decimalFunction(
				Double.toString(total))
				+ " " + getResources().getString(R.string.euro));

	}

	@Override
	public void onBackPressed() {
		// Clears the deal's selected options, then finishes with the slide-out animation and
		// reports the back event.
		super.onBackPressed();
		deal.setSelectedDefinitions(new ArrayList<DefinitionMultiOption>());
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
		AppsFlyerLib.sendTrackingWithEvent(this, "Back from checkout", "");
		finish();
	}

	@Override
	public void onResume() {
		// When coming back, for example from ChequesActivity, an active voucher (preferred over a
		// promo) is redrawn, which also recalculates the totals. A CheckService started by onStop
		// is stopped.
		if (AppConfig.getInstance().getSelectedVoucher() != null) {
			actualizacheque(AppConfig.getInstance().getSelectedVoucher()
					.getAmount().toString());
		} else if (AppConfig.getInstance().getPromoCode() != null) {
			actualizacheque(AppConfig.getInstance().getPromoCode().getDiscount()
					.toString());
		}

		if (intentService != null) {
			stopService(intentService);
		}

		super.onResume();
	}

	/**
	 * Shows the discount, negated and formatted, in both the voucher row and the summary row. It
	 * then recalculates and reveals the cross icon that removes the discount through borrarcheque.
	 */
	public void actualizacheque(String voucher) {
		chequesregalo.setText(getResources().getString(
				R.string.checkout_dtcheque));
		chequeregalotextview.setVisibility(View.VISIBLE);
		chequeregalotextview.setText("-"
				+ AppConfig.getInstance().decimalFunction(voucher) + " "
				+ getResources().getString(R.string.euro));

		chequeslayoutlayout.setVisibility(View.VISIBLE);
		chequesvalue.setText("-"
				+ AppConfig.getInstance().decimalFunction(voucher) + " "
				+ getResources().getString(R.string.euro));

		calcularTotales();

		icocruz.setVisibility(View.VISIBLE);

		icocruz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				borrarcheque();
			}
		});
	}

	/**
	 * Clears both the voucher and the promo code before recalculating, so the total returns to the
	 * undiscounted amount; the summary row and amount label are hidden afterwards.
	 */
	public void borrarcheque() {

		icocruz.setVisibility(View.GONE);

		AppConfig.getInstance().setSelectedVoucher(null);
		AppConfig.getInstance().setPromoCode(null);

		calcularTotales();

		chequesregalo.setText(getResources().getString(
				R.string.checkout_dtcheque));
		chequeregalotextview.setText(getResources().getString(
				R.string.menu_labelChecks));

		chequeslayoutlayout.setVisibility(View.GONE);
		chequeregalotextview.setVisibility(View.GONE);

	}

	@Override
	public void onDestroy() {
		// Only the voucher is cleared here; a promo code stays in AppConfig until the next
		// onCreate clears it.
		AppConfig.getInstance().setSelectedVoucher(null);
		
		A4S.get(this).setPushNotificationLocked(false);
		getA4S().setInAppDisplayLocked(false);
		
		super.onDestroy();
	}

	/**
	 * For a logged-in user, records a checkout event with the quantity parsed from the label. A
	 * deal with no shipping and no billing form is validated on the server first; other deals go
	 * straight to the payment methods. A guest is sent to login with request code 1.
	 */
	public void comprar(View v) {

		if (AppConfig.getInstance().getUser() != null) {
			etur.trackEvent(
					deal.getProductId(),
					(MyApplication) getApplication(),
					getApplicationContext(),
					EventId.checkout,
					ItemType.item,
					Integer.parseInt(cantidadTextView.getText().toString()));

			// Shipping and billing flags count as on for "1" or "true" in any case; pre-validation
			// runs only when both are off.
			if (!deal.getUsesShipping().equalsIgnoreCase("1")
					&& !deal.getUsesShipping().equalsIgnoreCase("true")
					&& !deal.getBillingForm().equalsIgnoreCase("1")
					&& !deal.getBillingForm().equalsIgnoreCase("true")) {
				new PreCheckOutAsync().execute();
			} else {
				getPayMethods();
			}
		} else {
			Intent intento = new Intent(CompraActivity.this,
					IdentificateActivity.class);
			intento.putExtra("compra", true);
			startActivityForResult(intento, 1);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.nothing);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request that returns result code 888 wires the voucher row and reloads vouchers; the
		// request code and data are not checked.
		if (resultCode == 888) {
			chequesregalolayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							configuraabrecheques();
						}
					});
			checkCheques();
		}
	}

	public void configNewVoucher(Voucher voucher, boolean newPromo) {
		// The amount checked against the minimum starts from `total` and adds the insurance price
		// when it parses. A null or non-numeric price leaves just `total`; for example, total 18
		// and insurance "4" give 22.
		Double totalCompra = 0.0;
		try {
			totalCompra = total;
			totalCompra += Double.parseDouble(deal.getInsurancePrice());
		} catch (Exception ex) {
		}

		Date today = new Date();
		
		// A voucher is rejected with the not-started message when its start date is after now or
		// its end date is before now.
		if (voucher.getStartDate().after(today) || voucher.getEndDate().before(today)) {
			AppConfig
					.getInstance()
					.showError(
							CompraActivity.this,
							getResources().getString(
									R.string.checkout_alertapromostart));
		} else if (voucher.getEndDate().before(today)) {
			AppConfig
					.getInstance()
					.showError(
							CompraActivity.this,
							getResources().getString(
									R.string.detallecupon_cuponregalado));
		} else if (voucher.getMinPurchase() > totalCompra) {

			// With a voucher already selected, the user chooses between the old quantity and
			// dropping the discount; otherwise a plain minimum-purchase error is shown.
			if (AppConfig.getInstance().getSelectedVoucher() != null) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						CompraActivity.this);
				dialog.setMessage(getResources().getString(
						R.string.checkout_alertapromocantidadreducida));
				dialog.setCancelable(false);
				dialog.setPositiveButton(getResources()
						.getString(R.string.alerta_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Restores the position cached by the last calcularTotales. On the
								// insurance path this check runs before the totals are
								// recalculated, so that is the quantity before the change.
								cantidad.setSelection(cantidadPosition);
							}
						});
				dialog.setNegativeButton(getResources()
						.getString(R.string.alerta_si),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								borrarcheque();
							}
						});
				AlertDialog alert = dialog.create();
				alert.show();

			} else {
				AppConfig
						.getInstance()
						.showError(
								CompraActivity.this,
								getResources()
										.getString(
												R.string.checkout_alertapromomincompra));
			}

		} else {

			// Only a new discount (newPromo true) asks before replacing one already applied;
			// rechecks from getInsuranceInfo apply directly.
			if (newPromo
					&& (AppConfig.getInstance().getSelectedVoucher() != null || AppConfig
							.getInstance().getPromoCode() != null)) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						CompraActivity.this);
				dialog.setMessage(getResources().getString(
						R.string.checkout_alertpromoyaaplicado));
				dialog.setCancelable(false);
				dialog.setPositiveButton(getResources()
						.getString(R.string.alerta_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.setNegativeButton(getResources()
						.getString(R.string.alerta_si),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {

								newVoucher(voucher);

							}
						});
				AlertDialog alert = dialog.create();
				alert.show();

			} else {
				newVoucher(voucher);
			}

		}
	}

	/**
	 * Same checks as configNewVoucher, using the promo's from/to dates and its getInPurchase
	 * minimum. The prompt to drop the discount appears only when a voucher, not a promo, is
	 * already selected.
	 */
	public void configNewPromoCode(PromoCode promo, boolean newPromo) {

		Double totalCompra = 0.0;

		try {
			totalCompra = total;
			totalCompra += Double.parseDouble(deal.getInsurancePrice());
		} catch (Exception ex) {
		}

		Date today = new Date();

		if (promo.getFromDate().after(today) || promo.getToDate().before(today)) {
			AppConfig
					.getInstance()
					.showError(
							CompraActivity.this,
							getResources().getString(
									R.string.checkout_alertapromostart));
		} else if (promo.getToDate().before(today)) {
			AppConfig
					.getInstance()
					.showError(
							CompraActivity.this,
							getResources().getString(
									R.string.detallecupon_cuponregalado));

		} else if (promo.getInPurchase() > totalCompra) {

			if (AppConfig.getInstance().getSelectedVoucher() != null) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						CompraActivity.this);
				dialog.setMessage(getResources().getString(
						R.string.checkout_alertapromocantidadreducida));
				dialog.setCancelable(false);

				dialog.setPositiveButton(getResources()
						.getString(R.string.alerta_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								cantidad.setSelection(cantidadPosition);
							}
						});
				dialog.setNegativeButton(getResources()
						.getString(R.string.alerta_si),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								borrarcheque();
							}
						});
				AlertDialog alert = dialog.create();
				alert.show();
			} else {
				AppConfig
						.getInstance()
						.showError(
								CompraActivity.this,
								getResources()
										.getString(
												R.string.checkout_alertapromomincompra));
			}

		} else {

			if (newPromo
					&& (AppConfig.getInstance().getSelectedVoucher() != null || AppConfig
							.getInstance().getPromoCode() != null)) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						CompraActivity.this);
				dialog.setMessage(getResources().getString(
						R.string.checkout_alertpromoyaaplicado));
				dialog.setCancelable(false);
				dialog.setPositiveButton(getResources()
						.getString(R.string.alerta_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.setNegativeButton(getResources()
						.getString(R.string.alerta_si),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {

								newPromoCode(promo);

							}
						});
				AlertDialog alert = dialog.create();
				alert.show();

			} else {
				newPromoCode(promo);
			}

		}
	}

	/**
	 * Stores the voucher in AppConfig and redraws through actualizacheque; a promo code already
	 * set stays in place.
	 */
	public void newVoucher(Voucher voucher) {
		AppConfig.getInstance().setSelectedVoucher(voucher);
		actualizacheque(voucher.getAmount().toString());
	}

	/**
	 * Stores the promo in AppConfig and redraws through actualizacheque; a voucher already set
	 * stays in place.
	 */
	public void newPromoCode(PromoCode promo) {
		AppConfig.getInstance().setPromoCode(promo);
		actualizacheque(promo.getDiscount().toString());
	}

	/**
	 * Builds the Carro and asks the server to validate it with the payment method text from
	 * resources. A null result shows the network error, a caught exception shows its message, and
	 * any other returned string continues to getPayMethods.
	 */
	public class PreCheckOutAsync extends
			AsyncTask<String, Void, String> {
		MyProgressDialog dialog;
		boolean error = false;
		String payment_method = "";

		@Override
		public void onPreExecute() {
			dialog = new MyProgressDialog(CompraActivity.this);
			dialog.mostra();
			payment_method = getResources().getString(R.string.payment_method);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String s = null;

			try {

				carro = new Carro();
				carro.setQuantity(cantidadseleccionada);
				carro.setDeal(deal);
				carro.setTotal(Double.toString(total));

				// A promo code takes precedence; the voucher is attached only when no promo is
				// set.
				if (AppConfig.getInstance().getPromoCode() == null) {
					carro.setCheque(AppConfig.getInstance()
							.getSelectedVoucher());
				} else {
					carro.setPromocode(AppConfig.getInstance().getPromoCode());
				}

				if (insuranceActive) {
					carro.setInsuranceId(deal.getInsuranceId());
					carro.setInsuranceprice(deal.getInsurancePrice());
				}

				// Requires a logged-in user; comprar starts this task only when getUser() is
				// non-null.
				AppConfig.getInstance().getUser().setMiCarro(carro);

				// Stays null when the cart has no promo code, because the exception from the
				// chained getters is swallowed.
				String idname = null;
				try {
					idname = AppConfig.getInstance().getUser().getMiCarro()
							.getPromocode().getIdname();
				} catch (Exception ex) {
				}

				s = WSManager.getInstance().preCheckOutValidation(deal,
						payment_method,
						AppConfig.getInstance().getUser().getMiCarro()
								.getCheque(), null, CompraActivity.this,
						idname);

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

		@Override
		protected void onPostExecute(String res) {

			if (dialog != null) {
				dialog.amaga();
			}

			if (res == null)
				AppConfig
						.getInstance()
						.showError(
								CompraActivity.this,
								getResources().getString(
										R.string.error_networkerror));
			else {
				if (error)
					AppConfig.getInstance().showError(CompraActivity.this, res);
				else {
					getPayMethods();
				}
			}
		}
	}

	/**
	 * Loads the store's payment methods for this product. Saved card tokens are fetched only if at
	 * least one method has getIsActiveToken() equal to 1. On both paths the progress dialog is
	 * closed and continueShopping runs once loading finishes.
	 */
	private void getPayMethods() {

		final MyProgressDialog myProgressDialog = new MyProgressDialog(
				CompraActivity.this);
		myProgressDialog.mostra();

		GetAvailablePaymentMethods.OnLoadPaymentMethods listener = new GetAvailablePaymentMethods.OnLoadPaymentMethods() {
			@Override
			public void onLoadComplete(ArrayList<PayMethod> methods) {

				GetAvailableTokens.OnLoadTokens tokensListener = new GetAvailableTokens.OnLoadTokens() {
					@Override
					public void onLoadComplete(ArrayList<PayToken> tokens) {
						if (myProgressDialog != null) {
							myProgressDialog.amaga();
						}
						deal.setCardTokens(tokens);
						continueShopping();
					}
				};

				deal.setPayMethodsArray(methods);

				boolean tokenActive = false;

				for (PayMethod p : deal.getPayMethodsArray()) {
					if (p.getIsActiveToken() == 1) {
						tokenActive = true;
						break;
					}
				}

				if (tokenActive) {
					new GetAvailableTokens(AppConfig.getInstance().getUser()
							.getMemberId(), CompraActivity.this, tokensListener)
							.execute("");
				} else {
					myProgressDialog.amaga();
					continueShopping();
				}

			}
		};
		new GetAvailablePaymentMethods(AppConfig.getInstance()
				.getCurrentStore(CompraActivity.this).getStoreId(),
				deal.getProductId(), CompraActivity.this, listener).execute("");
	}

	/**
	 * Rebuilds the Carro by the same rules as PreCheckOutAsync, from the current quantity, total,
	 * discount and insurance, then hands it to AppConfig.evaluarOpcionCompra.
	 */
	private void continueShopping() {
		carro = new Carro();
		carro.setQuantity(cantidadseleccionada);
		carro.setDeal(deal);
		carro.setTotal(Double.toString(total));

		if (AppConfig.getInstance().getPromoCode() == null) {
			carro.setCheque(AppConfig.getInstance().getSelectedVoucher());
		} else {
			carro.setPromocode(AppConfig.getInstance().getPromoCode());
		}

		if (insuranceActive) {
			carro.setInsuranceId(deal.getInsuranceId());
			carro.setInsuranceprice(deal.getInsurancePrice());
		}

		AppConfig.getInstance().getUser().setMiCarro(carro);
		AppConfig.getInstance().evaluarOpcionCompra(carro, CompraActivity.this);
	}

	/**
	 * Logs in with params[0] as email and params[1] as password, as read from preferences in
	 * onCreate; network, API and JSON failures return null and are otherwise ignored.
	 */
	public class getLogin extends AsyncTask<String, Void, User> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected User doInBackground(String... params) {
			try {

				return WSManager.getInstance().loginUser(params[0],
						params[1], false, CompraActivity.this);

			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(User res) {

			// On success the user is stored and tracked, then the voucher row is wired and loaded
			// the same way as for a user already logged in at onCreate; any exception in these
			// steps is swallowed.
			if (res != null) {

				try {
					AppConfig.getInstance().setUser(res);
					AppConfig.getInstance().trackUser(CompraActivity.this);

					if (AppConfig.getInstance().getUser() != null) {
						chequesregalolayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										configuraabrecheques();
									}
								});
						checkCheques();
					}

				} catch (Exception ex) {
				}
			}
		}
	}

}
