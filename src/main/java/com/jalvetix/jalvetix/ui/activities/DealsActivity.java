/*
 * Lists deals in one of two modes chosen by the launching intent's extras. With "searchText", it
 * shows search results and pushes the search term and time to the A4S device info. Otherwise it
 * takes a "category" extra, records a category view, titles the bar with the category name and
 * menu, and shows that category's deals. In both modes the DealsFragment is committed immediately,
 * and the activity adds itself to AppConfig's open-activities list, removing itself in onDestroy.
 * Back and Up hide the keyboard and finish, with an exit animation that depends on the mode.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.fragments.DealsFragment;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.classes.EventId;
import sylefen.android.classes.ItemType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DealsActivity extends MyFragmentActivityExtended {

    /**
     * Non-null only in search mode; goBack and onResume use it to tell the two modes apart.
     */
    private String searchText = null;
    private ArrayList<Deal> deals;
    private Category mainCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buscador_activity_layout);
        Toolbar tb = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(tb);
        EturUtils etur = new EturUtils();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Extras must be present. The absence of searchText alone selects category mode, which
        // then needs a Category under "category".
        if (getIntent().getExtras().containsKey("searchText")) {
            searchText = getIntent().getExtras().getString("searchText");

            configureActionBar(getString(R.string.home_searchLabel), true, null, null);

            // replace with commitNow attaches the fragment synchronously, before onCreate returns,
            // and swaps out any fragment already in the frame.
            fragmentTransaction.replace(R.id.searchFrameLayout,
                    DealsFragment.newInstance(searchText, null)).commitNow();

            // Mandamos al Push el dato de la busqueda necesario
            Bundle bundle = new Bundle();
            bundle.putString("last_search", searchText);

            // The pattern k:m:s gives hours 1-24 and unpadded minutes and seconds, so 09:05:07 is
            // written as 9:5:7.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd k:m:s");
            bundle.putString("last_search_date", sf.format(new Date()));

            A4S.get(this).updateDeviceInfo(bundle);

        } else {
            // RECOGEMOS LA INFO
            mainCategory = (Category) getIntent().getExtras().get("category");

            // Emite una vista evento de la categoria
            etur.trackEvent(mainCategory.getId(), (MyApplication) getApplication(), getApplicationContext(), EventId.view, ItemType.category, 1);

            configureActionBar(mainCategory.getName(), true,
                    R.menu.actionbarmenu, null);

            final ImageView categoryIcon = (ImageView) findViewById(R.id.home_navbar_category_icon);
            // The category icon is shown only for a category with a non-empty subcategory list.
            // Its URL is the images base string, then the screen density name, then the category
            // id plus .png.
            if ((this.mainCategory.getSubCategories() != null) && (this.mainCategory.getSubCategories().size() > 0)) {
                GrpImageLoader.loadUrlOnImageView(categoryIcon,
                        getString(R.string.urlimagesdirectorio)
                                + "/"
                                + AppConfig.getInstance().getTypeDensityScreen(this)
                                + "/"
                                + this.mainCategory.getId()
                                + ".png", 0, this);
                categoryIcon.setVisibility(View.VISIBLE);
            }

            fragmentTransaction.replace(R.id.searchFrameLayout,
                    DealsFragment.newInstance(mainCategory)).commitNow();

        }
        // The activity stays in the shared list until onDestroy removes it.
        AppConfig.getInstance().getOpenActivities().add(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // UP
                goBack();
                return true;

            // The search action opens BuscadorActivity with the animation flag set and slides it
            // in from the right.
            case R.id.search:
                Intent intent = new Intent(DealsActivity.this, BuscadorActivity.class);
                intent.putExtra("animation", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goBack() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
        finish();
        // Search results close without animation, while a category list slides out to the right.
        if (searchText != null) {
            overridePendingTransition(R.anim.nothing, R.anim.nothing);
        } else {
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().getOpenActivities().remove(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.searchText != null) {
            // Each resume in search mode reports the SearchResults view to A4S.
            A4S.get(this).setView("SearchResults");
        }

    }
}
