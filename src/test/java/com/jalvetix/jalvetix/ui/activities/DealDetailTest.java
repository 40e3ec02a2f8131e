/*
 * Exercises the deal page under Robolectric: prices and buying, option groups that must be chosen,
 * multi-product deals, the image gallery and sharing, the map section and its enlarged map, and
 * paging through a city's flash deals. Most tests reach a page through open, which chooses Madrid,
 * runs a search in DealsActivity, waits for the deal's row by product id, taps it and waits for
 * the details with loaded. Option rows are found by walking two levels of the options layout and
 * keeping the children tagged with a DefinitionMultiOption; choose taps one by its title, and
 * shownOptions reads the visible ones. The flash-deals test changes deals held in the DealsList
 * singleton so that the pager shows them.
 */
package com.jalvetix.jalvetix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.DetalleDealFragment;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.DefinitionMultiOption;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.GalleryImage;
import com.jalvetix.jalvetix.webservice.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A deal's page (from a list's row) and its enlarged map. */
public class DealDetailTest extends AppTest {

    @Test
    public void aDealShowsItsPricesAndBuyGoesOnToCheckout() throws Exception {
        DetalleDealActivity pizza = open("pizza", "1002");
        assertEquals("Pizza artesana y tiramisú para dos", text(pizza, R.id.home_navbar_title));
        // The page shows the price with two decimals next to the old price and the discount.
        assertEquals("17.50€", text(pizza, R.id.deal_pricedetalle));
        assertEquals("35€", text(pizza, R.id.deal_oldpricedetalle));
        assertEquals("50%", text(pizza, R.id.deal_discountdetalle));

        // Buying starts checkout with the deal as a serializable extra named deal.
        click(pizza.findViewById(R.id.layoutcomprar));
        Deal bought = (Deal) waitForStarted(pizza, CompraActivity.class).getSerializableExtra("deal");
        assertEquals("1002", bought.getProductId());
    }

    @Test
    public void theOptionsMustBeChosenBeforeBuying() throws Exception {
        DetalleDealActivity dinner = open("romantica", "1005");
        // Surcharges are part of an option's text, and the wine's own choices are hidden until
        // wine is picked.
        assertEquals(Arrays.asList("Carne", "Pescado ( +5€ )", "Agua", "Con vino (3€ x unidad )"), shownOptions(dinner));

        // Buying before the options are chosen shows an alert and starts nothing.
        click(dinner.findViewById(R.id.layoutcomprar));
        assertEquals(app.getString(R.string.error_multioptionsNoSeleccionado),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(dinner).getNextStartedActivity());

        choose(dinner, "Pescado");
        choose(dinner, "Con vino");
        // The wine's own choice shows once wine is chosen.
        assertTrue(shownOptions(dinner).contains("Tinto"));
        choose(dinner, "Tinto");
        click(dinner.findViewById(R.id.layoutcomprar));
        Deal bought = (Deal) waitForStarted(dinner, CompraActivity.class).getSerializableExtra("deal");
        List<String> chosen = new ArrayList<>();
        for (DefinitionMultiOption d : bought.getSelectedDefinitions()) {
            chosen.add(d.getSku());
        }
        // The selected definitions come back in the order they were chosen.
        assertEquals(Arrays.asList("JVX-1005-P", "JVX-1005-V", "JVX-1005-VT"), chosen);
    }

    @Test
    public void aMultiProductDealListsItsProductsAndOpensOne() throws Exception {
        DetalleDealActivity menu = open("grupos", "1008");
        ListView products = (ListView) menu.findViewById(R.id.llistamulti);
        // Three products are listed; row 1 reads its title, old price, discount and price.
        assertEquals(3, products.getAdapter().getCount());
        assertEquals("Menú para 4 | 60€ | 43% | 34€", host.Screen.row(products, 1));

        shadowOf(products).performItemClick(1);
        Intent child = waitForStarted(menu, DetalleDealActivity.class);
        // The child page is opened with the product's id under selectedDeal.
        assertEquals("10082", child.getStringExtra("selectedDeal"));
        DetalleDealActivity forFour = follow(child);
        // The child page loads its own details, so it is waited for again.
        loaded();
        assertEquals("34€", text(forFour, R.id.deal_pricedetalle));
        click(forFour.findViewById(R.id.layoutcomprar));
        assertEquals("10082", ((Deal) waitForStarted(forFour, CompraActivity.class).getSerializableExtra("deal")).getProductId());
    }

