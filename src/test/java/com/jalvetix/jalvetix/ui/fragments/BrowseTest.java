/*
 * Drives the app's browsing screens under Robolectric and checks what each screen lists and which
 * screen and extras a tap starts. Most tests reach the "Cocina italiana" deals list through
 * italian(), which goes from Home through the Restaurantes tile to its first subcategory. They
 * read the list back through ids(), so assertions compare product ids in list order. Deals arrive
 * asynchronously and in two pages, so sort() and filter() first wait for pending requests and then
 * wait for the list to change. Map tests need the PlayServicesInstalled shadow so the map screen
 * finds Google Play services available.
 */
package com.jalvetix.jalvetix.ui.fragments;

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
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.AllCategoriesActivity;
import com.jalvetix.jalvetix.ui.activities.BuscadorActivity;
import com.jalvetix.jalvetix.ui.activities.DealsActivity;
import com.jalvetix.jalvetix.ui.activities.DealsMapActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.GrpDealsCallBack;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing: a category, all categories, a subcategory's deals, search and deals on a map. */
public class BrowseTest extends AppTest {

    /** Deals of Madrid's "Cocina italiana" (2731) in the editors' order (page 1: six, page 2: two). */
    private static final List<String> ITALIAN = Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008");

    /**
     * Home's first tile opens a category screen with six top deals and three subcategory rows, and
     * tapping a top deal opens it alone. The second row carries 2732, and the last row, "Todas las
     * ofertas", carries the parent category's own id 273 rather than a subcategory's.
     */
    @Test
    public void aHomeTileOpensTheCategoryWithItsTopDealsAndSubcategories() throws Exception {
        HomeActivity home = homeInMadrid();
        click(home.findViewById(R.id.homeCategoria1));
        DetalleCategoriaActivity restaurantes = follow(waitForStarted(home, DetalleCategoriaActivity.class));
        RecyclerView top = (RecyclerView) restaurantes.findViewById(R.id.categoryMasVendidasViewPager);
        // The adapter is set once the top deals arrive, and the child count makes sure at least
        // one card is laid out, since top.getChildAt(0) is clicked below.
        waitUntil("the top deals", () -> top.getAdapter() != null && top.getChildCount() > 0);

        assertEquals("Restaurantes", text(restaurantes, R.id.home_navbar_title));
        assertEquals(6, top.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Cocina italiana", "Cocina japonesa", "Todas las ofertas de Restaurantes"),
                rows(restaurantes.findViewById(R.id.categorySubCategoriesLayout)));

        click(top.getChildAt(0));
        Intent deal = waitForStarted(restaurantes, DetalleDealActivity.class);
        assertTrue(deal.getBooleanExtra("onlydeal", false));
        assertEquals("1001", deal.getStringExtra("selectedDeal"));

        ViewGroup subcategories = (ViewGroup) restaurantes.findViewById(R.id.categorySubCategoriesLayout);
        click(subcategories.getChildAt(1));
        assertEquals("2732", ((Category) waitForStarted(restaurantes, DealsActivity.class).getSerializableExtra("category")).getId());
        click(subcategories.getChildAt(2));
        assertEquals("273", ((Category) waitForStarted(restaurantes, DealsActivity.class).getSerializableExtra("category")).getId());
    }

    /**
     * A category chosen in the drawer replaces the fragment in Home's content_frame instead of
     * starting an activity. The drawer child at index 1 is expected to be "Salud y belleza", whose
     * last row lists its two deals, 1021 and 1022.
     */
    @Test
    public void aDrawerCategoryOpensInTheHome() throws Exception {
        HomeActivity home = homeInMadrid();
        ViewGroup drawer = (ViewGroup) home.findViewById(R.id.menuCategoriesLayout);
        click(drawer.getChildAt(1));
        // Idling the main looper for 200 ms of virtual time lets work posted with a delay run
        // before the fragment manager is queried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetalleCategoryFragment);
        assertEquals("Salud y belleza", text(home, R.id.home_navbar_title));
        ViewGroup subcategories = (ViewGroup) home.findViewById(R.id.categorySubCategoriesLayout);
        assertEquals(Arrays.asList("Masajes", "Peluqueria", "Todas las ofertas de Salud y belleza"), rows(subcategories));
        click(subcategories.getChildAt(2));
        DealsActivity all = follow(waitForStarted(home, DealsActivity.class));
        waitUntil("the deals", () -> ids(all).size() == 2);
        assertEquals(Arrays.asList("1021", "1022"), ids(all));
    }

