package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

/**
 * The per-category notification choices: one row per category with its icon, its name and a
 * checkbox showing Category.isChecked(). A tap on a row goes to the public escolta listener with
 * the row's Integer position as the view tag; the owner flips the flag there.
 */
public class CategoriesNotificationAdapter extends BaseAdapter {

	private ArrayList<Category> categories;
	private Context ctx;
	private LayoutInflater mInflater;
	public View.OnClickListener escolta;

	public CategoriesNotificationAdapter(Context context, ArrayList<Category> categories) {
		this.ctx = context;
		mInflater = LayoutInflater.from(context);
		this.categories = categories;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories != null ? categories.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_category_layout_filtros, null);
		}
		// No holder in the row's tag: the row itself (clicable) carries the position as its tag,
		// which escolta reads.
		ImageView img = (ImageView) convertView.findViewById(R.id.category_img);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.disclosure_img);
		RobotoTextView name = (RobotoTextView) convertView.findViewById(R.id.category_name);
		RelativeLayout clicable = (RelativeLayout) convertView.findViewById(R.id.clicable);

		Category category = categories.get(position);
		name.setText(category.getName());

		GrpImageLoader.loadUrlOnImageView(img, ctx.getString(R.string.urlimagesdirectorioazul) + "/"
				+ AppConfig.getInstance().getTypeDensityScreen(ctx) + "/" + category.getId() + ".png", R.drawable.placeholdergroupaliagris_small, ctx);

		// Set in both cases, because a recycled row keeps the previous category's state.
		check.setChecked(category.isChecked());

		clicable.setTag(position);
		clicable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				escolta.onClick(view);
				// escolta only changes the Category, so the rows are redrawn to show its new state.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}
}
