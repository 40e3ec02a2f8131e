/*
 * Builds the home screen: a search strip that opens the search section, a banner of up to four
 * categories plus a "more categories" entry, two horizontal deal lists (most sold and most rated)
 * filled by background tasks, and a two-column grid of special-selection banners. The fragment
 * adds itself to the host activity's category listener list in onCreateView and removes itself in
 * onDestroyView. onResume asks the activity to load categories, and the answer comes back through
 * onCategoriesLoaded, which reads the categories from the local database, fills the banner and
 * then either downloads the deals again or refreshes the existing adapters. onPause drops the
 * cached deal lists, so the next load downloads them again.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.listener.CategoriesListener;
import com.jalvetix.jalvetix.net.HomeRatedDealsTasks;
import com.jalvetix.jalvetix.net.HomeSoldDealsTasks;
import com.jalvetix.jalvetix.ui.activities.AllCategoriesActivity;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.DealsActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.adapters.LayoutAdapter;
import com.jalvetix.jalvetix.util.UIUtils;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.SpecialSelection;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;

import java.util.ArrayList;

/**
 * Fragmento principal del home
 */
public class HomeFragment extends Fragment implements CategoriesListener {

    /**
     * Section containers, looked up once in onCreateView. The config methods hide each one while
     * it has no content and show it once its content is set.
     */
    private LinearLayout categoriesLayout;
    private LinearLayout masVendidosLayout;
    private LinearLayout masValoradosLayout;
    private LinearLayout seleccionEspecialLayout;

    /**
     * Cached deal lists. Null means "not downloaded", and in that case configSoldDeals and
     * configRatedDeals start a new download instead of reusing the list.
     */
    public ArrayList<Deal> soldDeals;
    /**
     * Kept so that onCategoriesLoaded can redraw the lists without downloading again. Each is
     * created only the first time its list gets an adapter.
     */
    private LayoutAdapter soldDealsAdapter;
    public ArrayList<Deal> ratedDeals;
    private LayoutAdapter ratedDealsAdapter;
    /**
     * Requested from WSManager only while it is null or empty. After that, configSpecialSelection
     * rebuilds the cells from the stored list.
     */
    private ArrayList<SpecialSelection> specialSelections;
    /**
     * Set only by onCategoriesLoaded. While it is null, the banner is hidden and attribute banners
     * show the no-result error.
     */
    private ArrayList<Category> categories;
    /**
     * Only read in this class: it is hidden when the sold-deals download returns null.
     */
    MyProgressDialog progress;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered before the view exists so that the activity can deliver onCategoriesLoaded to
        // it. The host must be a HomeActivity, because getHomeActivity returns null for any other
        // host.
        getHomeActivity().getCategoriesListeners().add(this);
        // Inflated without a parent. The fragment manager attaches the returned view.
        View mainView = inflater.inflate(R.layout.home_fragment_layout, null);

