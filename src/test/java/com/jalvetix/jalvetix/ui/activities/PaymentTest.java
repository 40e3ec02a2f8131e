/*
 * Walks the checkout through Robolectric and the local backend: from a deal page to the card form,
 * the payment-method dialog, the PayPal page, the free-deal and serviticket screens, and the
 * thanks screen. Every test reaches its screen through openDeal, which loads Madrid's deal list
 * and opens one deal by product id. checkout, payMethods, cardForm and payPalPage then each go one
 * screen further by tapping and following the started intent. Tests that expect a completed
 * purchase call Billing.setPaid(true) first; those expecting a decline or an unpaid PayPal order
 * leave it unset. PayPal runs through PostingWebView, which captures the app's form post so submit
 * can send it over HTTP and return the redirect target.
 */
package com.jalvetix.jalvetix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.GrpDealsCallBack;
import com.jalvetix.jalvetix.utils.PayPalWebView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.Billing;
import io.card.payment.CardIOActivity;

/** Paying for a deal (J16 to J21): new card, saved card, PayPal, free deals, serviticket, the thanks screen. */
public class PaymentTest extends AppTest {

    /**
     * The alert must show exactly this text when the payment is refused.
     */
    private static final String DECLINED = "El banco ha rechazado el pago. Prueba con otra tarjeta u otra forma de pago";

    // ---- J16: a new card ----

    @Test
    public void payByNewCardAndSaveIt() throws Exception {
        Billing.setPaid(true);
        PagoTarjetaActivity card = cardForm("1002");
        typeCard(card, "4111111111111111", "123");
        // Ticking the save box before paying is what makes the new card show up in the next
        // checkout.
        click(card.findViewById(R.id.guardar_tarjeta));
        click(button(card, "Pagar"));
        GraciasActivity thanks = follow(waitForStarted(card, GraciasActivity.class));
        assertEquals("Pizza y tiramisú", text(thanks, R.id.titleprod));

        // The saved card is offered the next time the customer pays.
        Dialog methods = payMethods(checkout(openDeal("1001")));
        Spinner cards = (Spinner) methods.findViewById(R.id.saved_card_spinner);
        assertEquals(2, cards.getCount());
        // Only the prefix is compared, because the row ends with the expiry, which typeCard sets
        // to the last year the spinner offers.
        assertTrue(row(cards, 1), row(cards, 1).startsWith("VI **** **** **** 1111 "));
    }

