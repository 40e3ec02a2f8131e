/*
 * Walks a deal from its page through the checkout screen to the payment-choice dialog, against the
 * local backend: login before buying, where each kind of deal leads, totals built from quantity,
 * insurance, promo codes and vouchers, the address, billing and traveller forms, and store pickup.
 * The helpers at the bottom reach each screen the way the app does: detail opens the deal page by
 * SKU, checkout presses its buy button, and formFrom, formWithPromoCode and extraFormFrom press
 * Comprar and follow the form that opens. After every action idle lets the main looper and pending
 * requests finish, so assertions read a settled screen. State shared across steps lives in the
 * AppConfig singleton (saved login, user, cart, promo code), the app's preferences and the backend
 * server, which some tests stop.
 */
package com.jalvetix.jalvetix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Carro;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.PayPalWebView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;

/** Buying a deal up to the payment choice: checkout, addresses, store pickup, traveller form, vouchers and promo codes. */
public class CheckoutTest extends AppTest {

    // ---- J12: the checkout screen ----

    @Test
    public void buyingLoggedOutLogsInAndContinuesToThePaymentChoice() throws Exception {
        // No saved login, so pressing Comprar must go through the login screen first.
        CompraActivity compra = checkout("JVX-1032").get();
        click(button(compra, "Comprar"));

        // Not logged in: the login screen, whose success answers 888.
        ShadowActivity.IntentForResult asked = shadowOf(compra).getNextStartedActivityForResult();
        assertEquals(IdentificateActivity.class.getName(), asked.intent.getComponent().getClassName());
        IdentificateActivity login = follow(asked.intent);
        settle();
        logInAsAna(login);
        assertEquals(888, shadowOf(login).getResultCode());
        // Hands the login screen's result back to the checkout with the same intent, as the system
        // does when the started activity returns.
        shadowOf(compra).receiveResult(asked.intent, 888, shadowOf(login).getResultIntent());
        idle();

        // Logged in now, so the same button opens the payment choice and the cart holds the deal
        // by its SKU.
        click(button(compra, "Comprar"));
        idle();
        assertNotNull("the payment choice", shown(R.id.aceptarpago));
        assertEquals("JVX-1032", cart().getDeal().getSku());
    }

    @Test
    public void savedLoginLogsInWithoutCountingARegistration() throws Exception {
        // Saves another customer's credentials, which the checkout logs in with when it opens.
        savedLogin("luis.martin@example.com", "Jalvetix2");
        CompraActivity compra = checkout("JVX-1032").get();
        // Logged in: his vouchers were asked for, and he has none.
        assertEquals("No tienes cheques regalo", text(compra, R.id.chequesregalo));
        // Logging in with a saved account must not be tracked as a registration.
        assertFalse("a login is no new customer", registrationLeadTracked());
    }

