/*
 * Hosts the search fragment, started with the "searchText" extra. On creation it finishes every
 * activity registered in AppConfig's open-activities list and then registers itself, so only this
 * screen is left on top of the rest. Back and the home arrow both hide the keyboard and finish.
 * The "animation" extra, which defaults to true, chooses between a slide-right exit and no
 * animation. onResume reports the view name "Search" to A4S.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.BuscadorFragment;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;

/**
 * Actividad del buscador. Muestra el fragment de búsqueda con el texto recibido en el intent.
 *
 */
public class BuscadorActivity extends MyFragmentActivityExtended {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buscador_activity_layout);

        setSupportActionBar((Toolbar) findViewById(R.id.homeNavbarLayout));

        //ActionBar setup
        configureActionBar(getString(R.string.home_searchLabel), true, null, null);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // getStringExtra returns null when the extra is absent, so newInstance may receive null.
        transaction.add(R.id.searchFrameLayout, BuscadorFragment.newInstance(getIntent().getStringExtra("searchText"))).commit();

        //Cerramos todas las activities que siguen abiertas sobre este punto
        for (Activity a : AppConfig.getInstance().getOpenActivities()) {
            a.finish();
        }
        // Added after the loop so this activity does not finish itself.
        AppConfig.getInstance().getOpenActivities().add(this);

    }

    private void goBack() {
        // Hides the keyboard using the content view's window token before finishing, so a keyboard
        // opened from the search field does not stay on screen.
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        finish();
        // Only an explicit false skips the animation; an absent extra gives the slide-right exit.
        if (!getIntent().getBooleanExtra("animation", true)) {
            overridePendingTransition(R.anim.nothing, R.anim.nothing);
        } else {
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }



    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        A4S.get(this).setView("Search");
    }
}
