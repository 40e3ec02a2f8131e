/*
 * Drives the coupon screens under Robolectric against a local backend: the coupon list opened from
 * the drawer or directly, the coupon detail with its state, dates, sharing and printing,
 * redemption by PIN, and the gift voucher list. Most tests log in first through logIn, which
 * stores the web service's user in AppConfig. They then reach a screen either by tapping list rows
 * as a user would or by launching an activity with a Coupon extra taken from WSManager.getVales.
 * Lists are read through rows and row, which walk the ListView's adapter, and asynchronous work is
 * awaited with waitUntil conditions. The print test replaces the system print service with a
 * proxy, PrintSpooler, which records what the app hands it and answers its callbacks.
 */
package com.jalvetix.jalvetix.ui.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.View;
import android.widget.ListView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/**
 * Jobs J27 to J30: my coupons, a coupon's detail, redeeming it with the shop's PIN, my gift
 * vouchers, for Ana, the backend's customer with coupons from earlier checkouts.
 */
public class CouponsTest extends AppTest {

    // ---- J27 ----

    @Test
    public void myCouponsFromTheDrawerShowAvailableExpiredAndUsedAndOpenTheDetail() throws Exception {
        HomeActivity home = homeLoggedIn();
        click(home.findViewById(R.id.miscupones));
        // The drawer closes first; Home switches to the coupons a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ListView list = (ListView) home.findViewById(R.id.listacupones);
        // The expected list has three section headers, so a count above three means at least one
        // coupon row has arrived.
        waitUntil("the available coupons", () -> rows(list).size() > 3);
        // The expired and used sections start collapsed: only their headers are rows until they
        // are tapped.
        assertEquals(asList("Disponibles", "Auriculares negros", "Masaje de 60 minutos", "Sushi libre", "Menú italiano para 2",
                "Caducados", "Utilizados"), rows(list));

        // row builds a fresh view of the header from the adapter each time, so the header is
        // looked up by its title rather than kept as a view.
        click(row(list, "Caducados").findViewById(R.id.header_text));
        waitUntil("the expired coupons", () -> rows(list).contains("Pizza y tiramisú"));
        click(row(list, "Utilizados").findViewById(R.id.header_text));
        waitUntil("the used coupons", () -> rows(list).contains("Corte y peinado"));
        assertEquals(asList("Disponibles", "Auriculares negros", "Masaje de 60 minutos", "Sushi libre", "Menú italiano para 2",
                "Caducados", "Pizza y tiramisú", "Utilizados", "Corte y peinado", "Taller de cocina italiana"), rows(list));

        // The detail receives the tapped coupon as a serializable extra named cupon, and the test
        // checks it by its code.
        click(row(list, "Menú italiano para 2").findViewById(R.id.cupon_cell));
        Intent detailIntent = waitForStarted(home, DetalleCupon.class);
        assertEquals("JVX100000001-1", ((Coupon) detailIntent.getSerializableExtra("cupon")).getCouponCode());
        DetalleCupon detail = follow(detailIntent);
        assertEquals("Calle de la Cruz 12, Madrid", text(detail, R.id.direccionvalue));
        assertTrue(isShown(detail.findViewById(R.id.coupon_direccionicon)));
        // Tapping the address opens the enlarged map, which is handed the same coupon.
        click(detail.findViewById(R.id.direccionlayout));
        Intent map = waitForStarted(detail, BigMapaActivity.class);
        assertEquals("JVX100000001-1", ((Coupon) map.getSerializableExtra("cupon")).getCouponCode());
    }

    // ---- J28 ----

