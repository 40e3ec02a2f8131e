/*
 * Lists the keys of saved search texts, one RobotoTextView per row, reused through a ViewHolder
 * kept as the row's tag. setSearchTexts replaces the list, and while none is set the count is
 * zero.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.SearchText;
import com.jalvetix.jalvetix.utils.RobotoTextView;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {

	private ArrayList<SearchText> searchTexts;
	private Activity activity;
	private LayoutInflater mInfalter;

	public SearchHistoryAdapter(Activity context) {
		activity = context;
		// The inflater comes from the activity, so rows are inflated with its theme.
		mInfalter = context.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return searchTexts != null ? searchTexts.size() : 0;
	}

	@Override
	public String getItem(int i) {
		// Returns the entry's key, or null when no list is set or the index is at or past its
		// size.
		return searchTexts != null && searchTexts.size() > i ? searchTexts
				.get(i).getKey() : null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInfalter.inflate(R.layout.cell_search_history_layout, null);
			holder.search = (RobotoTextView) view
					.findViewById(R.id.searchHistoryText);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Shows the same string getItem returns, so a null key gives an empty row.
		holder.search.setText(getItem(i));
		return view;
	}

	public void setSearchTexts(ArrayList<SearchText> searchTexts) {
		this.searchTexts = searchTexts;
	}

	private class ViewHolder {
		RobotoTextView search;
	}

}