    /**
     * All categories lists the six categories in order. The row at index 4 is "Viajes", which
     * opens its own category screen with three rows.
     */
    @Test
    public void allCategoriesListsEveryCategoryAndOpensOne() throws Exception {
        HomeActivity home = homeInMadrid();
        click(home.findViewById(R.id.homeMasCategoriasLayout));
        AllCategoriesActivity all = follow(waitForStarted(home, AllCategoriesActivity.class));
        settle();

        assertEquals(Arrays.asList("Restaurantes", "Salud y belleza", "Ocio", "Cursos", "Viajes", "Shopping"),
                rows(all.findViewById(R.id.categorySubCategoriesLayout)));
        click(((ViewGroup) all.findViewById(R.id.categorySubCategoriesLayout)).getChildAt(4));
        DetalleCategoriaActivity viajes = follow(waitForStarted(all, DetalleCategoriaActivity.class));
        settle();
        assertEquals("Viajes", text(viajes, R.id.home_navbar_title));
        assertEquals(Arrays.asList("Hoteles", "Escapadas", "Todas las ofertas de Viajes"),
                rows(viajes.findViewById(R.id.categorySubCategoriesLayout)));
    }

    /**
     * Both pages, six deals and then two, must join into one list in the editors' order, and a row
     * must open its deal alone.
     */
    @Test
    public void aSubcategoryListsItsDealsPageAfterPage() throws Exception {
        DealsActivity italian = italian();
        // The first page holds six; the list asks for the next as it nears its end, until one is empty.
        waitUntil("both pages", () -> ids(italian).size() == 8);
        settle();
        assertEquals(ITALIAN, ids(italian));
        assertEquals("Cocina italiana", text(italian, R.id.home_navbar_title));

        ListView list = (ListView) italian.findViewById(R.id.dealsList);
        // getView(4, null, list) builds a fresh row for adapter position 4, so no scrolling or
        // layout is needed. The fifth id of ITALIAN is 1005, which the started intent must carry.
        click(list.getAdapter().getView(4, null, list).findViewById(R.id.cellDealLayout));
        Intent deal = waitForStarted(italian, DetalleDealActivity.class);
        assertTrue(deal.getBooleanExtra("onlydeal", false));
        assertEquals("1005", deal.getStringExtra("selectedDeal"));
    }

    /**
     * Sorts the same eight deals five ways, and each expected order is the full list after both
     * pages have loaded again. The last option gives back the editors' order, ITALIAN. A location
     * is set first because the distance option is hidden without one.
     */
    @Test
    public void eachSortOrdersTheList() throws Exception {
        // The device knows where it is: Calle de Atocha, where the ice-cream tasting (1007) is.
        DealsActivity italian = italian(location(40.412, -3.701));
        waitUntil("both pages", () -> ids(italian).size() == 8);

        sort(italian, R.id.orderNovedadesLayout);
        assertEquals(Arrays.asList("1007", "1004", "1005", "1003", "1008", "1002", "1001", "1006"), ids(italian));
        sort(italian, R.id.orderPriceLayout);
        assertEquals(Arrays.asList("1007", "1006", "1004", "1002", "1008", "1003", "1001", "1005"), ids(italian));
        sort(italian, R.id.orderRatingLayout);
        assertEquals(Arrays.asList("1005", "1001", "1007", "1008", "1002", "1006", "1003", "1004"), ids(italian));
        // Nearest first; the kit sent home (1003) has no place and comes last.
        sort(italian, R.id.orderDistanceLayout);
        assertEquals(Arrays.asList("1007", "1005", "1001", "1002", "1006", "1004", "1008", "1003"), ids(italian));
        sort(italian, R.id.orderJalvetixLayout);
        assertEquals(ITALIAN, ids(italian));
    }

