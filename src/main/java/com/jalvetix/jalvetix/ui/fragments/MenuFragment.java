/*
 * Builds and wires a side navigation drawer's content. The menu shows a logged-in or logged-out
 * account section, chosen by whether AppConfig holds a user. It also shows fixed rows,
 * server-defined option rows from WSManager and one row per stored category. Most taps close the
 * drawer and, 150 ms later, ask the host activity to show a screen through MenuDrawerCallbacks;
 * others start an activity directly. The host must implement that interface and call setUp, which
 * alone assigns the DrawerLayout that the listeners close. A preference records the first drawer
 * open, so the drawer is opened automatically only once.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.ChequesActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.activities.MenuOptionWebViewActivity;
import com.jalvetix.jalvetix.ui.activities.NotificacionesActivity;
import com.jalvetix.jalvetix.ui.activities.SeleccionaunamigoActivity;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.util.model.SpecialSelection;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.melvarel.MelvarelController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawer fragment whose host activity is both its callback target and the owner of the
 * DrawerLayout passed to setUp.
 */
public class MenuFragment extends Fragment {

    /**
     * Key in the default SharedPreferences; once it holds true, setUp no longer opens the drawer
     * automatically.
     */
    public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Host activity as the callback interface, set in onAttach and cleared in onDetach; the
     * delayed selections check getActivity() before using it.
     */
    private MenuDrawerCallbacks mCallbacks;
    /**
     * Created in setUp, so onConfigurationChanged and the toggle handling depend on setUp having
     * run.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Assigned only in setUp; the row listeners call closeDrawer on it, so a tap before setUp
     * would fail.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Drawer panel view found in the activity by the id given to setUp; it is what openDrawer and
     * isDrawerOpen test.
     */
    private View mFragmentContainerView;

    /**
     * In-memory copy of the preference flag, flipped to true on the first open so the preference
     * is written once.
     */
    private boolean mUserLearnedDrawer;
    /**
     * True when the fragment is recreated from saved state, which suppresses the first-run
     * auto-open, for example after a rotation.
     */
    private boolean mFromSavedInstanceState;

