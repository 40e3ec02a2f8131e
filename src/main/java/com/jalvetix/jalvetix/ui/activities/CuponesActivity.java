/*
 * Shows the coupon list. onCreate sets the toolbar with the coupons title and, on first creation,
 * adds a CuponesFragment into the frame of the search layout; Up closes the screen with a
 * slide-out.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.CuponesFragment;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;

public class CuponesActivity extends MyFragmentActivityExtended {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the search screen layout, whose searchFrameLayout container holds the fragment.
        setContentView(R.layout.buscador_activity_layout);
        Toolbar tb = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(tb);
        configureActionBar(getResources().getString(R.string.coupons_title), true, null, null);

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.searchFrameLayout,
                    CuponesFragment.newInstance()).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // UP
                finish();
                // The transition is set after finish, so the screen slides out to the right while
                // the one underneath uses the nothing animation.
                overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
