/*
 * Shows the purchase confirmation screen for the deal in the current user's cart. It fills in the
 * deal title, a reformatted start date and an HTML message in a WebView, then reports the purchase
 * to the A4S SDK and to the device profile. On creation it clears the applied promo code from the
 * shared AppConfig. It also removes the cart's code from the serialized list in the private file
 * promocodes.bin, through loadValesFile and saveValesFile. When the deal's id-pool flag is "true",
 * a background task fetches code strings and configIdPools adds one row per string. Leaving
 * through the home button, or destroying the screen, finishes the shopping activities tracked in
 * AppConfig.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.analytics.Purchase;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;


public class GraciasActivity extends MyFragmentActivityExtended {

    ImageButton back;
    Deal deal;
    RobotoTextView titleprod;
    LinearLayout facebooklayout;
    RobotoTextView usatucuponvalue;
    /**
     * Created in onCreate; onActivityResult hands Facebook dialog results to it, so it must exist
     * before any result arrives.
     */
    public UiLifecycleHelper uiHelper;
    WebView revisavalue;

    /**
     * share and closeshare reuse the in and out animations each time they toggle the share panel.
     */
    public Animation animin, animout, animdown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gracias);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.navbargraymenugracias);

        setSupportActionBar(mToolbar);


        animin = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        animout = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);

        AppConfig.getInstance().trackEvent(this, "checkout_step_success");
        // Any exception while finding or toggling the Facebook panel is swallowed, so the rest of
        // onCreate still runs.
        try {
            facebooklayout = (LinearLayout) findViewById(R.id.facebooklayout);
            if (AppConfig.getInstance().isTincfacebook()) {
                facebooklayout.setVisibility(View.VISIBLE);
            } else {
                facebooklayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }


        animdown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);


        configureActionBar(getResources().getString(R.string.thanks_titulopantalla), true, null, null);

        titleprod = (RobotoTextView) findViewById(R.id.titleprod);
        revisavalue = (WebView) findViewById(R.id.revisavalue);
        usatucuponvalue = (RobotoTextView) findViewById(R.id.usatucuponvalue);


        // The whole screen reads from this deal, so onCreate needs a signed-in user whose cart
        // holds a deal.
        deal = AppConfig.getInstance().getUser().getMiCarro().getDeal();
        try {
            // Reorders a dash-separated start date from year-month-day to
            // day-month-two-digit-year, with a leading space. If there are fewer than three parts
            // or the year is shorter than two characters, the exception path shows the raw value
            // instead.
            usatucuponvalue.setText(" " + deal.getStringStartDate().split("-")[2] + "-" + deal.getStringStartDate().split("-")[1] + "-" + deal.getStringStartDate().split("-")[0].substring(2));
        } catch (Exception e) {
            usatucuponvalue.setText(" " + deal.getStringStartDate());
        }
        titleprod.setText(deal.getTitle());

        // Must run after revisavalue and deal are set, because it reads both.
        configuraGracias();

        eliminaPromoCode();


        // UiLifecycleHelper needs a status callback, but this screen ignores session state
        // changes.
        Session.StatusCallback callback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
            }
        };

        uiHelper = new UiLifecycleHelper(this, callback);
        // Passing the saved state lets the helper follow this activity's lifecycle from the start.
        uiHelper.onCreate(savedInstanceState);


        // The cart total is a string, parsed here and again below, so it must be numeric or
        // Double.parseDouble throws out of onCreate.
        getA4S().trackPurchase(new Purchase(deal.getIncrementId(), "EUR", Double.parseDouble(AppConfig.getInstance().getUser().getMiCarro().getTotal())));

        // The category may be null; only the category id is skipped then, while the subcategory
        // entry is still put from the same value.
        Category cate = deal.getFirstCategoryId(this);
        Bundle transactionNotifFields = new Bundle();
        // Values go in as strings with a leading plus sign; a cart total of 25.5 becomes "+25.5".
        transactionNotifFields.putString("purchase_number", "+1");
        transactionNotifFields.putString("purchase_amount", "+" + Double.parseDouble(AppConfig.getInstance().getUser().getMiCarro().getTotal()));
        // Uses the device's default time zone; the purchase and cart dates each take their own
        // current time.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        transactionNotifFields.putString("last_purchase_date", mdformat.format(new Date()));
        transactionNotifFields.putString("last_purchase_productID", deal.getSku());
        transactionNotifFields.putString("last_purchase_productLabel", deal.getTitle());

        if (cate != null) {
            transactionNotifFields.putString("last_purchase_category", cate.getId());
        }
        transactionNotifFields.putString("last_purchase_subcategory", deal.getFirstSubCategoryId(cate));
        transactionNotifFields.putString("last_cart_status", "Done");
        transactionNotifFields.putString("last_cart_date", mdformat.format(new Date()));
        A4S.get(this).updateDeviceInfo(transactionNotifFields);


    }


    /**
     * Home closes every tracked shopping activity, ignoring a failure on any single one, then
     * closes this screen with a slide-in-from-right transition.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    // The list size is read again on each pass, and any error reaching the list
                    // itself is ignored.
                    for (int i = 0; i < AppConfig.getInstance().shoppingActivitys.size(); i++) {
                        try {
                            AppConfig.getInstance().shoppingActivitys.get(i).finish();
                        } catch (Exception e2) {

                        }
                    }
                } catch (Exception ex) {
                }

                finish();
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Gives the result to the active Facebook session and to uiHelper. uiHelper reports a finished
     * or failed share dialog to a callback that only logs it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        session.onActivityResult(this, requestCode, resultCode, data);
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
     * Runs two independent steps. First it clears the global promo code and its saved push copy.
     * Then it drops from the stored list the first entry whose idname matches the cart's promo
     * code, ignoring case.
     */
    public void eliminaPromoCode() {
        if (AppConfig.getInstance().getPromoCode() != null) {

            AppConfig.getInstance().setPromoCode(null);

            AppConfig.getInstance().savePushPromocode(this, null);

        }

        // This runs only when the cart's promo code has a non-empty idname. The loop below matches
        // stored codes with that idname, ignoring case.
        if (AppConfig.getInstance().getUser().getMiCarro().getPromocode() != null && !AppConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname().equalsIgnoreCase("")) {
            try {

                // loadValesFile gives an empty list when the file is missing or unreadable, so the
                // loop simply finds nothing.
                ArrayList<PromoCode> lista = loadValesFile();
                int i = 0;
                for (PromoCode element : lista) {

                    if (element.getIdname().equalsIgnoreCase(AppConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname())) {
                        // Removing by the tracked index and breaking at once means the for-each
                        // iterator never advances past the change. For example, stored [A, B, C]
                        // with cart idname "b" removes index 1, leaving [A, C].
                        lista.remove(i);
                        break;
                    }


                    i++;
                }
                // The file is rewritten even when no entry matched.
                saveValesFile(lista);


            } catch (ClassNotFoundException e) {
                // Only a class mismatch while deserializing lands here, and the file is then left
                // as it was.
                e.printStackTrace();
            }

        }
    }


    /**
     * Reads the single ArrayList serialized in app-private promocodes.bin. If the file is missing,
     * it creates the file with an empty list and returns that list. Any other IOException returns
     * an empty list and leaves the file alone. ClassNotFoundException goes to the caller.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<PromoCode> loadValesFile() throws ClassNotFoundException {
        ArrayList<PromoCode> vales = null;
        try {
            FileInputStream fStream = openFileInput("promocodes.bin");
            ObjectInputStream iStream = new ObjectInputStream(fStream);
            return (ArrayList<PromoCode>) iStream.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            vales = new ArrayList<PromoCode>();
            saveValesFile(vales);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (vales == null)
            vales = new ArrayList<PromoCode>();
        return vales;
    }

    /**
     * Overwrites promocodes.bin in private mode with the serialized list. It returns true only
     * once writing, flushing and closing all succeed. A non-serializable element throws an
     * IOException, so the result is false.
     */
    public boolean saveValesFile(ArrayList<PromoCode> vales) {
        boolean saved = false;
        FileOutputStream fStream;
        try {
            fStream = openFileOutput("promocodes.bin", MODE_PRIVATE);
            ObjectOutputStream oStream;
            oStream = new ObjectOutputStream(fStream);
            oStream.writeObject(vales);
            oStream.flush();// Esto fuerza el guardado del fichero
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
     * Toggles the share panel: if it is visible, it slides out and becomes GONE; otherwise it
     * slides in and becomes VISIBLE.
     */
    public void share(View v) {
        LinearLayout compartelayoutgracias = (LinearLayout) findViewById(R.id.layoutparacompartirgraciascupon);

        if (compartelayoutgracias.getVisibility() == View.VISIBLE) {
            compartelayoutgracias.setAnimation(animout);
            animout.start();
            compartelayoutgracias.setVisibility(View.GONE);
        } else {
            compartelayoutgracias.setAnimation(animin);
            animin.start();
            compartelayoutgracias.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Hides the panel and plays the out animation even when the panel is already hidden.
     */
    public void closeshare(View v) {

        LinearLayout compartelayoutgracias = (LinearLayout) findViewById(R.id.layoutparacompartirgraciascupon);

        compartelayoutgracias.setAnimation(animout);
        animout.start();
        compartelayoutgracias.setVisibility(View.GONE);
    }

    /**
     * Picks one of three HTML bodies. Non-empty success details that are not the text "null" are
     * shown as given. Otherwise, a deal whose id-pool flag is "true" starts the code fetch and
     * shows the instructions link and the user's mail. Any other deal shows the generic conditions
     * text.
     */
    public void configuraGracias() {

        revisavalue.getSettings().setJavaScriptEnabled(true);

        if (!deal.getSuccessDetails().equalsIgnoreCase("") && !deal.getSuccessDetails().equalsIgnoreCase("null")) {


            revisavalue.loadDataWithBaseURL("", deal.getSuccessDetails(), "text/html", "utf-8", "");

        } else {
            if (deal.getIdPool().equalsIgnoreCase("true")) {

                // The task runs in the background. The message below shows at once, and the code
                // rows are appended later by configIdPools.
                new getIdPoolInfo().execute(deal.getIncrementId());
                // String.valueOf turns a null into "null", and htmlEncode escapes markup
                // characters, so an instructions value containing & becomes &amp; in both the href
                // and the link text.
                String instructions = TextUtils.htmlEncode(String.valueOf(deal.getInstructionsIdPool()));
                String mail = TextUtils.htmlEncode(String.valueOf(AppConfig.getInstance().getUser().getMail()));
                String txt = "<html><body><div style='background: #EAEAEA; font-family: Roboto;'>" + this.getResources().getString(R.string.thanks_idpoolmsg1) + " <a href='" + instructions + "'>" + instructions + "</a> " + this.getResources().getString(R.string.thanks_idpoolmsg2) + " " + mail + " " + this.getResources().getString(R.string.thanks_idpoolmsg3) + "</div></body></html>";
                revisavalue.loadDataWithBaseURL(null, txt, "text/html", "UTF-8", null);

            } else {

                String text = "<html><body bgcolor=\"#EAEAEA\"><div style='background: #EAEAEA; font-family: Roboto;'>" + this.getResources().getString(R.string.thanks_conditions) + "</div></body></html>";
                revisavalue.loadDataWithBaseURL("", text, "text/html", "utf-8", "");

            }

        }
    }

    /**
     * A non-null id-pool list stored in AppConfig replaces the ids argument. Each string gets a
     * row inflated from cell_idpool. A null list adds nothing, and a second call appends rows
     * again without clearing the old ones.
     */
    public void configIdPools(ArrayList<String> ids) {

        LinearLayout layout = (LinearLayout) findViewById(R.id.idpools_layout);
        LayoutInflater mInflater = this.getLayoutInflater();

        //Inflate Cells
        if (AppConfig.getInstance().getIdPools() != null) {
            ids = AppConfig.getInstance().getIdPools();
        }

        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                LinearLayout cell = (LinearLayout) mInflater.inflate(
                        R.layout.cell_idpool, null);

                RobotoTextView text = (RobotoTextView) cell
                        .findViewById(R.id.text_idpool);
                text.setText(ids.get(i));
                layout.addView(cell);

            }


        }


    }

    /**
     * Sets the shared open-coupons flag, then closes this screen.
     */
    public void cupones(View v) {
        AppConfig.getInstance().setOpenCupones(true);
        finish();
    }


    /**
     * super already finishes the activity; the transition is overridden afterwards so the slide
     * plays.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
        finish();

    }


    /**
     * Unlocks A4S push notifications and clears the id-pool instructions and list. Clearing the
     * list stops a later configIdPools call from preferring it over fresh results. Then it
     * finishes the tracked shopping and open activities, ignoring any single failure.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        A4S.get(this).setPushNotificationLocked(false);
        AppConfig.getInstance().setInstructionIdPool(null);
        AppConfig.getInstance().setIdPools(null);
        try {
            try {
                for (int i = 0; i < AppConfig.getInstance().shoppingActivitys.size(); i++) {
                    try {
                        AppConfig.getInstance().shoppingActivitys.get(i).finish();
                    } catch (Exception e2) {

                    }
                }
            } catch (Exception ex) {
            }

        } catch (Exception ex) {

        }

        try {
            for (int i = 0; i < AppConfig.getInstance().getOpenActivities().size(); i++) {
                try {
                    AppConfig.getInstance().getOpenActivities().get(i).finish();
                } catch (Exception e2) {

                }
            }
        } catch (Exception ex) {

        }


    }


    /**
     * Takes the deal's increment id and shows a progress dialog. It fetches the code list off the
     * main thread and returns it, or returns null after setting error. On error, "network_error"
     * shows a dialog that retries, "json_error" stays silent, and any other value is shown as a
     * message.
     */
    private class getIdPoolInfo extends AsyncTask<String, Void, ArrayList<String>> {

        com.jalvetix.jalvetix.utils.MyProgressDialog dialog;

        /**
         * Kept so that a network retry can run again with the same id.
         */
        String id = "";

        /**
         * Stays empty on success; each catch branch sets it to a marker or to the API message.
         */
        String error = "";

        @Override
        protected void onPreExecute() {

            dialog = new com.jalvetix.jalvetix.utils.MyProgressDialog(GraciasActivity.this);
            dialog.show(GraciasActivity.this, "", "");
        }

        @Override
        protected ArrayList<String> doInBackground(
                String... value) {
            id = value[0];

            try {
                return WSManager.getInstance().getAllCustomerCoupons(id, GraciasActivity.this);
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
        protected void onPostExecute(
                final ArrayList<String> res) {

            // The dialog is dismissed before the result is handled, whether the task succeeded or
            // failed.
            if (dialog != null)
                dialog.amaga();

            if (res != null) {
                configIdPools(res);
            } else {
                if (error.equals("network_error")) {
                    AppConfig.getInstance().showNetworkError(GraciasActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // An AsyncTask instance runs only once, so a retry needs a new
                                    // task.
                                    new getIdPoolInfo()
                                            .execute(id);
                                }

                            });
                } else {

                    if (!error.equalsIgnoreCase("json_error"))
                        AppConfig.getInstance().showError(GraciasActivity.this, error);
                }

            }

        }
    }


}
