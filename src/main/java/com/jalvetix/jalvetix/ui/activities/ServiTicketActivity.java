/*
 * Shows the final purchase screen with the cart total, a link to the legal conditions and a buy
 * button. In onCreate it adds itself to AppConfig's shoppingActivitys list and reads the cart's
 * deal from the current user to choose whether the cost notice appears. The buy button passes
 * control to AppConfig.startDummyCompra.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

public class ServiTicketActivity extends MyFragmentActivityExtended {

	private RobotoTextView aceptarText;
	private RobotoButton comprar;
	private RobotoTextView price;
	private RobotoTextView serviticket_infotext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.serviticket_layout);
		setSupportActionBar((Toolbar) findViewById(R.id.homeNavbarLayout));

		// Registering here puts this screen in the shared list of shopping activities held by the
		// AppConfig singleton.
		AppConfig.getInstance().shoppingActivitys.add(this); 
		
		configureActionBar(getResources().getString(R.string.serviticket_titulopantalla), true, null, null);

		aceptarText = (RobotoTextView) findViewById(R.id.serviticket_acepto_text);
		// OR-ing in the underline flag keeps the paint flags already set and makes the text look
		// like a link.
		aceptarText.setPaintFlags(aceptarText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		serviticket_infotext = (RobotoTextView) findViewById(R.id.texto);
		
		// The notice is hidden only when the deal's serviticket value is "1" or "true", ignoring
		// case; a null or any other value shows the cost text instead.
		if (AppConfig.getInstance().getUser().getMiCarro().getDeal().getServiticket()!=null && 
				(AppConfig.getInstance().getUser().getMiCarro().getDeal().getServiticket().equalsIgnoreCase("1") ||
						AppConfig.getInstance().getUser().getMiCarro().getDeal().getServiticket().equalsIgnoreCase("true")))
		{
			serviticket_infotext.setVisibility(View.GONE);
		}
		else
		{
			serviticket_infotext.setText(getString(R.string.textocosteo));
		}
		aceptarText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ServiTicketActivity.this,CondicionesActivity.class);
				// The "text" extra set to "legal" is what CondicionesActivity receives to decide
				// what to show.
				intent.putExtra("text", "legal");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
			}
		});

		price = (RobotoTextView) findViewById(R.id.pricetextview);
		// The cart total is formatted by decimalFunction and followed by a space and the euro
		// string resource.
		price.setText(AppConfig.getInstance().decimalFunction(AppConfig.getInstance().getUser().getMiCarro().getTotal()) +" "+ getResources().getString(R.string.euro));

		comprar = (RobotoButton) findViewById(R.id.buttoncomprar);
		comprar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The false argument is passed through to startDummyCompra; this screen stays open
				// while it runs.
				AppConfig.getInstance().startDummyCompra(ServiTicketActivity.this,false);
			}
		});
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
	@Override
	public void onBackPressed() {
		goBack();
	}
	/**
	 * Used by both the home button and the back key so that each closes with the same
	 * slide-out-to-right animation.
	 */
	public void goBack()
	{
		this.finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}
	
}