    @Test
    public void cardFormChecksNumberAndCvvBeforePaying() throws Exception {
        Billing.setPaid(true);
        PagoTarjetaActivity card = cardForm("1002");
        // Each case is number, CVV and the expected alert. The second number differs from the
        // accepted one only in its last digit; the Amex number is refused with a three-digit CVV.
        String[][] cases = {
                { "", "123", "El número de tarjeta no es válido." },
                { "4111111111111112", "123", "El número de tarjeta no es válido." },
                { "4111111111111111", "", "El CVV tiene 3 cifras." },
                { "378282246310005", "123", "El CVV de American Express tiene 4 cifras." },
        };
        for (String[] c : cases) {
            typeCard(card, c[0], c[1]);
            click(button(card, "Pagar"));
            // The assertion message names the failing case, for example 4111111111111111/ for the
            // empty CVV.
            assertEquals(c[0] + "/" + c[1], c[2], alertMessage());
            // Each alert is dismissed before the next case is typed over the same form.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        settle();
        // After all four cases nothing may have been started, so no payment reached the thanks
        // screen.
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void declinedPaymentShowsTheBanksAnswerAndBuysNothing() throws Exception {
        // A new card.
        PagoTarjetaActivity card = cardForm("1002");
        typeCard(card, "4111111111111111", "123");
        click(button(card, "Pagar"));
        // Without Billing.setPaid the payment is declined; the form stays open and starts nothing.
        waitUntil("the decline", () -> DECLINED.equals(alertMessage()));
        assertFalse(card.isFinishing());
        assertNull(shadowOf(card).getNextStartedActivity());

        // A saved card.
        CompraActivity compra = checkout(openDeal("1001"));
        // In 1001's dialog the saved card is preselected, so accepting pays at once with it, and
        // the decline must again start nothing.
        click(payMethods(compra).findViewById(R.id.aceptarpago));
        waitUntil("the decline", () -> DECLINED.equals(alertMessage()));
        assertNull(shadowOf(compra).getNextStartedActivity());
    }

    @Test
    public void scannerStartsWhenTheCameraIsAllowed() throws Exception {
        PagoTarjetaActivity card = cardForm("1002");
        View scan = card.findViewById(R.id.scan_button);
        // The default container has features.cardIO.enabled = "1".
        assertTrue(scan.isShown());

        // The first time the app asks for the camera; allowing it starts the scanner.
        click(scan);
        ShadowActivity.PermissionsRequest ask = shadowOf(card).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the grant is applied to the app and
        // the callback is called by hand with the recorded request code.
        card.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertNotNull(waitForStarted(card, CardIOActivity.class));

        // With the camera already allowed, the button starts the scanner at once.
        click(scan);
        Intent scanner = waitForStarted(card, CardIOActivity.class);
        // The scanner is asked to read the expiry as well as the number.
        assertTrue(scanner.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
    }

    // ---- J17: a saved card ----

    @Test
    public void payWithSavedCard() throws Exception {
        Billing.setPaid(true);
        CompraActivity compra = checkout(openDeal("1001"));
        Dialog methods = payMethods(compra);
        Spinner cards = (Spinner) methods.findViewById(R.id.saved_card_spinner);
        assertTrue(cards.isShown());
        // Row 0 is the card already on file, ending 4242 with expiry 12/35, and its radio button
        // is checked from the start.
        assertEquals("VI **** **** **** 4242 12/35", row(cards, 0));
        assertTrue(((CompoundButton) methods.findViewById(R.id.robotoRadioButtontarjaGuardada)).isChecked());
        click(methods.findViewById(R.id.aceptarpago));
        // The backend takes the payment only with the customer's own token.
        GraciasActivity thanks = follow(waitForStarted(compra, GraciasActivity.class));
        assertEquals("Menú italiano para 2", text(thanks, R.id.titleprod));
    }

    // ---- J18: PayPal ----

    @Test
    @Config(shadows = PostingWebView.class)
    public void payWithPayPal() throws Exception {
        Billing.setPaid(true);
        PayPalWebView paypal = payPalPage("1001");
        String target = submit(paypal);
        // With Billing.setPaid the backend redirects to ok.html with the order's incrementId.
        assertTrue(target, target.startsWith("http://www.shop.example/ok.html?incrementId="));
        WebView web = (WebView) paypal.findViewById(R.id.webview);
        // The page redirects; the app's client loads the address, and the web view starts it.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // A real web view would pass the redirect to its client; here the test calls
        // shouldOverrideUrlLoading itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target);
        GraciasActivity thanks = follow(waitForStarted(paypal, GraciasActivity.class));
        assertEquals("Menú italiano para 2", text(thanks, R.id.titleprod));
        assertTrue(paypal.isFinishing());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void unpaidPayPalReturnsWithoutBuying() throws Exception {
        PayPalWebView paypal = payPalPage("1001");
        String target = submit(paypal);
        // Without Billing.setPaid the redirect goes to ko.html instead.
        assertTrue(target, target.startsWith("http://www.shop.example/ko.html?incrementId="));
        WebView web = (WebView) paypal.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target);
        settle();
        // The PayPal page must close without starting the thanks screen.
        assertTrue(paypal.isFinishing());
        assertNull(shadowOf(paypal).getNextStartedActivity());
    }

    // ---- J19: a free deal ----

    @Test
    public void freeDealIsBoughtWithoutPaying() throws Exception {
        CompraActivity compra = checkout(openDeal("1007"));
        click(button(compra, "Comprar"));
        ServiTicketActivity free = follow(waitForStarted(compra, ServiTicketActivity.class));
        // Deal 1007 costs nothing, so Comprar leads to the serviticket screen showing 0 € instead
        // of a payment form.
        assertEquals("0 €", text(free, R.id.pricetextview));
        click(free.findViewById(R.id.buttoncomprar));
        GraciasActivity thanks = follow(waitForStarted(free, GraciasActivity.class));
        assertEquals("Helados gratis", text(thanks, R.id.titleprod));
    }

    // ---- J20: a serviticket claimed from the deal's page ----

    @Test
    public void serviticketIsClaimedFromTheDealPageAfterLoggingIn() throws Exception {
        DetalleDealActivity detail = openDeal("1031");
        // No saved login is set up here, so the Continuar button on deal 1031 opens the login
        // screen.
        assertEquals("Continuar", text(detail, R.id.dealComprar));
        click(detail.findViewById(R.id.layoutcomprar));
        Intent login = waitForStarted(detail, IdentificateActivity.class);
        IdentificateActivity identify = follow(login);
        settle();
        logInAsAna(identify);
        // A successful login ends the login screen with result code 888.
        assertEquals(888, shadowOf(identify).getResultCode());
        // Robolectric does not deliver results between activities, so the login's result is fed
        // back to the deal page by hand.
        shadowOf(detail).receiveResult(login, 888, shadowOf(identify).getResultIntent());

        // The claimed ticket's instructions open in the browser.
        Intent[] view = new Intent[1];
        waitUntil("the instructions", () -> (view[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("http://localhost:18080/pages/serviticket.html", view[0].getDataString());
    }

    // ---- J21: the thanks screen ----

    @Test
    public void thanksScreenDropsTheUsedPromoCodeAndLeadsToMyCoupons() throws Exception {
        Billing.setPaid(true);
        // A promo code received by push, which the checkout applies by itself.
        PromoCode pushed = new PromoCode();
        pushed.setIdname("BIENVENIDA5");
        pushed.setFromDate(new Date());
        // Valid from now for thirty days: 86400000 ms per day × 30 = 2592000000 ms.
        pushed.setToDate(new Date(System.currentTimeMillis() + 86400000L * 30));
        pushed.setDiscount(5.0);
        pushed.setInPurchase(0.0);
        // Stored as a code that arrived by push, before the checkout opens.
        AppConfig.getInstance().savePushPromocode(app, pushed);

        PagoTarjetaActivity card = cardForm("1002");
        // The card form shows 12.50€ with the pushed code in place.
        assertEquals("12.50€", text(card, R.id.pricetextviewpago));
        typeCard(card, "4111111111111111", "123");
        click(button(card, "Pagar"));
        GraciasActivity thanks = follow(waitForStarted(card, GraciasActivity.class));
        assertEquals("Pizza y tiramisú", text(thanks, R.id.titleprod));
        assertNull(AppConfig.getInstance().loadPushPromocode(app));
        // After the thanks screen, neither the pushed code nor the current promo code is kept.
        assertNull(AppConfig.getInstance().getPromoCode());

        click(button(thanks, "Mis cupones"));
        // Mis cupones records that the coupons screen should open, then closes the thanks screen.
        assertTrue(AppConfig.getInstance().isOpenCupones());
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void thanksScreenDropsTheUsedPromoCodeFromTheSavedCodes() throws Exception {
        Billing.setPaid(true);
        ArrayList<PromoCode> saved = new ArrayList<>();
        for (String code : new String[] { "OTOÑO5", "BIENVENIDA5" }) {
            PromoCode promo = new PromoCode();
            promo.setIdname(code);
            saved.add(promo);
        }
        // The saved codes are a serialized ArrayList of PromoCode written to the app's private
        // promocodes.bin.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("promocodes.bin", Context.MODE_PRIVATE))) {
            out.writeObject(saved);
        }
        // The code as a link to it brings it, which the checkout applies by itself.
        JalvetixApplication.promocode = "BIENVENIDA5";
        PagoTarjetaActivity card = cardForm("1002");
        assertEquals("12.50€", text(card, R.id.pricetextviewpago));
        typeCard(card, "4111111111111111", "123");
        click(button(card, "Pagar"));
        follow(waitForStarted(card, GraciasActivity.class));
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("promocodes.bin"))) {
            List<?> left = (List<?>) in.readObject();
            // Of the two saved codes only the one not used in the purchase remains.
            assertEquals(1, left.size());
            assertEquals("OTOÑO5", ((PromoCode) left.get(0)).getIdname());
        }
    }

    // ---- the starting points, as the app reaches them ----

    /** The deal's page, opened from the city's deal list as the list screens open it. */
    private DetalleDealActivity openDeal(String productId) throws Exception {
        // The deal list is fetched after Madrid is chosen as the city.
        chooseMadrid();
        final boolean[] loaded = new boolean[1];
        // onError never sets the flag, so a failed fetch leaves loaded false.
        WSManager.getInstance().getDeals("10", 1, "ALL", app, new GrpDealsCallBack() {
            @Override
            public void onSucces(List<Deal> deals) {
                loaded[0] = true;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        waitUntil("the deal list", () -> loaded[0]);
        Intent intent = new Intent(app, DetalleDealActivity.class);
        // These extras open a single deal by product id, the way the list screens open it.
        intent.putExtra("onlydeal", true);
        intent.putExtra("selectedDeal", productId);
        DetalleDealActivity detail = launch(DetalleDealActivity.class, intent);
        // The page asks for the deal's details 200 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The page is ready once currentDeal's detail level reaches STATUSFULL.
        waitUntil("the deal's details", () -> detail.currentDeal.getNivellDetall() == DealsList.STATUSFULL);
        return detail;
    }

    /** "Comprar" on the deal's page; the checkout logs in the customer whose login the app saved. */
    private CompraActivity checkout(DetalleDealActivity detail) throws Exception {
        // The saved login is stored before the tap, so the checkout logs that customer in by
        // itself.
        savedLogin();
        click(detail.findViewById(R.id.layoutcomprar));
        CompraActivity compra = follow(waitForStarted(detail, CompraActivity.class));
        // The checkout is returned only after AppConfig holds a user.
        waitUntil("the saved login", () -> AppConfig.getInstance().getUser() != null);
        settle();
        return compra;
    }

    /** The card form of a deal that only cards pay. */
    private PagoTarjetaActivity cardForm(String productId) throws Exception {
        CompraActivity compra = checkout(openDeal(productId));
        // For a deal that only cards pay, Comprar opens the card form directly, with no payment
        // dialog.
        click(button(compra, "Comprar"));
        return follow(waitForStarted(compra, PagoTarjetaActivity.class));
    }

    /** "Comprar" in the checkout of a deal with several ways to pay: the payment dialog. */
    private Dialog payMethods(CompraActivity compra) {
        click(button(compra, "Comprar"));
        Dialog[] shown = new Dialog[1];
        waitUntil("the payment dialog", () -> {
            // Scans every dialog shown so far and keeps a showing one that contains the
            // aceptarpago button; a later match replaces an earlier one.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.aceptarpago) != null) {
                    shown[0] = d;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** PayPal chosen in the payment dialog: its page, once the app has posted the order to it. */
    private PayPalWebView payPalPage(String productId) throws Exception {
        CompraActivity compra = checkout(openDeal(productId));
        Dialog methods = payMethods(compra);
        // Choosing the PayPal row before accepting sends the order to PayPalWebView instead of
        // paying by card.
        click(methods.findViewById(R.id.paypalayout));
        click(methods.findViewById(R.id.aceptarpago));
        PayPalWebView paypal = follow(waitForStarted(compra, PayPalWebView.class));
        PostingWebView web = Shadow.extract(paypal.findViewById(R.id.webview));
        // The page is returned only after the shadow has caught the app's post.
        waitUntil("the post to PayPal", () -> web.url != null);
        return paypal;
    }

    /** What the web view does with the app's post: sends it and answers where the page redirects. */
    private static String submit(PayPalWebView paypal) throws Exception {
        PostingWebView web = Shadow.extract(paypal.findViewById(R.id.webview));
        HttpURLConnection post = (HttpURLConnection) new URL(web.url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(web.data);
        // getResponseCode sends the posted form and reads the backend's answer, which must be a
        // redirect.
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** The number, the CVV, and an expiry the card has not passed (the last year offered). */
    private static void typeCard(PagoTarjetaActivity card, String number, String cvv) {
        type(card, R.id.numerotextview, number);
        type(card, R.id.ccvtextview, cvv);
        Spinner years = (Spinner) card.findViewById(R.id.exp_year_spinner);
        // The month is left as it is; picking the last year keeps the expiry in the future.
        years.setSelection(years.getCount() - 1);
    }

    private static String row(Spinner spinner, int position) {
        // The row view is inflated with a null convertView and cast to a TextView to read its
        // label.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    /** Robolectric's web view loads nothing; this one keeps what the app posts, for the test to send. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url;
        /**
         * Both stay null until the app posts; payPalPage waits on url and submit sends the pair.
         */
        byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            this.data = postData;
        }
    }
}
