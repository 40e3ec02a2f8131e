/*
 * Callback for when categories have loaded, carrying an isTablet flag.
 */
package com.jalvetix.jalvetix.listener;

import java.util.EventListener;

public interface CategoriesListener extends EventListener{
	public void onCategoriesLoaded(boolean isTablet);
}
