/*
 * Binds a list of Deal objects to list rows built from cell_search_deal_layout, filling in the
 * title, a location icon and text, prices, an image and a rating. The constructor sets up the
 * Universal Image Loader singleton and works out one image size from the screen width, which every
 * row reuses. Row images are loaded with Picasso. One click listener, set through setEscolta, is
 * attached to each row's layout, and that layout carries the row's Deal as its tag so the listener
 * can tell which deal was tapped. getItemViewType splits deals into two view types: flash deals
 * are 0 and all others are 1.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.RatingLayout;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.utils.TimeCalculator;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DealsAdapter extends BaseAdapter {

    /**
     * Backing list held by reference. It may be null, in which case getCount reports 0 rows.
     */
    private ArrayList<Deal> deals;
    boolean permanent = false;
    private Activity ctx;
    private LayoutInflater mInflater;
    private View.OnClickListener escolta;
    DisplayImageOptions options;
    TimeCalculator tm;

    /**
     * One LayoutParams instance, computed once in the constructor and applied to every row's
     * image, so all deal images share the same size.
     */
    private LinearLayout.LayoutParams imgParams;

    public DealsAdapter(Activity context, ArrayList<Deal> deals) {
        this.ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tm = new TimeCalculator();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).build();
        // Initialises the process-wide ImageLoader singleton with default settings each time an
        // adapter is built.
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholdergroupaliagris).resetViewBeforeLoading(false).delayBeforeLoading(200).
                cacheInMemory(true).cacheOnDisc(true).build();
        // Image size relative to the screen width
        int widht = (int) (AppConfig.getInstance().getScreenWidht(ctx)/(3.5));
        // Height is the width divided by 1.3. For example, a 1080 px wide screen gives a width of
        // 1080/3.5 = 308 (truncated) and a height of 308/1.3 = 236.
        imgParams = new LinearLayout.LayoutParams(widht,(int) (widht/(1.3)));
        setDeals(deals);
    }

    public ArrayList<Deal> getDeals() {
        return deals;
    }

    /**
     * Stores the reference only. After changing the list, callers must still call
     * notifyDataSetChanged for the list view to refresh.
     */
    public void setDeals(ArrayList<Deal> deals) {
        this.deals = deals;
    }

    public int getCount() {
        return getDeals() != null? getDeals().size() : 0;
    }

    public int getItemViewType(int position) {
        // Each Deal's getTipo() must be non-null, because equalsIgnoreCase is called on it.
        // "flash" in any case gives type 0, and anything else gives 1.
        return getDeals().get(position).getTipo().equalsIgnoreCase("flash") ?  0 : 1 ;
    }

    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns (0 and 1), because
        // Android requires view types in the range 0 to count minus 1.
        return 2;
    }

    public Deal getItem(int position) {
        return deals.get(position);
    }

    public View.OnClickListener getEscolta() {
        return escolta;
    }

    public void setEscolta(View.OnClickListener escolta) {
        this.escolta = escolta;
    }

    public long getItemId(int position) {
        return 0;

    }

    /**
     * Caches the child views found in one row, so each findViewById lookup runs once per inflated
     * row.
     */
    public class ViewHolder {

        RobotoTextView name;
        RobotoTextView oldPrice;
        RobotoTextView price;
        RobotoTextView discount;
        RobotoTextView address;
        ImageView dealImg;
        ImageView imatgeubi;
        LinearLayout layout;
        LinearLayout ratingLayout;
        RatingLayout ratingScore;
        RobotoTextView ratingSamples;

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();


        convertView = mInflater.inflate(R.layout.cell_search_deal_layout, null);


        holder.name = (RobotoTextView) convertView.findViewById(R.id.cellDealTitle);
        holder.dealImg = (ImageView) convertView.findViewById(R.id.cellDealImg);
        holder.oldPrice = (RobotoTextView) convertView.findViewById(R.id.cellDealPricesOld);
        holder.discount = (RobotoTextView) convertView.findViewById(R.id.cellDealPricesDiscount);
        holder.price = (RobotoTextView) convertView.findViewById(R.id.cellDealPricesPrice);
        holder.layout = (LinearLayout) convertView.findViewById(R.id.cellDealLayout);
        holder.address = (RobotoTextView) convertView.findViewById(R.id.cellDealLocationText);
        holder.imatgeubi = (ImageView) convertView.findViewById(R.id.cellDealLocationImg);
        holder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.cellDealRatingLayout);
        holder.ratingScore = (RatingLayout) convertView.findViewById(R.id.cellDealRatingImg);
        holder.ratingSamples = (RobotoTextView) convertView.findViewById(R.id.cellDealRatingText);


        permanent = false;
        convertView.setTag(holder);
        // Bind the data efficiently with the holder.
        holder.name.setText(Html.fromHtml(getItem(position).getTitle()));

        // Imagenes segun el tipo de Ubicacion

        if (getItem(position).getLocationSummary() != null) {
            // The location flag chooses the icon: 1 uses polaroidubicacion, 2 uses
            // polaroid_domicilio and 3 uses polaroidonline. Any other value hides both the address
            // text and the icon.
            if (getItem(position).getLocationSummary().getFlag() == 1) {
                holder.address.setVisibility(View.VISIBLE);
                holder.imatgeubi.setVisibility(View.VISIBLE);
                holder.imatgeubi.setImageResource(R.drawable.polaroidubicacion);
            }
            else if (getItem(position).getLocationSummary().getFlag() == 2) {
                holder.address.setVisibility(View.VISIBLE);
                holder.imatgeubi.setVisibility(View.VISIBLE);
                holder.imatgeubi.setImageResource(R.drawable.polaroid_domicilio);
            }
            else if (getItem(position).getLocationSummary().getFlag() == 3) {
                holder.address.setVisibility(View.VISIBLE);
                holder.imatgeubi.setVisibility(View.VISIBLE);
                holder.imatgeubi.setImageResource(R.drawable.polaroidonline);
            }
            else {
                holder.address.setVisibility(View.GONE);
                holder.imatgeubi.setVisibility(View.GONE);
            }

            // Distancia al Deal

            String address = getItem(position).getLocationSummary().getText();
            // The distance is treated as whole kilometres. The values 99999 and -1 are excluded by
            // the check below and never shown.
            Integer distance = getItem(position).getDistance(false);
            Boolean localizable = getItem(position).getLocalizable()!=null && getItem(position).getLocalizable().equalsIgnoreCase("true");
            // The distance is appended only for localizable deals (getLocalizable equal to "true"
            // in any case) that have a real distance. For example, address "Centro" with distance
            // 3 becomes "Centro (3 Km)".
            if (localizable && (distance != 99999) && (distance != -1)) {
                address += (" (" + distance + " Km)");
            }

            // The text is set even when the flag branch above hid the address view.
            holder.address.setText(address);

        } else {
            holder.address.setVisibility(View.GONE);
            holder.imatgeubi.setVisibility(View.GONE);
        }




        // Old price and discount are hidden when hidePrice is "1" or "true" in any case. A null
        // hidePrice counts as shown.
        if (getItem(position).getHidePrice() != null && (getItem(position).getHidePrice().equalsIgnoreCase("1") || getItem(position).getHidePrice().equalsIgnoreCase("true"))) {
            holder.oldPrice.setVisibility(View.GONE);
            holder.discount.setVisibility(View.GONE);
        } else {
            holder.oldPrice.setVisibility(View.VISIBLE);
            holder.discount.setVisibility(View.VISIBLE);

            // The old price is shown only when the string is non-empty, is not the literal "null"
            // and parses to a value above 0. A non-numeric string makes parseDouble throw
            // NumberFormatException.
            if (getItem(position).getPrices().getPrice() != null && !getItem(position).getPrices().getPrice().equals("") && !getItem(position).getPrices().getPrice().equals("null") && Double.parseDouble(getItem(position).getPrices().getPrice()) > 0) {
                holder.oldPrice.setText(AppConfig.getInstance().decimalFunction( Double.parseDouble(getItem(position).getPrices().getPrice())) + ctx.getResources().getString(R.string.euro));
                // OR-ing keeps the view's existing paint flags and adds strike-through on top of
                // them.
                holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.oldPrice.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the space the old price would take, so the
                // neighbouring price views stay in place.
                holder.oldPrice.setVisibility(View.INVISIBLE);
            }

            if (getItem(position).getPrices().getDiscount() != null && !getItem(position).getPrices().getDiscount().equals("") && !getItem(position).getPrices().getDiscount().equals("null")) {
                holder.discount.setText(getItem(position).getPrices().getDiscount() + ctx.getResources().getString(R.string.percent));
                holder.discount.setVisibility(View.VISIBLE);
            } else {
                holder.discount.setVisibility(View.INVISIBLE);
            }
        }

        // The special price is set whatever hidePrice says. getSpecialPrice must parse as a
        // double, or this line throws.
        holder.price.setText(AppConfig.getInstance().decimalFunction(Double.parseDouble(getItem(position).getPrices().getSpecialPrice())) +ctx.getResources().getString(R.string.euro));
        holder.dealImg.setLayoutParams(imgParams);
        // No load is started for a null or empty URL. Otherwise Picasso shows the placeholder,
        // then scales the image to fit the view bounds set just above.
        if (!TextUtils.isEmpty(getItem(position).getImage())) {
            Picasso.with(ctx).load(getItem(position).getImage()).placeholder(R.drawable.placeholdergroupaliagris).fit().into(holder.dealImg);
        }

        // The row's Deal is stored as the tag, so the shared escolta listener can recover the
        // clicked deal from the view it receives.
        holder.layout.setTag(getItem(position));
        holder.layout.setOnClickListener(escolta);

        // Rating
        if (getItem(position).getRating() != null && getItem(position).getRating().getSamples() != null && getItem(position).getRating().getSamples() > 0) {

            // The rating row appears only when there is a rating with at least one sample. For
            // example, 12 samples shows "(12 " plus getSamplesString(ctx) plus ")".
            holder.ratingLayout.setVisibility(View.VISIBLE);
            holder.ratingScore.setRating(getItem(position).getRating().getScore());
            holder.ratingSamples.setText("(" + getItem(position).getRating().getSamples() + " " + getItem(position).getRating().getSamplesString(ctx) + ")");
        } else {
            holder.ratingLayout.setVisibility(View.GONE);
        }
        return convertView;

    }
}
