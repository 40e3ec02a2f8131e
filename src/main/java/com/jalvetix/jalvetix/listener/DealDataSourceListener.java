package com.jalvetix.jalvetix.listener;

import com.jalvetix.jalvetix.util.model.Deal;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public interface DealDataSourceListener extends EventListener{
	/**
	 * Delivers the unfiltered deal list together with the two lists c1 and c2.
	 */
	public void dealsUpdated(List<Deal> unfiltered,ArrayList<Deal> c1,ArrayList<Deal> c2);
}
