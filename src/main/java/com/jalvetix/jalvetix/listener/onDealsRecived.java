/*
 * Listener with one no-argument callback that signals deals have arrived.
 */
package com.jalvetix.jalvetix.listener;

import java.util.EventListener;

public interface onDealsRecived extends EventListener {

	public void dealsRecived();
	
}
