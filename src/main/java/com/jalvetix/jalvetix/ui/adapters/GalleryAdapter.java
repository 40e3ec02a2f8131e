/*
 * Feeds a list widget one image row per URL string in images, reusing inflated rows through an
 * ImageHolder kept as the view's tag. The list starts empty. setImages replaces it by reference,
 * and getCount and getView read whichever list is current, so the list must be set before the
 * widget asks for rows. Each row's image is fetched by GrpImageLoader, which shows a grey
 * placeholder.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.utils.GrpImageLoader;
import com.jalvetix.jalvetix.utils.ImageLoaderDeluxe;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	ImageLoaderDeluxe imageloader;
	private LayoutInflater mInflater;
	Activity activity;

	private ArrayList<String> images = new ArrayList<String>();

	public GalleryAdapter(Activity ctx) {
		super();

		imageloader = new ImageLoaderDeluxe(ctx);
		this.activity = ctx;
		mInflater = (LayoutInflater) ctx
				.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return images.size();
	}

	/**
	 * Returns the position itself rather than the URL; the URL is getImages().get(position).
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageHolder iHolder;
		// The holder is created only with a freshly inflated row, so every recycled row already
		// carries one in its tag.
		if (convertView == null) {
			iHolder = new ImageHolder();
			convertView = mInflater.inflate(R.layout.item_gallery_image, null);
			iHolder.img = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(iHolder);
		} else {
			iHolder = (ImageHolder) convertView.getTag();
		}
		
		// Runs on every bind, new or recycled row, so the image view always gets the URL for the
		// current position.
		GrpImageLoader.loadUrlOnImageView(iHolder.img,
				images.get(position),
				R.drawable.placeholdergroupaliagris, activity);

		return convertView;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	public class ImageHolder {
		ImageView img;
	}

}
