/*
 * Draws deal markers on the map through the maps clustering library. onClustersChanged stores the
 * camera zoom before the library re-renders. shouldRenderAsCluster then weighs that stored zoom
 * and the group size to choose between one cluster marker and separate item markers. A cluster
 * marker gets its count painted onto a drawable, and a single item gets a drawable chosen from its
 * deal's main category.
 */
package com.jalvetix.jalvetix.util.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.jalvetix.jalvetix.R;

import java.util.Set;

public class MyClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

	/**
	 * Starts at -1, below the 18.0 limit, so until the first onClustersChanged call only the group
	 * size decides whether a cluster is shown.
	 */
	private double mapZoom = -1;
	private static int minClusterSize = 2; // Minimum cluster size for rendering
											// in map as cluster
	private GoogleMap map;
	private Context ctx;

	public MyClusterRenderer(Context context, GoogleMap map,
			ClusterManager<T> clusterManager) {
		super(context, map, clusterManager);
		ctx = context;
		this.map = map;

	}

	@Override
	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		// The zoom is read before super so that shouldRenderAsCluster, consulted during the render
		// that super starts, sees the current camera and not the previous one.
		mapZoom = map.getCameraPosition().zoom;
		super.onClustersChanged(clusters);
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		// With minClusterSize 2: at zoom 15 a group of 2 becomes one cluster marker and a group of
		// 1 stays a plain marker; at zoom 18 or closer every item is drawn on its own.
		return mapZoom < 18.0 && cluster.getSize() >= minClusterSize;
	}

	@Override
	protected void onClusterRendered(Cluster<T> cluster, Marker marker) {

		final int bucket = getBucket(cluster);
		String text = getClusterText(bucket);

		Paint paint = new Paint();
		paint.setAlpha(255);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
				Typeface.BOLD_ITALIC));

		paint.setColor(ctx.getResources().getColor(R.color.main_color));
		paint.setTextSize(ctx.getResources().getDimension(R.dimen.cluster_textsize));

		// The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can only
		// draw into a mutable one, and a fresh copy per cluster keeps each count on its own icon.
		Bitmap bitmapOriginal = BitmapFactory.decodeResource(
				ctx.getResources(), R.drawable.newrodona);
		Bitmap bm = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
		
		double offset;
		// Text baseline as a fraction of icon height, chosen by the exact item count: for a 100 px
		// tall icon, 50 items put it at y 41, 500 at 37 and 1500 at 43.
		if (getCluster(marker).getSize() < 100) {
			offset = bm.getHeight() * 0.41f;
		} else if (getCluster(marker).getSize() < 1000) {
			offset = bm.getHeight() * 0.37f;
		} else {
			offset = bm.getHeight() * 0.43f;
		}

		Canvas c = new Canvas(bm);
		// The x at half the width plus Align.CENTER centres the label horizontally; the y is the
		// baseline cut to an int.
		c.drawText(text, bm.getWidth() * 0.5f, (int) offset, paint);

		marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));

		super.onClusterRendered(cluster, marker);
	}

	@Override
	protected void onClusterItemRendered(T clusterItem, Marker marker) {

		// Every item given to this renderer must be a MarkerItem, or this cast throws.
		MarkerItem markerItem = (MarkerItem) clusterItem;
		marker.setIcon(BitmapDescriptorFactory
				.fromResource(getIconoResource(markerItem.getDeal())));

		super.onClusterItemRendered(clusterItem, marker);
	}

	/**
	 * Maps the deal's main category id to a marker drawable by case-insensitive text comparison,
	 * falling back to the flecha drawable for any id not listed. The main category must be
	 * non-null, since equalsIgnoreCase is called on it.
	 */
	public int getIconoResource(Deal d) {

		int ret;
		String id = d.getMainCategory();
		if (id.equalsIgnoreCase("273"))
			ret = R.drawable.icoubicacionrestaurantes;
		else if (id.equalsIgnoreCase("137"))
			ret = R.drawable.icoubicacionbelleza;
		else if (id.equalsIgnoreCase("2"))
			ret = R.drawable.icoubicacionocio;
		else if (id.equalsIgnoreCase("81"))
			ret = R.drawable.icoubicacioncursos;
		else if (id.equalsIgnoreCase("339")) {
			ret = R.drawable.icoubicacionviajes;

			// Within this category, an attribute of 151 in either textual form swaps in the hotel
			// icon, the one a main category of 151 also gets.
			if ((d.getAttributesCategory().contains("151")) || (d.getAttributesCategory().contains("151.0"))) ret = R.drawable.icoubicacionhotel;
		
		}
		
		else if (id.equalsIgnoreCase("290"))
			ret = R.drawable.icoubicacionmoda;
		else if (id.equalsIgnoreCase("151"))
			ret = R.drawable.icoubicacionhotel;
		else
			ret = R.drawable.flecha;

		return ret;

	}
}