        // Later methods search for their child views by id inside these containers, not inside the
        // whole fragment view.
        categoriesLayout = (LinearLayout) mainView.findViewById(R.id.homeCategoriesLayout);
        masVendidosLayout = (LinearLayout) mainView.findViewById(R.id.homeMasVendidosLayout);
        masValoradosLayout = (LinearLayout) mainView.findViewById(R.id.homeMasValoradosLayout);
        seleccionEspecialLayout = (LinearLayout) mainView.findViewById(R.id.homeEspecialLayout);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        getHomeActivity().getCategoriesListeners().remove(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A failure in the web-service read or in building the banners only prints the stack
        // trace, so the search setup below still runs.
        try {

            configSpecialSelection();

        } catch (Exception e) {
            e.printStackTrace();
        }

        //Establecemos el layout de búsqueda
        LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.homeSearchMainLayout);
        // Tapping the whole strip or the text field opens the same kBuscador section. The home
        // screen never takes typed input.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHomeActivity().selectItem(BaseHomeActivity.FragmentKeys.kBuscador);
            }
        });

        RobotoEditText searchEdit = (RobotoEditText) view.findViewById(R.id.homeSearchEdit);
        // Not focusable but clickable, so a tap fires the listener and does not raise the
        // keyboard.
        searchEdit.setFocusable(false);
        searchEdit.setClickable(true);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHomeActivity().selectItem(BaseHomeActivity.FragmentKeys.kBuscador);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. The categories the activity loads come back through
        // onCategoriesLoaded, which also decides whether the deals are downloaded again.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            HomeActivity activity = (HomeActivity) getActivity();
            activity.loadCategories();

        }
    }

    //Cargamos las categorías, configuramos el banner con:
    //4 categorías principales + más categorías
    public void configCategoriesBanner() {

        // Slots are filled by position. With two categories, only slots 1 and 2 get a listener, an
        // image and a text; slots 3 and 4 keep what the layout defines. The "more" entry is wired
        // and the banner shown whenever the list is non-null, even when it is empty.
        if (categories != null) {

            //Categoria 1
            if (categories.size() > 0) {
                // Final so that the click listener can capture it. The whole Category object is
                // passed to the detail screen under the key "category".
                final Category category1 = categories.get(0);
                RelativeLayout homeCategory1 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria1);
                ImageView homeCategoryImg1 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria1Img);
                RobotoTextView homeCategoryText1 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria1Text);

                homeCategory1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), DetalleCategoriaActivity.class);
                        myIntent.putExtra("category", category1);
                        getActivity().startActivity(myIntent);
                        // Applies the slide transition to the activity just started. It must
                        // follow startActivity to affect that transition.
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

                    }
                });

                Log.e("IMGS", getString(R.string.urlimagesdirectorioazul) +"/"+ AppConfig.getInstance().getTypeDensityScreen(getHomeActivity())+ "/" + category1.getId() + ".png");
                // The image URL is the base string resource, "/", the screen density folder from
                // AppConfig, "/", then the category id and ".png". For id 12 it ends in
                // "/<density>/12.png". The grey placeholder shows until the image loads.
                GrpImageLoader.loadUrlOnImageView(homeCategoryImg1, getString(R.string.urlimagesdirectorioazul) +"/"+ AppConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category1.getId() + ".png", R.drawable.placeholdergroupaliagris, getActivity());
                homeCategoryText1.setText(category1.getName());
            }

            //Categoria 2
            if (categories.size() > 1) {
                final Category category2 = categories.get(1);
                RelativeLayout homeCategory2 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria2);
                ImageView homeCategoryImg2 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria2Img);
                RobotoTextView homeCategoryText2 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria2Text);


                homeCategory2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), DetalleCategoriaActivity.class);
                        myIntent.putExtra("category", category2);
                        getActivity().startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);


                    }
                });
                Log.e("IMGS", "Y la categoria es.... " + category2.getId());
                GrpImageLoader.loadUrlOnImageView(homeCategoryImg2, getString(R.string.urlimagesdirectorioazul) +"/"+ AppConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category2.getId() + ".png", R.drawable.placeholdergroupaliagris, getActivity());
                homeCategoryText2.setText(category2.getName());
            }

            //Categoria 3
            if (categories.size() > 2) {
                final Category category3 = categories.get(2);
                RelativeLayout homeCategory3 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria3);
                ImageView homeCategoryImg3 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria3Img);
                RobotoTextView homeCategoryText3 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria3Text);

                homeCategory3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), DetalleCategoriaActivity.class);
                        myIntent.putExtra("category", category3);
                        getActivity().startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

                    }
                });
                GrpImageLoader.loadUrlOnImageView(homeCategoryImg3, getString(R.string.urlimagesdirectorioazul) +"/"+ AppConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category3.getId() + ".png", R.drawable.placeholdergroupaliagris, getActivity());
                homeCategoryText3.setText(category3.getName());
            }

            //Categoria 4
            if (categories.size() > 3) {
                final Category category4 = categories.get(3);
                RelativeLayout homeCategory4 = (RelativeLayout) categoriesLayout.findViewById(R.id.homeCategoria4);
                ImageView homeCategoryImg4 = (ImageView) categoriesLayout.findViewById(R.id.homeCategoria4Img);
                RobotoTextView homeCategoryText4 = (RobotoTextView) categoriesLayout.findViewById(R.id.homeCategoria4Text);

                homeCategory4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), DetalleCategoriaActivity.class);
                        myIntent.putExtra("category", category4);
                        getActivity().startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

                    }
                });
                GrpImageLoader.loadUrlOnImageView(homeCategoryImg4, getString(R.string.urlimagesdirectorioazul) +"/"+ AppConfig.getInstance().getTypeDensityScreen(getHomeActivity()) + "/" + category4.getId() + ".png", R.drawable.placeholdergroupaliagris, getActivity());
                homeCategoryText4.setText(category4.getName());
            }

            // Opens the full category list with no extras. This entry is wired whatever the number
            // of categories.
            RelativeLayout masCategorias = (RelativeLayout) categoriesLayout.findViewById(R.id.homeMasCategoriasLayout);
            masCategorias.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), AllCategoriesActivity.class);
                    getActivity().startActivity(myIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                }
            });

            categoriesLayout.setVisibility(View.VISIBLE);

        } else {
            categoriesLayout.setVisibility(View.GONE);
        }
    }

    //Cargamos los deals más vendidos
    public void configSoldDeals() {
        // Null means nothing is cached, so the section is hidden and a download starts. Otherwise
        // the cached list is shown again at once.
        if (soldDeals == null) {

            masVendidosLayout.setVisibility(View.GONE);

            //Descarga los deals más vendidos de la tienda
            HomeSoldDealsTasks.HomeSoldDealsListener callBack = new HomeSoldDealsTasks.HomeSoldDealsListener() {
                @Override
                public void onLoadComplete(ArrayList<Deal> deals) {

                    // The task can finish after the fragment has lost its activity.
                    // getHomeActivity then returns null and the result is dropped.
                    if (getHomeActivity()!=null) {
                        // Runs before the null check, so the activity is told this load ended
                        // whether or not deals arrived.
                        getHomeActivity().onDataLoaded();
                        // A null list means the task failed. The section stays hidden and
                        // soldDeals stays null, so the next call tries again.
                        if (deals != null) {
                            soldDeals = deals;
                            loadSoldDeals();
                        } else {
                            //Ha ocurrido un error
                            if (progress != null) {
                                progress.amaga();
                            }

                            getHomeActivity().onDataLoaded();

                        }
                    }

                }
            };

            // The download is scoped to the store that AppConfig reports as current at the time of
            // the call.
            HomeSoldDealsTasks tasks = new HomeSoldDealsTasks(callBack, getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId());
            tasks.execute("");
        } else {
            loadSoldDeals();
        }
    }

    /**
     * Shows soldDeals in the horizontal list. If an adapter is already attached, it only swaps the
     * list and redraws. Otherwise it sizes the list, creates the adapter and wires item taps.
     */
    private void loadSoldDeals() {

        RecyclerView soldDealsListView = (RecyclerView) masVendidosLayout.findViewById(R.id.homeVendidasViewPager);
        // Reusing the attached adapter keeps the scroll position and avoids rebuilding the click
        // listener on each reload.
        if (soldDealsListView.getAdapter() != null) {
            ((LayoutAdapter) soldDealsListView.getAdapter()).setDeals(soldDeals);
            soldDealsListView.getAdapter().notifyDataSetChanged();
        } else {
            soldDealsListView.setLayoutManager(new LinearLayoutManager(soldDealsListView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            int width = UIUtils.getScreenMeasures(getActivity())[0];
            // The list height is 60% of the screen width, computed with integer division first. A
            // width of 1080 gives 1080/100 = 10, and 10*60 = 600. A width of 1079 also gives 600.
            width = (width / 100) * 60;

            // Full width, and the value computed above is used as the height.
            LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width);
            soldDealsListView.setLayoutParams(viewPagerParams);
            soldDealsListView.setLayoutManager(new LinearLayoutManager(soldDealsListView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            soldDealsAdapter = new LayoutAdapter(soldDeals, getHomeActivity());
            // A tap opens the deal detail for that product alone. "onlydeal" is set to true and
            // the product id is passed under "selectedDeal".
            soldDealsAdapter.setOnItemClickListener(new LayoutAdapter.LayoutClickListener() {
                @Override
                public void onItemClick(Deal deal) {
                    Intent myintent = new Intent(getActivity(), DetalleDealActivity.class);
                    myintent.putExtra("onlydeal", true);
                    myintent.putExtra("selectedDeal", deal.getProductId());
                    getActivity().startActivity(myintent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

                }
            });
            soldDealsListView.setAdapter(soldDealsAdapter);
        }

        //Establecemos el título
        RobotoTextView soldDealsTitle = (RobotoTextView) masVendidosLayout.findViewById(R.id.homeMasVendidosTitle);
        // Any saved lastFamily switches the title to the related-deals label.
        SharedPreferences preferences = getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
        // Only presence is checked: any stored value, even an empty one, selects the related-deals
        // title.
        String lastFamily = preferences.getString("lastFamily", null);
        if (lastFamily != null) {
            soldDealsTitle.setText(getString(R.string.home_relacionadasLabel));
        } else {
            soldDealsTitle.setText(getString(R.string.home_masVendidasLabel));
        }

        // Made visible only after the adapter and title are set, so the section never appears
        // empty.
        masVendidosLayout.setVisibility(View.VISIBLE);

    }

    //Carga el listado de deals valorados
    public void configRatedDeals() {
        // Same flow as configSoldDeals. The failure branch only reports to the activity and does
        // not touch the progress dialog.
        if (ratedDeals == null) {

            masValoradosLayout.setVisibility(View.GONE);

            //Descargamos los ratedDeals
            HomeRatedDealsTasks.HomeRatedDealsListener callBack = new HomeRatedDealsTasks.HomeRatedDealsListener() {
                @Override
                public void onLoadComplete(ArrayList<Deal> deals) {
                    if (getHomeActivity() != null) {
                        getHomeActivity().onDataLoaded();

                        if (deals != null) {
                            ratedDeals = deals;
                            loadRatedDeals();
                        } else {
                            //Ha ocurrido un error
                            getHomeActivity().onDataLoaded();
                        }
                    }
                }
            };

            HomeRatedDealsTasks tasks = new HomeRatedDealsTasks(callBack, getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId());
            tasks.execute("");
        } else {
            loadRatedDeals();
        }
    }

    /**
     * Same sizing and reuse rules as loadSoldDeals (height is 60% of screen width), but the title
     * is left as the layout defines it.
     */
    private void loadRatedDeals() {
        RecyclerView ratedDealsViewPager = (RecyclerView) masValoradosLayout.findViewById(R.id.homeVotadasViewPager);
        if (ratedDealsViewPager.getAdapter() != null) {
            ((LayoutAdapter) ratedDealsViewPager.getAdapter()).setDeals(ratedDeals);
            ratedDealsViewPager.getAdapter().notifyDataSetChanged();
        } else {
            ratedDealsViewPager.setLayoutManager(new LinearLayoutManager(ratedDealsViewPager.getContext(), LinearLayoutManager.HORIZONTAL, false));
            int width = UIUtils.getScreenMeasures(getActivity())[0];
            width = (width / 100) * 60;

            LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width);
            ratedDealsViewPager.setLayoutParams(viewPagerParams);
            ratedDealsAdapter = new LayoutAdapter(ratedDeals, getHomeActivity());
            ratedDealsAdapter.setOnItemClickListener(new LayoutAdapter.LayoutClickListener() {
                @Override
                public void onItemClick(Deal deal) {
                    Intent myintent = new Intent(getActivity(), DetalleDealActivity.class);
                    myintent.putExtra("onlydeal", true);
                    myintent.putExtra("selectedDeal", deal.getProductId());
                    getActivity().startActivity(myintent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

                }
            });
            ratedDealsViewPager.setAdapter(ratedDealsAdapter);
        }

        masValoradosLayout.setVisibility(View.VISIBLE);

    }

    //Configuración de la sección de selección especial
    private void configSpecialSelection() {

        // A download is attempted only when there is nothing to show. An empty result is requested
        // again on the next call. The WSManager call returns the list directly, so it runs on the
        // calling thread.
        if (specialSelections == null || specialSelections.size() == 0) {

            seleccionEspecialLayout.setVisibility(View.GONE);

            specialSelections = WSManager.getInstance().getHomeSpecialBanners((JalvetixApplication) getActivity().getApplicationContext());
        }

        //Leemos los banners de home
        LinearLayout leftLayout = (LinearLayout) seleccionEspecialLayout.findViewById(R.id.homeEspecialBannersLeftLayout);
        LinearLayout rightLayout = (LinearLayout) seleccionEspecialLayout.findViewById(R.id.homeEspecialBannersRightLayout);

        // Both columns are cleared so that a repeated call does not add duplicate cells.
        leftLayout.removeAllViews();
        rightLayout.removeAllViews();

        // Each image is half the screen wide and half as tall as it is wide. A 1080 screen gives
        // 540 by 270. All images share this one params object.
        int width = UIUtils.getScreenMeasures(getHomeActivity())[0]/2;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width/2);

        for (int i = 0; i < specialSelections.size(); i++) {
            final SpecialSelection specialSelection = specialSelections.get(i);
            LinearLayout cell = (LinearLayout) getHomeActivity().getLayoutInflater().inflate(R.layout.cell_home_specialselection, null);
            ImageView img = (ImageView) cell.findViewById(R.id.homeSpecialSelectionImg);

            //Establecemos las medidas
            img.setLayoutParams(params);

            //Imagen
            GrpImageLoader.loadUrlOnImageView(img, specialSelection.getImg(), 0, getHomeActivity());

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action string carries a prefix ("url:", "search:" or "attr:"). Each
                    // branch strips its prefix with replace before using the value. Unknown action
                    // types do nothing.
                    switch (specialSelection.getActionType()) {

                        case kUrl:
                            String url = specialSelection.getAction().replace("url:", "");
                            // Hands the URL to whichever app handles ACTION_VIEW, so the link
                            // opens outside this app.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            break;
                        case kSearch:
                            String val = specialSelection.getAction().replace("search:", "");
                            // Opens the search section with the stripped term as its search value.
                            getHomeActivity().selectItem(BaseHomeActivity.FragmentKeys.kBuscador, val, null);
                            break;
                        case kAttribute:
                            // Looks first for a top-level category with this id, which opens its
                            // detail screen. If none matches, it looks for a subcategory, which
                            // opens its deal list. If neither matches, or categories have not
                            // loaded, it shows the no-result error.
                            String param = specialSelection.getAction().replace("attr:", "");

                            //Buscamos la familia de categoría
                            boolean found = false;
                            if (categories != null) {
                                for (Category category : categories) {
                                    if (category.getId().equals(param)) {
                                        found = true;
                                        Intent myIntent = new Intent(getActivity(), DetalleCategoriaActivity.class);
                                        myIntent.putExtra("category", category);
                                        getActivity().startActivity(myIntent);
                                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                                        break;
                                    }
                                }

                                if (!found) {
                                    //Buscamos en las subcategorías
                                    for (Category category : categories) {
                                        if (category.getSubCategories() != null) {
                                            for (Category subcategory : category.getSubCategories()) {
                                                if (subcategory.getId().equals(param)) {
                                                    found = true;

                                                    Intent myIntent = new Intent(getActivity(), DealsActivity.class);
                                                    myIntent.putExtra("category", subcategory);
                                                    getActivity().startActivity(myIntent);
                                                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                                                    break;
                                                }
                                            }
                                        }
                                        // Leaves the outer loop too once a subcategory has
                                        // matched, so only one screen is started.
                                        if (found) break;
                                    }

                                    if (!found) {
                                        AppConfig.getInstance().showError(getActivity(), getString(R.string.error_no_result));
                                    }
                                }
                            } else {
                                AppConfig.getInstance().showError(getActivity(), getString(R.string.error_no_result));
                            }

                            break;
                        default:
                            break;

                    }
                }
            });

            // Cells alternate between columns by index. With five banners, indices 0, 2 and 4 go
            // left and 1 and 3 go right.
            if(i%2==0){
                leftLayout.addView(cell);
            }
            else{
                rightLayout.addView(cell);
            }

        }

        // The left column always gets the first cell, so its count is above zero exactly when at
        // least one banner exists.
        if (leftLayout.getChildCount() > 0) {
            seleccionEspecialLayout.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        // Clearing the caches makes the next configSoldDeals and configRatedDeals calls download
        // again. The adapters keep their current items until then.
        soldDeals = null;
        ratedDeals = null;

    }


    @Override
    public void onCategoriesLoaded(boolean mustReloadDeals) {
        // Reads the categories for the current store from the local database, replacing any
        // earlier list.
        categories = DbHelper.readCategories(getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId(), true, false);

        configCategoriesBanner();

        // True forces both deal lists to download again. False only redraws the adapters that
        // already exist, without any network request.
        if(mustReloadDeals){
            soldDeals = null;
            configSoldDeals();
            ratedDeals = null;
            configRatedDeals();
        }else{
            if(ratedDealsAdapter!=null){
                ratedDealsAdapter.notifyDataSetChanged();
            }

            if(soldDealsAdapter!=null){
                soldDealsAdapter.notifyDataSetChanged();
            }

        }
    }

    private HomeActivity getHomeActivity() {
        // Returns null when the fragment is detached (getActivity is null) or hosted by another
        // activity. The task callbacks check for this.
        return (getActivity() instanceof HomeActivity ? (HomeActivity) getActivity() : null);
    }

}
