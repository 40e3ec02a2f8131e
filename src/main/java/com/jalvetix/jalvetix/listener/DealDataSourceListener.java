package com.jalvetix.jalvetix.listener;

import com.jalvetix.jalvetix.util.model.Deal;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public interface DealDataSourceListener extends EventListener{
	/**
	 * Delivers the deals received together with those newly added to the cache and those that
	 * replaced a cached deal.
	 */
	public void dealsUpdated(List<Deal> unfiltered,ArrayList<Deal> added,ArrayList<Deal> updated);
}
