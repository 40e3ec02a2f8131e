/*
 * Listener with a single no-argument onChanged callback for adapter changes.
 */
package com.jalvetix.jalvetix.listener;

public interface JalvetixAdapterChanged {

	public void onChanged();
	
}
