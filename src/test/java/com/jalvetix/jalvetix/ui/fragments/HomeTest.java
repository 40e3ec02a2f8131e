/*
 * Checks Home after a first run in which the user picks a city through StartTest: what Home shows
 * and opens, and where each banner leads. It checks how a visited category changes the best
 * sellers after the hourly categories refresh, how the drawer changes city, and how the location
 * settings reorder the cities. Other tests check that recreated screens and reused cards show
 * their own data, and that Home keeps a single categories listener. firstDeal() returns null until
 * a row of deals shows a card, so it serves as the condition for waits on asynchronous loads.
 */
package com.jalvetix.jalvetix.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.AllCategoriesActivity;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.BuscadorActivity;
import com.jalvetix.jalvetix.ui.activities.ConfigurarUbicacionActivity;
import com.jalvetix.jalvetix.ui.activities.DealsActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.ui.activities.StartTest;
import com.jalvetix.jalvetix.ui.adapters.LayoutAdapter;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DealPrice;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J3, J4 and J5: Home, the change of city from its drawer, and the location settings. */
public class HomeTest extends AppTest {

    /** J5. */
    @Test
    public void homeShowsCategoriesBestSellersTopRatedAndBannersAndOpensThem() throws Exception {
        // Home must show four category tiles, the same first deal in both best sellers and top
        // rated, and two banners per column. The first tile opens category 273, and a best-seller
        // card opens its deal alone.
        HomeActivity home = home("MADRID");
        assertEquals(Arrays.asList("Restaurantes", "Salud y belleza", "Ocio", "Cursos"), tiles(home));
        assertEquals("Las más vendidas", text(home, R.id.homeMasVendidosTitle));
        assertEquals("Entradas para el musical del año", firstDeal(home, R.id.homeVendidasViewPager));
        assertEquals("Entradas para el musical del año", firstDeal(home, R.id.homeVotadasViewPager));
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.homeEspecialBannersLeftLayout)).getChildCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.homeEspecialBannersRightLayout)).getChildCount());

        click(home.findViewById(R.id.homeCategoria1));
        assertEquals("273", category(waitForStarted(home, DetalleCategoriaActivity.class)).getId());
        click(home.findViewById(R.id.homeMasCategoriasLayout));
        waitForStarted(home, AllCategoriesActivity.class);
        click(((RecyclerView) home.findViewById(R.id.homeVendidasViewPager)).getChildAt(0));
        Intent deal = waitForStarted(home, DetalleDealActivity.class);
        assertTrue(deal.getBooleanExtra("onlydeal", false));
        // The title is looked up in the DealsList singleton by the selectedDeal extra, so Home
        // must have stored the deal there. toString() accepts the extra whatever its type.
        assertEquals("Entradas para el musical del año",
                DealsList.getInstance().getDealById(deal.getExtras().get("selectedDeal").toString()).getTitle());
        click(home.findViewById(R.id.homeSearchEdit));
        waitForStarted(home, BuscadorActivity.class);
    }

    @Test
    public void bannersOpenACategoryASubcategoryASearchOrAWebPage() throws Exception {
        // The banners lead to different kinds of target. The first on the left opens category 273
        // and the first on the right opens subcategory 1371 in a deal list. The second on the left
        // opens the search screen with searchText "escapada", and the second on the right opens an
        // ACTION_VIEW web page.
        HomeActivity home = home("MADRID");
        ViewGroup left = (ViewGroup) home.findViewById(R.id.homeEspecialBannersLeftLayout);
        ViewGroup right = (ViewGroup) home.findViewById(R.id.homeEspecialBannersRightLayout);
        click(left.getChildAt(0));
        assertEquals("273", category(waitForStarted(home, DetalleCategoriaActivity.class)).getId());
        click(right.getChildAt(0));
        assertEquals("1371", category(waitForStarted(home, DealsActivity.class)).getId());
        click(left.getChildAt(1));
        assertEquals("escapada", waitForStarted(home, BuscadorActivity.class).getStringExtra("searchText"));
        click(right.getChildAt(1));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:18080/pages/oferta-1001.html", page.getDataString());
    }

    @Test
    public void theFamilyAndSubcategoryVisitedShapeTheBestSellersAfterTheHourlyRefresh() throws Exception {
        HomeActivity home = home("MADRID");
        // The user opens Restaurantes, then Masajes.
        click(home.findViewById(R.id.homeCategoria1));
        follow(waitForStarted(home, DetalleCategoriaActivity.class));
        // The first banner on the right opens subcategory 1371, the visit to Masajes.
        click(((ViewGroup) home.findViewById(R.id.homeEspecialBannersRightLayout)).getChildAt(0));
        follow(waitForStarted(home, DealsActivity.class));

        // More than an hour later the app starts again, and Home refreshes the categories.
        SharedPreferences times = app.getSharedPreferences("update_times", Context.MODE_PRIVATE);
        // Moves the stored refresh time back one hour and one millisecond, so a stored 10,000,000
        // becomes 6,399,999, more than an hour before now. commit() writes synchronously, so the
        // launch below reads it.
        long anHourAgo = times.getLong("categories_10_update", 0) - 3600 * 1000L - 1;
        times.edit().putLong("categories_10_update", anHourAgo).commit();
        launch(HomeActivity.class, new Intent());
        // A stored time later than anHourAgo shows that the refresh ran and stored a new time.
        waitUntil("the categories' refresh", () -> times.getLong("categories_10_update", 0) > anHourAgo);

        // A newly launched Home must title its best sellers "Relacionadas con lo que has visto"
        // and lead with the 60-minute massage.
        HomeActivity again = launch(HomeActivity.class, new Intent());
        waitUntil("the best sellers", () -> firstDeal(again, R.id.homeVendidasViewPager) != null);
        assertEquals("Relacionadas con lo que has visto", text(again, R.id.homeMasVendidosTitle));
        assertEquals("Masaje relajante de 60 minutos", firstDeal(again, R.id.homeVendidasViewPager));
    }

    /** J3. */
    @Test
    public void changingTheCityFromTheDrawerReloadsHomeForIt() throws Exception {
        HomeActivity home = home("MADRID");
        openTheCitiesFromTheDrawer(home);
        ListView rows = (ListView) home.findViewById(R.id.llistaCiutats);
        assertEquals(StartTest.CITIES, StartTest.cityNames(rows));
        // The row is clicked at BARCELONA's index in the shown list, so the test does not depend
        // on the city order, and the accept button applies the choice.
        shadowOf(rows).performItemClick(StartTest.cityNames(rows).indexOf("BARCELONA"));
        click(home.findViewById(R.id.aceptar_ciudades));

        // Barcelona's top-rated deal leading marks the reload. Then storeId "11" must be saved and
        // the drawer header must read "Ofertas en Barcelona".
        waitUntil("Barcelona's top rated", () -> "Menú omakase para dos".equals(firstDeal(home, R.id.homeVotadasViewPager)));
        assertEquals("11", prefs().getString("storeId", ""));
        assertEquals("Ofertas en Barcelona", ((TextView) home.findViewById(R.id.seleccionatuciudadlayout)
                .findViewById(R.id.txmodificatuciudad)).getText().toString());
    }

    @Test
    public void aCityListLeftByARecreatedHomeIsNoLongerToldOfTheLocationSettings() throws Exception {
        chooseMadrid();
        // Home is recreated while its city list is open, and the location settings are then opened
        // and left. Leaving must still finish the settings screen after the Home that opened the
        // list is gone.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        waitUntil("the category tiles", () -> isShown(controller.get().findViewById(R.id.homeCategoria1)));
        openTheCitiesFromTheDrawer(controller.get());
        // Rotated on the city list, then its location settings opened and left.
        controller.recreate();
        settle();
        ConfigurarUbicacionActivity settings = launch(ConfigurarUbicacionActivity.class, new Intent());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    /** J4. */
    @Test
    public void locationSettingsSortTheCitiesByDistanceAndSwitchOffAutomaticLocation() throws Exception {
        // A first run 43 km from Madrid, the nearest city: the user picks it from the list.
        HomeActivity home = StartTest.chooseCity(StartTest.startAt(StartTest.ARANJUEZ), "MADRID");
        // Before the settings change, the drawer lists StartTest.CITIES in its default order.
        openTheCitiesFromTheDrawer(home);
        assertEquals(StartTest.CITIES, StartTest.cityNames((ListView) home.findViewById(R.id.llistaCiutats)));

        click(home.findViewById(R.id.cities_settings));
        ConfigurarUbicacionActivity settings = follow(waitForStarted(home, ConfigurarUbicacionActivity.class));
        CheckBox automatic = (CheckBox) settings.findViewById(R.id.utilizarcheckbox);
        // Automatic location is on after a first run that had a location. Unchecking it and
        // pressing the distance button must reorder the drawer list nearest first, with Madrid at
        // "43Km".
        assertTrue(automatic.isChecked());
        click(automatic);
        click(settings.findViewById(R.id.distancebuttoncity));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        ListView rows = (ListView) home.findViewById(R.id.llistaCiutats);
        assertEquals(Arrays.asList("MADRID", "VALENCIA", "SEVILLA", "BARCELONA"), StartTest.cityNames(rows));
        assertEquals("43Km", StartTest.text(StartTest.row(rows, 0), R.id.distancia));
        // Kept: the settings show them when opened again.
        settings = launch(ConfigurarUbicacionActivity.class, new Intent());
        // A newly launched settings screen must read the box back as unchecked, so the choice is
        // stored.
        assertFalse(((CheckBox) settings.findViewById(R.id.utilizarcheckbox)).isChecked());
    }

    @Test
    public void aDealWhoseLocationHasNoCoordinatesStillShows() throws Exception {
        // Replaces the backend's getDeals answer with one deal whose geoLocations entry has an
        // address but no coordinates, and that deal must still reach the best sellers.
        backend.addContext("/api/getDeals", ex -> {
            byte[] body = ("{\"status\":\"success\",\"response\":[{\"productId\":\"9001\",\"storeIds\":[\"10\"],"
                    + "\"mainAttribute\":\"273\",\"title\":\"Menú del día\",\"tradeName\":\"Casa Pepe\","
                    + "\"image\":\"http://localhost:18080/img/deals/1001.png\","
                    + "\"prices\":{\"price\":\"20\",\"discount\":\"50\",\"specialPrice\":\"10\"},"
                    + "\"geoLocations\":[{\"address\":\"Calle Mayor 1, Madrid\"}]}]}").getBytes(StandardCharsets.UTF_8);
            // sendResponseHeaders takes the body's byte length. This differs from the string's
            // char count because "Menú" holds a character that takes two bytes in UTF-8.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        HomeActivity home = homeInMadrid();
        waitUntil("the best sellers", () -> "Menú del día".equals(firstDeal(home, R.id.homeVendidasViewPager)));
    }

    @Test
    public void homeListensOnceForCategoriesAfterShowingAnotherSection() throws Exception {
        HomeActivity home = homeInMadrid();
        // Showing All categories and then going back brings Home's content back. One listener
        // afterwards means Home does not add another each time it shows again.
        home.selectItem(BaseHomeActivity.FragmentKeys.kAllCategories);
        settle();
        home.goBack();
        waitUntil("the category tiles again", () -> isShown(home.findViewById(R.id.homeCategoria1)));
        assertEquals(1, home.getCategoriesListeners().size());
    }

    @Test
    public void aHomeDealCardShowsOnlyItsOwnDeal() throws Exception {
        chooseMadrid();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Deal menu = deal("Menú degustación", "60", "50", "29.9"), gift = deal("Regalo", "0", "", "");

        // A card bound to one deal, then to another without old price, discount or price.
        LayoutAdapter adapter = new LayoutAdapter(new ArrayList<>(Arrays.asList(menu, gift)), screen);
        // A FrameLayout serves as the parent for inflating the card. Binding position 0 and then
        // position 1 on the same holder is how a RecyclerView reuses one.
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        adapter.onBindViewHolder(card, 0);
        adapter.onBindViewHolder(card, 1);
        // The gift's price is "0" and its discount and special price are empty, so all three price
        // fields must be blank and none of the menu's values may stay on the reused card.
        for (int id : new int[] { R.id.homeDealFragmentOldPrice, R.id.homeDealFragmentDiscount, R.id.homeDealFragmentPrice }) {
            assertEquals("", ((TextView) card.itemView.findViewById(id)).getText().toString());
        }

        // A deal's card rebuilt by the system still shows its deal.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the fragment synchronously. On recreate the system rebuilds the fragment
        // without calling newInstance, so the menu's title must come back from what the fragment
        // saved.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HomeDealFragment.newInstance(menu)).commitNow();
        controller.recreate();
        View rebuilt = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("Menú degustación", ((TextView) rebuilt.findViewById(R.id.homeDealFragmentTitle)).getText().toString());
    }

    private static Deal deal(String title, String price, String discount, String specialPrice) {
        // A DealPrice is set first because the price setters are reached through getPrices().
        Deal deal = new Deal();
        deal.setTitle(title);
        deal.setPrices(new DealPrice());
        deal.getPrices().setPrice(price);
        deal.getPrices().setDiscount(discount);
        deal.getPrices().setSpecialPrice(specialPrice);
        return deal;
    }

    /** A first run without location where the user picks the city: Home shows it. */
    private static HomeActivity home(String city) throws Exception {
        HomeActivity home = StartTest.chooseCity(StartTest.startWithoutLocation(), city);
        // Home counts as ready once both rows of deals show a card and the first tile is shown, so
        // callers can read them at once.
        waitUntil("Home's deals", () -> firstDeal(home, R.id.homeVendidasViewPager) != null
                && firstDeal(home, R.id.homeVotadasViewPager) != null && isShown(home.findViewById(R.id.homeCategoria1)));
        return home;
    }

    private static void openTheCitiesFromTheDrawer(HomeActivity home) {
        click(home.findViewById(R.id.seleccionatuciudadlayout));
        // The drawer closes before the city list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The title of the first deal a row of deals shows, or null while it shows none. */
    private static String firstDeal(Activity home, int row) {
        RecyclerView deals = (RecyclerView) home.findViewById(row);
        // Returns null while the row is hidden or has no cards, so waits can poll it; otherwise
        // returns the title of child 0, the first card laid out.
        if (!isShown(deals) || deals.getChildCount() == 0) {
            return null;
        }
        return ((TextView) deals.getChildAt(0).findViewById(R.id.homeDealFragmentTitle)).getText().toString();
    }

    private static List<String> tiles(Activity home) {
        // The four tile labels, from the first tile to the fourth.
        return Arrays.asList(text(home, R.id.homeCategoria1Text), text(home, R.id.homeCategoria2Text),
                text(home, R.id.homeCategoria3Text), text(home, R.id.homeCategoria4Text));
    }

    private static Category category(Intent intent) {
        // Returns null when the intent has no "category" extra, since casting null succeeds.
        return (Category) intent.getSerializableExtra("category");
    }
}