    @Test
    public void couponDetailShowsItsConditionsAndSharesByMailPdfAndFacebook() throws Exception {
        // The device has the Facebook app, so the detail offers sharing there.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        DetalleCupon detail = openCoupon("Menú italiano para 2");
        // The holder's name, the coupon code and the order number all come from the coupon the
        // list passed in.
        assertEquals("Ana García Pérez", text(detail, R.id.nombrevalue));
        assertEquals("JVX100000001-1", text(detail, R.id.numerovalevalue));
        assertEquals("100000001", text(detail, R.id.numeroordenvalue));

        // The conditions open in their own screen, which receives the text as a plain string extra
        // named text.
        click(detail.findViewById(R.id.condiciones));
        Intent conditions = waitForStarted(detail, CondicionesActivity.class);
        assertEquals("Reserva previa por teléfono. Válido de lunes a jueves.", conditions.getStringExtra("text"));

        // The share options stay hidden until this button shows shareLayout, so every test that
        // shares taps it first.
        click(detail.findViewById(R.id.buttoncompartirdeal));
        assertTrue(isShown(detail.findViewById(R.id.shareLayout)));

        // Mail sharing goes through a chooser, and chosen unwraps the ACTION_SEND intent inside
        // it; the message/rfc822 type is the one mail apps handle.
        click(detail.findViewById(R.id.correolayout));
        Intent mail = chosen(detail);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Una oferta de Jalvetix", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Menú italiano para 2"));

        // Sending the PDF downloads the coupon's file first, and the attachment's stream URI must
        // point at the saved file, which assertCouponPdf checks by name and content.
        click(detail.findViewById(R.id.enviarmaillayout));
        Intent pdf = chosen(detail);
        assertEquals("Tu cupón de Jalvetix", pdf.getStringExtra(Intent.EXTRA_SUBJECT));
        assertCouponPdf("JVX100000001-1", pdf.getParcelableExtra(Intent.EXTRA_STREAM));

        // The Facebook option shows here because the package was installed at the start of the
        // test.
        assertTrue(isShown(detail.findViewById(R.id.facebooklayout)));
        click(detail.findViewById(R.id.facebooklayout));
        // The Facebook SDK asks for a login first: as far as it runs without Facebook.
        waitForStarted(detail, com.facebook.LoginActivity.class);
    }

    @Test
    public void printingHandsTheDownloadedPdfToThePrintServiceAndClosesWhenDone() throws Exception {
        // The detail starts PrintDialogActivity with the downloaded PDF as its data. The test then
        // runs that activity against a proxy print manager and plays the print dialog's part:
        // start, layout, write and finish, in that order.
        DetalleCupon detail = openCoupon("Menú italiano para 2");
        click(detail.findViewById(R.id.buttoncompartirdeal));
        click(detail.findViewById(R.id.imprimirlayout));
        Intent print = waitForStarted(detail, PrintDialogActivity.class);
        assertEquals("Menú italiano para 2", print.getStringExtra("title"));
        assertEquals("application/pdf", print.getType());
        File downloaded = assertCouponPdf("JVX100000001-1", print.getData());

        // Robolectric has no print service: the spooler below takes the job as the system's would.
        ActivityController<PrintDialogActivity> controller = Robolectric.buildActivity(PrintDialogActivity.class, print);
        // One spooler is the InvocationHandler behind the IPrintManager proxy and behind the
        // layout and write callbacks, so everything the app passes ends up in its fields or its
        // calls map.
        PrintSpooler spooler = new PrintSpooler();
        PrintManager printManager = new PrintManager(controller.get(), (IPrintManager) Proxy.newProxyInstance(
                IPrintManager.class.getClassLoader(), new Class<?>[] { IPrintManager.class }, spooler), 0, 0);
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService(Context.PRINT_SERVICE, printManager);
        // The service has to be registered before setup, because jobName is already set by the
        // time setup returns, so the job is submitted while the activity is being set up.
        PrintDialogActivity printing = controller.setup().get();
        assertEquals("Menú italiano para 2", spooler.jobName);
        // The activity stays open while the job is in progress and closes only after the adapter's
        // finish.
        assertFalse(printing.isFinishing());

        // The spooler lays the document out and has it written, as the print dialog does.
        IPrintDocumentAdapter document = spooler.document;
        // layout gets null old attributes and default new ones, as a first layout would.
        document.start();
        document.layout(null, new PrintAttributes.Builder().build(), callback(ILayoutResultCallback.class, spooler), new Bundle(), 1);
        // The adapter answers through its callback, which the spooler records by method name, so
        // completion is awaited by onLayoutFinished appearing in calls.
        waitUntil("the layout", () -> spooler.calls.containsKey("onLayoutFinished"));
        // The first argument of onLayoutFinished is the PrintDocumentInfo, whose name matches the
        // downloaded file's name.
        assertEquals("vale_JVX100000001-1.pdf", ((PrintDocumentInfo) spooler.calls.get("onLayoutFinished")[0]).getName());
        File printed = File.createTempFile("printed", ".pdf");
        printed.deleteOnExit();
        // The writer's stream closes the file; Robolectric cannot close a descriptor itself on this JVM.
        ParcelFileDescriptor destination = new ParcelFileDescriptor(ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public void close() {
            }
        };
        // Writing all pages must copy the downloaded PDF byte for byte into the destination file.
        document.write(new PageRange[] { PageRange.ALL_PAGES }, destination, callback(IWriteResultCallback.class, spooler), 2);
        waitUntil("the writing", () -> spooler.calls.containsKey("onWriteFinished"));
        assertArrayEquals(Files.readAllBytes(downloaded.toPath()), Files.readAllBytes(printed.toPath()));
        // finish ends the job, after which the activity closes itself.
        document.finish();
        waitUntil("the screen to close", printing::isFinishing);
    }

    /** A download that failed for want of a connection must not keep the next one from saving the PDF. */
    @Test
    public void aFailedPdfDownloadDoesNotSpoilTheNextOne() throws Exception {
        DetalleCupon detail = openCoupon("Menú italiano para 2");
        click(detail.findViewById(R.id.buttoncompartirdeal));
        // With the backend stopped, the PDF download fails as it would without a connection.
        backend.stop();
        click(detail.findViewById(R.id.enviarmaillayout));
        // Nothing to send: the error shows instead.
        waitUntil("the download's error", () -> alertMessage() != null);
        assertEquals(app.getString(R.string.error_errorgenerico), alertMessage());
        // A failed download starts no chooser.
        assertNull(shadowOf(detail).getNextStartedActivity());
        // The backend is started again on the same PORT, and the field is updated to the new
        // server.
        backend = BackendServer.start(PORT);
        click(detail.findViewById(R.id.enviarmaillayout));
        // The second try, with the server back, must save and share the file as usual.
        assertCouponPdf("JVX100000001-1", chosen(detail).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** My coupons recreated (a rotation) show one list; left while loading, they show nothing and don't crash. */
    @Test
    public void myCouponsRecreatedOrLeftWhileLoading() throws Exception {
        // The first half rotates a loaded coupons screen and checks that recreating it does not
        // add a second fragment.
        logIn();
        ActivityController<CuponesActivity> controller = Robolectric.buildActivity(CuponesActivity.class).setup();
        waitForRequests();
        controller.recreate();
        waitForRequests();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());

        // The gate is released only after the screen is stopped and destroyed, so the load
        // completes for a screen that is gone; the test passes if nothing throws.
        CountDownLatch gate = holdBackgroundTasks();
        ActivityController<CuponesActivity> left = Robolectric.buildActivity(CuponesActivity.class).create().start();
        left.stop().destroy();
        gate.countDown();
        waitForRequests();
    }

    /** The detail shows each coupon's state and dates, and lets only an available coupon be redeemed. */
    @Test
    public void couponDetailShowsTheStateAndDatesOfEachKindOfCoupon() throws Exception {
        Activity activity = logIn();
        // All coupons, as CuponesFragment's kTodos asks for them.
        List<Coupon> coupons = WSManager.getInstance().getVales(activity, "\"0\",\"1\",\"4\"", null);

        // Each detail is launched directly with one coupon from the full list, without going
        // through the list screen.
        DetalleCupon available = detailOf(coupons, "JVX100000001-1");
        assertEquals("Disponible", text(available, R.id.estadovalue));
        assertEquals("Validez:", text(available, R.id.vailideztitle));
        // day(-10) is the date ten days ago and day(60) the date sixty days ahead, both in the
        // detail's dd/MM/yyyy form.
        assertEquals("Desde el " + day(-10) + " hasta el " + day(60), text(available, R.id.validezvalue));
        // cupondetallebottom holds the redemption area, which shows for the available coupon that
        // is redeemed in a shop.
        assertTrue(isShown(available.findViewById(R.id.cupondetallebottom)));

        DetalleCupon expired = detailOf(coupons, "JVX100000004-1");
        assertEquals("Caducado", text(expired, R.id.estadovalue));
        assertEquals("Desde el " + day(-90) + " hasta el " + day(-5), text(expired, R.id.validezvalue));
        assertFalse(isShown(expired.findViewById(R.id.cupondetallebottom)));

        // Both used coupons get the same state, the same button text and no redemption area.
        for (String used : new String[] { "JVX100000005-1", "JVX100000006-1" }) {
            DetalleCupon detail = detailOf(coupons, used);
            assertEquals("Utilizado", text(detail, R.id.estadovalue));
            assertEquals("Cupón utilizado", text(detail, R.id.validarbutton));
            assertFalse(isShown(detail.findViewById(R.id.cupondetallebottom)));
        }

        // A product sent home is not redeemed in a shop and has no address.
        DetalleCupon shipped = detailOf(coupons, "JVX100000008-1");
        assertEquals("Disponible", text(shipped, R.id.estadovalue));
        assertFalse(isShown(shipped.findViewById(R.id.cupondetallebottom)));
        assertFalse(isShown(shipped.findViewById(R.id.direccionlayout)));
    }

    // ---- J29 ----

    @Test
    public void redeemingWithTheShopPinMarksTheCouponUsedInTheDetailAndTheList() throws Exception {
        logIn();
        // The list is driven through its controller so that it can be paused and stopped while the
        // detail is on top, then resumed as when the user comes back.
        ActivityController<CuponesActivity> myCoupons = Robolectric.buildActivity(CuponesActivity.class, new Intent()).setup();
        ListView list = (ListView) myCoupons.get().findViewById(R.id.listacupones);
        waitUntil("the available coupons", () -> rows(list).contains("Menú italiano para 2"));
        click(row(list, "Menú italiano para 2").findViewById(R.id.cupon_cell));
        DetalleCupon detail = follow(waitForStarted(myCoupons.get(), DetalleCupon.class));
        myCoupons.pause().stop();

        click(detail.findViewById(R.id.validarbutton));
        Intent redeemIntent = waitForStarted(detail, CouponRedemptionActivity.class);
        CouponRedemptionActivity redeem = follow(redeemIntent);
        // The screen shows the code after a blank.
        assertEquals("2100000001001", text(redeem, R.id.coupon_code).trim());
        // The PIN button opens the four-digit entry; a wrong PIN and then the right one are typed
        // on the same screen.
        click(redeem.findViewById(R.id.pin_button));
        assertEquals("Cupón no validado: El PIN no es correcto.", typePin(redeem, "4321"));
        click(redeem.findViewById(R.id.pin_alert_button));
        assertEquals("Cupón validado: Tu cupón se ha canjeado correctamente.", typePin(redeem, "1234"));
        click(redeem.findViewById(R.id.pin_alert_button));
        // On success the screen sets RESULT_OK and finishes, and the detail reacts to that result.
        assertEquals(Activity.RESULT_OK, shadowOf(redeem).getResultCode());
        assertTrue(redeem.isFinishing());

        // Robolectric does not pass results between these activities by itself, so the result is
        // handed to the detail directly.
        shadowOf(detail).receiveResult(redeemIntent, Activity.RESULT_OK, null);
        assertEquals("Utilizado", text(detail, R.id.estadovalue));
        assertFalse(isShown(detail.findViewById(R.id.cupondetallebottom)));
        detail.onBackPressed();

        // Resuming the list reloads it, and the redeemed coupon moves from the available section
        // to the used one.
        myCoupons.restart().resume();
        waitUntil("the list without the redeemed coupon", () -> !rows(list).contains("Menú italiano para 2"));
        click(row(list, "Utilizados").findViewById(R.id.header_text));
        waitUntil("the used coupons", () -> rows(list).contains("Menú italiano para 2"));
        assertEquals(asList("Disponibles", "Auriculares negros", "Masaje de 60 minutos", "Sushi libre", "Caducados",
                "Utilizados", "Menú italiano para 2", "Corte y peinado", "Taller de cocina italiana"), rows(list));
    }

    /** Each answer of validateCouponByPIN that the screen knows gets its own message. */
    @Test
    public void eachPinAnswerShowsItsMessage() throws Exception {
        Activity activity = logIn();
        // Every coupon the backend has for Ana, cancelled ones too.
        List<Coupon> coupons = WSManager.getInstance().getVales(activity, "\"0\",\"1\",\"3\",\"4\"", null);
        String refused = "Cupón no validado: ";
        assertEquals(refused + "El PIN no es correcto.", redeem(coupon(coupons, "JVX100000002-1"), "1234"));            // -4
        assertEquals(refused + "El establecimiento no tiene PIN.", redeem(coupon(coupons, "JVX100000003-1"), "1234"));  // -5
        assertEquals(refused + "No se ha podido validar el cupón.", redeem(coupon(coupons, "JVX100000004-1"), "1234")); // -10, expired
        assertEquals(refused + "El cupón ya se había validado.", redeem(coupon(coupons, "JVX100000005-1"), "2468"));    // -2
        assertEquals(refused + "El cupón está cancelado.", redeem(coupon(coupons, "JVX100000007-1"), "8642"));          // -3
        // A real coupon with a changed bar code is used to get the unknown-coupon answer from the
        // backend.
        Coupon unknown = coupon(coupons, "JVX100000001-1");
        unknown.setBarCode("2999999999999");
        assertEquals(refused + "El cupón no existe.", redeem(unknown, "1234"));                                          // -1
        // The same coupon that was refused with a wrong PIN above is accepted with the right one.
        assertEquals("Cupón validado: Tu cupón se ha canjeado correctamente.", redeem(coupon(coupons, "JVX100000002-1"), "5678")); // 1
    }

    /** Three wrong PINs in a row end the tries: the third refusal says so and closes the PIN entry. */
    @Test
    public void threeWrongPinsEndTheTries() throws Exception {
        Activity activity = logIn();
        // Only available coupons are asked for, and the test picks the one whose code is given.
        Coupon sushi = coupon(WSManager.getInstance().getVales(activity, "\"0\"", false), "JVX100000002-1");
        CouponRedemptionActivity redeem = launch(CouponRedemptionActivity.class,
                new Intent(activity, CouponRedemptionActivity.class).putExtra("cupon", sushi));
        click(redeem.findViewById(R.id.pin_button));
        // The first two wrong PINs leave the PIN entry open after their alert is dismissed.
        for (int i = 0; i < 2; i++) {
            assertEquals("Cupón no validado: El PIN no es correcto.", typePin(redeem, "0000"));
            click(redeem.findViewById(R.id.pin_alert_button));
            assertTrue(isShown(redeem.findViewById(R.id.pin_layout)));
        }
        // The third wrong PIN in a row gets the too-many-tries message instead.
        assertEquals("Cupón no validado: Demasiados intentos. Pide al establecimiento que valide el cupón.", typePin(redeem, "0000"));
        click(redeem.findViewById(R.id.pin_alert_button));
        // Dismissing that alert hides both the entry and the alert, but the screen stays open.
        assertFalse(isShown(redeem.findViewById(R.id.pin_layout)));
        assertFalse(isShown(redeem.findViewById(R.id.pin_alert_layout)));
        assertFalse(redeem.isFinishing());
    }

    // ---- J30 ----

    @Test
    public void myGiftVouchersFromTheDrawer() throws Exception {
        HomeActivity home = homeLoggedIn();
        click(home.findViewById(R.id.chequesregalo));
        ChequesActivity vouchers = follow(waitForStarted(home, ChequesActivity.class));
        ListView list = (ListView) vouchers.findViewById(R.id.llistacheques);
        waitUntil("the vouchers", () -> rows(list).size() > 0);
        // Each row reads amount, name, expiry and minimum purchase, in the adapter's order. Expiry
        // dates are offsets from today, and one of them is already past.
        assertEquals(asList("-10€ | Cheque de bienvenida | Caduca el " + LocalDate.now().plusDays(60) + " | Compra mínima 0€",
                "-15€ | Cheque de primavera | Caduca el " + LocalDate.now().minusDays(10) + " | Compra mínima 0€",
                "-20€ | Cheque compras desde 50 € | Caduca el " + LocalDate.now().plusDays(90) + " | Compra mínima 50€",
                "-5€ | Cheque fidelidad | Caduca el " + LocalDate.now().plusDays(30) + " | Compra mínima 0€"), rows(list));
        // Outside a checkout the list only shows them.
        shadowOf(list).performItemClick(0);
        // Tapping a voucher outside a checkout selects nothing and leaves the screen open.
        assertNull(AppConfig.getInstance().getSelectedVoucher());
        assertFalse(vouchers.isFinishing());
    }

    // ---- helpers ----

    /** Logs Ana in as LoginFragment does on success; returns the activity it ran on. */
    private Activity logIn() throws Exception {
        // A bare Activity is enough as the context for the login call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // loginUser returns the user directly, and that user is stored as the current one.
        AppConfig.getInstance().setUser(WSManager.getInstance().loginUser(ANA, ANA_PASSWORD, false, activity));
        savedLogin();
        return activity;
    }

    /** My coupons as a push opens them (CuponesActivity), then the detail of the row with this title. */
    private DetalleCupon openCoupon(String title) throws Exception {
        logIn();
        CuponesActivity myCoupons = launch(CuponesActivity.class, new Intent());
        ListView list = (ListView) myCoupons.findViewById(R.id.listacupones);
        // Launched with an empty Intent, the screen loads the available coupons; the test waits
        // for the given title.
        waitUntil("the available coupons", () -> rows(list).contains(title));
        click(row(list, title).findViewById(R.id.cupon_cell));
        return follow(waitForStarted(myCoupons, DetalleCupon.class));
    }

    private DetalleCupon detailOf(List<Coupon> coupons, String code) {
        // Opens the detail directly for the coupon with this code, passed as the list would pass
        // it.
        return launch(DetalleCupon.class, new Intent(app, DetalleCupon.class).putExtra("cupon", coupon(coupons, code)));
    }

    /**
     * Finds a coupon by its code. If none matches, it throws an AssertionError naming the code, so
     * a coupon missing from the backend shows up by name.
     */
    private static Coupon coupon(List<Coupon> coupons, String code) {
        for (Coupon c : coupons) {
            if (c.getCouponCode().equals(code)) {
                return c;
            }
        }
        throw new AssertionError("no coupon " + code);
    }

    /** Opens the redemption of the coupon, types the PIN and returns the alert's title and message. */
    private String redeem(Coupon coupon, String pin) {
        CouponRedemptionActivity redeem = launch(CouponRedemptionActivity.class,
                new Intent(app, CouponRedemptionActivity.class).putExtra("cupon", coupon));
        click(redeem.findViewById(R.id.pin_button));
        return typePin(redeem, pin);
    }

    /** Types the four digits, one field each, and waits for the answer's alert. */
    private static String typePin(CouponRedemptionActivity redeem, String pin) {
        // Each digit goes into its own field in order; pin needs at least four characters, or
        // substring throws.
        int[] fields = { R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4 };
        for (int i = 0; i < 4; i++) {
            type(redeem, fields[i], pin.substring(i, i + 1));
        }
        waitUntil("the PIN's answer", () -> isShown(redeem.findViewById(R.id.pin_alert_layout)));
        // Joins the alert's title and message with ": ", the form every PIN assertion compares
        // against.
        return text(redeem, R.id.pin_alert_title) + ": " + text(redeem, R.id.pin_alert_error);
    }

    /** The intent inside the chooser that the activity started last, waited for. */
    private static Intent chosen(Activity from) {
        // Peeking leaves the chooser in place while waiting; getNextStartedActivity then takes it,
        // so a later call sees only the next chooser.
        waitUntil("a chooser", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        return inner;
    }

    /** The file behind the URI is the coupon's PDF as the backend serves it. */
    private static File assertCouponPdf(String code, Uri uri) throws Exception {
        // Only the URI's path is used, so the URI has to name a local file.
        File file = new File(uri.getPath());
        assertEquals("vale_" + code + ".pdf", file.getName());
        assertTrue(file + " is a file", file.isFile());
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as a string
        // without decoding errors.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The file must be a PDF, and it must contain the coupon's code as text.
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Cupón " + code));
        return file;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // With no adapter yet, the result is an empty list, so callers can poll before the list is
        // filled.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(host.Screen.row(list, i));
        }
        return rows;
    }

    /** The row as the list draws it. */
    private static View row(ListView list, String text) {
        // The position is found by the row's text and a fresh view is built for it; a title
        // missing from the list gives position -1.
        return list.getAdapter().getView(rows(list).indexOf(text), null, list);
    }

    /** Today plus some days, as the detail writes dates. */
    private static String day(int days) {
        // For example, day(-5) is five days before today, as in the expired coupon's end date.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** The print spooler's side of the print service: takes a job and keeps what it is handed and told. */
    private class PrintSpooler implements InvocationHandler {
        /**
         * jobName and document are set by the print call, which the activity makes during setup.
         */
        String jobName;
        IPrintDocumentAdapter document;
        /**
         * Holds the arguments of every other recorded call, keyed by method name, so a later call
         * with the same name replaces an earlier one. A concurrent map lets it be written and read
         * on different threads.
         */
        final Map<String, Object[]> calls = new ConcurrentHashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // print is answered with a Bundle; every other call returns null.
            if (method.getName().equals("print")) {
                jobName = (String) args[0];
                document = (IPrintDocumentAdapter) args[1];
                // The job and the print dialog to show, as IPrintManager.print answers.
                Bundle result = new Bundle();
                // The Bundle carries both parcelables PrintManager reads back: the job info and
                // the dialog's IntentSender.
                result.putParcelable(PrintManager.EXTRA_PRINT_JOB, new PrintJobInfo());
                result.putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT, PendingIntent.getActivity(app, 0,
                        new Intent("android.print.PRINT_DIALOG"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                return result;
            }
            // Calls without arguments are not recorded.
            if (args != null) {
                calls.put(method.getName(), args);
            }
            return null;
        }
    }

    /** A callback of the print document, answered by the spooler. */
    private static <T> T callback(Class<T> type, PrintSpooler spooler) {
        // Each callback proxy shares the spooler as its handler, so its calls land in the same
        // calls map.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, spooler));
    }
}
