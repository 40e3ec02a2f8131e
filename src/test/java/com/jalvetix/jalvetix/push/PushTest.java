/*
 * Exercises the app's push features under Robolectric: GCM messages stored and listed in the
 * notification history, taps on push notifications and browser links routed by
 * PushRecieverActivity, pushed promo codes carried into a later checkout, Tag Manager function
 * calls, and map messages from the melvarel SDK. Private helpers build each kind of inbound intent
 * the way the platform or another app would deliver it, then follow the activity it starts.
 * Assertions read Robolectric's started-activity and started-service queues, which hand back each
 * started intent once and in order. State the tests depend on lives in the app's notifications
 * database, its preferences and the promo code held between a push and the next checkout.
 */
package com.jalvetix.jalvetix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tagmanager.Container;
import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.BuscadorActivity;
import com.jalvetix.jalvetix.ui.activities.ChequesActivity;
import com.jalvetix.jalvetix.ui.activities.CompraActivity;
import com.jalvetix.jalvetix.ui.activities.ContainerHolderSingleton;
import com.jalvetix.jalvetix.ui.activities.CuponesActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.activities.SeleccionaunamigoActivity;
import com.jalvetix.jalvetix.ui.activities.SplashActivity;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.storage.DbClass;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;
import com.melvarel.sdk.MainActivity;
import com.melvarel.sdk.SMMapActivity;
import com.melvarel.sdk.SMMapMarker;
import com.melvarel.sdk.SMNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

public class PushTest extends AppTest {

    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000 = 86,400,000; the L suffix makes the product a
     * long, so multiplying it by a day count stays in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A GCM data message, as Google Play services broadcasts it to the app. */
    private void receiveGcm(String id, String content, String url, String icon) {
        // The category is the app's own package, and the a4s extras carry the message id, its
        // text, the url it opens and an icon url.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("a4sid", id).putExtra("a4scontent", content).putExtra("a4surl", url).putExtra("a4sicon", icon));
        // Runs the queued broadcast on the main looper so the receiver has acted before the
        // started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's only visible effect is handing the intent to a service; checking its
        // class proves that handoff.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), work.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and
        // handleIntent runs its work synchronously on the same intent before this helper returns.
        Robolectric.buildIntentService(GCMIntentService.class, work).create().handleIntent();
    }

    /** A tap on an A4S push notification: its receiver gets the push's extras. */
    private PushRecieverActivity tapPush(String url) throws Exception {
        // The handler gets only the url extra, which is all a notification tap is shown to carry
        // here.
        new NotificationHandler().onReceive(app, new Intent().putExtra("a4surl", url));
        // The tap must start PushRecieverActivity first; follow then launches that intent so the
        // receiver's own routing runs.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PushRecieverActivity.class.getName(), next.getComponent().getClassName());
        return follow(next);
    }

    /** A link opened in a browser: the data is the link and the browser adds extras of its own. */
    private PushRecieverActivity openLink(String url) {
        // The link travels as the intent's data, and the extra mimics one a browser adds, so the
        // receiver must read the data and not extras.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra("com.android.browser.application_id", "com.android.chrome");
        // Launched directly, as a browser would start it, without going through the notification
        // handler.
        return launch(PushRecieverActivity.class, link);
    }

    /**
     * Looks the deal up by SKU, opens its page as a single deal, presses the buy button and
     * follows the CompraActivity it starts.
     */
    private CompraActivity checkout(String sku) throws Exception {
        Deal deal = (Deal) WSManager.getInstance().getDealInfobySku("10", sku, null, app);
        DetalleDealActivity detail = launch(DetalleDealActivity.class, new Intent(app, DetalleDealActivity.class)
                .putExtra("onlydeal", true).putExtra("selectedDeal", deal.getProductId()));
        // The click is only made once the buy button is visible; the label names what was awaited
        // if the wait fails.
        waitUntil("the buy button", () -> isShown(detail.layoutcomprar));
        click(detail.layoutcomprar);
        return follow(waitForStarted(detail, CompraActivity.class));
    }

