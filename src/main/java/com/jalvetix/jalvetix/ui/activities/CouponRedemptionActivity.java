/*
 * Redeems one coupon passed in the launching intent under the key "cupon". The screen shows the
 * coupon's barcode text and a QR image of that barcode, and a button slides in a four-field PIN
 * panel. configPin wires the fields so each digit moves focus to the next; the fourth digit joins
 * all four and sends them through the checkPin background task, whose integer result drives
 * showPinAlert. The alert's button either finishes with RESULT_OK on success or counts the failure
 * and allows a retry, until the third failure closes the panel. Back closes the PIN panel first
 * and is ignored while the alert is shown, while Up and a second Back leave with RESULT_CANCELED.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import org.json.JSONException;

public class CouponRedemptionActivity extends MyFragmentActivityExtended {

    /**
     * The coupon being redeemed; its barcode is shown as text, encoded into the QR image and sent
     * to the server along with the PIN.
     */
    private Coupon cupon;
    /**
     * One single-digit field per PIN position; configPin chains them so that filling one moves
     * focus to the next.
     */
    private RobotoEditText pin1, pin2, pin3, pin4;
    private RobotoTextView qrheader;
    private LinearLayout qrlayout, pinLayout;
    /**
     * rightIn slides the PIN panel in and opens the keyboard when it ends; leftOut is played
     * whenever the panel is hidden.
     */
    private Animation rightIn, leftOut;
    /**
     * Overlay showing the result of a PIN check; while it is visible, Back is ignored.
     */
    private RelativeLayout pinAlert;
    private RobotoButton pinAlertButton;
    private RobotoTextView pinAlertTitle, pinAlertError;
    /**
     * Set in onCreate and used to force the keyboard open after the slide-in and after a failed
     * attempt, and to hide it once the fourth digit is typed.
     */
    private InputMethodManager mgr = null;

    /**
     * Failed attempts acknowledged so far. At 0 or 1, the alert button allows a retry and adds
     * one. When a failure arrives with the count at 2, the message becomes the max-attempts text,
     * and the button resets the count and closes the panel. So the count goes 0, then 1, then 2
     * after two failures, and the third failure ends the session.
     */
    private int pinErrorCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coupon_redemption);
        Toolbar tb = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(tb);
        configureActionBar(getResources().getString(R.string.couponredemption_title), true, null, null);
        // Sets the shared flag as soon as the screen opens, whether or not the coupon ends up
        // redeemed.
        AppConfig.updateCupones = true;

        mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // RECOGEMOS EL CUPÓN
        this.cupon = (Coupon) getIntent().getExtras().get("cupon");

        pin1 = (RobotoEditText) findViewById(R.id.pin1);
        pin2 = (RobotoEditText) findViewById(R.id.pin2);
        pin3 = (RobotoEditText) findViewById(R.id.pin3);
        pin4 = (RobotoEditText) findViewById(R.id.pin4);

        qrheader = (RobotoTextView) findViewById(R.id.qrheader);

        qrlayout = (LinearLayout) findViewById(R.id.qrlayout);

        rightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
        rightIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The keyboard is forced open only after the panel has finished sliding in, so the
                // first field is on screen when typing starts.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        leftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);

        pinAlert = (RelativeLayout) findViewById(R.id.pin_alert_layout);
        pinAlertButton = (RobotoButton) findViewById(R.id.pin_alert_button);
        pinAlertTitle = (RobotoTextView) findViewById(R.id.pin_alert_title);
        pinAlertError = (RobotoTextView) findViewById(R.id.pin_alert_error);

        RobotoTextView code = (RobotoTextView) findViewById(R.id.coupon_code);
        code.setText(" " + cupon.getBarCode());

        this.pinLayout = (LinearLayout) findViewById(R.id.pin_layout);

        RobotoButton introducePin = (RobotoButton) findViewById(R.id.pin_button);
        introducePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true plays the slide-in; the touch listener and the retry path call
                // configPin(false) to reset the fields without animating.
                configPin(true);
            }
        });

        ImageView qrCode = (ImageView) findViewById(R.id.qr_image);

        // The QR image is requested from an external QR service with the raw barcode appended to
        // the query as is, and the placeholder is shown until the image loads.
        String Url = "https://api.qrserver.com/v1/create-qr-code/?size=100x100&data=" + cupon.getBarCode();
        GrpImageLoader.loadUrlOnImageView(qrCode, Url, R.drawable.placeholdergroupaliagris, this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up leaves right away with RESULT_CANCELED, even when the PIN panel is open, unlike
            // Back.
            case android.R.id.home:
                // UP
                tiraenrere();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Resets PIN entry: clears all four fields, puts focus back on the first, and attaches the
     * digit-advancing watchers and the touch-to-restart listener. It runs from the PIN button,
     * from a touch on any field, and after each failed attempt that still allows a retry.
     */
    public void configPin(boolean anim) {

        if (anim) {
            this.pinLayout.setAnimation(rightIn);
            this.pinLayout.setVisibility(View.VISIBLE);

            rightIn.start();
        }

        // Clearing fires the text watchers too, but with empty text they do not move focus.
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");

        pin3.clearFocus();
        pin2.clearFocus();
        pin4.clearFocus();

        // Posted to the field's message queue so the focus request runs after the current event is
        // handled, including a touch that may have called this method.
        pin1.post(new Runnable() {
            @Override
            public void run() {
                pin1.requestFocus();
            }
        });

        // TEXT CHANGES
        pin1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text at all counts as a digit entered, and focus then jumps to the next
                // field.
                if (pin1.getText().toString().length() > 0) {
                    pin1.clearFocus();
                    pin2.requestFocus();
                }
            }
        });

        pin2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pin2.getText().toString().length() > 0) {
                    pin2.clearFocus();
                    pin3.requestFocus();
                }
            }
        });

        pin3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pin3.getText().toString().length() > 0) {
                    pin3.clearFocus();
                    pin4.requestFocus();
                }
            }
        });

        pin4.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The fourth field completes the PIN. The keyboard is hidden, the fields are
                // joined in order (1, 2, 3, 4 gives "1234") and the check is started before the
                // fields are cleared. The cleared fields do not re-enter this block, because their
                // length is then 0.
                if (pin4.getText().toString().length() > 0) {
                    mgr.hideSoftInputFromWindow(findViewById(R.id.pin_layout).getWindowToken(),
                            0);
                    pin4.clearFocus();
                    String pin = pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString() + pin4.getText().toString();
                    new checkPin().execute(pin);
                    pin1.setText("");
                    pin2.setText("");
                    pin3.setText("");
                    pin4.setText("");
                }
            }
        });

        // AL TOCAR UN PIN SE REINICIA LA ENTRADA DEL PIN

        View.OnTouchListener pinListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching any field restarts entry from the first one; returning false lets the
                // field still handle the touch normally.
                v.clearFocus();
                configPin(false);
                return false;
            }
        };

        pin1.setOnTouchListener(pinListener);
        pin2.setOnTouchListener(pinListener);
        pin3.setOnTouchListener(pinListener);
        pin4.setOnTouchListener(pinListener);
    }

    /**
     * Maps the result code from the PIN check to a title, a title colour and a message, then shows
     * the overlay. Codes -1 to -5 and -10 are failures shown in red, each with its own message.
     * Code 1 is a success shown in green, and it also records a redemption event. Any other code
     * leaves both the title and the message empty.
     */
    public void showPinAlert(final int code) {
        String title = "";
        String error = "";
        switch (code) {
            case -1:
                title = getResources().getString(R.string.pin_cuponnovalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
                error = getResources().getString(R.string.pin_couponnotexists);
                break;
            case -2:
                title = getResources().getString(R.string.pin_cuponnovalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
                error = getResources().getString(R.string.pin_alreadyvalidated);
                break;
            case -3:
                title = getResources().getString(R.string.pin_cuponnovalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
                error = getResources().getString(R.string.pin_cancelledcoupon);
                break;
            case -4:
                title = getResources().getString(R.string.pin_cuponnovalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
                error = getResources().getString(R.string.pin_incorrectpin);
                break;
            case -5:
                title = getResources().getString(R.string.pin_cuponnovalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
                error = getResources().getString(R.string.pin_accountnopin);
                break;
            case -10:
                title = getResources().getString(R.string.pin_cuponnovalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.couponredemption_red));
                error = getResources().getString(R.string.pin_othererror);
                break;
            case 1:
                title = getResources().getString(R.string.pin_cuponvalidado);
                pinAlertTitle.setTextColor(getResources().getColor(R.color.app_green));
                error = getResources().getString(R.string.pin_cuponokmessage);

                // Insertamos evento:
                AppConfig.getInstance().trackEvent(this, "Mobile cupon redemption");

                break;
        }

        // On the third failure, when the count is already 2, the specific reason is replaced by
        // the max-attempts message.
        if ((code != 1) && (pinErrorCount == 2)) {
            error = getResources().getString(R.string.pin_maxattempts);
        }

        pinAlertError.setText(error);
        this.pinAlertTitle.setText(title);
        // The listener captures code, so the button acts on the result this alert was shown for.
        this.pinAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code == 1)
                {
                    // Success returns RESULT_OK to the caller; the transition is set after finish
                    // so the screen slides out to the right.
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                }
                else {
                    // After the third failure, the counter resets and the PIN panel slides away,
                    // leaving the QR view. Otherwise the failure is counted, the keyboard is
                    // reopened and the fields are reset for another try.
                    if (pinErrorCount == 2) {
                        pinErrorCount = 0;
                        pinAlert.setVisibility(View.GONE);
                        pinLayout.setAnimation(leftOut);
                        pinLayout.setVisibility(View.GONE);
                        leftOut.start();
                    } else {
                        pinErrorCount++;
                        pinAlert.setVisibility(View.GONE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        configPin(false);
                    }
                }
            }
        });
        pinAlert.setVisibility(View.VISIBLE);
    }

    //
    // CERRAMOS LA PANTALLA SIN VALIDAR EL CUPÓN
    //
    public void tiraenrere() {
        // Leaving without a successful check reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
    }

    //
    // CONTROLAMOS QUE EL BOTON HACIA ATRÁS SI ESTAMOS EN EL PIN Ó EN EL QR SEA DISTINTO
    //
    @Override
    public void onBackPressed() {
        // Back does nothing while the result overlay is shown, so the user must press its button;
        // with the PIN panel open, Back only hides the panel.
        if (pinAlert.getVisibility() != View.VISIBLE) {
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setAnimation(leftOut);
                pinLayout.setVisibility(View.GONE);
                leftOut.start();
            } else {
                tiraenrere();
            }
        }
    }

    //
    // CLASE ASINCRONA PARA CONECTAR CON EL SERVICIO WEB
    //

    private class checkPin extends AsyncTask<String, Void, Integer> {

        /**
         * Set when the call throws: a fixed tag for network or JSON failures, or the API
         * exception's message. It is read only when the result is null.
         */
        String error = "";
        com.jalvetix.jalvetix.utils.MyProgressDialog dialog;
        /**
         * Kept so that the network-error retry can resend the same PIN.
         */
        String pin = "";

        @Override
        protected void onPreExecute() {
            dialog = new com.jalvetix.jalvetix.utils.MyProgressDialog(CouponRedemptionActivity.this);
            // The progress dialog stays up until onPostExecute hides it.
            dialog.show(CouponRedemptionActivity.this, "", "");
        }

        @Override
        protected Integer doInBackground(String... params) {
            pin = params[0];

            try {
                // Returns the server's result code for this PIN and the coupon's barcode; each
                // caught exception falls through to return null.
                return WSManager.getInstance().checkPinCouponRedemption(params[0], cupon.getBarCode(), CouponRedemptionActivity.this);

            } catch (NetworkException e) {
                // Error de conexion
                error = "network_error";

            } catch (JSONException e) {
                // Error Json
                error = "json_error";

            } catch (GrpApiException e) {
                error = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer res) {

            if (dialog != null) {
                dialog.amaga();
            }

            // A non-null result always reaches showPinAlert, failure codes included; null means
            // the call threw.
            if (res != null) {
                showPinAlert(res);
            } else {

                if (error.equalsIgnoreCase("network_error")) {

                    // A network failure offers a retry that starts a new task with the saved PIN;
                    // any other error only shows its message.
                    AppConfig.getInstance().showNetworkError(CouponRedemptionActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new checkPin().execute(pin);
                        }
                    });
                } else {
                    AppConfig.getInstance().showError(CouponRedemptionActivity.this, error);
                }
            }
        }
    }
}
