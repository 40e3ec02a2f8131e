/*
 * Shows a list of Category rows, each with a name, a remote icon and a checkbox that mirrors the
 * category's checked flag. Recycled rows are reused through a ViewHolder stored in the tag. Icons
 * are loaded with the Universal Image Loader singleton from a URL built by getIconoResource.
 * Clicks on a row's clickable area go to the public escolta listener, with the row position as the
 * view's tag, so the listener can find the Category in getCategories().
 */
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
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FiltrosAdapter extends BaseAdapter {

    /**
     * May be null, in which case getCount reports 0 rows.
     */
    private ArrayList<Category> categories;
    private Context ctx;
    private LayoutInflater mInflater;
    public int borra = 0;
    public View.OnClickListener escolta;

    public FiltrosAdapter(ArrayList<Category> categories, Context context) {
        this.ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
    }

    public int getCount() {
        return getCategories()!=null?getCategories().size():0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        ImageView img;
        RobotoTextView name;
        CheckBox disclosure;
        RelativeLayout clicable;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;



        // A new row is inflated only when there is no recycled view; otherwise the cached holder
        // is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cell_category_layout_filtros, null);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.category_img);
            viewHolder.disclosure = (CheckBox) convertView.findViewById(R.id.disclosure_img);
            viewHolder.name = (RobotoTextView) convertView.findViewById(R.id.category_name);
            viewHolder.clicable = (RelativeLayout) convertView.findViewById(R.id.clicable);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Category cat = getCategories().get(position);
        viewHolder.name.setText(cat.getName());


        ImageLoader.getInstance().displayImage(getIconoResource(cat.getId()), viewHolder.img);

        // Both branches set the checkbox, so a recycled row never keeps the previous category's
        // checked state.
        if(cat.isChecked()){
            viewHolder.disclosure.setChecked(true);
        }
        else{
            viewHolder.disclosure.setChecked(false);
        }


        // The listener is read when the row is bound, so changing escolta affects only rows bound
        // afterwards.
        viewHolder.clicable.setOnClickListener(escolta);
        viewHolder.clicable.setTag(position);

        return convertView;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }



    public  String getIconoResource(String id) {
        // The icon URL is the urlimagesdirectorio string resource followed by "/high/", the id and
        // ".png". For example, id "12" ends in "/high/12.png".
        return ctx.getResources().getString(R.string.urlimagesdirectorio) + "/high/" + id+".png";
    }

}