    @Test
    public void theGalleryShowsTheDealsImagesAndShareSendsItsPage() throws Exception {
        DetalleDealActivity tasting = open("pasta", "1001");
        // Tapping the image opens the gallery with all three of the deal's images.
        click(tasting.findViewById(R.id.imatge));
        GalleryImage gallery = follow(waitForStarted(tasting, GalleryImage.class));
        assertEquals(3, ((Gallery) gallery.findViewById(R.id.detallegallery)).getAdapter().getCount());

        click(tasting.findViewById(R.id.sharecompartirbutton));
        // Sharing starts the send intent directly, without a chooser, so it is read straight from
        // the started activities.
        Intent share = shadowOf(tasting).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Mira esta oferta de Jalvetix: http://localhost:18080/pages/oferta-1001.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theMapSectionShowsTheDealsPlacesAndEnlarges() throws Exception {
        // Ramen in Madrid, also served in Barcelona.
        DetalleDealActivity ramen = open("ramen", "1012");
        // The map section fills in when its header is tapped; settle lets the map fragment finish.
        click(ramen.findViewById(R.id.mapaheaderlayout));
        settle();
        assertEquals("Calle de Huertas 5, Madrid\nCarrer de Muntaner 40, Barcelona", text(ramen, R.id.valueaddress));
        // The small map has one marker for each of the deal's two places.
        GoogleMap small = ((SupportMapFragment) ramen.getSupportFragmentManager().findFragmentById(R.id.mapDetall1)).getMap();
        assertEquals(2, small.getMarkers().size());

        // The enlarge button sits inside the activity's layoutmapadetalle view.
        click(ramen.layoutmapadetalle.findViewById(R.id.ampliarbutton));
        BigMapaActivity big = follow(waitForStarted(ramen, BigMapaActivity.class));
        settle();
        List<String> places = new ArrayList<>();
        for (Marker m : big.mapa.getMarkers()) {
            // Each marker is described by its snippet and its latitude.
            places.add(m.getSnippet() + "@" + m.getPosition().latitude);
        }
        assertEquals(Arrays.asList("1012@40.4145", "1012@41.387"), places);
        click(big.findViewById(R.id.closexmapa));
        assertTrue(big.isFinishing());
    }

    @Test
    public void aDealWithNoPlaceHasNoMapSection() throws Exception {
        DetalleDealActivity kit = open("pasta", "1003");
        // The kit has no place, so its map header is GONE, while the tasting, which has one, shows
        // it.
        assertEquals(View.GONE, kit.findViewById(R.id.mapaheaderlayout).getVisibility());
        DetalleDealActivity tasting = open("pasta", "1001");
        assertEquals(View.VISIBLE, tasting.findViewById(R.id.mapaheaderlayout).getVisibility());
    }

    @Test
    public void pagingThroughTheCitysFlashDealsShowsEachDealsPricesAndBuyButton() throws Exception {
        // Three of a search's deals as the city's flash deals, in this order.
        chooseMadrid();
        // The search fills DealsList, from which flash then takes the deals.
        launch(DealsActivity.class, new Intent().putExtra("searchText", "para"));
        waitUntil("the results", () -> DealsList.getInstance().getDealById("1012") != null);
        // The three deals become Madrid flash deals in orders 1, 2 and 3, and each is then
        // altered: hidden price, not purchasable, no discount.
        Deal hidden = flash("1001", "1"), soldOut = flash("1002", "2"), noDiscount = flash("1012", "3");
        hidden.setHidePrice("1");
        soldOut.setPurchasable(false);
        noDiscount.getPrices().setDiscount(null);

        // An id that matches none opens the first deal.
        DetalleDealActivity page = launch(DetalleDealActivity.class, new Intent().putExtra("id", "none"));
        loaded();
        assertFalse(page.isFinishing());
        // With the price hidden, the discount is INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.deal_discountdetalle).getVisibility());

        // Moving the pager loads that page's deal, and loaded waits for it.
        page.vPager.setCurrentItem(1);
        loaded();
        assertEquals("50%", text(page, R.id.deal_discountdetalle));
        assertEquals(View.VISIBLE, page.findViewById(R.id.deal_discountdetalle).getVisibility());
        // A deal that cannot be bought shows Agotado, and its buy button starts nothing.
        assertEquals("Agotado", text(page, R.id.dealComprar));
        click(page.findViewById(R.id.layoutcomprar));
        assertNull(shadowOf(page).getNextStartedActivity());

        page.vPager.setCurrentItem(2);
        loaded();
        // A null discount leaves the discount text empty, while the buy button still works.
        assertEquals("", text(page, R.id.deal_discountdetalle));
        assertEquals("Comprar", text(page, R.id.dealComprar));
        click(page.findViewById(R.id.layoutcomprar));
        assertEquals("1012", ((Deal) waitForStarted(page, CompraActivity.class).getSerializableExtra("deal")).getProductId());

        // A new list gives the pager new pages.
        page.dfAdapter.setDeals(new ArrayList<>(Arrays.asList(noDiscount)));
        page.dfAdapter.notifyDataSetChanged();
        // The adapter builds its fragments from the list it holds, so after setDeals the first
        // page is the single deal given.
        assertSame(noDiscount, ((DetalleDealFragment) page.dfAdapter.getItem(0)).getCurrentDeal());
    }

