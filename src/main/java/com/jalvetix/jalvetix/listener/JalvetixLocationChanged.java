/*
 * Listener with a single no-argument onChanged callback for location changes.
 */
package com.jalvetix.jalvetix.listener;

public interface JalvetixLocationChanged {
	public void onChanged();
}
