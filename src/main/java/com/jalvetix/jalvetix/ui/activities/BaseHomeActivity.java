/*
 * Runs the main screen: a toolbar, a navigation drawer and a content frame whose fragment
 * selectItem swaps, with a hand-kept back stack in HomeFragmentManager that loadFragment pushes
 * onto and goInicio unwinds. On creation it starts a background auto-login from stored
 * credentials, loads categories from the local database or through CategoriesTask, and opens the
 * home fragment. When categories arrive, onLoadComplete refreshes the drawer, installs a static
 * push-category callback, notifies registered CategoriesListeners and replays any deep-link string
 * saved under "pushTag". pushTag routes such strings by prefix to screens, promo codes or a SKU
 * lookup. A counter shared by onLoadingData and onDataLoaded keeps one progress dialog up while
 * loads are pending.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.ad4screen.sdk.A4S;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.listener.CategoriesListener;
import com.jalvetix.jalvetix.net.CategoriesTask;
import com.jalvetix.jalvetix.push.PromoCodeReceiverActivity;
import com.jalvetix.jalvetix.ui.fragments.CategoriesFragment;
import com.jalvetix.jalvetix.ui.fragments.CiudadesFragment;
import com.jalvetix.jalvetix.ui.fragments.ContactoFragment;
import com.jalvetix.jalvetix.ui.fragments.CuponesFragment;
import com.jalvetix.jalvetix.ui.fragments.DealsFragment;
import com.jalvetix.jalvetix.ui.fragments.DealsMapFragment;
import com.jalvetix.jalvetix.ui.fragments.DetalleCategoryFragment;
import com.jalvetix.jalvetix.ui.fragments.HomeFragment;
import com.jalvetix.jalvetix.ui.fragments.HomeFragmentManager;
import com.jalvetix.jalvetix.ui.fragments.LoginFragment;
import com.jalvetix.jalvetix.ui.fragments.MenuFragment;
import com.jalvetix.jalvetix.ui.fragments.NotificationsHistoryFragment;
import com.jalvetix.jalvetix.ui.fragments.RegisterFragment;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.GrpCategoryPushCallback;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.classes.EventId;
import sylefen.android.classes.ItemType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Subclasses can override fireBanner, which onResume calls each time the screen returns to the
 * foreground.
 */
