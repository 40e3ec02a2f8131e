/*
 * Listener with one no-argument callback that signals category icons have loaded.
 */
package com.jalvetix.jalvetix.listener;

import java.util.EventListener;

public interface onIconsCategoryDownloaded extends EventListener {
	public void iconsLoaded();
}
