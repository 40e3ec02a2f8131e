package com.jalvetix.jalvetix.fragmentAdapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvetix.jalvetix.ui.fragments.DetalleDealFragment;
import com.jalvetix.jalvetix.util.model.Deal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DealFragmentAdapter extends
		FragmentStatePagerAdapter{

	private ArrayList<Deal> deals;

	private Activity ctx;

	public DetalleDealFragment df;
	
	
	/**
	 * Caches fragments by position so each page is built only once for a list. setDeals empties
	 * it, so the pages of a new list are built from its deals.
	 */
	private Map<Integer, DetalleDealFragment> detallesCreados = new HashMap<Integer, DetalleDealFragment>();


	public DealFragmentAdapter(FragmentManager fm, Activity context,ArrayList<Deal> planes) {
		super(fm);
		this.setDeals(planes);
		ctx = context;

	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment;

		if( detallesCreados.containsKey(position) ){

			fragment = detallesCreados.get(position);

		} else {
			try {

				df = new DetalleDealFragment(ctx,getDeals().get(
				 position), position);
				detallesCreados.put(position, df);


			} catch (Exception e) {
			}
			
			fragment = df;
				
		}
			
			return fragment;
	}

	@Override
	public int getCount() {
		return getDeals() == null ? 0 : getDeals().size();
	}

	public ArrayList<Deal> getDeals() {
		return deals;
	}

	public void setDeals(ArrayList<Deal> deals) {
		this.deals = deals;
		detallesCreados.clear();
	}

	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes the pager re-request every page on notifyDataSetChanged; getItem
	    // returns the cached instance for each position until setDeals empties the cache.
	    return POSITION_NONE;
	}




}
