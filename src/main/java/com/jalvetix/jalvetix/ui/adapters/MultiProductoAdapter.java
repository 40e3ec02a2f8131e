/*
 * Lists product deals in a BaseAdapter. Each row shows a title, an optional struck-through old
 * price, a discount, a special price and an image loaded through Universal Image Loader, under a
 * coloured header strip. The haveFoto flag given at construction picks one of two row layouts for
 * the adapter's lifetime. The header strip is visible only on row 0 and on the row passed to
 * setFirstNoPurchasablePosition. Its text and colour follow whether that row's deal is
 * purchasable.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MultiProductoAdapter extends BaseAdapter {

	public List<Deal> arrayP = new ArrayList<Deal>();
	public Context context;
	/**
	 * Set only in the constructor, so every row of one adapter uses the same layout and recycled
	 * views always match it.
	 */
	boolean haveFoto = true;
	public LayoutInflater mInflater;
	DisplayImageOptions options;
	
	/**
	 * -1 matches no row, so until it is set only row 0 shows a header.
	 */
	private int firstNoPurchasablePosition = -1;

	public MultiProductoAdapter(Context c, List<Deal> productos, Boolean haveFoto) {
		super();
		this.context = c;
		arrayP = productos;
		this.haveFoto = haveFoto;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// IMAGELOADER //
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		// Rows show the grey stub while loading, keep the old image until the new one arrives,
		// wait 200 ms before starting, and cache in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.placeholdergroupaliagris)
				.resetViewBeforeLoading(false).delayBeforeLoading(200)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public int getCount() {
		return arrayP.size();
	}

	/**
	 * Returns the Deal itself, which getView reads again for each field.
	 */
	public Deal getItem(int position) {
		return arrayP.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			if (haveFoto) {
				convertView = mInflater.inflate(R.layout.cellmultiproducto,
						null);
			} else {
				convertView = mInflater.inflate(
						R.layout.cellmultiproductosinfoto, null);
			}
			holder.title = (RobotoTextView) convertView.findViewById(R.id.title);
			holder.discount = (RobotoTextView) convertView
					.findViewById(R.id.discount);
			holder.oldprice = (RobotoTextView) convertView
					.findViewById(R.id.oldprice);
			holder.price = (RobotoTextView) convertView
					.findViewById(R.id.price);
			holder.imatgedeal = (ImageView) convertView
					.findViewById(R.id.imatgedeal);
			holder.header = (RobotoTextView) convertView.findViewById(R.id.elige);
			
			holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.selectorverde);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(arrayP.get(position).getTitle());
		// Old price shows only when it is non-empty, not the text "null", and parses to a value
		// above zero. Otherwise it becomes INVISIBLE, keeping its space in the row. A non-numeric
		// string makes parseDouble throw.
		if (getItem(position).getPrices().getPrice() != null
				&& !getItem(position).getPrices().getPrice().equals("")
				&& !getItem(position).getPrices().getPrice().equals("null")
				&& Double.parseDouble(getItem(position).getPrices().getPrice()) > 0) {
			holder.oldprice.setText(AppConfig
					.getInstance()
					.decimalFunction(
							Double.parseDouble(getItem(position)
									.getPrices().getPrice()))
					+ context.getResources().getString(R.string.euro));
			holder.oldprice.setPaintFlags(holder.oldprice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			holder.oldprice.setVisibility(View.VISIBLE);

		} else {
			holder.oldprice.setVisibility(View.INVISIBLE);

		}
		// No zero check here, so a discount of "0" is shown with the percent suffix; empty or
		// "null" hides it.
		if (getItem(position).getPrices().getDiscount() != null
				&& !getItem(position).getPrices().getDiscount().equals("")
				&& !getItem(position).getPrices().getDiscount().equals("null")) {
			holder.discount.setText(getItem(position).getPrices().getDiscount()
					+ context.getResources().getString(R.string.percent));
			holder.discount.setVisibility(View.VISIBLE);

		} else {
			holder.discount.setVisibility(View.INVISIBLE);

		}
		// Always parsed, so each deal needs a numeric special price: parseDouble throws on an
		// empty, null or non-numeric string.
		holder.price.setText(AppConfig
				.getInstance()
				.decimalFunction(
						Double.parseDouble(getItem(position)
								.getPrices().getSpecialPrice()))
				+ context.getResources().getString(R.string.euro));

		ImageLoader.getInstance().displayImage(getItem(position).getImage(),
				holder.imatgedeal, options);
		// Text and colour are set on every row, even where the strip is hidden, so a recycled row
		// that becomes visible shows its own deal's state.
		if (getItem(position).isPurchasable()) {
			holder.header.setText(context.getString(R.string.deal_chooseProduct));
			holder.headerLayout.setBackgroundColor(context.getResources().getColor(R.color.app_green));
		} else {
			holder.header.setText(context.getString(R.string.dealAgotados));
			holder.headerLayout.setBackgroundColor(context.getResources().getColor(R.color.deal_distance_gray));
		}
		// Visible on row 0 and on the marked row, GONE elsewhere; with the mark at 3, rows 0 and 3
		// show headers.
		if (position == firstNoPurchasablePosition) {
			holder.headerLayout.setVisibility(View.VISIBLE);
		} else {
			if (position == 0) {
				//Es el primer elemento
				holder.headerLayout.setVisibility(View.VISIBLE);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	static class ViewHolder {
		RobotoTextView oldprice, price, title, discount, header;
		ImageView imatgedeal;
		RelativeLayout headerLayout;
	}

	public void setFirstNoPurchasablePosition(int firstNoPurchasablePosition) {
		this.firstNoPurchasablePosition = firstNoPurchasablePosition;
	}
}
