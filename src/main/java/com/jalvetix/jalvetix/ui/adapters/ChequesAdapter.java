/*
 * Binds a list of Voucher objects into rows of the celdacheque layout, showing each voucher's
 * name, discount, expiry text and minimum purchase. getView reuses recycled rows through a
 * ViewHolder kept in the view tag. It reads the shared AppConfig singleton both to format amounts
 * and to find the currently selected voucher, whose row gets a different background.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Voucher;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;

public class ChequesAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Only the reference is stored, so rows follow whatever the caller later does to this list
	 * once the list view is redrawn.
	 */
	ArrayList<Voucher> cheques;

	public class ViewHolder {
		RobotoTextView name;
		RobotoTextView descompte;
		RobotoTextView caducitat;
		RobotoTextView minim;
		RelativeLayout celda;
	}

	public ChequesAdapter(Context context, ArrayList<Voucher> cheques) {
		super();
		ctx = context;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cheques = cheques;
	}

	@Override
	public int getCount() {
		// A null list gives an empty list view instead of a NullPointerException.
		return cheques != null ? cheques.size() : 0;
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
		// Inflation and the findViewById lookups run only for a fresh row; the holder is stored as
		// the tag, so recycled rows skip straight to binding.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.celdacheque, null);
			holder.name = (RobotoTextView) convertView.findViewById(R.id.texte);
			holder.caducitat = (RobotoTextView) convertView.findViewById(R.id.texte2);
			holder.descompte = (RobotoTextView) convertView.findViewById(R.id.texte3);
			holder.celda = (RelativeLayout) convertView.findViewById(R.id.celda);
			holder.minim = (RobotoTextView) convertView.findViewById(R.id.texte4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Voucher voucher = cheques.get(position);
		holder.name.setText(voucher.getName());
		// The amount goes through AppConfig's decimalFunction, then gets a leading minus sign and
		// the euro string resource as suffix.
		holder.descompte.setText("-" + AppConfig.getInstance().decimalFunction(voucher.getAmount()) + ctx.getResources().getString(R.string.euro));
		holder.caducitat.setText(ctx.getResources().getString(R.string.menu_labelChecksCaducaKey) + " " + voucher.getExpireDate());
		holder.minim.setText(ctx.getResources().getString(R.string.menu_labelChecksChequeCompraMinima) + " " + (AppConfig.getInstance().decimalFunction(voucher.getMinPurchase()))
				+ ctx.getResources().getString(R.string.euro));

		// Ids are compared case-insensitively. Both branches set a background so that a recycled
		// row never keeps the highlight of the voucher it showed before.
		if (AppConfig.getInstance().getSelectedVoucher() != null && AppConfig.getInstance().getSelectedVoucher().getId().equalsIgnoreCase(voucher.getId())) {
			holder.celda.setBackgroundColor(Color.parseColor("#CCCCCC"));
		} else {
			holder.celda.setBackgroundColor(ctx.getResources().getColor(R.color.main_color));
		}

		return convertView;
	}
}