public class BaseHomeActivity extends
        MyFragmentActivityExtended implements
        MenuFragment.MenuDrawerCallbacks, CategoriesTask.CategoriesTaskListener {
    /**
     * Every key has a case in the Category overload of selectItem; the string-and-deals overload
     * reacts only to kCategoryDeals and kBuscador and ignores the others.
     */
    public enum FragmentKeys {
        kInicio,
        kCategoryDetail,
        kAllCategories,
        kCategoryDeals,
        kDealsMap,
        kBuscador,
        kLogin,
        kRegister,
        kContacto,
        kMisCupones,
        kNotificacionesHistorico, kCiudades
    }

    /**
     * Counts pending loads as a number at or below zero: onLoadingData subtracts one and
     * onDataLoaded adds one, showing the dialog on leaving zero and dismissing it on returning.
     * Example: auto-login and categories both start, 0 → -1 (dialog shown) → -2; login ends → -1;
     * categories end → 0, dialog dismissed.
     */
    private int dataLoaded=0;
    /**
     * Created in onCreate before the first selectItem; the kCategoryDetail case calls trackEvent
     * on it, so it must be set before that case can run.
     */
    private EturUtils etur;
	/**
	 * Handles only strings longer than four characters; any parse failure in a branch (bad date,
	 * missing number, absent id) is caught and printed. The stored "pushTag" preference is cleared
	 * at the end whether or not the string was handled, so a saved link is consumed by one call.
	 */
	public void pushTag(String data)
	{
		if (data != null && !data.equals("") && data.length() > 4) {

			// Parsed before the scheme prefix is stripped, so query parameters come from the full
			// link: for "<scheme>://q?id=shoes", data becomes "q?id=shoes" for the prefix tests
			// while getQueryParameter("id") returns "shoes".
			Uri pushTag = Uri.parse(data);
			String start = getResources().getString(R.string.scheme_name)
					+ "://";
			// Strips the scheme prefix so the remaining text starts with the route name that the
			// prefix tests below compare against.
			data = data.replace(start, "");

			try {
				// A promo code is valid from now until "expiration", parsed with the pattern
				// below; "value" becomes the discount and "min" the minimum purchase. A parse
				// failure throws before anything is saved or launched. This is a standalone if, so
				// the else-if chain below still runs for the same string.
				if (data.startsWith("promocode?")) {
					PromoCode usable = new PromoCode();
					usable.setIdname(pushTag.getQueryParameter("code"));
					usable.setFromDate(new Date());
					SimpleDateFormat sf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					usable.setToDate(sf.parse(pushTag
							.getQueryParameter("expiration")));
					usable.setDiscount(Double.parseDouble(pushTag
							.getQueryParameter("value")));
					usable.setInPurchase(Double.parseDouble(pushTag
							.getQueryParameter("min")));
					AppConfig.getInstance().savePushPromocode(this, usable);
					Intent newAct = new Intent(this,
							PromoCodeReceiverActivity.class);
					newAct.putExtra("promocode", usable);
					this.startActivity(newAct);
				}

				// The SKU lookup runs in the background with the link's id and the current store
				// id; getDealInfoBySKu opens the deal screen when it gets a Deal back.
				if (data.startsWith("sku?")) {
					new getDealInfoBySKu().execute(pushTag
							.getQueryParameter("id"), AppConfig.getInstance()
							.getCurrentStore(this).getStoreId());
				} else if (data.startsWith("attr?")) {
					Log.d("grp", "catId:" + pushTag.getQueryParameter("id"));
					// categoryCallback stays null until onLoadComplete installs it, so before
					// categories have loaded an "attr?" link is only logged here.
					if (JalvetixApplication.categoryCallback != null) {
						Log.d("grp", "catId2:" + pushTag.getQueryParameter("id"));
						JalvetixApplication.categoryCallback.onPushCategory(pushTag
								.getQueryParameter("id"), pushTag.getQueryParameter("subid"));
					}
				} else if (data.startsWith("asktoken")) {
					// Nada que hacer para asktoken
				} else if (data.startsWith("p?")
						&& AppConfig.getInstance().getUser() != null) {
					// The branch is entered only with a logged-in user; "coupons" and "vouchers"
					// each open their screen, compared case-insensitively, and any other id does
					// nothing.
					if (pushTag.getQueryParameter("id").equalsIgnoreCase(
							"coupons")) {
						Intent newAct = new Intent(this, CuponesActivity.class);
						this.startActivity(newAct);
					}
					if (pushTag.getQueryParameter("id").equalsIgnoreCase(
							"vouchers")) {
						Intent newAct = new Intent(this,
								ChequesActivity.class);
						this.startActivity(newAct);
						overridePendingTransition(R.anim.slide_in_from_right,
								R.anim.slide_out_to_left);
					}
				} else if (data.startsWith("q?")) {
					// The id becomes the search text; the string overload of selectItem opens
					// BuscadorActivity with it.
					selectItem(FragmentKeys.kBuscador,
							pushTag.getQueryParameter("id"), null);
				} else if (data.startsWith("ref?")) {
					// "fb" (any case) opens the friend picker on tab index 1 and "agenda" (exact
					// case) on index 0; without a user the contacts alert is shown instead.
					if (pushTag.getQueryParameter("id").equalsIgnoreCase("fb")) {
						if (AppConfig.getInstance().getUser() == null) {
							AppConfig.getInstance().showError(
									this,
									getResources().getString(
											R.string.menu_labelContactsAlertbody));
						} else {
							Intent newAct = new Intent(this,
									SeleccionaunamigoActivity.class);
							newAct.putExtra("index", 1);
							this.startActivity(newAct);
							overridePendingTransition(
									R.anim.slide_in_from_right, R.anim.nothing);
						}
					} else if (pushTag.getQueryParameter("id").equals("agenda")) {
						if (AppConfig.getInstance().getUser() == null) {
							AppConfig.getInstance().showError(
									this,
									getResources().getString(
											R.string.menu_labelContactsAlertbody));
						} else {
							Intent newAct = new Intent(this,
									SeleccionaunamigoActivity.class);
							newAct.putExtra("index", 0);
							this.startActivity(newAct);
							overridePendingTransition(
									R.anim.slide_in_from_right, R.anim.nothing);

						}
					}
				}
				// Checked after every route, including unrecognised prefixes, so any link carrying
				// "utm" pushes its value to the Tag Manager data layer.
				if (pushTag.getQueryParameter("utm") != null) {
					TagManager
							.getInstance(this)
							.getDataLayer()
							.push("utm",pushTag.getQueryParameter("utm"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Clearing runs even for short or failed strings, so onLoadComplete does not replay the
		// same link again.
		SharedPreferences pref = this.getSharedPreferences(
				"JalvetixPreferences", Context.MODE_PRIVATE);
		pref.edit().putString("pushTag", null).commit();
	}
    /**
     * 3,600,000 ms; loadCategories refetches categories when the stored update time is older than
     * this.
     */
    private static final long ONE_HOUR_MILIS = 1 * 60 * 60 * 1000;

    /**
     * Request code that onActivityResult matches to receive a store chosen on another screen.
     */
    private static final int REQUEST_STORES = 1111;

     /**
      * Order matters: the drawer and action bar are set up before fragments load, etur exists
      * before selectItem, and auto-login and category loading both call onLoadingData so the
      * dialog stays up until both finish.
      */
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_base_layout);

        // Creamos la action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.homeNavbarLayout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Publishes this activity through AppConfig for other code; onDestroy clears it.
        AppConfig.getInstance().setHomeActivity(this);

        MenuFragment mMenuDrawer = (MenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawer_menu_fragment);
        mMenuDrawer.setUp(R.id.drawer_menu_fragment,
                (DrawerLayout) findViewById(R.id.drawer_layout), true);

        configureActionBar(null,true,null, null);

        // Cargamos el login
        etur = new EturUtils();
        checkAutoLogin();

        // Cargamos las categorias
        loadCategories();

        selectItem(FragmentKeys.kInicio);

        // Location is pushed only when known, as "latitude,longitude"; the store id is pushed on
        // every creation.
        if (AppConfig.getInstance().getLocation() != null) {
        	TagManager
					.getInstance(this)
					.getDataLayer()
					.push("gpsLocation",AppConfig.getInstance().getLocation().getLatitude()+","+AppConfig.getInstance().getLocation().getLongitude());
        }
        TagManager
				.getInstance(this)
				.getDataLayer()
				.push("storeId",AppConfig.getInstance().getCurrentStore(this).getStoreId());
        
       
		AppsFlyerLib.sendTracking(this.getApplicationContext());
        AppConfig.getInstance().trackUser(this);
    }

    /**
     * Each resume calls fireBanner, then either honours a pending request to open coupons or
     * re-notifies category listeners from the database.
     */
    @Override
    public void onResume() {
        super.onResume();

        fireBanner();

        if (AppConfig.getInstance().isOpenCupones()) {
            // The flag is cleared before navigating so the coupons screen opens once per request.
            AppConfig.getInstance().setOpenCupones(false);
            selectItem(FragmentKeys.kMisCupones);
        } else {
            // Actualizar categorias si es necesario
            ArrayList<Category> arrCateg = DbHelper.readCategories(this, AppConfig.getInstance().getCurrentStore(this).getStoreId(), false, false);
            // Listeners are told to reload deals whenever the database returns a list for the
            // current store, even an empty one.
            if (arrCateg != null)
                onCategoriesLoaded(true);
        }
    }

    /**
     * Empty hook; onResume calls it so subclasses can set up their banner.
     */
    protected void fireBanner() {
        // Sobrescribir para configurar la url/iabu del banner
    }

    /**
     * Only a REQUEST_STORES result with RESULT_OK is handled: the returned store, when present,
     * becomes current, categories are reloaded for it, and the home fragment is selected 250 ms
     * later on the main thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_STORES:
                if (resultCode == RESULT_OK) {
                    // Obtenemos el storeId de la tienda
                    Store store = (Store) data.getExtras().get("result");
                    // A null store keeps the previous current store, but categories are still
                    // reloaded and home reselected.
                    if (store != null)
                        AppConfig.getInstance().setCurrentStore(((Store) data.getExtras().get("result")), this);

                    // Cargamos las categorias
                    loadCategories();

                    // Cargamos el menu principal
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectItem(FragmentKeys.kInicio);
                        }
                    }, 250);
                }
                break;
        }
    }

    /**
     * Back never uses the system fragment back stack: goBack finishes on the home fragment and
     * returns to home from anything else.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Search and city settings are handled here; every other item goes to the superclass and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        Intent newAct = null;
        switch (item.getItemId()) {
            case R.id.search:
                selectItem(FragmentKeys.kBuscador);
                break;
            case R.id.cities_settings:
                newAct = new Intent(this, ConfigurarUbicacionActivity.class);
                startActivity(newAct);
                overridePendingTransition(R.anim.slide_in_from_right,
                        R.anim.nothing);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Used when only a text parameter or a list of deals is available: kCategoryDeals builds a
     * DealsFragment from both, kBuscador opens search with param1 as text and always animates.
     */
    @Override
    public void selectItem(FragmentKeys item, String param1, List<Deal> deals) {
        switch (item) {
            case kCategoryDeals:
                // Navegar hacia el fragment de deals de la categoria pasada por param
                DealsFragment dealsFragment = DealsFragment.newInstance(param1, deals);
                loadFragment(dealsFragment, false);
                break;
            case kBuscador:
                // Navegar hacia la actividad de búsqueda
                Intent newAct = new Intent(this, BuscadorActivity.class);
                newAct.putExtra("searchText", param1);
                newAct.putExtra("animation", true);
                startActivity(newAct);
                overridePendingTransition(R.anim.slide_in_from_right,
                        R.anim.nothing);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the category icon and restores the default action bar first, so each case starts from
     * a clean bar and only kCategoryDetail, kCiudades and kNotificacionesHistorico change it
     * again.
     */
    @Override
    public void selectItem(FragmentKeys item, Category category) {

        CategoriesFragment categoriesFragment = null;

        // Reset de la imagens de la action bar
        findViewById(R.id.home_navbar_category_icon).setVisibility(View.GONE);

        // Mostramos nuevamente la action bar por si estaba desactivada
        configureActionBar(null,true,null,null);

        switch (item) {

            case kCategoryDeals:
                // Navegar hacia el fragment de deals de la categoria pasada por param
                DealsFragment dealsFragment = DealsFragment.newInstance(category);
                loadFragment(dealsFragment, false);
                setTitle(category.getName());
                break;
            case kBuscador:
                // Navegar hacia la actividad de búsqueda, animando solo si no venimos de la home
                Intent searchAct = new Intent(this, BuscadorActivity.class);
                // Looks at the most recent entry by popping it off the stack; an empty stack
                // throws, the exception is swallowed and animation stays false, so no slide is
                // played.
                boolean animation = false;
                try {
                    animation = !(HomeFragmentManager.getInstance()
                            .getHomeFragmentStack().pop() instanceof HomeFragment);
                } catch (Exception e) {
                }
                searchAct.putExtra("animation", animation);
                startActivity(searchAct);
                if (animation)
                    overridePendingTransition(R.anim.slide_in_from_right,
                            R.anim.nothing);
                else
                    overridePendingTransition(R.anim.nothing, R.anim.nothing);
                break;
            case kInicio:
                goInicio();
                break;
            case kCategoryDetail:
                // Navegar hacia el fragment de detalle de categoria de la categoria pasada por param
                DetalleCategoryFragment categoryFragment = DetalleCategoryFragment.newInstance(this, category);
                loadFragment(categoryFragment, false);

                // Actualizamos el título
                setTitle(category.getName());

                // Actualizamos la imagen de la action bar
                etur.trackEvent(category.getId(),(MyApplication)this.getApplication(),this.getApplicationContext(),EventId.view, ItemType.category,1);
                // The icon URL is urlimagesdirectorio + "/" + density + "/" + id + ".png", e.g.
                // category "12" gives ".../<density>/12.png"; the view is made visible after
                // loading starts.
                ImageView categoryIcon = (ImageView) findViewById(R.id.home_navbar_category_icon);
                GrpImageLoader.loadUrlOnImageView(categoryIcon, getString(R.string.urlimagesdirectorio) + "/" +
                        AppConfig.getInstance().getTypeDensityScreen(this) + "/" + category.getId() + ".png", 0, this);

                categoryIcon.setVisibility(View.VISIBLE);
                break;
            case kAllCategories:
                // Navegar hacia el fragment de cateorias
                categoriesFragment = new CategoriesFragment();
                loadFragment(categoriesFragment, false);

                // Actualizamos el título
                setTitle(null);
                break;

            // Like kCategoryDeals and kCategoryDetail, this case reads the category, so it needs a
            // non-null one.
            case kDealsMap:
                // Navegar hacia el mapa de deals de la categoria pasada por parametro
                DealsMapFragment mapFragment = DealsMapFragment.newInstance(category.getDeals());
                loadFragment(mapFragment, false);
                setTitle(category.getName());
                break;
            case kLogin:
                LoginFragment loginFragment = LoginFragment.newInstance(false, false);
                loadFragment(loginFragment, false);
                setTitle(getString(R.string.login_title));
                break;
            case kRegister:
                RegisterFragment registerFragment = RegisterFragment.newInstance(false);
                loadFragment(registerFragment, false);
                setTitle(getString(R.string.menu_labelExpress));
                break;
            case kContacto:
                ContactoFragment contactoFragment = ContactoFragment.newInstance();
                loadFragment(contactoFragment, false);
                setTitle(getString(R.string.menu_labelContact));
                break;
            case kMisCupones:
                CuponesFragment cuponesFragment = CuponesFragment.newInstance();
                loadFragment(cuponesFragment, false);
                setTitle(getString(R.string.coupons_title));
                break;
            // Shows a text title in place of the logo and gives the action bar the city menu.
            case kCiudades:
                CiudadesFragment ciudadesFragment = CiudadesFragment.newInstance(false, false);
                loadFragment(ciudadesFragment, false);
                setHomeTitle(getString(R.string.menu_labelCity));

                // Cambiamos el label de la action bar
                configureActionBar(getResources().getString(R.string.menu_labelCity),true, R.menu.actionbarmenu_ciudades, null);
                break;
            case kNotificacionesHistorico:
                NotificationsHistoryFragment notificaciones = NotificationsHistoryFragment.newInstance();
                loadFragment(notificaciones, false);
                setHomeTitle(getString(R.string.notifications_history));

                // Cambiamos el label de la action bar
                configureActionBar(getResources().getString(R.string.notifications_history),true, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Passes a null category, so only keys whose case does not read the category can be selected
     * through this overload.
     */
    @Override
    public void selectItem(FragmentKeys item) {
        selectItem(item, null);
    }

    /**
     * Shows the fragment in content_frame and records the fragment it replaces on
     * HomeFragmentManager's stack. Example: home shown, contact opened, HomeFragment is pushed;
     * going home pops it and calls here with backFragment true, so ContactoFragment is not pushed
     * and the stack ends empty.
     */
    private void loadFragment(Fragment fragment, boolean backFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        int id = R.id.content_frame;
        if (fragment instanceof HomeFragment) {
            // Si es el menu principal, se vacia la pila de retroceso
            while (HomeFragmentManager.getInstance().getHomeFragmentStack()
                    .size() > 1) {
                HomeFragmentManager.getInstance().getHomeFragmentStack().pop();
            }

            // Reset del titulo de la home
            setHomeTitle(null);
        }

        // Agregamos el fragmento anterior a la pila de retroceso
        Fragment lastFragment = getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Not pushed when the class repeats (refreshing the same screen) or when backFragment is
        // true (returning must not re-record the screen being left).
        if (lastFragment != null && lastFragment.getClass() != fragment.getClass() && !backFragment) {
            HomeFragmentManager.getInstance().getHomeFragmentStack()
                    .push(lastFragment);
        }

        // add is used for the first fragment in the frame and replace afterwards.
        if (fragmentManager.findFragmentById(id) == null) {
            fragmentTransaction.add(id, fragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(id, fragment);
            fragmentTransaction.commit();
        }
    }

    public void goBack() {
        goBack(false);
    }

    /**
     * Resets the action bar in case a city screen changed it; on home the activity finishes,
     * otherwise home is shown and, when asked, the drawer menu is rebuilt.
     */
    public void goBack(boolean refreshMenu) {

        // Si mostramos algún fragmento de ciudades, nos aseguramos de que se actualize el menú
        configureActionBar(null,true,null,null);

        Fragment tFrag = getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        if (tFrag instanceof HomeFragment) {
            finish();
        } else {
            selectItem(FragmentKeys.kInicio);

            // Actualizamos el menú
            if (refreshMenu) {
                MenuFragment mMenuDrawer = (MenuFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.drawer_menu_fragment);
                mMenuDrawer.populateMenu();
            }
        }
    }

    /**
     * Reuses a HomeFragment from the stack when one exists: entries are popped until one is found,
     * discarding those above it; if pop throws because the stack runs out, a new HomeFragment is
     * used. An empty stack also gets a new one.
     */
    private void goInicio() {
    	A4S.get(this).setView("Home");
        Fragment newFragment = null;
        // Cargamos la pagina de inicio y vaciamos la pila si lo creemos necesario
        if (HomeFragmentManager.getInstance().getHomeFragmentStack()
                .isEmpty()) {
            newFragment = new HomeFragment();
            loadFragment(newFragment, false);
        } else {
            newFragment = HomeFragmentManager.getInstance()
                    .getHomeFragmentStack().pop();
            while (!(newFragment instanceof HomeFragment)) {
                try {
                    newFragment = HomeFragmentManager
                            .getInstance().getHomeFragmentStack().pop();
                } catch (Exception e) {
                    newFragment = new HomeFragment();
                    break;
                }
            }
            // backFragment is true so the fragment being left is not pushed back onto the stack.
            loadFragment(newFragment, true);
        }
    }

    /**
     * Null shows the logo and hides the title; any other text hides the logo and shows that text.
     */
    private void setHomeTitle(String title) {
        if (title == null) {
            findViewById(R.id.home_navbar_title).setVisibility(View.GONE);
            findViewById(R.id.home_navbar_logo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.home_navbar_title).setVisibility(View.VISIBLE);
            findViewById(R.id.home_navbar_logo).setVisibility(View.GONE);
            ((RobotoTextView) findViewById(R.id.home_navbar_title)).setText(title);
        }
    }

    /**
     * Creates the dialog on first use and calls mostra only when it is not already showing, so
     * repeated calls do not stack dialogs.
     */
    public void showProgressDialog() {
        if (dialog == null)
            dialog = new com.jalvetix.jalvetix.utils.MyProgressDialog(this);

        if (!dialog.isShowing())
            dialog.mostra();
    }

    /**
     * Does nothing if the dialog was never created.
     */
    public void dismissProgressDialog() {
        if (dialog != null) {
            dialog.amaga();
        }
    }

    /**
     * Shared by showProgressDialog and dismissProgressDialog; getDealInfoBySKu keeps its own
     * separate dialog.
     */
    private com.jalvetix.jalvetix.utils.MyProgressDialog dialog;

    /**
     * Uses the per-store timestamp "categories_<storeId>_update", default 0 so a first run always
     * fetches. Fetches when it is over an hour old or the database has no categories, else hands
     * the stored list straight to onLoadComplete. Example: last update 90 minutes ago gives
     * 5,400,000 > 3,600,000, so it fetches.
     */
    public void loadCategories() {

        onLoadingData();

        String storeId = AppConfig.getInstance().getCurrentStore(this).getStoreId();

        // Check update time
        SharedPreferences updatesSP = getSharedPreferences("update_times", MODE_PRIVATE);
        long updateTime = updatesSP.getLong("categories_" + storeId + "_update", 0);
        ArrayList<Category> arrCateg = DbHelper.readCategories(this, storeId, false, false);
        if (((new Date().getTime() - updateTime) > ONE_HOUR_MILIS)
                || arrCateg == null || arrCateg.size() == 0) {
            // Obtenemos todas las categor√≠as
            CategoriesTask categoriesTask = new CategoriesTask(this, this, storeId, getResources().getInteger(R.integer.website_id));
            categoriesTask.execute("");
        } else {
            onLoadComplete(DbHelper.readCategories(this, storeId, false, false));
        }
    }

    /**
     * Logs in only when both stored email and password are non-empty and no user is set in
     * AppConfig.
     */
    private void checkAutoLogin() {
        // Comprobamos si debemos realizar un autologin
        final SharedPreferences pref = getSharedPreferences(
                "JalvetixPreferences", Context.MODE_PRIVATE);
        final String mail = pref.getString("email", "");
        final String pass = pref.getString("password", "");
        if (!mail.equals("") && !pass.equals("")
                && AppConfig.getInstance().getUser() == null) {
            new getLogin().execute(mail, pass);
        }
    }

    /**
     * Background login with params[0] as email and params[1] as password; onPreExecute and
     * onPostExecute bracket it with onLoadingData and onDataLoaded so the shared dialog counter
     * stays balanced.
     */
    class getLogin extends AsyncTask<String, Void, User> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onLoadingData();
        }

        @Override
        protected User doInBackground(String... params) {
            User res = null;
            try {
                // Network, API and JSON failures are printed and leave the result null, which
                // onPostExecute treats as no login.
                res = WSManager.getInstance().loginUser(params[0], params[1],
                        false, BaseHomeActivity.this);
            } catch (NetworkException | GrpApiException | JSONException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(User res) {
            onDataLoaded();
            // On success the user is stored, the drawer menu rebuilt and the user tracked; any
            // exception there is swallowed.
            if (res != null) {
                try {
                    AppConfig.getInstance().setUser(res);
                    // Actualizamos el menu
                    MenuFragment mMenuDrawer = (MenuFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.drawer_menu_fragment);
                    mMenuDrawer.populateMenu();
                    AppConfig.getInstance().trackUser( BaseHomeActivity.this );
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Listeners
     */
    private ArrayList<CategoriesListener> categoriesListeners;

    /**
     * Creates the list on first access and returns it, so listeners register by adding themselves
     * to it.
     */
    public ArrayList<CategoriesListener> getCategoriesListeners() {
        if (categoriesListeners == null)
            categoriesListeners = new ArrayList<CategoriesListener>();

        return categoriesListeners;
    }

    /**
     * One failing listener does not stop the others; onDataLoaded runs only when the list exists.
     */
    private void onCategoriesLoaded(boolean mustReloadDeals) {
        if (categoriesListeners != null) {
            for (CategoriesListener cl : categoriesListeners) {
                try {
                    cl.onCategoriesLoaded(mustReloadDeals);
                } catch (Exception e) {
                    // La actividad ya no existe
                }
            }
            onDataLoaded();
        }
    }

     /**
      * Shows the dialog only on the step from zero, so nested loads share one dialog.
      */
     public void onLoadingData() {
        if (dataLoaded==0) showProgressDialog();
        dataLoaded--;

    }
    /**
     * Dismisses only when the count returns to zero, i.e. the last pending load has finished.
     */
    public void onDataLoaded() {
         dataLoaded++;
        if (dataLoaded==0) dismissProgressDialog();


    }

    /**
     * Clears the reference registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfig.getInstance().setHomeActivity(null);
    }

    /**
     * Needs a non-null list and the drawer fragment; then the menu is rebuilt, the push callback
     * installed, listeners notified and a saved "pushTag" replayed. Otherwise listeners are still
     * notified.
     */
    @Override
    public void onLoadComplete(ArrayList<Category> objects) {
        if (objects != null
                && getSupportFragmentManager().findFragmentById(
                R.id.drawer_menu_fragment) != null) {
            MenuFragment mMenuDrawer = (MenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.drawer_menu_fragment);
            mMenuDrawer.populateMenu();
            // Replaces the static callback on each load; it re-reads categories from the database
            // on every push, so it uses the list current at that moment.
            JalvetixApplication.categoryCallback = new GrpCategoryPushCallback(){

				@Override
				public void onPushCategory(String catid, String subcat)
				{
					Log.d("grp", "catId3:" + catid);
					ArrayList<Category> categories = DbHelper
							.readCategories(
									BaseHomeActivity.this.getApplicationContext(),
									AppConfig.getInstance().getCurrentStore(BaseHomeActivity.this.getApplicationContext()).getStoreId(),
									true, false);
					// A null catid does nothing. "attr?id=7" (no subid) opens the first category
					// whose id matches "7" ignoring case; "attr?id=7&subid=3" also needs
					// subcategory "3" and marks it with setOpenSubcategoryPush before opening.
					if(catid != null && subcat == null){
					for (int i = 0; i < categories.size(); i++) {
						if (categories.get(i).getId()
								.equalsIgnoreCase(catid)) {
							Log.d("grp", "catId4:" + categories.get(i));
							Intent newAct = new Intent(
									BaseHomeActivity.this,
									DetalleCategoriaActivity.class);
							newAct.putExtra("category",
									categories.get(i));
							BaseHomeActivity.this.startActivity(newAct);
							break;
						}
					}}
					else if(catid != null && subcat != null){
						for (int i = 0; i < categories.size(); i++) {
							if (categories.get(i).getId()
									.equalsIgnoreCase(catid)) {
								for(int x=0;x<categories.get(i).getSubCategories().size();x++){
									if(categories.get(i).getSubCategories().get(x).getId()
										.equalsIgnoreCase(subcat)){
											categories.get(i).setOpenSubcategoryPush(categories.get(i).getSubCategories().get(x));
											Intent newAct = new Intent(
													BaseHomeActivity.this,
													DetalleCategoriaActivity.class);
											newAct.putExtra("category",
													categories.get(i));
											BaseHomeActivity.this.startActivity(newAct);
										// This break leaves only the subcategory loop; the outer
										// loop keeps scanning the remaining categories.
										break;
									}
								}
								
							}
						}
						
					}
				}
            	
            };
            onCategoriesLoaded(true);

            SharedPreferences prefs = this.getSharedPreferences(
                    "JalvetixPreferences", Context.MODE_PRIVATE);
            // Replayed only after the callback above exists, so "attr?" links stored earlier can
            // reach it; pushTag then clears the stored value.
            if (prefs.getString("pushTag", null) != null) {
                pushTag(prefs.getString("pushTag", null));
            }
        } else
            onCategoriesLoaded(true);
    }
    /**
     * params[0] is the SKU id and params[1] the store id; a cached Deal with that id from
     * DealsList is passed to the lookup. Uses its own dialog, not the shared counter.
     */
    private class getDealInfoBySKu extends AsyncTask<String, Object, Object> {
	    com.jalvetix.jalvetix.utils.MyProgressDialog dialog;
	    
	    @Override
	    protected void onPreExecute() {
		
		super.onPreExecute();
		
		dialog = new com.jalvetix.jalvetix.utils.MyProgressDialog(BaseHomeActivity.this);
		dialog.mostra();
	    }
	    
	    @Override
	    protected Object doInBackground(String... params) {
		Object res = null;
		Deal temp = DealsList.getInstance().getDealById(params[0]);
		try {
		    res = WSManager.getInstance().getDealInfobySku(params[1], params[0], temp, BaseHomeActivity.this);
		    	} catch (NetworkException | GrpApiException | JSONException e) {
			e.printStackTrace();
		    }
		
		return res;
	    }
	    
	    @Override
	    protected void onPostExecute(Object result) {
		
	    	// Any error while hiding the dialog is ignored so the result is still handled.
	    	try{if(dialog!=null){dialog.amaga();}}catch(Exception e){};
		if (result != null) {
		    // Only a Deal result opens the detail screen, in single-deal mode with its product id;
		    // null or any other result does nothing.
		    if(result instanceof Deal){
		    	Deal res = (Deal) result;
		    	Intent intento = new Intent(
						BaseHomeActivity.this,
						DetalleDealActivity.class);
				intento.putExtra("onlydeal",true);
				intento.putExtra("selectedDeal",res.getProductId());
				BaseHomeActivity.this.startActivity(intento);
		    }
		}
		super.onPostExecute(result);
	    }
	    
	}
}
