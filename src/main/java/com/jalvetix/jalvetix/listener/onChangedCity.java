/*
 * Listener that receives a list of deals through its dealsReceived callback.
 */
package com.jalvetix.jalvetix.listener;

import com.jalvetix.jalvetix.util.model.Deal;

import java.util.ArrayList;
import java.util.EventListener;

public interface onChangedCity extends EventListener {
	public void dealsReceived(ArrayList<Deal> d);
}
