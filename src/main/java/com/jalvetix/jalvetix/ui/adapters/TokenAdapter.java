package com.jalvetix.jalvetix.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.PayToken;

import java.util.ArrayList;

/**
 * The saved cards of the payment dialog's spinner. getItem returns the PayToken itself, because the
 * dialog reads the chosen card with getSelectedItem().
 */
public class TokenAdapter extends BaseAdapter {

	private ArrayList<PayToken> tokens;

	public TokenAdapter(ArrayList<PayToken> tokens) {
		this.tokens = tokens;
	}

	@Override
	public int getCount() {
		return tokens.size();
	}

	@Override
	public Object getItem(int position) {
		return tokens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No context is given to the constructor, so rows are inflated from the spinner's own.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_adapter, parent, false);
		}
		PayToken token = tokens.get(position);
		// For example "VI **** **** **** 4242 12/35": type, masked number and expiry.
		((TextView) convertView).setText(token.getPaymentCardType() + " " + token.getPaymentCardNumber() + " " + token.getExpiration());
		return convertView;
	}
}
