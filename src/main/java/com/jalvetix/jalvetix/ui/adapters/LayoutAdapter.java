/*
 * Binds deals to RecyclerView cells sized from the screen. Each cell shows title, struck-through
 * old price, discount, special price, deal image, star rating and a category icon. The constructor
 * computes layout params once and reads the current store's categories from the database.
 * onBindViewHolder stores the deal on the holder, applies those same param objects to every cell
 * and fills the views. Tapping a cell passes that stored deal to the listener set through
 * setOnItemClickListener. setDeals replaces the list reference.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.UIUtils;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.RatingLayout;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LayoutAdapter extends RecyclerView.Adapter {

	private ArrayList<Deal> deals;
	private ArrayList<Category> categories;
	int witdh = 0;
	int height = 0;
	int imgHeight = 0;
	RelativeLayout.LayoutParams cellParams;
	LinearLayout.LayoutParams imgParams;
	RelativeLayout.LayoutParams iconParams;
	int margin;

	private LayoutClickListener listener = null;

	/**
	 * Can be set at any time; clicks read the field when they happen, and with no listener set a
	 * click does nothing.
	 */
	public void setOnItemClickListener(LayoutClickListener listener) {
		this.listener = listener;
	}

	public LayoutAdapter(ArrayList<Deal> deals, Context ctx) {
		// Cell width is 70% of the first value from getScreenMeasures, in integer steps with the
		// division first: 1080 gives 1080/100 = 10, then 10*70 = 700 rather than 756.
		witdh = UIUtils.getScreenMeasures(ctx)[0] / 100 * 70;
		// Image height is the width divided by 2.5 and truncated, so a 700 width gives 280.
		this.imgHeight = (int) (witdh / 2.5);
		// Cell height takes the same first measure at 60%: 1080 gives 10*60 = 600.
		height = UIUtils.getScreenMeasures(ctx)[0] / 100 * 60;

		this.imgParams = new LinearLayout.LayoutParams(witdh, imgHeight);
		this.cellParams = new RelativeLayout.LayoutParams(witdh, height);

		// Categories are read once, for the store current at construction; every bind searches
		// this list for the deal's main category.
		this.categories = DbHelper.readCategories(ctx, AppConfig.getInstance().
				getCurrentStore(ctx).getStoreId(), true, false);
		BitmapDrawable bd;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bd = (BitmapDrawable) ctx.getResources().getDrawable(
					R.drawable.home_pestanacell);
		} else {
			bd = (BitmapDrawable) ctx.getResources().getDrawable(
					R.drawable.home_pestanacell);
		}
		// The category icon is sized at half the tab drawable's bitmap width and height, with
		// margin above and to the left.
		this.iconParams = new RelativeLayout.LayoutParams(
				bd.getBitmap().getWidth() / 2, bd.getBitmap().getHeight() / 2);
		this.margin = (int) ctx.getResources().getDimension(
				R.dimen.padding_5);
		iconParams.setMargins(margin, margin, 0, 0);
		this.deals = deals;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Inflated without a parent, so the root's layout attributes from XML are not applied;
		// onBindViewHolder sets the params it needs on the inner views.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.home_deal_fragment_layout, null);

		return new ViewHolder(v);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public int getItemCount() {
		// A null deal list counts as zero items, so the adapter can exist before deals arrive.
		return deals == null ? 0 : deals.size();
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		((ViewHolder) holder).setDeal(deals.get(i));

		// One cellParams object is shared by all cells; each bind re-applies the same rule and
		// margin, twice the padding margin on the left.
		cellParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		cellParams.setMargins(margin * 2, 0, 0, 0);
		holder.itemView.findViewById(R.id.homeDealFragmentCell).setLayoutParams(
				cellParams);
		holder.itemView.findViewById(R.id.homeDealFragmentImg).setLayoutParams(
				imgParams);
		holder.itemView.findViewById(R.id.homeDealFragmentIcon).setLayoutParams(
				iconParams);

		((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentTitle))
		.setText(((ViewHolder) holder).getDeal().getTitle());


		// A hide-price value of "1" or "true", in any case, hides old price and discount. Any
		// other value, or null, makes both visible again, which a recycled cell needs after
		// showing a hidden-price deal.
		if (((ViewHolder) holder).getDeal().getHidePrice() != null &&
				(((ViewHolder) holder).getDeal().getHidePrice().equalsIgnoreCase("1") ||
				((ViewHolder) holder).getDeal().getHidePrice().equalsIgnoreCase("true"))) {
			holder.itemView.findViewById(R.id.homeDealFragmentOldPrice).setVisibility(RecyclerView.GONE);
			holder.itemView.findViewById(R.id.homeDealFragmentDiscount).setVisibility(RecyclerView.GONE);

		} else {
			holder.itemView.findViewById(R.id.homeDealFragmentOldPrice).setVisibility(RecyclerView.VISIBLE);
			holder.itemView.findViewById(R.id.homeDealFragmentDiscount).setVisibility(RecyclerView.VISIBLE);
		}

		// A price of "0" or "" empties the old price text. Any other value must parse as a double,
		// or Double.parseDouble throws NumberFormatException.
		if (((ViewHolder) holder).getDeal().getPrices() != null
				&& ((ViewHolder) holder).getDeal().getPrices().getPrice() != null
				&& !((ViewHolder) holder).getDeal().getPrices().getPrice()
				.equals("0")
				&& !((ViewHolder) holder).getDeal().getPrices().getPrice()
				.equals("")) {
			RobotoTextView oldPrice = ((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentOldPrice));
			oldPrice.setText(AppConfig
					.getInstance()
					.decimalFunction(
							Double
									.parseDouble(((ViewHolder) holder).getDeal()
											.getPrices().getPrice()))
											+ holder.itemView.getContext().getString(R.string.euro));
			oldPrice.setPaintFlags(oldPrice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentOldPrice)).setText("");
		}
		// The discount is shown as its raw string followed by the percent resource, for example
		// "30" becomes "30" plus that suffix; "0" and "" give empty text.
		if (((ViewHolder) holder).getDeal().getPrices() != null
				&& ((ViewHolder) holder).getDeal().getPrices().getDiscount() != null
				&& !((ViewHolder) holder).getDeal().getPrices().getDiscount()
				.equals("0")
				&& !((ViewHolder) holder).getDeal().getPrices().getDiscount()
				.equals("")) {
			((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentDiscount))
			.setText(((ViewHolder) holder).getDeal().getPrices().getDiscount()
					+ holder.itemView.getContext().getString(R.string.percent));

		} else {
			((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentDiscount)).setText("");
		}
		// Only an empty string clears the special price; "0" is parsed and formatted like any
		// number. Any other value must parse as a double, or parseDouble throws
		// NumberFormatException.
		if (((ViewHolder) holder).getDeal().getPrices() != null
				&& ((ViewHolder) holder).getDeal().getPrices().getSpecialPrice() != null
				&& !((ViewHolder) holder).getDeal().getPrices()
				.getSpecialPrice().equals("")) {
			((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentPrice))
			.setText(AppConfig
					.getInstance()
					.decimalFunction(
							Double
									.parseDouble(((ViewHolder) holder).getDeal()
											.getPrices().getSpecialPrice()))
											+ holder.itemView.getContext().getString(R.string.euro));

		} else {
			((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentPrice)).setText("");
		}
		String img;
		// Panoramic deals use their panoramic image URL; all others use the regular image URL.
		if (((ViewHolder) holder).getDeal().isPanoramicImage()) {
			img = ((ViewHolder) holder).getDeal().getImagePanoramic();
		} else {
			img = ((ViewHolder) holder).getDeal().getImage();
		}
		// With an empty URL no load is started and the image view is left as it is.
		if (!TextUtils.isEmpty(img)) {
			// Picasso resizes to the computed image size and center-crops it, with the grey
			// placeholder shown until loading finishes.
			Picasso.with(holder.itemView.getContext()).load(img).resize(witdh, imgHeight)
			.placeholder(R.drawable.placeholdergroupaliagris)
			.centerCrop().into((ImageView) holder.itemView.findViewById(R.id.homeDealFragmentImg));
		}
		// The rating block appears only when samples is non-null and above zero; the text then
		// reads "(" + count + " " + the samples word from getSamplesString + ")".
		if (((ViewHolder) holder).getDeal().getRating() != null
				&& ((ViewHolder) holder).getDeal().getRating().getSamples() != null
				&& ((ViewHolder) holder).getDeal().getRating().getSamples()
				> 0) {
			holder.itemView.findViewById(R.id.homeDealFragmentRatingLayout).setVisibility(
					RecyclerView.VISIBLE);
			((RatingLayout) holder.itemView.findViewById(R.id.homeDealFragmentRatingImg))
			.setRating(((ViewHolder) holder).getDeal().getRating()
					.getScore());

			((RobotoTextView) holder.itemView.findViewById(R.id.homeDealFragmentRatingText))
			.setText("("
					+ ((ViewHolder) holder).getDeal().getRating()
					.getSamples()
					+ " "
					+ ((ViewHolder) holder)
					.getDeal().getRating()
					.getSamplesString(holder.itemView.getContext()) + ")");
		} else {
			holder.itemView.findViewById(R.id.homeDealFragmentRatingLayout).setVisibility(
					RecyclerView.GONE);
		}

		Category category = null;
		// Linear search of the categories; the first one whose id equals the deal's main category
		// wins.
		for (Category c : categories)
			if (c.getId().equals(((ViewHolder) holder).getDeal().getMainCategory())) {
				category = c;
				break;
			}

		// The icon URL joins the urlimagesdirectorio string, the density type and the category id,
		// as base/density/id.png. With no matching category it stays empty and no icon load runs.
		String categoryImg = "";
		if (category != null)
			categoryImg = holder.itemView.getContext().getString(R.string.urlimagesdirectorio)
			+ "/"
			+ AppConfig.getInstance().getTypeDensityScreen(holder.itemView.getContext()) + "/"
			+ category.getId() + ".png";
		if (!TextUtils.isEmpty(categoryImg)) {
			Picasso.with(holder.itemView.getContext()).load(categoryImg)
			.placeholder(R.drawable.placeholdergroupaliagris).fit()
			.into((ImageView) holder.itemView.findViewById(R.id.homeDealFragmentIcon));
		}
	}

	public interface LayoutClickListener {
		public void onItemClick(Deal deal);
	}

	/**
	 * Registers itself as click listener on the whole item view; a click reports whichever deal
	 * the last bind stored here.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private Deal deal;

		public ViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		public Deal getDeal() {
			return deal;
		}

		public void setDeal(Deal deal) {
			this.deal = deal;
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(deal);
			}
		}

	}

	public ArrayList<Deal> getDeals() {
		return deals;
	}

	public void setDeals(ArrayList<Deal> deals) {
		this.deals = deals;
	}

}