    // J32
    @Test
    public void receivedPushesAreListedAndATapOpensTheirPage() throws Exception {
        // The push arrives before home is open, so the history must come from what the service
        // stored, not from a live screen.
        receiveGcm("p1", "2x1 en sushi este fin de semana", "http://localhost:18080/pages/oferta-1005.html",
                "http://localhost:18080/img/push-|iconsize|.png");
        HomeActivity home = homeInMadrid();
        // Switches home to the notification history fragment; settle lets it load its rows before
        // the list is read.
        home.selectItem(BaseHomeActivity.FragmentKeys.kNotificacionesHistorico);
        settle();
        ListView list = (ListView) home.findViewById(R.id.list_notifications);
        assertTrue(isShown(list));
        assertEquals(1, list.getCount());
        assertEquals("2x1 en sushi este fin de semana",
                ((TextView) list.getChildAt(0).findViewById(R.id.not_content)).getText().toString());
        // A row with a url opens it with ACTION_VIEW, read back from home's started-activity
        // queue.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18080/pages/oferta-1005.html", view.getDataString());
    }

    @Test
    public void pushesOlderThanAWeekAreDropped() throws Exception {
        // One push arrives through GCM, and two more are written straight into the notifications
        // table 8 and 6 days back; only the 8-day-old row falls outside a week, so 2 rows remain,
        // newest first.
        receiveGcm("p2", "Vuelve a por tu descuento", "", null);
        SQLiteDatabase db = new DbClass(app).getWritableDatabase();
        for (Object[] row : new Object[][] { { "p0", "Hace ocho días", 8 }, { "p1", "Hace seis días", 6 } }) {
            ContentValues v = new ContentValues();
            v.put("id", (String) row[0]);
            v.put("content", (String) row[1]);
            v.put("url", "");
            // Back-dates the row: for 6 days, 6 * 86,400,000 = 518,400,000 ms before now.
            v.put("date", System.currentTimeMillis() - (Integer) row[2] * DAY);
            db.insert("notifications", null, v);
        }
        // Closes this test's handle before the app opens the database itself.
        db.close();
        HomeActivity home = homeInMadrid();
        home.selectItem(BaseHomeActivity.FragmentKeys.kNotificacionesHistorico);
        settle();
        ListView list = (ListView) home.findViewById(R.id.list_notifications);
        assertEquals(2, list.getCount());
        // The row text has its fields joined by " | "; the pipe is escaped because split takes a
        // regular expression, and field 0 is the content.
        assertEquals("Vuelve a por tu descuento", host.Screen.row(list, 0).split(" \\| ")[0]);
        assertEquals("Hace seis días", host.Screen.row(list, 1).split(" \\| ")[0]);
        // A push without a url ignores the tap.
        shadowOf(list).performItemClick(0);
        // Nothing started: the url was empty, so the tap had nowhere to go.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // J37
    @Test
    public void browserLinkOpensTheDealWithHomeRunning() throws Exception {
        // Home is already running, so the receiver hands the link to it instead of starting the
        // app.
        HomeActivity home = homeInMadrid();
        // The receiver finishes at once; home then opens the deal page with the numeric part of
        // the SKU, 1001.
        PushRecieverActivity receiver = openLink("jalvetix://sku?id=JVX-1001");
        assertTrue(receiver.isFinishing());
        Intent detail = waitForStarted(home, DetalleDealActivity.class);
        assertEquals("1001", detail.getStringExtra("selectedDeal"));
    }

    @Test
    public void pushOpensItsContentFromAColdStartThroughTheSplash() throws Exception {
        // A cold start: a city is chosen but no home screen is running when the push is tapped.
        chooseMadrid();
        // Without a running home, the receiver starts the splash screen, which carries the push on
        // to home.
        PushRecieverActivity receiver = tapPush("jalvetix://attr?id=273");
        SplashActivity splash = follow(waitForStarted(receiver, SplashActivity.class));
        // The answer must use the splash's own request code, or its permission callback would not
        // recognise it.
        int request = shadowOf(splash).getLastRequestedPermission().requestCode;
        // -1 is PERMISSION_DENIED, so the test also shows a refused location permission does not
        // stop the push from reaching its category.
        splash.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { -1 });
        HomeActivity home = follow(waitForStarted(splash, HomeActivity.class));
        Intent category = waitForStarted(home, DetalleCategoriaActivity.class);
        assertEquals("273", ((Category) category.getSerializableExtra("category")).getId());
    }

