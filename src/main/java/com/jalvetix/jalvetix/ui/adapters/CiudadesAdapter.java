/*
 * Lists stores as selectable city rows in the celdaciudad layout, each with a radio indicator and
 * an optional distance label. getCount reports two more rows than there are stores, and those
 * trailing positions are bound as invisible cells. The public checked field holds the selected
 * position. It is seeded on the first matching bind from the segment label of AppConfig's current
 * store, and the owner can overwrite it. The public localizado flag decides whether distances may
 * appear at all.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

public class CiudadesAdapter extends BaseAdapter {

	/**
	 * -1 means nothing is chosen yet. getView replaces it with the first bound row whose segment
	 * label matches the current store's label, ignoring case.
	 */
	public int checked = -1;
	public ArrayList<Store> ciutats;
	public LayoutInflater mInflater;
	public boolean localizado;
	Activity activity;

	public CiudadesAdapter(Activity activity, ArrayList<Store> ciutats) {

		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ciutats = ciutats;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		if (ciutats != null) {
			// For example, 5 stores give 7 rows. Positions 5 and 6 are padding rows handled by the
			// size check in getView.
			return ciutats.size() + 2;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.celdaciudad, null);
			holder.title = (RobotoTextView) convertView.findViewById(R.id.texte);
			holder.celda = (RelativeLayout) convertView.findViewById(R.id.celda);
			holder.radio = (RadioButton) convertView.findViewById(R.id.radiobutton);
			holder.distancia = (RobotoTextView) convertView.findViewById(R.id.distancia);
			holder.imagefiltrociudad = (ImageView) convertView.findViewById(R.id.icofiltroubicacion);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Padding rows use INVISIBLE rather than GONE, so they still take up layout space while
		// showing nothing.
		if (position >= ciutats.size()) {
			holder.celda.setVisibility(View.INVISIBLE);
		} else {
			holder.celda.setVisibility(View.VISIBLE);
			Store store = ciutats.get(position);
			// When there is no current store the fallback is "none". A store then matches only if
			// its label is that word, ignoring case.
			String currentLabel = "none";
			if (AppConfig.getInstance().getCurrentStore(convertView.getContext()) != null) {
				currentLabel = AppConfig.getInstance().getCurrentStore(convertView.getContext()).getSegmentLabel();
			}

			// Seeding happens only while checked is -1. Once a position is set, later rows with
			// the same label fall through to the position test and are drawn unchecked.
			if ((store.getSegmentLabel().equalsIgnoreCase(currentLabel)) && checked == -1) {
				checked = position;
				holder.radio.setChecked(true);
				holder.radio.setBackgroundResource(R.drawable.radiobuttonact);
			} else if (checked == position) {
				holder.radio.setChecked(true);
				holder.radio.setBackgroundResource(R.drawable.radiobuttonact);
			} else {
				holder.radio.setChecked(false);
				holder.radio.setBackgroundResource(R.drawable.radibuttondes);
			}

			holder.title.setText(store.getSegmentLabel().toUpperCase());

			// The radio can be neither focused nor clicked, so taps reach the list row; its
			// checked state comes only from the checked field.
			holder.radio.setFocusable(false);
			holder.radio.setClickable(false);

			// Distance is hidden if it is null, equal to Store.UNKNOWN_DISTANCE, or localizado is
			// false. Otherwise intValue truncates it, so 12.7 shows as 12Km.
			if (store.getDistance() == null || store.getDistance().intValue() == Store.UNKNOWN_DISTANCE || localizado == false) {
				holder.distancia.setVisibility(View.GONE);
				holder.imagefiltrociudad.setVisibility(View.GONE);
			} else {
				holder.distancia.setVisibility(View.VISIBLE);
				holder.distancia.setText(Integer.toString(store.getDistance().intValue()) + "Km");
				holder.imagefiltrociudad.setVisibility(View.VISIBLE);
			}

		}

		return convertView;
	}

	private class ViewHolder {
		RelativeLayout celda;
		RelativeLayout celdavacia;
		Button bulto;
		RobotoTextView title;
		RadioButton radio;
		RobotoTextView distancia;
		ImageView imagefiltrociudad;
	}
}