    @Test
    public void changingAnOptionTwiceKeepsTheOtherOptionsChoice() throws Exception {
        DetalleDealActivity dinner = open("romantica", "1005");
        choose(dinner, "Carne");
        choose(dinner, "Agua");
        choose(dinner, "Pescado");
        choose(dinner, "Carne");
        List<String> chosen = new ArrayList<>();
        for (DefinitionMultiOption d : AppConfig.getInstance().getSelectedOptions()) {
            chosen.add(d.getSku());
        }
        // Choosing Carne again replaces Pescado in its group and keeps Agua from the other group;
        // the selection is kept in AppConfig.
        assertEquals(Arrays.asList("JVX-1005-C", "JVX-1005-A"), chosen);
    }

    @Test
    public void aDealPageKeepsItsScreenWhenAnotherOpensAndShowsItsWholeDescription() throws Exception {
        DetalleDealActivity pizza = open("pizza", "1002");
        // Opening a second deal page must not take over the first page's fragments.
        open("pasta", "1001");
        assertSame(pizza, ((DetalleDealFragment) pizza.dfAdapter.getItem(0)).getDealActivity());

        // The description's "#"s (colours, accented letters) don't cut the page short.
        WebView description = (WebView) pizza.findViewById(R.id.description);
        // The WebView must get the whole description up to the closing body tag, with ú written as
        // an entity.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.endsWith("<body>Pizza y tiramis&#250;</body>"));
    }

    /** The deal that a list loaded, made one of Madrid's flash deals, shown in the given order. */
    private static Deal flash(String productId, String order) {
        // Changes the deal held in DealsList in place, so the pages read the altered deal.
        Deal deal = DealsList.getInstance().getDealById(productId);
        deal.setVisibility(DealsList.FLASH_DEALS_TYPE);
        deal.setNivellDetall(DealsList.STATUSFULL);
        deal.setOriginalStoreId("10");
        deal.setOrderSort(order);
        return deal;
    }

    // ---- helpers ----

    /** The search results for the query (in Madrid), then a tap on the deal's row. */
    private DetalleDealActivity open(String query, String productId) throws Exception {
        chooseMadrid();
        DealsActivity results = launch(DealsActivity.class, new Intent().putExtra("searchText", query));
        ListView list = (ListView) results.findViewById(R.id.dealsList);
        // A one-element array lets the lambda hand back the row it finds.
        View[] row = new View[1];
        waitUntil("the deal's row", () -> {
            // The scan skips items that are not deals and matches on product id; a missing adapter
            // just means the results have not arrived yet.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Deal && ((Deal) item).getProductId().equals(productId)) {
                    // The tap goes to the cell's inner layout, built fresh with getView.
                    row[0] = list.getAdapter().getView(i, null, list).findViewById(R.id.cellDealLayout);
                    return true;
                }
            }
            return false;
        });
        click(row[0]);
        DetalleDealActivity deal = follow(waitForStarted(results, DetalleDealActivity.class));
        loaded();
        return deal;
    }

    /** The page asks for the deal's details a moment after it opens; waits until they are shown. */
    private static void loaded() {
        // The main looper is advanced 300 ms so the delayed details request is sent, then the test
        // waits for the requests and lets the views settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitForRequests();
        settle();
    }

    /** The option rows shown, by their text. */
    private static List<String> shownOptions(DetalleDealActivity deal) {
        List<String> shown = new ArrayList<>();
        for (View row : optionRows(deal)) {
            // Hidden rows, such as the wine's choices before wine is picked, are left out.
            if (row.isShown()) {
                shown.add(((TextView) row.findViewById(R.id.robotoopciontextochild)).getText().toString());
            }
        }
        return shown;
    }

    private static void choose(DetalleDealActivity deal, String title) {
        for (View row : optionRows(deal)) {
            // Rows are matched by their tag's title, not their shown text, so "Pescado" finds the
            // row shown as "Pescado ( +5€ )".
            if (((DefinitionMultiOption) row.getTag()).getTitle().equals(title)) {
                click(row);
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    private static List<View> optionRows(DetalleDealActivity deal) {
        List<View> rows = new ArrayList<>();
        ViewGroup groups = (ViewGroup) deal.findViewById(R.id.dinamiccontentlayoutOptions);
        assertNotNull(groups);
        // Each child of the options layout is one group; within it, only children tagged with a
        // DefinitionMultiOption are option rows, and other views are skipped.
        for (int g = 0; g < groups.getChildCount(); g++) {
            ViewGroup group = (ViewGroup) groups.getChildAt(g);
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getTag() instanceof DefinitionMultiOption) {
                    rows.add(group.getChildAt(i));
                }
            }
        }
        return rows;
    }
}
