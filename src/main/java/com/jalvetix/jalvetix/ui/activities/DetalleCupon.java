/*
 * Shows the details of one coupon passed in the launching intent under "cupon", and offers
 * sharing, a PDF download and redemption. onCreate finds the views, joins the coupon's location
 * addresses into one string, wires the share panel and the pool-code rows, creates the Facebook
 * UiLifecycleHelper, and then setValues fills the fields and picks the button state from the gift
 * flag, the coupon state and the end date. For the PDF, imprimirPdf starts DownloadFile: its
 * background step writes the file to storage and its UI step hands the file to a print activity or
 * a send chooser. Redemption comes back through onActivityResult, which marks the coupon and
 * redraws the screen through setValues.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.util.model.Loc;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DetalleCupon extends MyFragmentActivityExtended implements Facebook.DialogListener {

	/**
	 * Coupon read from the intent extras in onCreate; parseCuponAdress and onActivityResult change
	 * it in place, and every click handler reads its current values.
	 */
	Coupon c;
	RobotoTextView tipoofertavalue;
	RobotoTextView numeroordenvalue;
	RobotoTextView nomvale;
	RobotoTextView estadovalue;
	RobotoTextView validezvalue;
	RobotoTextView numerovalevalue;
	/**
	 * Day/month/year formatter that setValues uses for the validity or delivery text.
	 */
	DateFormat df;
	RobotoTextView titleparentcupon;
	RobotoTextView titlechildcupon;
	ImageButton share;
	RobotoTextView direccionvalue;
	RobotoTextView vailideztitle;
	RobotoButton condiciones;
	RobotoButton informacion;
	Animation animin,animout;

	RobotoButton validarButton;
	LinearLayout shareLayout,idpoolayout,linklayout; 
	RelativeLayout direccionLayout;
	RelativeLayout cupondetallebottom;
	LinearLayout correoLayout;
	LinearLayout facebookLayout;
	LinearLayout twitterLayout;
	LinearLayout enviarCorreoLayout;
	LinearLayout imprimirLayout;
	LinearLayout verMapaLayout;
	RobotoTextView idpooltitle;
	RobotoTextView idpoolvalue;
	RobotoTextView linktitle;
	RobotoTextView linkvalue;
	LinearLayout layoutvalidez;

	/**
	 * Shared with the Facebook SDK: goToFacebook registers the pending share dialog on it, and
	 * onActivityResult passes results back through it.
	 */
	public UiLifecycleHelper uiHelper;

	/**
	 * Full path of the last downloaded PDF, set in DownloadFile.onPostExecute.
	 */
	String PATH = "";
	/**
	 * Folder chosen by externalStorage in the background download; onPostExecute reads it again to
	 * rebuild the same file path.
	 */
	File rootPdf;
	/**
	 * Tags passed as DownloadFile's second parameter; onPostExecute compares against them,
	 * ignoring case, to choose between sending and printing.
	 */
	private static final String SEND_PDF = "send_pdf";
	private static final String PRINT_PDF = "print_pdf";

	ImageView imatgecupon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detallecupon);
		setSupportActionBar((Toolbar)findViewById(R.id.navbar));
		configureActionBar(getResources().getString(R.string.detallecupon_cupon), true,null,null);
		// Nothing below can run without the coupon; the extra must hold a Coupon under "cupon".
		c = (Coupon)getIntent().getExtras().get("cupon");
		df = new SimpleDateFormat("dd/MM/yyyy");

		nomvale = (RobotoTextView)findViewById(R.id.nombrevalue);
		imatgecupon = (ImageView)findViewById(R.id.imatgecupon);
		estadovalue = (RobotoTextView)findViewById(R.id.estadovalue);
		validezvalue = (RobotoTextView)findViewById(R.id.validezvalue);
		numerovalevalue = (RobotoTextView)findViewById(R.id.numerovalevalue);
		cupondetallebottom = (RelativeLayout)findViewById(R.id.cupondetallebottom);
		idpoolayout = (LinearLayout)findViewById(R.id.idpoollayout);
		linklayout = (LinearLayout)findViewById(R.id.linklayout);
		idpooltitle = (RobotoTextView)findViewById(R.id.idpooltitle);
		layoutvalidez = (LinearLayout)findViewById(R.id.layoutvalidez);
		idpoolvalue = (RobotoTextView)findViewById(R.id.idpoolvalue);
		linktitle = (RobotoTextView)findViewById(R.id.linktitle);
		linkvalue = (RobotoTextView)findViewById(R.id.linkvalue);
		vailideztitle = (RobotoTextView)findViewById(R.id.vailideztitle);

		numeroordenvalue = (RobotoTextView)findViewById(R.id.numeroordenvalue);
		titleparentcupon = (RobotoTextView)findViewById(R.id.titleparentcupon);
		titlechildcupon = (RobotoTextView)findViewById(R.id.titlechildcupon);
		share = (ImageButton)findViewById(R.id.buttoncompartirdeal);
		tipoofertavalue = (RobotoTextView)findViewById(R.id.tipoofertavalue);
		direccionvalue = (RobotoTextView)findViewById(R.id.direccionvalue);
		direccionLayout = (RelativeLayout)findViewById(R.id.direccionlayout);
		condiciones = (RobotoButton)findViewById(R.id.condiciones);
		informacion = (RobotoButton)findViewById(R.id.informacion);

		validarButton = (RobotoButton)findViewById(R.id.validarbutton);
		animin = AnimationUtils.loadAnimation(this, R.anim.slide_in_down); 
		animout= AnimationUtils.loadAnimation(this, R.anim.slide_out_up); 
		correoLayout = (LinearLayout)findViewById(R.id.correolayout);
		facebookLayout = (LinearLayout)findViewById(R.id.facebooklayout);


		// The Facebook share entry is offered only when AppConfig enables it, so goToFacebook can
		// only be reached in that case.
		if (AppConfig.getInstance().isTincfacebook()){
			facebookLayout.setVisibility(View.VISIBLE);
		}else{
			facebookLayout.setVisibility(View.GONE);
		}
		twitterLayout = (LinearLayout)findViewById(R.id.twitterlayout);
		enviarCorreoLayout = (LinearLayout)findViewById(R.id.enviarmaillayout);
		imprimirLayout = (LinearLayout)findViewById(R.id.imprimirlayout);
		shareLayout = (LinearLayout)findViewById(R.id.shareLayout);

		// Must run before setValues, which shows c.getAddress(); for locations "A" and "B" the
		// address becomes "A; B".
		parseCuponAdress();

		// 204 of 255 leaves the bottom redemption bar about 80% opaque.
		cupondetallebottom.getBackground().setAlpha(204);

		// Needs the share layouts found above; imprimirLayout, enviarCorreoLayout and the rest are
		// already set by this point.
		configuraCompartir();
		configuraIdPool();

		// Session changes are handled inside goToFacebook's own callback, so this helper callback
		// has nothing to do.
		Session.StatusCallback callback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

			}
		};
		uiHelper = new UiLifecycleHelper(this, callback);
		// The helper is created before setValues so it exists when onActivityResult forwards
		// results to it.
		uiHelper.onCreate(savedInstanceState);
		setValues();
	}

	/**
	 * Shows the pool code row and its instructions link only when the coupon has a pool id that is
	 * non-null, non-empty and not the text "null"; otherwise both rows are hidden.
	 */
	private void configuraIdPool(){
		if( c.getIdPool() != null && 
				c.getIdPool() != "" && 
				!c.getIdPool().equalsIgnoreCase( "null" ) && 
				c.getIdPool().length() > 0){

			idpoolayout.setVisibility(View.VISIBLE);
			idpooltitle.setText(getResources().getString(R.string.detallecupon_codigo));
			idpoolvalue.setText(c.getIdPool());

			linklayout.setVisibility(View.VISIBLE);
			linktitle.setText(getResources().getString(R.string.detallecupon_web));
			// The instructions are rendered as HTML and underlined so they look like a link,
			// whatever their content.
			linkvalue.setText(Html.fromHtml(c.getInstructionsIdPool()));
			linkvalue.setPaintFlags(linkvalue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			linkvalue.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(c.getInstructionsIdPool().startsWith("http://") || c.getInstructionsIdPool().startsWith("https://") ){
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getInstructionsIdPool()));
						startActivity(browserIntent);
					}
				}});

		}else{
			idpoolayout.setVisibility(View.GONE);
			linklayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The toolbar's up arrow closes the screen the same way as the back key.
		case android.R.id.home:
			tiraenrere();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Wires the share toggle and the five share actions; the PDF print and email rows both go
	 * through imprimirPdf and differ only in the tag they pass.
	 */
	public void configuraCompartir()
	{
		final ImageButton compartir = (ImageButton)findViewById(R.id.buttoncompartirdeal);
		compartir.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				LinearLayout layoutparacompartir = (LinearLayout)findViewById( R.id.shareLayout );
				// Each tap flips the share panel: visible slides out and shows the blue icon,
				// hidden slides in and shows the white icon.
				if (layoutparacompartir.getVisibility() == View.VISIBLE){
					layoutparacompartir.setAnimation(animout);
					animout.start();
					compartir.setImageResource( R.drawable.icocompartirazul );
					layoutparacompartir.setVisibility(View.GONE);
				}else{
					layoutparacompartir.setAnimation(animin);
					animin.start();
					compartir.setImageResource( R.drawable.icocompartirblanco );
					layoutparacompartir.setVisibility(View.VISIBLE);
				}
			}
		});

		correoLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				comparteMail();
			}});

		//boton de compartir en facebook
		facebookLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goToFacebook();
			}});

		//boton de compartir en twitter
		twitterLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				comparteTwitter();
			}});


		imprimirLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				imprimirPdf(PRINT_PDF);
			}});


		enviarCorreoLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				imprimirPdf(SEND_PDF);
			}});
	}

	/**
	 * With no PDF URL on the coupon only an alert appears; otherwise the download runs and then
	 * goes on to print or send, according to send_print.
	 */
	public void imprimirPdf( final String send_print )
	{
		if(c.getUrlPdf() == null){
			final AlertDialog alertDialog = new AlertDialog.Builder(DetalleCupon.this).create();
			alertDialog.setTitle("Jalvetix");
			alertDialog.setMessage(getResources().getString(R.string.detallecupon_nopdf));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.cancel();
				}
			});
			alertDialog.show(); 
		}
		else{
			DownloadFile downloadFile = new DownloadFile();
			// The order of the two parameters matters: doInBackground reads the URL from params[0]
			// and the action tag from params[1].
			downloadFile.execute(c.getUrlPdf(), send_print);
		}

	}
	/**
	 * The first parameter is the PDF URL and the second is the follow-up action. The file is
	 * written before onPostExecute builds its path from the same name; a failed download answers
	 * the error to show instead.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		/**
		 * Horizontal dialog with a maximum of 100, which matches the percentage sent by
		 * publishProgress.
		 */
		ProgressDialog mProgressDialog;
		String send_print = "";

		@Override
		protected void onPreExecute() {

			mProgressDialog = new ProgressDialog(DetalleCupon.this);
			mProgressDialog.setMessage(DetalleCupon.this.getString( R.string.detallecupon_descargandopdf ));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			// Stored on the task so onPostExecute, on the UI thread, knows which action to take.
			this.send_print = params[1];

			try {
				// Assigned to the activity field here, in the background, and read in
				// onPostExecute after this returns.
				rootPdf = externalStorage();

				URL u = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setDoOutput(false);
				conn.setRequestMethod("GET");
				conn.connect();

				int lenghtOfFile = conn.getContentLength();

				// The file name depends only on the coupon code, so downloading again for the same
				// coupon writes over the same file.
				File outputFile = new File(rootPdf,"vale_" + c.getCouponCode() + ".pdf");
				outputFile.createNewFile();
				FileOutputStream f = new FileOutputStream( outputFile );

				InputStream in  = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				long total = 0;
				while ((len1 = in.read(buffer)) != -1){
					total += len1;
					// Progress is a percentage of the reported length: with a content length of
					// 2048 and 1024 bytes read so far, it publishes 50. A content length of zero
					// makes the integer division throw, and the catch turns that into the generic
					// error.
					publishProgress((int) (total * 100 / lenghtOfFile));
					f.write(buffer, 0, len1);
				}
				f.close();

				return null;

			} catch (Exception e) {
				// Every failure, whether network, file or arithmetic, comes back as the same
				// generic error text, which onPostExecute shows.
				return getResources().getString(R.string.error_errorgenerico);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread with the percentage from doInBackground.
			mProgressDialog.setProgress(values[0]);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mProgressDialog.dismiss(); 
			// Set to null so the dialog is not used again after this task ends.
			mProgressDialog = null;

			// A failed download leaves no file to print or send: its error is shown instead.
			if (result != null) {
				AppConfig.getInstance().showError(DetalleCupon.this, result);
				return;
			}

			Uri uri = null;
			try {
				// Rebuilds the path doInBackground wrote to, from rootPdf and the coupon code, so
				// both steps must keep the same "vale_" + code + ".pdf" naming.
				PATH = rootPdf.getAbsolutePath() + "/vale_" + c.getCouponCode() + ".pdf";
				File f = new File(PATH);
				if (!f.exists()) { 
					f.getParentFile().mkdirs();
				}
				// Any error while building the file is swallowed; uri is then left null and still
				// goes into the intent below.
				uri = Uri.fromFile(f);

			} catch (Exception e) {}

			// The print tag opens the in-app print screen with the PDF as data and the coupon
			// title as an extra.
			if(this.send_print.equalsIgnoreCase(PRINT_PDF)){
				Intent printIntent = new Intent(DetalleCupon.this, PrintDialogActivity.class);
				printIntent.setDataAndType(uri, "application/pdf");
				printIntent.putExtra("title", c.getTitle());
				startActivity(printIntent);
			}
			else if(this.send_print.equalsIgnoreCase( SEND_PDF)){
				// The send tag attaches the PDF as a stream next to the product URL and lets the
				// user choose an app.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.detallecupon_pdfsubject));
				i.putExtra(Intent.EXTRA_TEXT , c.getProductUrl());
				i.putExtra(Intent.EXTRA_STREAM, uri);
				i.setType("text/plain");
				startActivity(Intent.createChooser(i, "Send mail"));
			}
		}
	}
	/**
	 * Checks whether a package is installed by asking for its package info; a
	 * NameNotFoundException means it is not.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}



	/**
	 * With the Twitter app installed, the title and product URL (as "title - url") are shared
	 * through ACTION_SEND. Without it, the store page for the app is opened.
	 */
	public void comparteTwitter()
	{
		if (isAppInstalled("com.twitter.android")){

			String tweet = c.getTitle() + " - " +  c.getProductUrl();
			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				/* Fill it with Data */
				shareIntent.putExtra(Intent.EXTRA_TEXT, tweet);

				// Looks at every activity that can take the text share and keeps the last one
				// whose package ends with "twitter" or whose class name contains it. When none
				// matches, the plain intent opens the system chooser.
				List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);

				ResolveInfo best = null;
				for (final ResolveInfo info : matches){
					if ((info.activityInfo.packageName.contains("whatsapp"))){

					}if (info.activityInfo.packageName.endsWith("twitter")|| info.activityInfo.name.toLowerCase().contains("twitter"))
						best = info;
				}if (best != null)
					shareIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				startActivity(shareIntent);
				// Only reached when startActivity did not throw; any exception in this block is
				// swallowed, so a failed share does nothing that the user can see.
				AppConfig.getInstance().trackEvent(this,"Compartir oferta");

			} catch(Exception e) {
			}
		} else{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.twitter.android"));		
			startActivity(intent);
		}
	} 


	/**
	 * Opens or reuses a Facebook session, allowing the login UI, and shares only once the session
	 * is open and the current user request returns a user.
	 */
	public void goToFacebook(){
		Session.openActiveSession(DetalleCupon.this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								FacebookDialog shareDialog = 
										new FacebookDialog.ShareDialogBuilder(DetalleCupon.this)
										.setPicture(c.getImageUrl()) 
										.setLink(c.getProductUrl()).build();
								try{
									// Tracking the pending call lets uiHelper match the dialog's
									// result when it arrives in onActivityResult; errors from
									// presenting the dialog are dropped.
									uiHelper.trackPendingDialogCall(shareDialog.present());
								}catch(Exception e)
								{
								}
							}
						}
					});
				}
			}
		});
	}
	public void comparteMail()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);                                                                                              
		// The message/rfc822 type steers the chooser toward email apps.
		emailIntent.setType("message/rfc822"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.share_mailsubject)); 
		// The HTML body becomes styled text through Html.fromHtml, so the coupon title shows as a
		// link to the product URL.
		emailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT, 
				Html.fromHtml("<html><body>" +
						"<p>"+getResources().getString(R.string.share_mailbody)+"</p>" +
						"<p><a href='" + c.getProductUrl() + "'>" +
						c.getTitle()+ "</a></p>" +
						"</body></html>")); 
		startActivity(Intent.createChooser(emailIntent,getResources().getString(R.string.thanks_share)));
	}

	/**
	 * Fills every field from c and sets up the redeem button, the map link, the conditions and
	 * info buttons and the actions button. onActivityResult calls it again after a state change,
	 * so it must be safe to rerun on the same views.
	 */
	public void setValues()
	{
		GrpImageLoader.loadUrlOnImageView(imatgecupon, c.getImageUrl(), R.drawable.placeholdergroupaliagris, this);

		// With no user in AppConfig the screen is closed; otherwise the holder name is the user's
		// first and last name.
		if(AppConfig.getInstance().getUser() != null)
			nomvale.setText(AppConfig.getInstance().getUser().getName() + " " + AppConfig.getInstance().getUser().getLastName());
		else
			// Log Out
			finish();

		try{
			String stardate = df.format(c.getStartDate());
			String endate = df.format(c.getEndDate());

			// A coupon with a shipping price shows a delivery deadline ("Antes del" and the end
			// date); otherwise it shows the range from start to end. Any formatting error leaves
			// both fields as they were.
			if(c.getShippingPrice() != null){
				vailideztitle.setText("Entrega:");
				validezvalue.setText("Antes del " + endate);
			}else{
				vailideztitle.setText("Validez:");
				validezvalue.setText(getResources().getString(R.string.detallecupon_desde) + " " + stardate + " " + getResources().getString(R.string.detallecupon_hasta) + " " + endate);	
			}

		}catch(Exception e)
		{

		}
		numeroordenvalue.setText(c.getOrderId());
		numerovalevalue.setText(c.getCouponCode());

		try{
			// Capitalises the first letter of the buy type, so "cupon" becomes "Cupon"; an empty
			// or null value throws, the catch swallows it and the field keeps its old text.
			tipoofertavalue.setText(c.getBuyType().substring(0, 1).toUpperCase() + c.getBuyType().substring(1));
		}catch(Exception e){}

		titleparentcupon.setText(c.getParentShortTitle());
		titlechildcupon.setText(c.getTitle());
		// The child title is shown only for multi-product coupons; otherwise the parent short
		// title stands alone.
		if(!c.isIsmultiproduct())
		{
			titlechildcupon.setVisibility(View.GONE);
		}

		direccionvalue.setText(c.getAddress());

		// The map icon and the tap that opens BigMapaActivity need at least one location and a
		// localizable flag of "true" or "1", ignoring case; otherwise the whole address row is
		// hidden.
		if(c.getCuponLocations() != null && c.getCuponLocations().size() > 0 && c.getLocalizable() != null &&
				(c.getLocalizable().equalsIgnoreCase("true") || c.getLocalizable().equalsIgnoreCase("1") )  )
		{
			ImageView map = (ImageView)findViewById(R.id.coupon_direccionicon);
			map.setVisibility(View.VISIBLE);

			direccionLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetalleCupon.this, BigMapaActivity.class);
					intent.putExtra("cupon", c);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_up,R.anim.nothing);
				}});
		}
		else
			direccionLayout.setVisibility(View.GONE);


		// Gift coupons show the gift status and the recipient's email in place of the holder name.
		// States "1" and "4" take the branch that greys out the button with the used label and
		// hides the bottom bar.
		if(c.isGift())
		{

			if(!c.getCouponState().equalsIgnoreCase("1") && !c.getCouponState().equalsIgnoreCase("4") )
			{

				validarButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DetalleCupon.this, CouponRedemptionActivity.class);
						intent.putExtra("cupon", c);
						// Request code 0; the result comes back in onActivityResult, where
						// RESULT_OK marks the coupon state as "1".
						startActivityForResult(intent, 0);
						overridePendingTransition( R.anim.slide_in_from_right, R.anim.nothing );
					}
				});
				estadovalue.setText(getResources().getString(R.string.detallecupon_cuponregalado));
				estadovalue.setTextColor(Color.BLACK);
				nomvale.setText(c.getCouponForEmail());
				cupondetallebottom.setVisibility(View.VISIBLE);
			}
			else
			{
				validarButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
				validarButton.setText(getResources().getString(R.string.detallecupon_validarbuttonutilizado));
				validarButton.setClickable(false);
				estadovalue.setText(getResources().getString(R.string.detallecupon_cuponregalado));
				nomvale.setText(c.getCouponForEmail());
				estadovalue.setTextColor(Color.BLACK);
				cupondetallebottom.setVisibility(View.GONE);
			}

		}
		else
		{
			// For non-gift coupons, states "1" and "4" take the used branch; state "0" with an end
			// date that AppConfig.isCaducated accepts takes the expired branch; any other state is
			// shown as available and can be redeemed.
			if(!c.getCouponState().equalsIgnoreCase("1") && !c.getCouponState().equalsIgnoreCase("4") )
			{
				if(c.getCouponState().equalsIgnoreCase("0") && AppConfig.getInstance().isCaducated(c.getEndDate()))
				{
					validarButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
					validarButton.setText(getResources().getString(R.string.detallecupon_validarbuttoncaducado));
					validarButton.setClickable(false);
					estadovalue.setText(getResources().getString(R.string.detallecupon_caducado));
					estadovalue.setTextColor(getResources().getColor(R.color.couponredemption_red));
					cupondetallebottom.setVisibility(View.GONE);
				}
				else
				{
					validarButton.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DetalleCupon.this, CouponRedemptionActivity.class);
							intent.putExtra("cupon", c);
							startActivityForResult(intent, 0);
							overridePendingTransition( R.anim.slide_in_from_right, R.anim.nothing );
						}
					});
					estadovalue.setText(getResources().getString(R.string.detallecupon_disponible));
					estadovalue.setTextColor(getResources().getColor(R.color.app_green));
					cupondetallebottom.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				validarButton.setBackgroundColor(getResources().getColor(R.color.app_gray));
				validarButton.setText(getResources().getString(R.string.detallecupon_validarbuttonutilizado));
				validarButton.setClickable(false);
				estadovalue.setText(getResources().getString(R.string.detallecupon_utilizado));
				estadovalue.setTextColor(getResources().getColor(R.color.couponredemption_red));
				cupondetallebottom.setVisibility(View.GONE);
			}
		}

		condiciones.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( DetalleCupon.this, CondicionesActivity.class );
				intent.putExtra( "text", c.getCondiciones() );
				startActivity(intent);
				overridePendingTransition( R.anim.slide_in_from_bottom, R.anim.nothing );
			}
		});

		informacion.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( DetalleCupon.this, CondicionesActivity.class );
				// The info button reuses the conditions screen and sends its text with an
				// "info999" prefix before the featured value.
				intent.putExtra( "text", "info999"+c.getFeatured());
				startActivity(intent);
				overridePendingTransition( R.anim.slide_in_from_bottom, R.anim.nothing );
			}
		});


		final RobotoButton btn = (RobotoButton)findViewById(R.id.actions);
		// With no actions the button is hidden. With one action the button is labelled with its
		// key and opens that key's URL. With more, a popup menu lists the keys.
		if(c.getActions() != null && c.getActions().size() > 0 )
		{
			btn.setVisibility(View.VISIBLE);
			if(c.getActions().size() > 1)
			{
				btn.setOnClickListener(new OnClickListener(){
					@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onClick(View v) {
						PopupMenu popHoney = new PopupMenu(DetalleCupon.this,v); 
						HashMap<String, String> actions = c.getActions();
						// Menu items follow the HashMap's iteration order, not the order the
						// actions were added.
						Set<String> keys = actions.keySet();
						Iterator<String> it = keys.iterator();
						while (it.hasNext()) {
							String key = it.next();
							popHoney.getMenu().add(key);
						}

						popHoney.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(android.view.MenuItem menuItem) {
								// The item title is looked up as the key; an empty URL opens
								// nothing.
								String url = c.getActions().get(menuItem.getTitle());
								if(url != "" && !url.equals("") ){
									Intent in = new Intent(DetalleCupon.this, MenuOptionWebViewActivity.class);
									in.putExtra("EXTRA_URL", url);
									startActivity(in);
								}
								return true;
							} 
						});	
						popHoney.show();
					}
				});
			}else{
				Set<String> keys = c.getActions().keySet();
				Iterator<String> it = keys.iterator();
				// The map holds exactly one entry here, so one call to next() gets its only key.
				final String key = it.next();
				btn.setText(key);
				btn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						String url = c.getActions().get(key);
						if(url != "" && !url.equals("") ){
							Intent in = new Intent(DetalleCupon.this, MenuOptionWebViewActivity.class);
							in.putExtra("EXTRA_URL", url);
							startActivity(in);
						}
					}});
			}
		}else{
			btn.setVisibility(View.GONE);
		}

		// These two server flags run last, so a "false" value hides the bar or the validity block
		// even after the state logic above has shown it.
		if(c.getAllowRedemption() != null && c.getAllowRedemption().equalsIgnoreCase("false"))
		{
			cupondetallebottom.setVisibility(View.GONE);
		}
		if(c.getShowCuponDates() != null && c.getShowCuponDates().equalsIgnoreCase("false"))
		{
			layoutvalidez.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A RESULT_OK marks the coupon state as "1" and redraws, so setValues then takes the
		// greyed-out branch; errors during the redraw are swallowed.
		if (resultCode == RESULT_OK) {
			c.setCouponState("1");
			try{
				setValues();
			}catch(Exception e)
			{

			}

		}

		// Every result is also passed to the Facebook session and the UI helper so that the login
		// and the pending share dialog can finish; both callbacks only log.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	/**
	 * The Facebook.DialogListener callbacks are empty; sharing goes through UiLifecycleHelper and
	 * FacebookDialog instead.
	 */
	@Override
	public void onComplete(Bundle values) {

	}

	@Override
	public void onFacebookError(FacebookError e) {

	}

	@Override
	public void onError(DialogError e) {

	}

	@Override
	public void onCancel() {

	}

	/**
	 * Closes the screen with a slide-out-to-the-right animation; both the toolbar home button and
	 * the back key use it.
	 */
	public void tiraenrere(){
		finish();
		overridePendingTransition( R.anim.nothing, R.anim.slide_out_to_right );
	}

	@Override
	public void onBackPressed(){
		tiraenrere();
	}

	/**
	 * Joins the address of every location into c's address, with "; " between them and none after
	 * the last one. Calling it overwrites any address already on the coupon, and with no locations
	 * the address is left unchanged.
	 */
	private void parseCuponAdress(){
		if(c.getCuponLocations().size() > 0){
			String aux;
			c.setAddress("");
			for(int i = 0; i < c.getCuponLocations().size(); i++){
				Loc l = c.getCuponLocations().get(i);
				if(i < c.getCuponLocations().size() - 1){
					aux = c.getAddress() + l.getAddress() + "; ";
					c.setAddress(aux);
				}
				else{
					aux = c.getAddress() + l.getAddress();
					c.setAddress(aux);
				}
			}
		}
	}

	/**
	 * Uses the external storage root when it exists and falls back to the app's private files
	 * folder otherwise.
	 */
	public File externalStorage(){
		File file = Environment.getExternalStorageDirectory();
		if (!file.exists())
			file = getFilesDir();

		return file;
	}

}