    /**
     * With no location given, AppConfig has none, and the order dialog must hide the distance
     * option.
     */
    @Test
    public void theDistanceSortNeedsALocation() throws Exception {
        DealsActivity italian = italian();
        waitUntil("both pages", () -> ids(italian).size() == 8);
        click(italian.findViewById(R.id.dealsOptionsOrderLayout));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.orderDistanceLayout).getVisibility());
    }

    @Test
    public void filtersNarrowTheListByPriceDiscountAndDistance() throws Exception {
        DealsActivity italian = italian(location(40.412, -3.701));
        waitUntil("both pages", () -> ids(italian).size() == 8);

        // Only the price range is set, from 15 to 25. Empty strings leave the other criteria
        // blank, and four of the eight deals remain.
        filter(italian, "15", "25", "", "", "");
        assertEquals(Arrays.asList("1002", "1003", "1004", "1008"), ids(italian));
        // The dialog shows the filter in force; "Restablecer" lists everything again.
        click(italian.findViewById(R.id.dealsOptionsFilterLayout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("15", ((EditText) dialog.findViewById(R.id.filterPriceMin)).getText().toString());
        click(dialog.findViewById(R.id.filterRestablecer));
        waitUntil("everything", () -> ids(italian).size() == 8);

        // This call starts from all eight deals after Restablecer. Discount 45 to 60 leaves three,
        // so the wait in filter() ends once the list differs from the eight.
        filter(italian, "", "", "45", "60", "");
        assertEquals(Arrays.asList("1001", "1002", "1004"), ids(italian));
        // Within a kilometre of where the device is.
        filter(italian, "", "", "", "", "1");
        assertEquals(Arrays.asList("1001", "1002", "1005", "1006", "1007"), ids(italian));
    }

    /**
     * Reads the parsed model from the DealsList singleton, not from the screen. The second option
     * of 1005's first option group must keep its title, price "5", sku and type, all as strings.
     */
    @Test
    public void aListedDealKeepsThePriceSkuAndTypeOfItsOptions() throws Exception {
        DealsActivity italian = italian();
        waitUntil("the dinner", () -> ids(italian).contains("1005"));
        DefinitionMultiOption fish = DealsList.getInstance().getDealById("1005").getMultiOptions().get(0).getOptions().get(1);
        assertEquals(Arrays.asList("Pescado", "5", "JVX-1005-P", "unique"),
                Arrays.asList(fish.getTitle(), fish.getPrice(), fish.getSku(), fish.getType()));
    }

    @Test
    public void aDealsRequestWithoutNetworkReportsOneError() throws Exception {
        chooseMadrid();
        backend.stop();
        // The callback is an anonymous class and captured locals must be effectively final, so a
        // one-element array serves as a counter it can change.
        int[] errors = { 0 };
        WSManager.getInstance().getSearchDeals(app, "10", "pizza", new GrpDealsCallBack() {
            public void onSucces(List<Deal> offers) {
            }

            public void onError(Exception error) {
                errors[0]++;
            }
        });
        waitUntil("the error", () -> errors[0] > 0);
        // settle() after the first error gives any second callback time to arrive, so the count
        // must then be exactly 1.
        settle();
        assertEquals(1, errors[0]);
    }

    /**
     * A search from Home opens the search screen with the animation extra set to false. "Pizza"
     * matches 1002 and 1008, and "pasta " matches three deals, including 1042.
     */
    @Test
    public void searchListsMatchingDealsAndKeepsPastSearches() throws Exception {
        HomeActivity home = homeInMadrid();
        click(home.findViewById(R.id.homeSearchEdit));
        Intent open = waitForStarted(home, BuscadorActivity.class);
        assertFalse(open.getBooleanExtra("animation", true));
        BuscadorActivity search = follow(open);
        DealsActivity pizza = search(search, "Pizza");
        waitUntil("the results", () -> ids(pizza).size() == 2);
        assertEquals(Arrays.asList("1002", "1008"), ids(pizza));

        search = follow(new Intent(app, BuscadorActivity.class));
        DealsActivity pasta = search(search, "pasta ");
        waitUntil("the results", () -> ids(pasta).size() == 3);
        assertEquals(Arrays.asList("1001", "1042", "1003"), ids(pasta));

        // A later search screen suggests past searches, the latest first; a tap repeats one.
        BuscadorActivity again = follow(new Intent(app, BuscadorActivity.class));
        // Typing "P" lists two past searches, "pasta" and then "pizza". This shows that the typed
        // "Pizza" and "pasta " are kept lowercased and trimmed, latest first.
        type(again, R.id.homeSearchEdit, "P");
        ListView history = (ListView) again.findViewById(R.id.searchHistoryList);
        assertEquals(Arrays.asList("pasta", "pizza"), Arrays.asList(host.Screen.row(history, 0), host.Screen.row(history, 1)));
        // Row 1 is "pizza", so tapping it must start a results screen with that searchText.
        shadowOf(history).performItemClick(1);
        assertEquals("pizza", waitForStarted(again, DealsActivity.class).getStringExtra("searchText"));
    }

    @Test
    public void aSearchOfTwoCharactersOrLessIsNotMade() throws Exception {
        chooseMadrid();
        BuscadorActivity search = launch(BuscadorActivity.class, new Intent());
        EditText edit = (EditText) search.findViewById(R.id.homeSearchEdit);
        // None of these may start anything. " ab " has four characters, so its rejection shows the
        // text is trimmed before the length check, leaving "ab" at two.
        for (String text : new String[] { "ab", " ab ", "" }) {
            edit.setText(text);
            click(search.findViewById(R.id.homeSearchButton));
            assertNull(shadowOf(search).getNextStartedActivity());
        }
        edit.setText("abc");
        click(search.findViewById(R.id.homeSearchButton));
        assertEquals("abc", shadowOf(search).getNextStartedActivity().getStringExtra("searchText"));
        // Only the search made went to the history.
        edit.setText("");
        assertEquals(1, ((ListView) search.findViewById(R.id.searchHistoryList)).getCount());
    }

    /**
     * Search results bring a strip of their categories, headed by "Todas", and the clicks go to
     * each entry's searchCategoryText view. Cursos at index 2 narrows the three pasta results to
     * 1042, and Todas at index 0 brings all three back.
     */
    @Test
    public void theCategoriesOfTheResultsNarrowASearch() throws Exception {
        homeInMadrid();
        DealsActivity pasta = launch(DealsActivity.class, new Intent().putExtra("searchText", "pasta"));
        waitUntil("the results", () -> ids(pasta).size() == 3);
        ViewGroup strip = (ViewGroup) pasta.findViewById(R.id.dealsSearchCategoriesLayout);
        assertEquals(Arrays.asList("Todas", "Restaurantes", "Cursos"), rows(strip));

        click(strip.getChildAt(2).findViewById(R.id.searchCategoryText));
        waitUntil("the courses", () -> ids(pasta).size() == 1);
        assertEquals(Arrays.asList("1042"), ids(pasta));
        click(strip.getChildAt(0).findViewById(R.id.searchCategoryText));
        waitUntil("all again", () -> ids(pasta).size() == 3);
    }

    /**
     * instrumentedPackages lets Robolectric instrument com.google.android.gms.common, so the
     * PlayServicesInstalled shadow replaces the availability check there. The map button sends
     * both loaded pages to the map screen.
     */
    @Test
    @Config(shadows = PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void theMapShowsTheLocatedDealsAndOpensOne() throws Exception {
        DealsActivity italian = italian();
        waitUntil("both pages", () -> ids(italian).size() == 8);
        click(italian.findViewById(R.id.dealsOptionsMapLayout));
        DealsMapActivity map = follow(waitForStarted(italian, DealsMapActivity.class));
        settle();

        // Zoomed in, each located deal of both pages has its own marker; the kit sent home (1003)
        // has no place on the map.
        GoogleMap googleMap = ((MapView) map.findViewById(R.id.mapFragment)).getMap();
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        // Seven markers means the eight deals of both pages less 1003.
        waitUntil("a marker each", () -> googleMap.getMarkers().size() == 7);
        Marker brunch = null;
        for (Marker m : googleMap.getMarkers()) {
            // The brunch marker is picked by its exact latitude, 40.425. If no marker matches,
            // brunch stays null for the clicks below.
            if (m.getPosition().latitude == 40.425) {
                brunch = m;
            }
        }
        // The marker click must return false, and the info window must then show the brunch's
        // title.
        assertFalse(googleMap.clickMarker(brunch));
        assertEquals("Brunch italiano para dos",
                ((TextView) googleMap.getInfoWindow().findViewById(R.id.titlealerta)).getText().toString());
        // Tapping the info window opens 1004 alone.
        googleMap.clickInfoWindow(brunch);
        Intent deal = waitForStarted(map, DetalleDealActivity.class);
        assertEquals("1004", deal.getStringExtra("selectedDeal"));
        assertTrue(deal.getBooleanExtra("onlydeal", false));

        // The back bar returns to the list.
        click(map.findViewById(R.id.mapsBackLayout));
        // The back bar finishes the map activity, which leaves the list screen beneath it.
        assertTrue(map.isFinishing());
    }

    @Test
    public void aDealWithAHiddenPriceShowsNoOldPriceOrDiscountInTheList() throws Exception {
        DealsActivity pasta = pasta();
        ListView list = (ListView) pasta.findViewById(R.id.dealsList);
        // Adapter positions count the header views first, so the deal's index in ids() is shifted
        // by getHeaderViewsCount() to reach the same row.
        int row = ids(pasta).indexOf("1001") + list.getHeaderViewsCount();
        ((Deal) list.getAdapter().getItem(row)).setHidePrice("1");
        // The Deal held by the adapter is changed in place and a new row is built from it, so the
        // hidden-price flag "1" must be read when the row is bound.
        View cell = list.getAdapter().getView(row, null, list);
        assertEquals(View.GONE, cell.findViewById(R.id.cellDealPricesOld).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.cellDealPricesDiscount).getVisibility());
    }

    /**
     * A search screen must hold exactly one DealsFragment after recreation. fragments() counts by
     * type, so a second one added on recreation would give 2.
     */
    @Test
    public void aRecreatedSearchShowsOneListOfItsResults() throws Exception {
        chooseMadrid();
        ActivityController<DealsActivity> controller = Robolectric.buildActivity(DealsActivity.class, new Intent().putExtra("searchText", "pasta")).setup();
        waitUntil("the results", () -> ids(controller.get()).size() == 3);
        controller.recreate();
        waitUntil("the results again", () -> ids(controller.get()).size() == 3);
        assertEquals(1, fragments(controller.get(), DealsFragment.class));
    }

    @Test
    @Config(shadows = PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void aRecreatedMapShowsItsDealsOnItsNewMap() throws Exception {
        // Collects the pasta search's Deal objects, skipping header rows, and passes them to the
        // map screen as a serializable "searchResult" list.
        ListView list = (ListView) pasta().findViewById(R.id.dealsList);
        ArrayList<Deal> deals = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            deals.add((Deal) list.getAdapter().getItem(i));
        }
        Intent intent = new Intent().putExtra("searchResult", deals);
        ActivityController<DealsMapActivity> controller = Robolectric.buildActivity(DealsMapActivity.class, intent).setup();
        settle();
        // After recreate there must be exactly one DealsMapFragment, and the markers must appear
        // on the map found in the recreated activity's view.
        controller.recreate();
        settle();
        assertEquals(1, fragments(controller.get(), DealsMapFragment.class));
        GoogleMap googleMap = ((MapView) controller.get().findViewById(R.id.mapFragment)).getMap();
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        // The pasta kit (1003) is sent home and has no place on the map.
        waitUntil("a marker each", () -> googleMap.getMarkers().size() == 2);

        // Restored after its process was gone, the map screen opens with the one fragment.
        Bundle state = new Bundle();
        // saving state into a Bundle and calling setup(state) on a fresh controller stands for a
        // restart after the process died. The same intent is reused, so the deals come from its
        // extras, and restoring must not add a second fragment.
        controller.saveInstanceState(state);
        DealsMapActivity restored = Robolectric.buildActivity(DealsMapActivity.class, intent).setup(state).get();
        assertEquals(1, fragments(restored, DealsMapFragment.class));
    }

    /**
     * The only result for "curso" is expected to have no place on the map, so the map button must
     * be GONE.
     */
    @Test
    public void theMapButtonShowsOnlyWithALocatedDeal() throws Exception {
        chooseMadrid();
        DealsActivity courses = launch(DealsActivity.class, new Intent().putExtra("searchText", "curso"));
        waitUntil("the results", () -> ids(courses).size() == 1);
        assertEquals(View.GONE, courses.findViewById(R.id.dealsOptionsMapLayout).getVisibility());
    }

    /**
     * Each category screen is brought up through relaunch() with the intent Home started. Its
     * categoryFrameLayout must then hold one child, so the restored list is not stacked with a new
     * one, and the Restaurantes rows must still read the same.
     */
    @Test
    public void recreatedCategoryScreensShowTheirRestoredListAlone() throws Exception {
        HomeActivity home = homeInMadrid();
        click(home.findViewById(R.id.homeCategoria1));
        DetalleCategoriaActivity detail = relaunch(DetalleCategoriaActivity.class, waitForStarted(home, DetalleCategoriaActivity.class));
        settle();
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.categoryFrameLayout)).getChildCount());
        assertEquals(Arrays.asList("Cocina italiana", "Cocina japonesa", "Todas las ofertas de Restaurantes"),
                rows(detail.findViewById(R.id.categorySubCategoriesLayout)));

        // Home is still there after the first case, so its "more categories" entry is tapped for
        // the second.
        click(home.findViewById(R.id.homeMasCategoriasLayout));
        AllCategoriesActivity all = relaunch(AllCategoriesActivity.class, waitForStarted(home, AllCategoriesActivity.class));
        settle();
        assertEquals(1, ((ViewGroup) all.findViewById(R.id.categoryFrameLayout)).getChildCount());
    }

    // ---- helpers ----

    /** The device has Google Play services, which the map needs. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesInstalled {
        /**
         * Returning SUCCESS on every call lets the map screen go ahead under Robolectric, where
         * Google Play services are not installed.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** A place the device's GPS reports once the app asks for it. */
    private Location location(double latitude, double longitude) {
        // Grants fine location and enables the GPS provider so the app's location request can
        // succeed. The Location is only returned here, and italian(here) delivers it with
        // simulateLocation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /**
     * Without a location the deals screen has none, which theDistanceSortNeedsALocation relies on.
     */
    private DealsActivity italian() throws Exception {
        return italian(null);
    }

    /** Home, the Restaurantes tile, then its "Cocina italiana". */
    private DealsActivity italian(Location here) throws Exception {
        HomeActivity home = homeInMadrid();
        // The location is delivered and awaited in AppConfig before the tile is tapped, so the
        // deals screen has it from the start, as distance sorting and filtering need.
        if (here != null) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            waitUntil("the location", () -> AppConfig.getInstance().getLocation() != null);
        }
        click(home.findViewById(R.id.homeCategoria1));
        DetalleCategoriaActivity restaurantes = follow(waitForStarted(home, DetalleCategoriaActivity.class));
        // Row 0 of the Restaurantes subcategories is "Cocina italiana".
        click(((ViewGroup) restaurantes.findViewById(R.id.categorySubCategoriesLayout)).getChildAt(0));
        return follow(waitForStarted(restaurantes, DealsActivity.class));
    }

    private static void sort(DealsActivity deals, int option) {
        // The user waits for the list to finish loading before changing its order.
        waitForRequests();
        click(deals.findViewById(R.id.dealsOptionsOrderLayout));
        // The option id is looked up in the order dialog just opened, which is the latest shown.
        click(ShadowDialog.getLatestDialog().findViewById(option));
        // The user scrolls down until the second page has come.
        ListView list = (ListView) deals.findViewById(R.id.dealsList);
        // The condition runs on each poll and scrolls to the last row each time, asking for the
        // next page until all eight deals of both pages are listed again.
        waitUntil("the sorted list", () -> {
            list.setSelection(list.getCount() - 1);
            return ids(deals).size() == 8;
        });
        settle();
    }

    /**
     * The five values go into the filter dialog in this order, and an empty string leaves that
     * field blank.
     */
    private static void filter(DealsActivity deals, String minPrice, String maxPrice, String minDiscount, String maxDiscount, String maxDistance) {
        waitForRequests();
        click(deals.findViewById(R.id.dealsOptionsFilterLayout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filterPriceMin)).setText(minPrice);
        ((EditText) dialog.findViewById(R.id.filterPriceMax)).setText(maxPrice);
        ((EditText) dialog.findViewById(R.id.filterDiscountMin)).setText(minDiscount);
        ((EditText) dialog.findViewById(R.id.filterDiscountMax)).setText(maxDiscount);
        ((EditText) dialog.findViewById(R.id.filterDistanceMax)).setText(maxDistance);
        // The wait ends only when the list is non-empty and differs from this snapshot. Each call
        // therefore needs a filter that changes the list and leaves at least one deal, or the wait
        // cannot succeed.
        List<String> before = ids(deals);
        click(dialog.findViewById(R.id.filterFiltrar));
        waitUntil("the filtered list", () -> !ids(deals).isEmpty() && !ids(deals).equals(before));
        settle();
    }

    /**
     * Types the text, taps the search button and follows the results screen the search starts.
     */
    private static DealsActivity search(BuscadorActivity search, String text) throws Exception {
        type(search, R.id.homeSearchEdit, text);
        click(search.findViewById(R.id.homeSearchButton));
        return follow(waitForStarted(search, DealsActivity.class));
    }

    /** Madrid's search for "pasta", once its three results show. */
    private DealsActivity pasta() {
        // Launches the results screen straight from its searchText extra, skipping the search
        // screen.
        chooseMadrid();
        DealsActivity pasta = launch(DealsActivity.class, new Intent().putExtra("searchText", "pasta"));
        waitUntil("the results", () -> ids(pasta).size() == 3);
        return pasta;
    }

    /** How many fragments of the type the screen holds. */
    private static int fragments(FragmentActivity screen, Class<?> type) {
        int n = 0;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Class.isInstance is false for null, so empty slots the fragment manager may hold are
            // not counted.
            n += type.isInstance(f) ? 1 : 0;
        }
        return n;
    }

    /** The product ids of the deals the list shows, in order. */
    private static List<String> ids(Activity deals) {
        ListView list = (ListView) deals.findViewById(R.id.dealsList);
        List<String> ids = new ArrayList<>();
        // The adapter is checked on every pass, so a list with no adapter yet gives an empty list,
        // which the waits treat as nothing loaded. Items that are not Deal objects, as header rows
        // may be, are skipped: one header and eight deals give eight ids.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Deal) {
                ids.add(((Deal) list.getAdapter().getItem(i)).getProductId());
            }
        }
        return ids;
    }

    /** The texts of a layout's rows. */
    private static List<String> rows(View layout) {
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) layout;
        // One entry per direct child, holding the first text found under it, or null when the
        // child holds no TextView.
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(firstText(group.getChildAt(i)));
        }
        return texts;
    }

    private static String firstText(View v) {
        // The search is depth-first in child order, so a row's label must be its first TextView.
        // An EditText counts too, since it extends TextView.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
