/*
 * Shows one category's screen: a horizontal strip of its deals, then one row per subcategory and a
 * final row for the whole category. newInstance records the visit in several places before the
 * fragment exists. onCreateView restores the category from the arguments, and onViewCreated then
 * builds the deals strip and the subcategory rows. When the category has no deals yet, they are
 * first fetched over the network and the strip is built once they arrive. Tapping a deal or a row
 * starts another activity.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.DealsActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.adapters.LayoutAdapter;
import com.jalvetix.jalvetix.util.UIUtils;
import com.jalvetix.jalvetix.util.exceptions.JalvetixAppException;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.GrpDealsCallBack;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import java.util.ArrayList;
import java.util.List;

public class DetalleCategoryFragment extends Fragment {

    /**
     * Set by newInstance and set again from the arguments in onCreateView. Every builder method
     * below reads it, and the fetch callback writes the fetched deals into it.
     */
    private Category currentCategory;
    //--------------------------------------------------
    //          GUI
    //--------------------------------------------------
    private View mainView;

    //--------------------------------------------------
    //          LIFE CYCLE
    //--------------------------------------------------
    public static DetalleCategoryFragment newInstance(Activity context, Category category) {
        // Each call does more than build the fragment: it reports a visit, stores the category as
        // the last one clicked in the database, the tag manager and the preferences, and tracks an
        // offer event.
        DetalleCategoryFragment df = new DetalleCategoryFragment();
        df.currentCategory = category;
        // Kept in the arguments too, so the fragment that the system recreates has it.
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        df.setArguments(arguments);
        Bundle bundle = new Bundle();
        // The key lowercases the name and strips its spaces, so a category named "Home Deals"
        // sends the key "visites_homedeals" with the value "+1".
        bundle.putString("visites_" + category.getName().toLowerCase().replace(" ", "").toString(), "+1");
        A4S.get(context).updateDeviceInfo(bundle);

        //    Guardamos la ultima familia cliqueada
        DbHelper.setLastClickToCategory(context, category.getId());
        
        JalvetixApplication.pushToTagManager(context, "lastFamily", category.getId());
        // The same id is also written to the private preferences, and commit writes it
        // synchronously before newInstance returns.
        context.getSharedPreferences("JalvetixPreferences", Activity.MODE_PRIVATE).edit().putString("lastFamily", category.getId()).commit();
        
        AppConfig.getInstance().trackEvent(context, "offer_" + category.getName());
        return df;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reading from the arguments covers a fragment that the system rebuilt without
        // newInstance, where the field would still be null.
        currentCategory = (Category) getArguments().getSerializable("category");
        mainView = inflater.inflate(R.layout.detalle_category_fragment_layout, null);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception from either builder is only printed. A failure in the deals step skips the
        // subcategory rows, and the inflated layout stays as far as it was set up.
        try {
            configCategoryDeals();
            configSubcategories(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------
    //          GUI
    //--------------------------------------------------
    private void configCategoryDeals() {
        // Works in two passes. With no deals, the strip is hidden and a fetch starts. When the
        // fetch returns a list, the list is stored and this method runs again, now taking the else
        // branch.
        LinearLayout dealsLayout = (LinearLayout) mainView.findViewById(R.id.categoryMasVendidasLayout);
        if(currentCategory.getDeals() == null){
            dealsLayout.setVisibility(View.GONE);
            GrpDealsCallBack callBack = new GrpDealsCallBack() {
                @Override
                public void onSucces(List<Deal> deals) {
                    Log.d("grp", "configCategoryDeals: " + deals);
                    // A null result leaves the deals unset, so the strip stays hidden.
                    if(deals != null){
                        // This cast needs the callback's list to be an ArrayList.
                        currentCategory.setDeals((ArrayList<Deal>) deals);
                        // The deals are now non-null, so this second run builds the strip and
                        // starts no new fetch.
                        configCategoryDeals();
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            };
            // The store id comes from the current store. Any of the caught exceptions is printed,
            // and the strip stays hidden.
            try {
                WSManager.getInstance().getCategoryDeals(getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId(),
                        currentCategory.getId(), callBack);
                Log.d("grp", "configCategoryDeals");
            } catch (GrpApiException | JalvetixAppException e) {
                e.printStackTrace();
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }else {
            RecyclerView soldDealsViewPager = (RecyclerView) dealsLayout.findViewById(R.id.categoryMasVendidasViewPager);
            soldDealsViewPager.setLayoutManager(new LinearLayoutManager(soldDealsViewPager.getContext(), LinearLayoutManager.HORIZONTAL, false));
            //---------------------------------
            //          PARAMS
            //---------------------------------
            int width = UIUtils.getScreenMeasures(getActivity())[0] / 100 * 60;
            // The value is integer maths on the screen width and is used as the strip's height.
            // For example, a width of 1080 px gives 1080 / 100 = 10, then 10 * 60 = 600, so about
            // 60% of the width, rounded down to a multiple of 60.
            LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    width);
            soldDealsViewPager.setLayoutParams(viewPagerParams);

            LayoutAdapter lAdapter = new LayoutAdapter(currentCategory.getDeals(), getActivity());
            lAdapter.setOnItemClickListener(new LayoutAdapter.LayoutClickListener() {
                                                @Override
                                                public void onItemClick(Deal deal) {
                                                    // A tap opens the deal screen in single-deal mode
                                                    // and passes the deal's product id, not the Deal
                                                    // object.
                                                    Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
                                                    intent.putExtra("onlydeal", true);
                                                    intent.putExtra("selectedDeal", deal.getProductId());
                                                    getActivity().startActivity(intent);
                                                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                                                }
                                            }
            );
            soldDealsViewPager.setAdapter(lAdapter);
            // The strip is made visible only after its adapter is set.
            dealsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void configSubcategories(View mainView) {
        LinearLayout subCategoriesLayout = (LinearLayout) mainView.findViewById(R.id.categorySubCategoriesLayout);
        // Clearing first keeps rows from piling up if the method runs more than once on the same
        // view.
        subCategoriesLayout.removeAllViews();
        // One listener serves every row, and each row's tag holds the Category that it opens.
        View.OnClickListener cellListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Category category = (Category) view.getTag();
                openCategory(category);
            }
        };
        if (currentCategory.getSubCategories() != null) {
            for (Category category : currentCategory.getSubCategories()) {
                RelativeLayout catLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
                RobotoTextView catName = (RobotoTextView) catLayout.findViewById(R.id.menuCategoryName);
                catName.setText(category.getName());
                catLayout.setTag(category);
                catLayout.setOnClickListener(cellListener);
                subCategoriesLayout.addView(catLayout);
            }
        }
        // This last row is added even when there are no subcategories. It is tagged with the
        // current category itself, so tapping it opens all of that category's offers.
        RelativeLayout catLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
        RobotoTextView catName = (RobotoTextView) catLayout.findViewById(R.id.menuCategoryName);
        catName.setText(getString(R.string.category_todasLasOfertas) + " " + currentCategory.getName());
        catLayout.setTag(currentCategory);
        catLayout.setOnClickListener(cellListener);
        subCategoriesLayout.addView(catLayout);

        //--------------------------------------------------
        //          PUSH CATEGORY (SUBCATEGORY)
        //--------------------------------------------------
        if (currentCategory.getOpenSubcategoryPush() != null) {
            // A subcategory set to open from a push is opened right away. It is then cleared, so a
            // later rebuild of the view does not open it again.
            openCategory(currentCategory.getOpenSubcategoryPush());
            currentCategory.setOpenSubcategoryPush(null);
        }
    }

    //--------------------------------------------------
    //          METODOS CLICK
    //--------------------------------------------------
    private void openCategory(Category category) {
        // The whole Category is passed as an extra under the key "category", and the screen slides
        // in from the right.
        Intent intent = new Intent(getActivity(), DealsActivity.class);
        intent.putExtra("category", category);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);

    }
}
