/*
 * Listener with one no-argument callback for changes to the cities configuration.
 */
package com.jalvetix.jalvetix.listener;

import java.util.EventListener;

public interface CiudadesConfigurationListener extends EventListener {
	public void onCiudadesConfigurationChanged();
}