    @Test
    public void eachLinkFormOpensItsContent() throws Exception {
        // Logged in, because the coupon, voucher and referral links open nothing without a login,
        // as the next test shows.
        HomeActivity home = homeLoggedIn();

        // With subid, the category is opened with that subcategory set to open inside it.
        openLink("jalvetix://attr?id=137&subid=1372");
        Category category = (Category) waitForStarted(home, DetalleCategoriaActivity.class).getSerializableExtra("category");
        assertEquals("137", category.getId());
        assertEquals("1372", category.getOpenSubcategoryPush().getId());

        // The p host picks a screen by id: coupons or vouchers.
        openLink("jalvetix://p?id=coupons");
        waitForStarted(home, CuponesActivity.class);
        openLink("jalvetix://p?id=vouchers");
        waitForStarted(home, ChequesActivity.class);

        // The q host starts a search with the id as its text.
        openLink("jalvetix://q?id=pizza");
        assertEquals("pizza", waitForStarted(home, BuscadorActivity.class).getStringExtra("searchText"));

        // The ref host maps fb to index 1 and agenda to index 0 on the friend picker.
        openLink("jalvetix://ref?id=fb");
        assertEquals(1, waitForStarted(home, SeleccionaunamigoActivity.class).getIntExtra("index", -1));
        openLink("jalvetix://ref?id=agenda");
        assertEquals(0, waitForStarted(home, SeleccionaunamigoActivity.class).getIntExtra("index", -1));
    }

