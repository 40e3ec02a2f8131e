/*
 * Lists the user's vouchers. A background task fetches them through WSManager, appends promo codes
 * saved locally in promocodes.bin, stores the merged list in AppConfig and binds it to the list
 * view. When opened with "compra" true, tapping a voucher whose minimum purchase is covered by
 * "total" stores it as the selected voucher in AppConfig and closes the screen; otherwise an error
 * is shown. loadValesFile and saveValesFile read and write the promo-code list with Java
 * serialization in app-private storage.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.adapters.ChequesAdapter;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.util.model.Voucher;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class ChequesActivity extends MyFragmentActivityExtended{

	ImageButton back;
	/**
	 * True puts the list in voucher-picking mode for a purchase of amount total.
	 */
	Boolean compra;
	double total;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cheques);
		setSupportActionBar((Toolbar) findViewById(R.id.homeNavbarLayout));
		configureActionBar(getResources().getString(R.string.menu_labelChecks), true, null, null);
		
		Bundle b = getIntent().getExtras();
		
		// A missing extras bundle throws here, and the catch sets the same values getBoolean and
		// getDouble give for absent keys: false and 0.
		try {
			compra = b.getBoolean("compra");
			total = b.getDouble("total");
		} catch (Exception e) {
			compra = false;
			total = 0;
		}
		
		// The result comes back through onPostExecute on the UI thread, which calls setAdapter.
		new getChequesAsynk().execute();

	}

	@Override
	public void onResume() {
		super.onResume();
		A4S.get(this).setView("Vouchers");
	}

	/**
	 * Binds the merged list. It attaches a selection listener only in purchase mode and swaps the
	 * list for the empty-state view when there are no vouchers.
	 */
	public void setAdapter(final ArrayList<Voucher> cheques){
		ListView llista = (ListView) findViewById(R.id.llistacheques);

		ChequesAdapter cAdapter = new ChequesAdapter(ChequesActivity.this, cheques);


		llista.setAdapter(cAdapter);
		llista.setClickable(true);
		
		if (compra) {
			llista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
					
					// For example, a total of 30 selects a voucher with a minimum purchase of 25,
					// but one with a minimum of 50 shows the minimum-purchase alert.
					if (total >= cheques.get(pos).getMinPurchase()) {
						AppConfig.getInstance().setSelectedVoucher(cheques.get(pos));
						finish();
						overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
					}
					else {
						AppConfig.getInstance().showError(ChequesActivity.this, getResources().getString(R.string.checkout_alertapromomincompra));
					}
				}
			});
		}
		
		// With no vouchers the list is hidden and the nohaycheques view is shown instead.
		if(cheques.size() == 0){
			llista.setVisibility(View.GONE);
			findViewById(R.id.nohaycheques).setVisibility(View.VISIBLE);
		}else{
			llista.setVisibility(View.VISIBLE);
			findViewById(R.id.nohaycheques).setVisibility(View.GONE);
		}

		cAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				goBack();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	/**
	 * Shows a progress dialog, fetches vouchers off the UI thread and hides the dialog before
	 * handling the result.
	 */
	private class getChequesAsynk extends AsyncTask<String, Void, ArrayList<Voucher>> {
		MyProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new MyProgressDialog(ChequesActivity.this);
			dialog.show(ChequesActivity.this, "","");
		}
		@Override
		protected ArrayList<Voucher> doInBackground(String... params) {
			ArrayList<Voucher> cheques = null;
			try {
				cheques = WSManager.getInstance().getCheques(ChequesActivity.this);
			} catch (IOException | NetworkException | JSONException | GrpApiException e) {}
			return cheques;
		}
		@Override
		protected void onPostExecute(ArrayList<Voucher> result) {
			super.onPostExecute(result);
			if(dialog != null){
				dialog.amaga();
			}
			if(result == null){
				AppConfig.getInstance().showError(ChequesActivity.this, "error");

			}else{
				Bundle bundle = new Bundle();
				// The flag reflects only server vouchers, since it is set before the stored promo
				// codes are appended.
				bundle.putString("descuento", result.size() > 0 ? "Y" : "empty");
				A4S.get(ChequesActivity.this).updateDeviceInfo(bundle);
				ArrayList<PromoCode> promocodes = new ArrayList<PromoCode>();
				// loadValesFile already returns an empty list for a missing or unreadable file, so
				// only ClassNotFoundException reaches here, and the empty list stays.
				try {
					promocodes = loadValesFile();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
				// Los códigos promocionales guardados se añaden como cheques
				for (PromoCode pm : promocodes ) {
					Voucher ch = new Voucher();
					ch.setId(pm.getIdname());
					ch.setAmount(pm.getDiscount());
					ch.setCode(pm.getIdname());
					ch.setExpireDate(pm.getToDate().toString());
					ch.setMinPurchase(pm.getInPurchase());
					ch.setName(pm.getIdname());
					ch.setStartDate(pm.getFromDate());
					
					result.add(ch);
				}
				
				// Saved to AppConfig before display, so other screens see the list with the promo
				// codes included.
				AppConfig.getInstance().setCheques(result);
				setAdapter(result);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns the serialized promo-code list. A missing file is created holding an empty list, and
	 * any I/O error yields an empty list, so callers get null only if the file itself holds null.
	 */
	public ArrayList<PromoCode> loadValesFile() throws ClassNotFoundException {

		try

		{

			FileInputStream fStream = openFileInput("promocodes.bin");

			ObjectInputStream iStream = new ObjectInputStream(fStream);

			ArrayList<PromoCode> cheques = (ArrayList<PromoCode>) iStream.readObject();



			return cheques;

		} catch (FileNotFoundException e) {

			e.printStackTrace();

			ArrayList<PromoCode> cheques = new ArrayList<PromoCode>();

			// Writes an empty list so the next load finds a readable file.
			saveValesFile(cheques);

		} catch (IOException e) {

			e.printStackTrace();

		}



		ArrayList<PromoCode> p = new ArrayList<PromoCode>();

		return p;
	}

	/**
	 * Returns true only after the list was written, flushed and closed without an IOException.
	 */
	public boolean saveValesFile(ArrayList<PromoCode> cheques) {

		boolean success = false;



		try

		{

			// MODE_PRIVATE creates the file or replaces its contents, so each save overwrites the
			// whole stored list.
			FileOutputStream fStream = openFileOutput("promocodes.bin",

			MODE_PRIVATE);

			ObjectOutputStream oStream = new ObjectOutputStream(fStream);

			oStream.writeObject(cheques);

			oStream.flush();

			oStream.close();

			success = true;


		} catch (FileNotFoundException e)

		{

			e.printStackTrace();

		} catch (IOException e)

		{

			e.printStackTrace();

		}
		return success;
	}
}
