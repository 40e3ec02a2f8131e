/*
 * Lets the user ask for a new password to be sent to an email address. Tapping the iniciar layout
 * checks the typed address against a simple pattern, then runs newPassowrdAsync, which calls
 * WSManager.newPassword off the main thread while a progress dialog is shown. onPostExecute turns
 * the returned string into one of three messages. The back key and the toolbar home item both
 * close the screen with the same slide-out animation.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.adapters.EmailAutoComplete;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RecuperarPasswordActivity extends MyFragmentActivityExtended {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recuperapass);
		
		setSupportActionBar((Toolbar) findViewById(R.id.homeNavbarLayout));


		// Both views must be looked up before iniciar() runs, because it attaches listeners and an
		// adapter to them.
		iniciar = (RelativeLayout) findViewById(R.id.iniciar);
		mail = (AutoCompleteTextView) findViewById(R.id.email_edit);

		configureActionBar(getResources().getString(R.string.forgot_title), true, null, null);

		iniciar();
	}


	ImageButton back;
	RelativeLayout iniciar;
	AutoCompleteTextView mail;
	


	private void iniciar()
	{	

		iniciar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// An invalid address shows the login email error and sends no request.
				if (checkMail(mail.getText().toString()))
				{					
					new newPassowrdAsync().execute();
				}
				else
				{

					//Mostrar mensaje
					AppConfig.getInstance().showError(RecuperarPasswordActivity.this,getResources().getString(
							R.string.login_emailerror));
				}

			}
		});

		// EmailAutoComplete supplies suggestions for the email field, shown with the platform's
		// single-line list row layout.
		EmailAutoComplete adapter = new EmailAutoComplete(mail.getContext(),
				android.R.layout.simple_list_item_1);
		mail.setAdapter(adapter);
	}

	@SuppressLint("DefaultLocale")
	private boolean checkMail(String mail)
	{
		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(mail);
		return matcher.matches();
	}

	private class newPassowrdAsync extends AsyncTask<String, Float, String>
	{
		MyProgressDialog progressDialog;

		/**
		 * Holds the server-side error text when GrpApiException is caught; starts empty.
		 */
		String error = "";
		@Override protected void onPreExecute() { 
			progressDialog = new MyProgressDialog(RecuperarPasswordActivity.this);
			progressDialog.show(RecuperarPasswordActivity.this, "", "");
		}

		protected String doInBackground(String... params) {

			try {
				// Reads the email field again at run time rather than taking it from params, which
				// execute() leaves empty.
				return WSManager.getInstance().newPassword(mail.getText().toString(),RecuperarPasswordActivity.this);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				// The API error text is returned as the result, so onPostExecute shows it to the
				// user unchanged.
				error = e.er.getMessage();
				return error;
			} catch (NetworkException e) {	
				e.printStackTrace();
			}
			// Any other caught exception leads here, and the null result makes onPostExecute show
			// the network error message.
			return null;

		}

		@Override protected void onPostExecute(String result) {

			if (progressDialog != null)
			{
				// The dialog is dismissed before any message, whatever the outcome.
				progressDialog.amaga();
			}
			if (result == null)
			{
				AppConfig.getInstance().showError(RecuperarPasswordActivity.this, getResources().getString(
						R.string.error_networkerror));
			}
			else if (result.equalsIgnoreCase("succes"))
			{
				// A result equal to "succes", ignoring case, is the success answer; its
				// confirmation text also goes through showError.
				AppConfig.getInstance().showError(RecuperarPasswordActivity.this, getResources().getString(
						R.string.newpassword_send));

			}
			else
			{
				AppConfig.getInstance().showError(RecuperarPasswordActivity.this, result);
			}
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void goBack()
	{
		this.finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	@Override
	public void onBackPressed() {
		goBack();
	}


}
