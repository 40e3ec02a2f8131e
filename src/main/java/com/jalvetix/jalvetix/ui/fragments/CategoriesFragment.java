package com.jalvetix.jalvetix.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.DetalleCategoriaActivity;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

/**
 * All the categories of the current store, one row each. Hosted by AllCategoriesActivity and by
 * the home's kAllCategories; a tap opens the category detail, as the home tiles do.
 */
public class CategoriesFragment extends Fragment {

    //--------------------------------------------------
    //          GUI
    //--------------------------------------------------
    private View mainView;

    //--------------------------------------------------
    //          LIFE CYCLE
    //--------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Same layout as the category detail: the deals row stays hidden and the rows go into the
        // list container.
        mainView = inflater.inflate(R.layout.detalle_category_fragment_layout, null);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The categories were saved by the home's load (CategoriesTask); only those with deals are
        // listed, as in the home and the menu.
        ArrayList<Category> categories = DbHelper.readCategories(getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId(), true, false);
        configCategories(categories);
    }

    //--------------------------------------------------
    //          GUI
    //--------------------------------------------------
    private void configCategories(ArrayList<Category> categories) {
        mainView.findViewById(R.id.categoryMasVendidasLayout).setVisibility(View.GONE);

        LinearLayout categoriesLayout = (LinearLayout) mainView.findViewById(R.id.categorySubCategoriesLayout);
        // Cleared first so a new view creation does not stack duplicate rows.
        categoriesLayout.removeAllViews();

        View.OnClickListener cellListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the Category attached when the row was built.
                openCategory((Category) view.getTag());
            }
        };

        for (Category category : categories) {
            RelativeLayout catLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.menu_categoria_layout, null);
            RobotoTextView catName = (RobotoTextView) catLayout.findViewById(R.id.menuCategoryName);
            catName.setText(category.getName());
            catLayout.setTag(category);
            catLayout.setOnClickListener(cellListener);
            categoriesLayout.addView(catLayout);
        }
    }

    //--------------------------------------------------
    //          METODOS CLICK
    //--------------------------------------------------
    private void openCategory(Category category) {
        Intent intent = new Intent(getActivity(), DetalleCategoriaActivity.class);
        // The whole Category goes in the intent under "category", as the home tiles send it.
        intent.putExtra("category", category);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
    }
}