    @Test
    public void continueGoesWhereTheDealsKindLeads() throws Exception {
        savedLogin();
        // Each SKU is paired with the screen its kind of deal must lead to after Comprar.
        Object[][] routes = {
                { "JVX-1003", FormulariosActivity.class },       // shipped home
                { "JVX-1021", FormulariosActivity.class },       // invoice data
                { "JVX-5503", RecogidaEnTiendaActivity.class },  // store pickup only
                { "JVX-3101", ExtraFormActivity.class },         // traveller data
                { "JVX-1007", ServiTicketActivity.class },       // total 0
                { "JVX-1002", PagoTarjetaActivity.class },       // card only
                { "JVX-1004", PayPalWebView.class },             // PayPal only
        };
        for (Object[] route : routes) {
            // Every route opens a fresh deal page and checkout under the same saved login.
            CompraActivity compra = checkout((String) route[0]).get();
            click(button(compra, "Comprar"));
            idle();
            Intent next = shadowOf(compra).getNextStartedActivity();
            assertNotNull(route[0] + " goes on", next);
            // The SKU is the failure message, so a wrong route names its row.
            assertEquals((String) route[0], ((Class<?>) route[1]).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void totalFollowsQuantityInsuranceAndPromoCode() throws Exception {
        savedLogin();
        CompraActivity compra = checkout("JVX-1032").get();
        TextView total = (TextView) compra.findViewById(R.id.pricetextview);
        // One unit costs 18 €.
        assertEquals("18 €", total.getText().toString());

        ((Spinner) compra.findViewById(R.id.spinnerquantitat)).setSelection(1);
        idle();
        // Spinner position 1 is two units: 2 * 18 = 36 €.
        assertEquals("36 €", total.getText().toString());

        click(compra.findViewById(R.id.checkinsurance));
        idle();
        // The insurance adds 5 €: 36 + 5 = 41 €.
        assertEquals("41 €", total.getText().toString());

        type(compra, R.id.editText1, "BIENVENIDA5");
        click(compra.findViewById(R.id.button1));
        idle();
        // The 5 € code takes the total back down: 41 - 5 = 36 €.
        assertEquals("36 €", total.getText().toString());

        // What the screen shows is what goes on to be paid: two units, the insurance and the code.
        click(button(compra, "Comprar"));
        idle();
        assertNotNull(shown(R.id.aceptarpago));
        assertEquals(2, (int) cart().getQuantity());
        assertEquals("9002", cart().getInsuranceId());
        assertEquals("BIENVENIDA5", cart().getPromocode().getIdname());
        // The cart keeps its total as a string, parsed here to compare with the 36 € shown.
        assertEquals(36.0, Double.parseDouble(cart().getTotal()), 0.001);
    }

    @Test
    public void promoCodeBelowItsMinimumOrOutOfDateIsRefused() throws Exception {
        savedLogin();
        CompraActivity compra = checkout("JVX-1032").get();
        // Each code is paired with the alert it must raise.
        String[][] cases = {
                { "MINIMO50", "No llegas a la compra mínima de este cheque." },  // minimum 50, total 18
                { "VERANO10", "Este código no está vigente." },                  // starts in 10 days
                { "INVIERNO10", "Este código promocional ha caducado" },         // ended 5 days ago
        };
        for (String[] c : cases) {
            type(compra, R.id.editText1, c[0]);
            click(compra.findViewById(R.id.button1));
            idle();
            assertEquals(c[0], c[1], alertMessage());
            // Dismissed so that the next case's alert is the latest one read.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals("18 €", text(compra, R.id.pricetextview));
            // A refused code leaves the total at 18 € and none stored in AppConfig.
            assertNull(AppConfig.getInstance().getPromoCode());
        }
    }

    @Test
    public void promoCodeCheckWithoutNetworkOffersToRetry() throws Exception {
        savedLogin();
        CompraActivity compra = checkout("JVX-1032").get();
        // With the backend stopped, the code cannot be checked and the network error alert is
        // shown.
        backend.stop();
        type(compra, R.id.editText1, "BIENVENIDA5");
        click(compra.findViewById(R.id.button1));
        idle();
        assertEquals(app.getString(R.string.error_networkerror), alertMessage());
    }

    // ---- J13: shipping and billing address ----

    @Test
    public void shippingAddressRecomputesShippingAndContinues() throws Exception {
        savedLogin();
        // The logged-in customer's saved address fills the form and is priced at once.
        FormulariosActivity form = formFrom("JVX-1003");
        // Ana's saved address (Madrid) is filled in and priced.
        assertEquals("Ana", text(form, R.id.nameedittext));
        assertEquals("4.95 €", text(form, R.id.gastosvalue));
        // The 24 € pasta kit plus 4.95 € shipping to Madrid: 28.95 €.
        assertEquals("28.95 €", text(form, R.id.pricetextviewform));

        choose((Spinner) form.findViewById(R.id.spinnerprovincia), "Islas Baleares");
        idle();
        assertEquals("9.95 €", text(form, R.id.gastosvalue));
        // Shipping to the Balearic Islands is 9.95 €: 24 + 9.95 = 33.95 €.
        assertEquals("33.95 €", text(form, R.id.pricetextviewform));

        click(form.findViewById(R.id.buttoncomprar));
        idle();
        assertNotNull("the payment choice", shown(R.id.aceptarpago));
        // The province chosen on the form is the one stored in the cart's shipping address.
        assertEquals("Islas Baleares", cart().getShippingAdress().getProvince());
    }

    @Test
    public void shippingAddressWithAFieldMissingDoesNotContinue() throws Exception {
        // This customer has no saved address, so every field but the phone is typed in by hand.
        savedLogin("luis.martin@example.com", "Jalvetix2");
        FormulariosActivity form = formFrom("JVX-1003");
        type(form, R.id.nameedittext, "Luis");
        type(form, R.id.lastnameedittext, "Martín Ruiz");
        type(form, R.id.direcciontext, "Calle Mayor 1");
        type(form, R.id.citytext, "Madrid");
        type(form, R.id.codicopostaltext, "28013");
        choose((Spinner) form.findViewById(R.id.spinnerprovincia), "Madrid");
        idle();

        click(form.findViewById(R.id.buttoncomprar));
        idle();
        // The missing phone is named in an alert and the payment choice stays closed.
        assertEquals("Escribe el teléfono.", alertMessage());
        assertNull(shown(R.id.aceptarpago));
    }

    @Test
    public void billingFormChecksTheDni() throws Exception {
        savedLogin();
        FormulariosActivity form = formFrom("JVX-1021");
        // Z is the standard check letter for 12345678: 12345678 divided by 23 leaves 14, and
        // position 14 of the letter table is Z, so ending in A does not match.
        assertEquals("12345678Z", text(form, R.id.dnibilling));

        // A DNI whose letter does not match: asked whether she lives in Spain; "yes" goes back to the form.
        type(form, R.id.dnibilling, "12345678A");
        click(form.findViewById(R.id.buttoncomprar));
        idle();
        assertEquals("El DNI/NIE no es válido. ¿Eres residente en España?", alertMessage());
        // Answering yes to living in Spain returns to the form without opening the payment choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shown(R.id.aceptarpago));

        type(form, R.id.dnibilling, "12345678Z");
        click(form.findViewById(R.id.buttoncomprar));
        idle();
        assertNotNull("the payment choice", shown(R.id.aceptarpago));
        // With a matching letter the form goes on and the DNI is stored in the cart's billing
        // address.
        assertEquals("12345678Z", cart().getBillingAddress().getPersonalId());
    }

    @Test
    public void provincesOfferedAreThoseTheProductShipsTo() throws Exception {
        savedLogin();
        // Size 40 of the trainers ships to the mainland only.
        FormulariosActivity form = formFrom(child(detail("JVX-5504"), "Talla 40"));
        // Reads the province list straight from the spinner's adapter, without selecting anything.
        Adapter provinces = ((Spinner) form.findViewById(R.id.spinnerprovincia)).getAdapter();
        assertTrue(contains(provinces, "Madrid"));
        assertTrue(contains(provinces, "Jaen"));
        assertFalse(contains(provinces, "Islas Baleares"));
        assertFalse(contains(provinces, "Las Palmas"));
        assertFalse(contains(provinces, "Melilla"));
    }

    @Test
    public void addressFormTotalKeepsTheVoucherAndTheInsurance() throws Exception {
        savedLogin();
        // Headphones: 59 €, insurance 7 €, shipped free to the mainland and for 5.95 € to the Balearic Islands.
        ActivityController<CompraActivity> controller = checkout("JVX-5501");
        CompraActivity compra = controller.get();
        chooseVoucher(controller, "Cheque de bienvenida");
        click(compra.findViewById(R.id.checkinsurance));
        idle();
        assertEquals("56 €", text(compra, R.id.pricetextview));

        click(button(compra, "Comprar"));
        idle();
        FormulariosActivity form = follow(waitForStarted(compra, FormulariosActivity.class));
        idle();
        // The form repeats the insurance and keeps the checkout's 56 €, voucher included.
        assertEquals("7 €", text(form, R.id.garantiavalue));
        assertEquals("56 €", text(form, R.id.pricetextviewform));
        choose((Spinner) form.findViewById(R.id.spinnerprovincia), "Islas Baleares");
        idle();
        assertEquals("5.95 €", text(form, R.id.gastosvalue));
        // Shipping to the islands is added on top: 56 + 5.95 = 61.95 €.
        assertEquals("61.95 €", text(form, R.id.pricetextviewform));
    }

    @Test
    public void shippingFormSavesNumberFloorAndDoorAndKeepsItsTotalWhenAPriceFails() throws Exception {
        savedLogin();
        // The pasta kit, 24 €, less the 5 € code, shipped for 4.95 € to Ana's Madrid.
        FormulariosActivity form = formWithPromoCode("JVX-1003");
        // 24 - 5 + 4.95 = 23.95 €.
        assertEquals("23.95 €", text(form, R.id.pricetextviewform));
        type(form, R.id.numerotext, "100");
        type(form, R.id.internotext, "3");
        type(form, R.id.portatext, "B");
        click(form.findViewById(R.id.buttoncomprar));
        idle();
        // Number, floor and door typed on the form are stored in the cart's shipping address.
        assertEquals("100", cart().getShippingAdress().getNumber());
        assertEquals("3", cart().getShippingAdress().getFloor());
        assertEquals("B", cart().getShippingAdress().getDoor());

        // The price for another province can't be asked for: the total stays as it was.
        backend.stop();
        // The new province's shipping price cannot be fetched, so the total must stay at 23.95 €.
        choose((Spinner) form.findViewById(R.id.spinnerprovincia), "Islas Baleares");
        idle();
        assertEquals("23.95 €", text(form, R.id.pricetextviewform));
        // Starts the backend again on the same port and stores it in the shared field, so it is
        // running after this test.
        backend = BackendServer.start(PORT);
    }

    @Test
    public void billingFormShowsTheCheckoutsTotal() throws Exception {
        // Luis has no saved address, so the form asks for no price: 29 € less the 5 € code.
        savedLogin("luis.martin@example.com", "Jalvetix2");
        // 29 - 5 = 24 €, with no shipping added.
        assertEquals("24 €", text(formWithPromoCode("JVX-1021"), R.id.pricetextviewform));
    }

    @Test
    public void quantitiesKeepToTheDealsLimitsAndTheTotalKeepsTheOptions() throws Exception {
        // The beach hotel, 95 € a night, at most 3, here from 2; the superior room is 20 € more each.
        Deal hotel = detail("JVX-3102").currentDeal;
        hotel.setMinimCartSell(2);
        DefinitionMultiOption superior = new DefinitionMultiOption();
        superior.setTitle("Superior");
        superior.setPrice("20");
        superior.setType("incremental");
        // An incremental option adds its price to each unit: 95 + 20 = 115 € a night.
        hotel.setSelectedDefinitions(new ArrayList<>(Arrays.asList(superior)));
        // Opens the checkout directly with the changed deal as its extra, skipping the page's buy
        // button.
        CompraActivity compra = launch(CompraActivity.class, new Intent(app, CompraActivity.class).putExtra("deal", hotel));
        idle();
        Spinner quantity = (Spinner) compra.findViewById(R.id.spinnerquantitat);
        // Quantities run from the minimum 2 up to the maximum 3, so the spinner has two entries.
        assertEquals(2, quantity.getCount());
        assertEquals(3, quantity.getItemAtPosition(1));
        // Two nights at 115 €: 230 €.
        assertEquals("230 €", text(compra, R.id.pricetextview));
        quantity.setSelection(1);
        idle();
        // Three nights: 3 * 115 = 345 €.
        assertEquals("345 €", text(compra, R.id.pricetextview));

        // From 12 with no maximum set: ten quantities from the minimum.
        hotel.setMinimCartSell(12);
        // A maximum of 0 counts as none set.
        hotel.setMaxCartSell(0);
        compra = launch(CompraActivity.class, new Intent(app, CompraActivity.class).putExtra("deal", hotel));
        idle();
        quantity = (Spinner) compra.findViewById(R.id.spinnerquantitat);
        // Ten entries from the minimum: 12 up to 21.
        assertEquals(10, quantity.getCount());
        assertEquals(21, quantity.getItemAtPosition(9));
        // 12 nights at 115 €: 1380 €.
        assertEquals("1380 €", text(compra, R.id.pricetextview));
    }

    // ---- J14: store pickup ----

    @Test
    public void storePickupShowsTheTotalAndContinues() throws Exception {
        savedLogin();
        CompraActivity compra = checkout("JVX-5502").get();
        click(button(compra, "Comprar"));
        idle();
        // This deal offers home delivery or store pickup, so Comprar opens a dialog holding both
        // choices.
        Dialog delivery = shown(R.id.recogidaentiendalayout);
        assertNotNull("home delivery or store pickup", delivery);
        click(delivery.findViewById(R.id.recogidaentiendalayout));

        RecogidaEnTiendaActivity pickup = follow(waitForStarted(compra, RecogidaEnTiendaActivity.class));
        // Pickup adds no shipping, so the total is the deal's 49 €.
        assertEquals("49 €", text(pickup, R.id.pricetextviewrecogida));
        click(button(pickup, "Continuar"));
        idle();
        assertNotNull("the payment choice", shown(R.id.aceptarpago));
        // The cart records that the order is picked up in store.
        assertTrue(cart().getRecogidaEnTienda());
    }

    // ---- J15: traveller form ----

    @Test
    public void travellerFormContinuesToPayment() throws Exception {
        savedLogin();
        // The traveller form is filled in from the customer's saved addresses.
        ExtraFormActivity extra = extraFormFrom("JVX-3101");
        // Filled in from Ana's saved addresses.
        assertEquals("Ana", text(extra, R.id.nameextra));
        assertEquals("12345678Z", text(extra, R.id.dniextra));
        choose((Spinner) extra.findViewById(R.id.provincia_spinner), "Valencia");
        // The edits made on the form, not the saved values, are what the cart must end up with.
        type(extra, R.id.nameextra, "Pedro");

        click(button(extra, "Comprar"));
        idle();
        assertNotNull("the payment choice", shown(R.id.aceptarpago));
        assertEquals("Pedro", cart().getTravelAddress().getName());
        assertEquals("Valencia", cart().getTravelAddress().getProvince());
    }

    @Test
    public void travellerFormRefusesAWrongDni() throws Exception {
        savedLogin();
        ExtraFormActivity extra = extraFormFrom("JVX-3101");
        // Same DNI with the wrong check letter; this form treats it as missing and does not open
        // the payment choice.
        type(extra, R.id.dniextra, "12345678A");
        click(button(extra, "Comprar"));
        idle();
        assertEquals("Escribe el DNI/NIE.", alertMessage());
        assertNull(shown(R.id.aceptarpago));
    }

    // ---- J22: gift voucher ----

    @Test
    public void giftVoucherChosenFromTheListLowersTheTotal() throws Exception {
        savedLogin();
        ActivityController<CompraActivity> controller = checkout("JVX-1032");
        CompraActivity compra = controller.get();
        TextView total = (TextView) compra.findViewById(R.id.pricetextview);

        click(compra.findViewById(R.id.chequesregalolayout));
        Intent list = waitForStarted(compra, ChequesActivity.class);
        // The voucher list is opened in purchase mode with the current total, so it can refuse
        // vouchers whose minimum is not met.
        assertTrue(list.getBooleanExtra("compra", false));
        assertEquals(18.0, list.getDoubleExtra("total", 0), 0.001);
        // Pausing the checkout while the list is on top mirrors the lifecycle; resuming it later
        // lets it show the chosen voucher.
        controller.pause();
        ChequesActivity cheques = follow(list);
        idle();
        ListView rows = (ListView) cheques.findViewById(R.id.llistacheques);

        // 20 € off from 50 €: not on 18 €.
        shadowOf(rows).performItemClick(row(rows, "Cheque compras desde 50 €"));
        assertEquals("No llegas a la compra mínima de este cheque.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(cheques.isFinishing());

        shadowOf(rows).performItemClick(row(rows, "Cheque de bienvenida"));
        // An accepted voucher closes the list at once.
        assertTrue(cheques.isFinishing());
        controller.resume();
        idle();
        assertEquals("-10 €", text(compra, R.id.chequesvalue));
        // The welcome voucher takes 10 € off: 18 - 10 = 8 €.
        assertEquals("8 €", total.getText().toString());

        // The voucher stays when the quantity changes.
        ((Spinner) compra.findViewById(R.id.spinnerquantitat)).setSelection(1);
        idle();
        // Two units with the voucher: 36 - 10 = 26 €.
        assertEquals("26 €", total.getText().toString());

        click(button(compra, "Comprar"));
        idle();
        assertNotNull("the payment choice", shown(R.id.aceptarpago));
        // The cart carries the chosen voucher on to payment.
        assertEquals("7001", cart().getCheque().getId());
    }

    // ---- the starting points, as the app reaches them ----

    /** Another customer who logged in before: the saved login that the checkout logs in with. */
    private void savedLogin(String email, String password) {
        // saveLogin takes the password before the email.
        AppConfig.getInstance().saveLogin(password, email, app);
    }

    /** The deal's page, opened as a link to the deal opens it in Madrid: looked up by SKU, then shown. */
    private DetalleDealActivity detail(String sku) throws Exception {
        // Madrid is chosen first, as the deal lookup and page need a city.
        chooseMadrid();
        // Looks the deal up by SKU; the page is then opened by the product id it returns, as a
        // link to the deal would.
        Deal deal = (Deal) WSManager.getInstance().getDealInfobySku("10", sku, null, app);
        Intent intent = new Intent(app, DetalleDealActivity.class);
        intent.putExtra("onlydeal", true);
        intent.putExtra("selectedDeal", deal.getProductId());
        return open(intent);
    }

    private DetalleDealActivity open(Intent intent) {
        // Launches the page and, after the 200 ms, waits until its deal reaches the full detail
        // level so the checkout gets every field.
        DetalleDealActivity detail = launch(DetalleDealActivity.class, intent);
        // The page asks for the deal's details 200 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitUntil("the deal's details", () -> detail.currentDeal.getNivellDetall() == DealsList.STATUSFULL);
        idle();
        return detail;
    }

    /** One product of a deal with several, picked from its list on the deal's page. */
    private DetalleDealActivity child(DetalleDealActivity detail, String name) {
        ListView products = (ListView) detail.findViewById(R.id.llistamulti);
        // Looks for the product by title among the deal's children, taps it and opens the child
        // page the tap starts; a missing name fails the test.
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (name.equals(((Deal) products.getAdapter().getItem(i)).getTitle())) {
                shadowOf(products).performItemClick(i);
                return open(waitForStarted(detail, DetalleDealActivity.class));
            }
        }
        throw new AssertionError("no product " + name);
    }

    /** "Comprar" on the deal's page: the checkout screen. */
    private ActivityController<CompraActivity> checkout(String sku) throws Exception {
        // Opens the deal page for the SKU, then presses its buy button.
        return checkout(detail(sku));
    }

    private ActivityController<CompraActivity> checkout(DetalleDealActivity detail) {
        click(detail.findViewById(R.id.layoutcomprar));
        // Builds the checkout from the intent the page started; setup runs it through create,
        // start and resume.
        ActivityController<CompraActivity> compra = Robolectric.buildActivity(CompraActivity.class,
                waitForStarted(detail, CompraActivity.class)).setup();
        // With an email in the preferences a saved login runs when the checkout opens, so this
        // waits for its user; an empty default means no login and no wait.
        if (!prefs().getString("email", "").isEmpty()) {
            waitUntil("the saved login", () -> AppConfig.getInstance().getUser() != null);
        }
        idle();
        return compra;
    }

    /** The gift voucher row of the checkout: the list of vouchers, where one is picked, and back. */
    private void chooseVoucher(ActivityController<CompraActivity> controller, String name) throws Exception {
        // Opens the voucher list from the checkout, picks the named row and resumes the checkout
        // so it applies the voucher.
        click(controller.get().findViewById(R.id.chequesregalolayout));
        Intent list = waitForStarted(controller.get(), ChequesActivity.class);
        controller.pause();
        ChequesActivity cheques = follow(list);
        idle();
        ListView rows = (ListView) cheques.findViewById(R.id.llistacheques);
        shadowOf(rows).performItemClick(row(rows, name));
        assertTrue(cheques.isFinishing());
        controller.resume();
        idle();
    }

    /** "Comprar" on the checkout of a deal shipped home or invoiced: the address form. */
    private FormulariosActivity formFrom(String sku) throws Exception {
        // Opens the deal page for the SKU, then the form its checkout leads to.
        return formFrom(detail(sku));
    }

    private FormulariosActivity formFrom(DetalleDealActivity detail) throws Exception {
        // Presses Comprar on the checkout and follows the address form it starts.
        CompraActivity compra = checkout(detail).get();
        click(button(compra, "Comprar"));
        idle();
        FormulariosActivity form = follow(waitForStarted(compra, FormulariosActivity.class));
        idle();
        return form;
    }

    /** The address form of a checkout where the 5 € promo code was applied. */
    private FormulariosActivity formWithPromoCode(String sku) throws Exception {
        // Applies the 5 € code on the checkout before pressing Comprar, so the form starts from
        // the reduced total.
        CompraActivity compra = checkout(sku).get();
        type(compra, R.id.editText1, "BIENVENIDA5");
        click(compra.findViewById(R.id.button1));
        idle();
        click(button(compra, "Comprar"));
        idle();
        FormulariosActivity form = follow(waitForStarted(compra, FormulariosActivity.class));
        idle();
        return form;
    }

    private ExtraFormActivity extraFormFrom(String sku) throws Exception {
        // Presses Comprar on the checkout of a travel deal and follows the traveller form it
        // starts.
        CompraActivity compra = checkout(sku).get();
        click(button(compra, "Comprar"));
        idle();
        ExtraFormActivity extra = follow(waitForStarted(compra, ExtraFormActivity.class));
        idle();
        return extra;
    }

    // ---- reading and using the screens ----

    /** Lets the screen's requests finish: no progress spinner left. */
    private static void idle() {
        // Runs the main looper first, then waits for the screen's requests, so results delivered
        // back to the screen are applied too.
        settle();
        waitForRequests();
    }

    /** The cart that the checkout hands on to the next step. */
    private static Carro cart() {
        // Reads the cart through the logged-in user, so it is only usable after a login.
        return AppConfig.getInstance().getUser().getMiCarro();
    }

    /** The open dialog holding the view, or null. */
    private static Dialog shown(int viewId) {
        // Dismissed dialogs stay in Robolectric's list of shown ones, so isShowing filters them
        // out; the first open dialog holding the view wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Matches items by their toString, selects the first match and idles the looper so the
     * selection listener runs; a missing item fails the test.
     */
    private static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /**
     * True on the first item whose toString equals the text, false for an empty adapter or no
     * match.
     */
    private static boolean contains(Adapter adapter, String item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /** The position of the row that shows the voucher's name. */
    private static int row(ListView list, String voucher) {
        // Only rows laid out as children are searched; adding the first visible position turns a
        // child index into an adapter position, so child 1 with position 3 first gives row 4.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, voucher) != null) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no voucher " + voucher);
    }
}