    /**
     * Root of the inflated drawer layout; populateMenu, the two config methods and saveValesFile
     * all look views up through it, so they need onCreateView to have run.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read once at creation; a value of false lets setUp open the drawer automatically.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        // Only whether a bundle exists matters, since onSaveInstanceState adds nothing of its own.
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Fails at startup instead of at the first tap if the host cannot receive selections.
        if (!(getActivity() instanceof MenuDrawerCallbacks)) {
            throw new IllegalStateException("Activity must implements MenuDrawerCallbacks!!");
        }

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the root's XML layout parameters are not applied here.
        view = inflater.inflate(R.layout.fragment_menulateral, null);
        // A clickable root consumes taps on empty drawer space instead of letting them fall
        // through to the content behind it.
        view.setClickable(true);

        // The same rebuild runs again in onResume, so the first display is filled twice.
        populateMenu();



        return view;

    }

    /**
     * Rebuilds labels, login-dependent visibility and every listener from the current AppConfig
     * state. It runs from onCreateView, onResume and a logout, so it must stay safe to call
     * repeatedly on the same view.
     */
    public void populateMenu(){



        // Every label is reset from resources on each rebuild, so these are safe to repeat.
        RobotoTextView micuentaheader=(RobotoTextView) view.findViewById(R.id.titleheader1);
        micuentaheader.setText(getString(R.string.menu_headerAccount));

        RobotoTextView texaccede=(RobotoTextView) view.findViewById(R.id.texaccede);
        texaccede.setText(getString(R.string.login_title));

        RobotoTextView txcrea=(RobotoTextView) view.findViewById(R.id.txcreacuenta);
        txcrea.setText(getString(R.string.menu_labelExpress));

        RobotoTextView txnotificaciones=(RobotoTextView) view.findViewById(R.id.txnotificaciones);
        txnotificaciones.setText(getString(R.string.notifications_title));

        RobotoTextView texteinvita=(RobotoTextView) view.findViewById(R.id.texteinvita);
        texteinvita.setText(getString(R.string.menu_labelInvite));

        RobotoTextView agenda=(RobotoTextView) view.findViewById(R.id.agendatext);
        agenda.setText(getString(R.string.menu_labelContacts));


        // Default header text; with a user it becomes the menu_labelUserName text, a space, the
        // user's name and "!", for example a greeting followed by " Ana!".
        RobotoTextView micuentanologuedtitle=(RobotoTextView) view.findViewById(R.id.texusername);
        micuentanologuedtitle.setText(getString(R.string.menu_headerAccount));
        if (AppConfig.getInstance().getUser()!=null) {
            micuentanologuedtitle.setText(getString(R.string.menu_labelUserName)+" "+ AppConfig.getInstance().getUser().getName()+ "!");
        }


        RobotoTextView chequesdescuento=(RobotoTextView) view.findViewById(R.id.chequesdescuento);
        chequesdescuento.setText(getString(R.string.menu_labelChecks));

        RobotoTextView miscupones=(RobotoTextView) view.findViewById(R.id.miscuponestx);
        miscupones.setText(getString(R.string.coupons_title));





        // Exactly one of the two account containers is visible; currentView keeps the shown one so
        // the contact row below is bound inside it.
        LinearLayout micuentaLayout=(LinearLayout)view.findViewById(R.id.micuentalayout);
        LinearLayout micuentaloguedLayout= (LinearLayout)view.findViewById(R.id.micuentaloguedlayout);
        LinearLayout currentView;

        if (AppConfig.getInstance().getUser()==null) {
            micuentaLayout.setVisibility(View.VISIBLE);
            micuentaloguedLayout.setVisibility(View.GONE);
            currentView=micuentaLayout;
        }else {
            micuentaLayout.setVisibility(View.GONE);
            micuentaloguedLayout.setVisibility(View.VISIBLE);
            currentView=micuentaloguedLayout;
        }

        RelativeLayout identificateLayout = (RelativeLayout) view.findViewById(R.id.identificatelayout);
        RelativeLayout registrolayout = (RelativeLayout) view.findViewById(R.id.registrolayout);
        // Each account container has its own city row, so the one that gets the label and listener
        // follows the login state.
        RelativeLayout seleccionatuciudad ;
        if (AppConfig.getInstance().getUser()==null) {
            seleccionatuciudad = (RelativeLayout) view.findViewById(R.id.seleccionatuciudadlayout);
        }else{
            seleccionatuciudad = (RelativeLayout) view.findViewById(R.id.seleccionatuciudadloguedlayout);
        }
        RelativeLayout notificaciones = (RelativeLayout) view.findViewById(R.id.notificacionesMenuLayout);
        RelativeLayout miscuponesLayout = (RelativeLayout) view.findViewById(R.id.miscupones);
        RelativeLayout cheques =(RelativeLayout)view.findViewById(R.id.chequesregalo);
        RelativeLayout facebooklayout =(RelativeLayout)view.findViewById(R.id.facebooklayout);
        RelativeLayout agendalayout = (RelativeLayout)view.findViewById(R.id.agendalayout);
        // If isTincfacebook throws, the Facebook row keeps whatever visibility it already had.
        try {
            if (AppConfig.getInstance().isTincfacebook()){
                facebooklayout.setVisibility(View.VISIBLE);
            }else{
                facebooklayout.setVisibility(View.GONE);
            }
        }catch (Exception e){

        }

        LinearLayout whatsappcontainer = (LinearLayout)view.findViewById(R.id.whatsappshare);
        RelativeLayout whatsapplayout = (RelativeLayout)view.findViewById(R.id.whatsapplayout);





        //Cierre de sesion
        RelativeLayout close = (RelativeLayout)view.findViewById(R.id.usernamelayout);
        // Logout asks for confirmation in a non-cancelable dialog, so only the accept or cancel
        // button dismisses it.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppConfig.getInstance().trackEvent(v.getContext(), "menu_account_logout");

                AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                dialog.setMessage(getResources().getString(R.string.alert_exit));
                dialog.setCancelable(false);
                //insertar botones y acciones
                dialog.setPositiveButton(getResources().getString(R.string.alerta_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Melvarel
                        MelvarelController.getInstance().logout(getContext(), AppConfig.getInstance().getUser());
                        // The Melvarel logout above is handed the current user, so it must run
                        // before setUser(null) clears it.
                        view.findViewById(R.id.micuentalayout).setVisibility(View.VISIBLE);
                        // The containers are switched here, before populateMenu runs, so the
                        // logged-out section is visible at once.
                        view.findViewById(R.id.micuentaloguedlayout).setVisibility(View.GONE);
                        AppConfig.getInstance().setUser(null);
                        // The rows of the now-visible container get their listeners and city label.
                        populateMenu();
                        AppConfig.getInstance().saveLogin("", "", view.getContext());


                        //Borramos los vales guardados
                        try{
                            // Overwrites the stored promo codes with an empty list; a failure is
                            // only printed and the logout continues.
                            saveValesFile(new ArrayList<PromoCode>());
                        }catch (Exception eio){
                            eio.printStackTrace();
                        }

                        //Validacion para usuario google
                        AppConfig.getInstance().onUserSignIn(view.getContext(), view.getContext().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE).getString("googleAID",""));

                    }
                }).setNegativeButton(getResources().getString(R.string.alerta_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Cancelar
                    }
                }).show();
            }

        });

        // The three invite rows differ only in the tracked event and the "index" extra; each
        // checks login when tapped, not when the menu was built.
        facebooklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_invita_facebook");

                // A logged-out user gets an error message and no screen is opened.
                if (AppConfig.getInstance().getUser()==null) {
                    AppConfig.getInstance().showError(v.getContext(),getResources().getString(R.string.menu_labelContactsAlertbody));
                }else {
                    Intent intent = new Intent(v.getContext(), SeleccionaunamigoActivity.class);
                    // "index" selects the source in SeleccionaunamigoActivity: 1 here for
                    // Facebook, 0 below for contacts, 2 for WhatsApp.
                    intent.putExtra("index", 1);
                    startActivity(intent);
                    if (getActivity() != null) {
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                    }
                }

            }

        });

        agendalayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_invita_agenda");

                if (AppConfig.getInstance().getUser()==null) {
                    AppConfig.getInstance().showError(v.getContext(),getResources().getString(R.string.menu_labelContactsAlertbody));
                }else {
                    Intent intent = new Intent(v.getContext(), SeleccionaunamigoActivity.class);
                    intent.putExtra("index", 0);
                    startActivity(intent);
                    if (getActivity() != null) {
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                    }
                }

            }

        });

        // Hides WhatsApp sharing when no text-share target matches; nothing in this method sets it
        // back to VISIBLE.
        if(!checkWhatsappInstalled()){
            whatsappcontainer.setVisibility(View.GONE);
        }


        whatsapplayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_invita_whatsapp");

                if (AppConfig.getInstance().getUser()==null) {
                    AppConfig.getInstance().showError(v.getContext(),getResources().getString(R.string.menu_labelContactsAlertbody));
                }else {
                    Intent intent = new Intent(v.getContext(), SeleccionaunamigoActivity.class);
                    intent.putExtra("index", 2);
                    startActivity(intent);
                    if (getActivity() != null) {
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                    }
                }

            }

        });





        // Posting the selection 150 ms after closeDrawer means the screen switch happens after the
        // drawer has begun closing; the getActivity() check skips it if the fragment was detached
        // meanwhile.
        miscuponesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_account_miscupones");

                mDrawerLayout.closeDrawer(GravityCompat.START);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kMisCupones);
                        }
                    }
                }, 150);

            }


        });





        // Gift cheques open their own activity directly, without closing the drawer or going
        // through the callbacks.
        cheques.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_account_cheques");

                Intent intent = new Intent(v.getContext(), ChequesActivity.class);
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }


            }


        });





        // The login row follows the same close-then-delayed-select pattern, with the kLogin key.
        identificateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_account_login");

                mDrawerLayout.closeDrawer(GravityCompat.START);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kLogin);
                        }
                    }
                }, 150);

            }
        });

        // Notification settings open an activity directly, like the cheques row.
        notificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_config_notificaciones");

                Intent intent = new Intent(v.getContext(), NotificacionesActivity.class);
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                }


            }
        });

        // The register row uses the same delayed selection as the login row, with the kRegister
        // key.
        registrolayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_account_registro");

                mDrawerLayout.closeDrawer(GravityCompat.START);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kRegister);
                        }
                    }
                }, 150);



            }
        });

        // The label joins the selectStore_title text, a space and the current store's segment
        // label, for example the title followed by " Madrid".
        RobotoTextView city = (RobotoTextView) seleccionatuciudad.findViewById(R.id.txmodificatuciudad);
        city.setText(getString(R.string.selectStore_title)+" "+ AppConfig.getInstance().getCurrentStore(city.getContext()).getSegmentLabel());
        // Choosing a city goes through the host with kCiudades after the usual 150 ms delay.
        seleccionatuciudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.getInstance().trackEvent(v.getContext(), "menu_config_ciudad");

                mDrawerLayout.closeDrawer(GravityCompat.START);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kCiudades);
                        }
                    }
                }, 150);

            }
        });

        // Notificaciones
        view.findViewById(R.id.notifications_history).setVisibility(View.GONE);
        // Both notification-history rows, logged in and logged out, are always hidden by this
        // rebuild.
        view.findViewById(R.id.notifications_history_logued).setVisibility(View.GONE);

        // Options menu layout
        configOptionsMenu();

        // Category menus layout
        ArrayList<Category> cats = DbHelper.readCategories(view.getContext(), AppConfig.getInstance().getCurrentStore(view.getContext()).getStoreId(), true, false);
        if (cats != null && cats.size() > 0) {

            configCategoriesMenu(cats);
        }

        // Unlike the other rows, Home closes the drawer and selects kInicio at once, with no
        // delay.
        RelativeLayout inicioLayout = (RelativeLayout)this.view.findViewById(R.id.iniciolayout);
        inicioLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                AppConfig.getInstance().trackEvent(view.getContext(), "home_" + AppConfig.getInstance().getCurrentStore(view.getContext()).getSegmentLabel());
                if (getActivity()!=null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kInicio);
                }

            }
        });

        // Looked up inside the visible account container, so the listener lands on the contact row
        // the user can actually see.
        RelativeLayout contactoLayout = (RelativeLayout) currentView.findViewById(R.id.atencionclientelayout);
        contactoLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {


                mDrawerLayout.closeDrawer(GravityCompat.START);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kContacto);
                        }
                    }
                }, 150);

            }
        });



    }


    @Override
    public void onResume() {

        super.onResume();
        // Rebuilding on resume picks up login or store changes made on other screens.
        populateMenu();
    }

    /**
     * Called by the host once the drawer exists; fragmentId identifies the drawer panel, and
     * isHome decides whether the toggle shows the drawer indicator.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean isHome) {

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Both callbacks invalidate the options menu so that onCreateOptionsMenu runs again and
        // can check isDrawerOpen.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
                // Si es la primera vez que el usuario abre el menu
                if (!mUserLearnedDrawer) {
                    // The flag is set in memory first, so the preference is written only on the
                    // first manual open.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();

                }

                getActivity().supportInvalidateOptionsMenu();

            }
        };

        if (isHome) {
            // With the indicator disabled the toggle does not show the drawer icon in the action
            // bar.
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }else {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }


        // Si el usuario no ha abierto el menu y no se ha salvado el SavedInstanceState, se abre el menu
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Marked as learned immediately, so this automatic open happens only once per stored
            // preference.
            mDrawerLayout.openDrawer(mFragmentContainerView);
            mUserLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
        }

        // Posted so that syncState runs after the DrawerLayout has laid out, letting the indicator
        // match the drawer's actual state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // setDrawerListener keeps a single listener, so this replaces any listener set before.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stores the host as the callback target; a host that does not implement the interface
            // fails here with a ClassCastException.
            mCallbacks = (MenuDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference avoids holding the old activity; the delayed selections guard
        // with getActivity() before using it.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mDrawerToggle is only created in setUp, so this relies on setUp having run first.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // While the drawer is open the action bar shows the app name as its title.
        if (mDrawerLayout != null && isDrawerOpen()) {


            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item != null) {
            // When the toggle consumes the tap, a drawer open at the END edge of
            // R.id.drawer_layout is closed as well, and the event counts as handled.
            if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
                if (isAdded()) {
                    DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(GravityCompat.END)) {
                        drawer.closeDrawer(GravityCompat.END);
                    }
                }


                return true;
            }
            return super.onOptionsItemSelected(item);

        }else {

            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Three selection forms: a screen key alone, a key with a category, and a key with a CMS
     * string and a list of deals.
     */
    public static interface MenuDrawerCallbacks {

        public void selectItem(BaseHomeActivity.FragmentKeys itemSelected);
        public void selectItem(BaseHomeActivity.FragmentKeys itemSelected, Category category);
        public void selectItem(BaseHomeActivity.FragmentKeys itemSelected, String cms, List<Deal> deals);

    }

    //////////////// CATEGORIES LIST /////////////////////
    private void configCategoriesMenu(ArrayList<Category> categories) {

        // Clears the container and adds one row per category in list order, so a rebuild replaces
        // the rows instead of appending to them.
        LinearLayout categoriesLayout = (LinearLayout) this.view.findViewById(R.id.menuCategoriesLayout);

        categoriesLayout.removeAllViews();

        for (final Category category : categories) {

            RelativeLayout catLayout = (RelativeLayout) LayoutInflater.from(this.view.getContext()).inflate(R.layout.menu_categoria_layout, null);
            catLayout.setBackgroundResource(R.drawable.linedown);

            RobotoTextView catName = (RobotoTextView)catLayout.findViewById(R.id.menuCategoryName);
            catName.setTextColor(getResources().getColor(R.color.menu_lateral_section_text));
            catName.setText(category.getName());


            // The click reads the category back from this tag instead of from the loop variable.
            catLayout.setTag(category);

            catLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View view) {


                    mDrawerLayout.closeDrawer(GravityCompat.START);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The host receives kCategoryDetail together with the tapped row's
                            // category.
                            mCallbacks.selectItem(BaseHomeActivity.FragmentKeys.kCategoryDetail, (Category) view.getTag());
                        }
                    }, 150);


                }
            });

            categoriesLayout.addView(catLayout);

        }



    }

    //////////////// Options section /////////////////////
    public void configOptionsMenu(){

        // Same row layout as the categories, but filled from the options list that WSManager
        // returns for the application.
        LinearLayout optionsLayout = (LinearLayout) this.view.findViewById(R.id.menuDinamicLayout);
        optionsLayout.removeAllViews();

        ArrayList<SpecialSelection> menuOptions = WSManager.getInstance().getMenuDinamicOptions((JalvetixApplication) getActivity().getApplicationContext());

        for (final SpecialSelection option : menuOptions) {
            //proves the option order
            Log.e("actions", option.getName()+" - "+ option.getAction());

            RelativeLayout catLayout = (RelativeLayout) LayoutInflater.from(this.view.getContext()).inflate(R.layout.menu_categoria_layout, null);
            catLayout.setBackgroundResource(R.drawable.linedown);

            RobotoTextView catName = (RobotoTextView)catLayout.findViewById(R.id.menuCategoryName);
            catName.setTextColor(getResources().getColor(R.color.menu_lateral_section_text));
            catName.setText(option.getName());

            // The tag is set, but the click uses the captured option directly.
            catLayout.setTag(option);

            catLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Do action
                            switch (option.getActionType()) {
                                // Removes "cms:" from the action, for example "cms:faq" becomes
                                // "faq", and passes it as CMS_METHOD.
                                case kCms:
                                    Intent intent = new Intent(view.getContext(), MenuOptionWebViewActivity.class);
                                    String method = option.getAction().replace("cms:", "");
                                    intent.putExtra("CMS_METHOD", method);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                                    break;

                                case kUrl:
                                    // Removes "url:" from the action, for example "url:/help"
                                    // becomes "/help", and passes it as EXTRA_URL to the same web
                                    // view activity.
                                    String url = option.getAction().replace("url:", "");
                                    Intent urlIntent = new Intent(view.getContext(), MenuOptionWebViewActivity.class);
                                    urlIntent.putExtra("EXTRA_URL", url);
                                    startActivity(urlIntent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                                    break;

                                // Any other action type only closes the drawer.
                                default:
                                    break;

                            }
                        }
                    }, 150);
                }
            });

            optionsLayout.addView(catLayout);

        }

    }


    /**
     * Returns true when any activity able to share text/plain has a class name containing
     * "whatsapp" (case-sensitive); it returns false while detached.
     */
    private boolean checkWhatsappInstalled() {
        boolean appInstalled = false;
        if (getActivity()!=null) {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            final PackageManager pm = getActivity().getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(myIntent, 0);
            //check the apps that can handle a text share
            for (final ResolveInfo info : matches) {
                ActivityInfo ai = info.activityInfo;
                if (ai.name.contains("whatsapp")) {
                    appInstalled = true;
                    //proves if it's whatsapp
                    break;
                }
            }
        }
        return appInstalled;
    }

    /**
     * Serializes the list into the app-private file promocodes.bin, replacing earlier content; it
     * returns true only when writing and closing succeed, and false after an IOException.
     */
    public boolean saveValesFile(ArrayList<PromoCode> cheques) {

        //variable de respuesta
        boolean isCompleted = false;


        //objetos de salida
        FileOutputStream fStream;
        ObjectOutputStream oStream;

        try {

            fStream = view.getContext().openFileOutput("promocodes.bin", Context.MODE_PRIVATE);

            //se crea la salida del archivo
            oStream = new ObjectOutputStream(fStream);

            //se escribe el archivo
            oStream.writeObject(cheques);

            // Flushes the object stream's buffer so that close writes out the whole list.
            oStream.flush();

            oStream.close();

            //se cambia el estado de la repsueta a verdadero
            isCompleted = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isCompleted;
    }


    /**
     * Shows the app name as the action bar title while the drawer is open.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    private ActionBar getActionBar() {
        // Assumes the host is an AppCompatActivity; with no support action bar this returns null.
        return  ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {

        // Returns false before setUp, when there is no DrawerLayout to ask.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
    
}
