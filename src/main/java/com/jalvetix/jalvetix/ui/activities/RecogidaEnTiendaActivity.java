/*
 * Shows the click-and-collect store details and the cart total, then hands over to the pay-method
 * chooser. onCreate fills the texts from the cart's deal and registers the screen in the shopping
 * list shared through AppConfig, and onDestroy removes it from that list. seguir opens the chooser
 * with the deal passed in the launch intent.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

/**
 * Confirm clickandcollect method
 */
public class RecogidaEnTiendaActivity extends MyFragmentActivityExtended {

	Deal deal;
	RobotoTextView recogidaentiendatexto, pricetextviewrecogida;
	
	/**
     * This method is called when activity enters
     * It calls super.onCreate, sets recogidaentienda as contentview,and configures the action bar,
     * and sets show information to display.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recogidaentienda);
		Toolbar menubar = (Toolbar) findViewById(R.id.navbargraymenu);
		setSupportActionBar(menubar);
		
		configureActionBar(getResources().getString(R.string.checkout_recogidaentiendatexto), true, null, null);
		try{
			// If the extras or the "deal" entry are missing, the exception is swallowed and deal
			// stays null, and seguir later passes that null on.
			deal = (Deal) getIntent().getExtras().get("deal");
        }catch(Exception ex){}
		
		recogidaentiendatexto = (RobotoTextView) findViewById(R.id.texto);
		pricetextviewrecogida = (RobotoTextView) findViewById(R.id.pricetextviewrecogida);
		
		// The store info replaces the layout's text only when it is non-null and non-empty.
		if(AppConfig.getInstance().getUser().getMiCarro().getDeal().getShippingStoreInfo() != null && !AppConfig.getInstance().getUser().getMiCarro().getDeal().getShippingStoreInfo().equalsIgnoreCase(""))
			recogidaentiendatexto.setText(AppConfig.getInstance().getUser().getMiCarro().getDeal().getShippingStoreInfo());
		// Unlike PagoTarjetaActivity, the total is formatted through decimalFunction and separated
		// from the euro sign by a space.
		pricetextviewrecogida.setText(AppConfig.getInstance().decimalFunction(AppConfig.getInstance().getUser().getMiCarro().getTotal()) +" "+ this.getResources().getString(R.string.euro));
		
		
        
        AppConfig.getInstance().shoppingActivitys.add(this);
	}
    
    /**
     * Event on continue button
     * Show methods of payment
     * @param v View that invoke this method
     */
    public void seguir(View v){
		AppConfig.getInstance().showCustomAlertPayMethods(this, deal);
	}
    
    @Override
	public void onBackPressed() {
    	goBack();
	}
	
	/**
	 * Go back to last activity
	 */
	private void goBack(){
        this.finish();
		this.overridePendingTransition(R.anim.nothing,
                R.anim.slide_out_to_right);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy(); 
        try {
        	// Errors while removing the screen from the list are ignored, so destruction always
        	// completes.
        	AppConfig.getInstance().shoppingActivitys.remove(this);
        } catch(Exception ex) {}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            goBack();
	            break;
	        default:
	            res = super.onOptionsItemSelected(item);
	            break;
	    }

	    return res;
	}
	
}
