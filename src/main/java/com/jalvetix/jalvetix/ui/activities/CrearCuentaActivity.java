/*
 * Hosts the registration form. onCreate sets up the toolbar and, on first creation only, places a
 * RegisterFragment in the layout's container; Up and Back both just close the screen with a
 * slide-out.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.fragments.RegisterFragment;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;

public class CrearCuentaActivity extends MyFragmentActivityExtended {

    // CUADRO DE TEXTO NOMBRE
    RobotoEditText name;
    // APELLIDOS
    RobotoEditText lastname;
    // EMAIL
    RobotoEditText email;
    // CONTRASEÑA
    RobotoEditText pass;
    // REPETIR CONTRASEÑA
    RobotoEditText repetirPass;

    // BOTON BACK
    ImageButton back;

    // TEXTO ACEPTAR CONDICIONES
    RobotoTextView aceptotxt;

    boolean compra;

    /**
     * CHECKBOX ACEPTAR CONDICIONES
     */
    RobotoCheckBox acepto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_activity_layout);
        Toolbar tb = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(tb);

        // AÑADIMOS EL FRAGMENT DE REGISTRO
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is placed in registerFragmentLayout, which must exist in
        // registro_activity_layout. A recreated activity keeps the one it restores.
        if (savedInstanceState == null)
            fragmentTransaction.add(R.id.registerFragmentLayout,
                    RegisterFragment.newInstance(true)).commit();
        // The title comes from the menu_labelExpress string.
        configureActionBar(getResources().getString(R.string.menu_labelExpress), true, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            // Up goes through the same exit as Back.
            case android.R.id.home:
                // UP
                goBack();
                return true;

            default:
                return super.onOptionsItemSelected(menu);
        }
    }

    /**
     * Closes without setting a result. The pending transition is overridden after finish, so this
     * screen slides out to the right while the screen underneath uses the nothing animation.
     */
    private void goBack() {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
    }

    /**
     * Back is routed to goBack instead of the default handling, so it also gets the slide-out
     * animation.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }
}
