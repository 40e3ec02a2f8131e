package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

/**
 * The nearby cities of the splash chooser dialog, one celdaciudad row each: the city name, its
 * distance when known, and the current city marked. Row positions are indexes into the list given
 * to setStores.
 */
public class SeleccionaCiudadAdapter extends BaseAdapter {

	private ArrayList<Store> stores;
	private LayoutInflater mInflater;
	private Context ctx;

	public SeleccionaCiudadAdapter(Context context) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setStores(ArrayList<Store> stores) {
		this.stores = stores;
	}

	@Override
	public int getCount() {
		if (stores != null) {
			return stores.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return stores.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.celdaciudad, null);
			holder.title = (RobotoTextView) convertView.findViewById(R.id.texte);
			holder.radio = (RadioButton) convertView.findViewById(R.id.radiobutton);
			holder.distancia = (RobotoTextView) convertView.findViewById(R.id.distancia);
			holder.imagefiltrociudad = (ImageView) convertView.findViewById(R.id.icofiltroubicacion);
			// The radio button takes no focus or clicks, so a tap reaches the list row.
			holder.radio.setFocusable(false);
			holder.radio.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Store store = stores.get(position);

		holder.title.setText(store.getSegmentLabel().toUpperCase());

		// The city in use (the dialog appends it to the near ones) shows as selected.
		if (store.equals(AppConfig.getInstance().getCurrentStore(ctx))) {
			holder.radio.setChecked(true);
			holder.radio.setBackgroundResource(R.drawable.radiobuttonact);
		} else {
			holder.radio.setChecked(false);
			holder.radio.setBackgroundResource(R.drawable.radibuttondes);
		}

		// As in the city list: no distance and no icon when it is unknown (9999).
		if (store.getDistance() == null || store.getDistance().intValue() == Store.UNKNOWN_DISTANCE) {
			holder.distancia.setVisibility(View.GONE);
			holder.imagefiltrociudad.setVisibility(View.GONE);
		} else {
			holder.distancia.setVisibility(View.VISIBLE);
			holder.distancia.setText(Integer.toString(store.getDistance().intValue()) + "Km");
			holder.imagefiltrociudad.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {
		RobotoTextView title;
		RadioButton radio;
		RobotoTextView distancia;
		ImageView imagefiltrociudad;
	}
}
