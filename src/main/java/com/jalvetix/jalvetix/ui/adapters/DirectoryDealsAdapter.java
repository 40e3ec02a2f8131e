/*
 * Binds Deal objects to cell_deal_layout rows for a directory list, reusing recycled rows through
 * a ViewHolder stored as the view's tag. The deal list lives in a static field, so the static
 * getDeals/setDeals and every instance read and write the same list. The constructor sets up the
 * Universal Image Loader singleton that loads each row's image. It also loads two Roboto typefaces
 * from assets, which getView applies to the text views. Each row's clickable layout carries its
 * position as the tag and shares the listener set through setEscolta.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.utils.ImageLoaderDeluxe;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.utils.TimeCalculator;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class DirectoryDealsAdapter extends BaseAdapter {

    private static  ArrayList<Deal> deals;
    boolean permanent = false;
    private Activity ctx;
    private LayoutInflater mInflater;
    private View.OnClickListener escolta;
    DisplayImageOptions options;
    TimeCalculator tm;
    ImageLoaderDeluxe im;
    Typeface robotolight;
    Typeface robotomedium;

    public DirectoryDealsAdapter(Activity context, ArrayList<Deal> deals) {
        this.ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tm = new TimeCalculator();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholdergroupaliagris).resetViewBeforeLoading(false).delayBeforeLoading(200).
                cacheInMemory(true).cacheOnDisc(true).build();
        setDeals(deals);
        // Typefaces are loaded from the app's assets once here and reused by every row, instead of
        // once per bind.
        this.robotolight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");
        this.robotomedium = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Medium.ttf");
    }

    public static ArrayList<Deal> getDeals() {
        return deals;
    }

    public static void setDeals(ArrayList<Deal> deals) {
        DirectoryDealsAdapter.deals = deals;
    }

    public int getCount() {
        return getDeals() != null? getDeals().size() : 0;
    }

    public int getItemViewType(int position) {
        // Each Deal's getTipo() must be non-null. "flash" in any case maps to 0, and everything
        // else maps to 1.
        return getDeals().get(position).getTipo().equalsIgnoreCase("flash") ?  0 : 1 ;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public Deal getItem(int position) {
        // Reads the static list, so it reflects the latest setDeals call made from any instance.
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

    public class ViewHolder {

        RobotoTextView name;
        RobotoTextView dealDistance;
        ImageView dealImg;
        RobotoTextView oldPrice;
        RobotoTextView price;
        RobotoTextView address;
        RobotoTextView discount;
        LinearLayout layout;
        LinearLayout firstlayout;
        RelativeLayout capalayout;
        LinearLayout tempslayout;
        RobotoTextView merchant;
        ImageView imatgeubi;
        ImageView imatgecompra;
        RobotoTextView guionet;
        RelativeLayout layoutgradient;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        getItemViewType(position);


        // A row is inflated only when no recycled view is passed in; otherwise the holder saved in
        // its tag is reused. Because a recycled row keeps the previous deal's state, every
        // property set below needs a value on each branch of its condition.
        if(convertView == null){
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.cell_deal_layout, null);
            holder.name = (RobotoTextView) convertView.findViewById(R.id.deal_name);
            holder.dealImg = (ImageView) convertView.findViewById(R.id.deal_img);
            holder.oldPrice = (RobotoTextView) convertView.findViewById(R.id.deal_oldprice);
            holder.discount = (RobotoTextView) convertView.findViewById(R.id.deal_discount);
            holder.price = (RobotoTextView) convertView.findViewById(R.id.deal_price);
            holder.firstlayout = (LinearLayout) convertView.findViewById(R.id.firstlayout);
            holder.dealDistance = (RobotoTextView) convertView.findViewById(R.id.distance);
            holder.capalayout = (RelativeLayout) convertView.findViewById(R.id.capalayout);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.address = (RobotoTextView) convertView.findViewById(R.id.address);
            holder.imatgecompra = (ImageView) convertView.findViewById(R.id.imatgeCompra);
            holder.guionet = (RobotoTextView) convertView.findViewById(R.id.guionet);
            holder.imatgeubi = (ImageView) convertView.findViewById(R.id.imatgepinloc);
            holder.tempslayout = (LinearLayout) convertView.findViewById(R.id.tempslayout);
            holder.layoutgradient = (RelativeLayout) convertView.findViewById(R.id.layoutgradient);
            holder.merchant = (RobotoTextView) convertView.findViewById(R.id.merchant);


            permanent = false;
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The last row of a list with more than 3 deals gets 125 px of bottom padding. For
        // example, with 5 deals only position 4 is padded. The else branch resets the padding,
        // because a recycled view may still carry it from a former last row.
        if(position==getDeals().size()-1 && getDeals().size()>3){
            convertView.setPadding(0, 0, 0, 125);
        }
        else{
            convertView.setPadding(0, 0, 0, 0);
        }

        // Bind the data efficiently with the holder.
        holder.name.setText(getItem(position).getTitle());
        holder.name.setTypeface(robotolight);
        holder.address.setTypeface(robotolight);
        // Alpha 204 out of 255 makes the gradient background about 80% opaque.
        holder.layoutgradient.getBackground().setAlpha(204);
        holder.dealDistance.setTypeface(robotolight);

        // Distance and its separator are hidden when localizable is "false". Null or any other
        // value shows them, and the try block below may override that.
        if(getItem(position).getLocalizable()!= null && getItem(position).getLocalizable().equalsIgnoreCase("false")){
            holder.dealDistance.setVisibility(View.GONE);
            holder.guionet.setVisibility(View.GONE);
        }
        else{
            holder.dealDistance.setVisibility(View.VISIBLE);
            holder.guionet.setVisibility(View.VISIBLE);
        }


        if (getItem(position).getLocationSummary() != null) {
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

            holder.address.setText(getItem(position).getLocationSummary().getText());
        } else {
            holder.address.setVisibility(View.GONE);
            holder.imatgeubi.setVisibility(View.GONE);
        }


        // If getLocalizable() returns null and the distance text passes the first two tests, the
        // call in the condition throws. The catch then leaves the visibility set by the check
        // above.
        try{

            // The test below checks the formatted text. "99999 Km", or any text containing "-1",
            // hides the distance; for example, distance 7 gives "7 Km" and stays visible.
            holder.dealDistance.setText(getItem(position).getDistance(false) + " Km");

            if(holder.dealDistance.getText().toString().equalsIgnoreCase("99999 Km") || holder.dealDistance.getText().toString().contains("-1")  || getItem(position).getLocalizable().equalsIgnoreCase("false")){
                holder.dealDistance.setVisibility(View.GONE);
                holder.guionet.setVisibility(View.GONE);
            }
            else{
                holder.dealDistance.setVisibility(View.VISIBLE);
                holder.guionet.setVisibility(View.VISIBLE);
            }


        }catch (Exception e){

        }


        if (getItem(position).getHidePrice() != null && (getItem(position).getHidePrice().equalsIgnoreCase("1") || getItem(position).getHidePrice().equalsIgnoreCase("true"))) {
            holder.oldPrice.setVisibility(View.GONE);
            holder.discount.setVisibility(View.GONE);
        } else {
            // Both the old price and the discount text are filled in below whatever hidePrice
            // says. Only their visibility depends on it.
            holder.oldPrice.setVisibility(View.VISIBLE);
            holder.discount.setVisibility(View.VISIBLE);
        }

        holder.merchant.setText(getItem(position).getTradeName());
        holder.merchant.setTypeface(robotomedium);
        // getPrice must parse as a double. A null, empty or non-numeric price throws here, because
        // this line is outside the try block.
        holder.oldPrice.setText(AppConfig.getInstance().decimalFunction(Double.parseDouble(getItem(position).getPrices().getPrice())) +ctx.getResources().getString(R.string.euro));
        holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The discount string is concatenated as-is, so a null discount becomes the text "null"
        // followed by the percent string.
        holder.discount.setText(getItem(position).getPrices().getDiscount() + ctx.getResources().getString(R.string.percent));
        holder.price.setText(AppConfig.getInstance().decimalFunction(Double.parseDouble(getItem(position).getPrices().getSpecialPrice())) +ctx.getResources().getString(R.string.euro));
        // Loads with the constructor's options: a stub placeholder, a 200 ms delay, memory and
        // disk caching, and the previous image kept in the view until the new one arrives.
        ImageLoader.getInstance().displayImage(getItem(position).getImage(),holder.dealImg,options);

        // Font sizes shrink for longer strings. A price text of up to 5 characters together with
        // an old price of up to 4 gives 27. Otherwise the price drops to 25, and an old price
        // longer than 4 characters drops from 17 to 15.
        if(holder.price.getText().toString().length()<=5&&holder.oldPrice.getText().toString().length()<=4){
            holder.price.setTextSize(27);

        }else{
            holder.price.setTextSize(25);
        }
        if(holder.oldPrice.getText().toString().length()>4){
            holder.oldPrice.setTextSize(15);

        }else{
            holder.oldPrice.setTextSize(17);

        }


        // The tag is the row position as an Integer, not the Deal, so the listener has to look the
        // deal up in the static list.
        holder.layout.setTag(position);
        holder.layout.setOnClickListener(escolta);

        return convertView;

    }
}
