package com.jalvetix.jalvetix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J1 and J2: the launcher finds the city (from the location, the saved one or the user's pick) and opens Home. */
public class StartTest extends AppTest {

    /** The cities of getStores, as the city list shows them by name. */
    public static final List<String> CITIES = Arrays.asList("BARCELONA", "MADRID", "SEVILLA", "VALENCIA");

    /** North Madrid, 3.9 km from its centre. */
    public static final double[] MADRID = { 40.45, -3.69 };
    public static final double[] BARCELONA = { 41.40, 2.17 };
    /** Aranjuez: 43 km from Madrid, no city within 10 km. */
    public static final double[] ARANJUEZ = { 40.0319, -3.6035 };

    /** J2: the first run without location; the user picks the city from the list. */
    @Test
    public void firstRunWithoutLocationSavesTheCityPickedFromTheList() throws Exception {
        SplashActivity splash = startWithoutLocation();
        Intent list = waitForStarted(splash, CiudadesActivity.class);
        assertTrue(list.getBooleanExtra("todas", false));
        CiudadesActivity cities = follow(list);
        // getStores' cities, kept in the database, without the national stores.
        assertEquals(CITIES, cityNames((ListView) cities.findViewById(R.id.llistaCiutats)));

        Intent home = pick(splash, list, cities, "MADRID");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("10", prefs().getString("storeId", ""));
        assertEquals("Madrid", prefs().getString("storeName", ""));
    }

    /** J1: the location finds a nearby city other than the saved one; the user picks it in the chooser. */
    @Test
    public void startNearAnotherCityThanTheSavedOneOffersTheNearbyCities() throws Exception {
        savedCity("11", "Barcelona", "41.3874", "2.1686", "es_bcn");
        SplashActivity splash = startAt(MADRID);
        Dialog chooser = waitForChooser();
        ListView rows = (ListView) chooser.findViewById(R.id.selecciona_list);
        // The nearby city with its distance, then the saved one, marked.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("MADRID", text(row(rows, 0), R.id.texte));
        assertEquals("3Km", text(row(rows, 0), R.id.distancia));
        assertFalse(((RadioButton) row(rows, 0).findViewById(R.id.radiobutton)).isChecked());
        assertEquals("BARCELONA", text(row(rows, 1), R.id.texte));
        assertEquals("503Km", text(row(rows, 1), R.id.distancia));
        assertTrue(((RadioButton) row(rows, 1).findViewById(R.id.radiobutton)).isChecked());

        shadowOf(rows).performItemClick(0);
        waitForStarted(splash, HomeActivity.class);
        assertFalse(chooser.isShowing());
        assertEquals("10", prefs().getString("storeId", ""));
    }

    @Test
    public void savedCityIsKeptWhenItIsTheNearbyOneOrInManualMode() throws Exception {
        savedCity("10", "Madrid", "40.4168", "-3.7038", "es_mad");
        SplashActivity splash = startAt(MADRID);
        waitForStarted(splash, HomeActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("10", prefs().getString("storeId", ""));

        // Automatic location switched off: Barcelona's location changes nothing.
        prefs().edit().putBoolean("utilizar", false).commit();
        splash = startAt(BARCELONA);
        waitForStarted(splash, HomeActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("10", prefs().getString("storeId", ""));
    }

    @Test
    public void backingOutOfTheFirstCityListAsksForACityAgainOnTheNextStart() throws Exception {
        assertEquals(CITIES, backOutOfTheCityList());
        assertEquals(CITIES, backOutOfTheCityList());
    }

    @Test
    public void firstRunNearACityOffersItAndTheCityPickedIsKeptWithoutLocation() throws Exception {
        SplashActivity splash = startAt(MADRID);
        ListView rows = (ListView) waitForChooser().findViewById(R.id.selecciona_list);
        assertEquals("MADRID", text(row(rows, 0), R.id.texte));
        shadowOf(rows).performItemClick(0);
        waitForStarted(splash, HomeActivity.class);

        // The next start without location keeps Madrid.
        splash = startWithoutLocation();
        waitForStarted(splash, HomeActivity.class);
        assertEquals("10", prefs().getString("storeId", ""));
    }

    @Test
    public void cachedCitiesServeWhenGetStoresAnswersNoneOrFails() throws Exception {
        assertEquals(CITIES, backOutOfTheCityList());

        // A day later getStores answers no city.
        aDayLater();
        backend.addContext("/api/getStores", exchange -> {
            byte[] body = "{\"status\":\"success\",\"response\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        assertEquals(CITIES, backOutOfTheCityList());

        // A day later still, the backend cannot be reached.
        aDayLater();
        backend.stop();
        assertEquals(CITIES, backOutOfTheCityList());
    }

    // ---- the start, as a device gives it ----

    /** The user grants the location permission, and the device's GPS gives a fix at the place. */
    public static SplashActivity startAt(double[] place) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        return splash;
    }

    /** The user refuses the location permission that the splash asks for. */
    public static SplashActivity startWithoutLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        int request = shadowOf(splash).getLastRequestedPermission().requestCode;
        splash.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        return splash;
    }

    /** The user picks the city in the list that the splash opened and accepts; Home opens. */
    public static HomeActivity chooseCity(SplashActivity splash, String city) throws Exception {
        Intent list = waitForStarted(splash, CiudadesActivity.class);
        return follow(pick(splash, list, (CiudadesActivity) follow(list), city));
    }

    private static Intent pick(SplashActivity splash, Intent list, CiudadesActivity cities, String city) {
        ListView rows = (ListView) cities.findViewById(R.id.llistaCiutats);
        shadowOf(rows).performItemClick(cityNames(rows).indexOf(city));
        click(cities.findViewById(R.id.aceptar_ciudades));
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        assertTrue(cities.isFinishing());
        shadowOf(splash).receiveResult(list, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        return waitForStarted(splash, HomeActivity.class);
    }

    /** A start without location that opens the city list, which the user leaves with Back: the app closes. */
    private List<String> backOutOfTheCityList() throws Exception {
        SplashActivity splash = startWithoutLocation();
        Intent list = waitForStarted(splash, CiudadesActivity.class);
        CiudadesActivity cities = follow(list);
        List<String> names = cityNames((ListView) cities.findViewById(R.id.llistaCiutats));
        cities.onBackPressed();
        shadowOf(splash).receiveResult(list, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertTrue(splash.isFinishing());
        return names;
    }

    /** The city names of a city list, in its order (its two trailing rows are blank). */
    public static List<String> cityNames(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = row(rows, i);
            if (row.getVisibility() == View.VISIBLE) {
                names.add(text(row, R.id.texte));
            }
        }
        return names;
    }

    public static View row(ListView rows, int i) {
        return rows.getAdapter().getView(i, null, rows);
    }

    public static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static Dialog waitForChooser() {
        waitUntil("the chooser of nearby cities", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** What an earlier run left saved: the city chosen then. */
    private void savedCity(String id, String name, String latitude, String longitude, String segment) {
        prefs().edit().putBoolean("firstTime", false).putString("storeId", id).putString("storeName", name)
                .putString("latitude", latitude).putString("longitude", longitude).putString("segmentcode", segment)
                .commit();
    }

    private void aDayLater() {
        SharedPreferences times = app.getSharedPreferences("update_times", Context.MODE_PRIVATE);
        times.edit().putLong("stores_update", times.getLong("stores_update", 0) - 25 * 3600 * 1000L).commit();
    }
}
