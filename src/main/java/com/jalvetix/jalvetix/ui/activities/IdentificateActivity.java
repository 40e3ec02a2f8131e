/*
 * Hosts the login form. On first creation it adds a LoginFragment to the frame layout and shows a
 * toolbar action bar with a back arrow. An OK result for request code 1111 closes this screen with
 * result code 888 and a "result" extra of "ok". The home button and the back key both close
 * through goBack.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.LoginFragment;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;

public class IdentificateActivity extends MyFragmentActivityExtended {

    ImageButton back;
    RobotoEditText email, pass;
    RobotoTextView passwordolvidado;
    RobotoTextView registrateaqui;
    /**
     * When true, goBack sets a cancelled result with a "cancel" extra before closing.
     */
    boolean compra = false;
    boolean promo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.identificate_activity_layout);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(mToolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A recreated activity keeps the form it restores.
        if (savedInstanceState == null)
            fragmentTransaction.add(R.id.identificateFrameLayout, LoginFragment.newInstance(true, false)).commit();
        // Sets the action bar title to the login label, with the back arrow enabled.
        configureActionBar(getString(R.string.login_labelButton), true, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The caller must check for the custom code 888 here, not for RESULT_OK.
        if (requestCode == 1111) {
            if (resultCode == RESULT_OK) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "ok");
                setResult(888, returnIntent);
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Finishes with a slide-out-to-right transition; any result is set before finishing so the
     * caller receives it.
     */
    private void goBack() {

        if (compra) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "cancel");
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);

    }

    @Override
    public void onBackPressed() {

        // Sends the back key through goBack, so it behaves exactly like the home button.
        goBack();

    }
}