    @Test
    public void unknownLinksAndAccountLinksWithoutLoginOpenNothing() throws Exception {
        // Not logged in here, so account links behave as unknown ones.
        HomeActivity home = homeInMadrid();
        // An unknown host, a token request and a coupon link without a login: each must finish the
        // receiver, start nothing and leave the pushTag preference unset.
        for (String url : new String[] { "jalvetix://nada?id=1", "jalvetix://asktoken", "jalvetix://p?id=coupons" }) {
            PushRecieverActivity receiver = openLink(url);
            settle();
            assertTrue(url, receiver.isFinishing());
            assertNull(url, shadowOf(home).getNextStartedActivity());
            assertNull(url, prefs().getString("pushTag", null));
        }
        // A referral link without a login shows the contacts alert instead of opening the friend
        // picker.
        openLink("jalvetix://ref?id=fb");
        assertEquals(home.getString(R.string.menu_labelContactsAlertbody), alertMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // J38
    @Test
    public void pushedPromoCodeIsAppliedAtTheNextCheckout() throws Exception {
        HomeActivity home = homeInMadrid();
        // The expiration's space is URL-encoded as %20 inside the link's query.
        tapPush("jalvetix://promocode?code=BIENVENIDA5&expiration=2099-12-31%2023:59:59&value=5&min=0");
        // The promo code link is passed from the receiver to home, which starts
        // PromoCodeReceiverActivity; that activity only stores the code and finishes.
        PromoCodeReceiverActivity receiver = follow(waitForStarted(home, PromoCodeReceiverActivity.class));
        assertTrue(receiver.isFinishing());

        // The checkout is for a different deal, so the stored code is shown applied at whichever
        // checkout comes next.
        CompraActivity compra = checkout("JVX-1001");
        waitUntil("the promo code", () -> isShown(compra.findViewById(R.id.chequeslayoutlayout)));
        assertEquals("BIENVENIDA5", ((TextView) compra.findViewById(R.id.editText1)).getText().toString());
        // The discount line shows the code's value of 5 as a negative amount.
        assertTrue(((TextView) compra.findViewById(R.id.chequesvalue)).getText().toString().startsWith("-5"));
    }

    // J39
    @Test
    public void tagManagerActionsRun() throws Exception {
        HomeActivity home = homeInMadrid();
        // The Tag Manager container is taken from the app's holder singleton, the same one the
        // app's functions are registered with.
        Container container = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) app).getContainer();

        // Each call is one string naming the function, then a quoted title, then its argument; the
        // alert's message is that last part, as the assertion shows.
        container.fireFunctionCall("function alert\"Aviso\"Hoy, envío gratis", new HashMap<String, Object>());
        settle();
        assertEquals("Hoy, envío gratis", alertMessage());
        // Android shows an alert only on a running screen's window (its token).
        assertEquals(home.getWindow().getAttributes().token, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
        // Dismissed so later alert reads do not find this one as the latest.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        container.fireFunctionCall("function openUrl\"Invita\"http://localhost:18080/pages/invita.html", new HashMap<String, Object>());
        // openUrl starts its VIEW intent from the application context, so it is read from the
        // app's queue, not from home's.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:18080/pages/invita.html", web.getDataString());

        // applyPromocode keeps the code until a checkout opens, where it appears already filled
        // in.
        container.fireFunctionCall("function applyPromocode\"Promo\"BIENVENIDA5", new HashMap<String, Object>());
        CompraActivity compra = checkout("JVX-1001");
        waitUntil("the promo code", () -> isShown(compra.findViewById(R.id.chequeslayoutlayout)));
        assertEquals("BIENVENIDA5", ((TextView) compra.findViewById(R.id.editText1)).getText().toString());
    }

    // J40
    @Test
    public void mapMessageShowsItsMarkers() throws Exception {
        // Two markers whose midpoint the camera must centre on: latitude (40.4153 + 40.4300) / 2 =
        // 40.42265 and longitude (-3.7020 - 3.6880) / 2 = -3.695.
        SMMapMarker trattoria = new SMMapMarker();
        trattoria.latitude = 40.4153;
        trattoria.longitude = -3.7020;
        trattoria.title = "Trattoria Roma";
        trattoria.description = "Menú degustación italiano";
        SMMapMarker sushi = new SMMapMarker();
        sushi.latitude = 40.4300;
        sushi.longitude = -3.6880;
        sushi.title = "Sushi Zen";
        sushi.description = "2x1 en sushi";
        SMNotification message = new SMNotification();
        message.body = new SMMapMarker[] { trattoria, sushi };

        // The message reaches the map screen as the SDK's notification extra, as its own launcher
        // would pass it.
        SMMapActivity map = launch(SMMapActivity.class,
                new Intent(app, SMMapActivity.class).putExtra(MainActivity.EXTRA_NOTIFICATION, message));
        settle();
        GoogleMap googleMap = mapOf(map);
        List<Marker> markers = googleMap.getMarkers();
        assertEquals(2, markers.size());
        // Markers come back in the array's order, so index 0 is the trattoria and index 1 the
        // sushi place.
        assertEquals("Trattoria Roma", markers.get(0).getTitle());
        assertEquals("2x1 en sushi", markers.get(1).getSnippet());
        LatLng center = googleMap.getCameraPosition().target;
        assertEquals((40.4153 + 40.4300) / 2, center.latitude, 1e-6);
        assertEquals((-3.7020 - 3.6880) / 2, center.longitude, 1e-6);
        // The two points are close together, so the camera zooms in past level 12 to fit both.
        assertTrue(googleMap.getCameraPosition().zoom > 12);

        // A text message puts no marker on the map.
        SMNotification text = new SMNotification();
        // The body holds a plain string here instead of an array of markers.
        text.body = "Hola";
        SMMapActivity plain = launch(SMMapActivity.class,
                new Intent(app, SMMapActivity.class).putExtra(MainActivity.EXTRA_NOTIFICATION, text));
        settle();
        assertEquals(0, mapOf(plain).getMarkers().size());
    }

    @Test
    public void aMapMessageWithoutMarkersOpensItsMap() throws Exception {
        SMNotification message = new SMNotification();
        // An empty marker array still opens the map, just with nothing on it.
        message.body = new SMMapMarker[0];
        SMMapActivity map = launch(SMMapActivity.class,
                new Intent(app, SMMapActivity.class).putExtra(MainActivity.EXTRA_NOTIFICATION, message));
        settle();
        assertEquals(0, mapOf(map).getMarkers().size());
    }

    private static GoogleMap mapOf(SMMapActivity activity) {
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals; the value is read right after getMapAsync returns, so it is
        // set only if the callback has already run by then.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(com.melvarel.sdk.R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }
}
