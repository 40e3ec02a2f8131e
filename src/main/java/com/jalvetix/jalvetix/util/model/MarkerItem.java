package com.jalvetix.jalvetix.util.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A deal at one of its points on the map: the item the map's ClusterManager groups.
 */
public class MarkerItem implements ClusterItem {

	private final LatLng pos;
	private final Deal deal;

	public MarkerItem(LatLng pos, Deal deal) {
		this.pos = pos;
		this.deal = deal;
	}

	@Override
	public LatLng getPosition() {
		return pos;
	}

	public LatLng getPos() {
		return pos;
	}

	public Deal getDeal() {
		return deal;
	}
}
