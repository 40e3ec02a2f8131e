// Stand-in for com.google.maps.android.clustering.ClusterManager of the maps utility library
// (android-maps-utils), which keeps state and draws nothing: keeps items, groups those close
// together on screen at the camera's zoom, and hands the groups to its renderer, which puts them on
// the map as markers. Taps on those markers reach the cluster and cluster item click listeners.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    /** Items closer than this on screen, across and down, join the first item's cluster. */
    private static final double CLUSTER_SPAN_PX = 100;
    /** The whole world is 256 px wide at zoom 0 and doubles with each zoom level. */
    private static final double WORLD_PX_AT_ZOOM_0 = 256;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection clusterMarkers;
    private final MarkerManager.Collection markers;
    private final List<T> items = new ArrayList<T>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    /** The zoom of the last grouping; NaN before the first. */
    private float clusteredZoom = Float.NaN;
    private boolean clusterPending;

    private final Runnable clusterTask = new Runnable() {
        @Override
        public void run() {
            clusterPending = false;
            cluster();
        }
    };

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        clusterMarkers = markerManager.newCollection();
        markers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** The markers that stand for clusters. */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** The markers that stand for single items. */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    /** The items are grouped again once the caller's current work on the main thread is done. */
    public void addItem(T item) {
        items.add(item);
        itemsChanged();
    }

    public void clearItems() {
        items.clear();
        itemsChanged();
    }

    private void itemsChanged() {
        if (!clusterPending) {
            clusterPending = true;
            handler.post(clusterTask);
        }
    }

    /** Grouping depends on the zoom alone, so only a new zoom groups the items again. */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    /**
     * Each item not yet grouped, in the order added, starts a cluster at its position that takes
     * every other ungrouped item within CLUSTER_SPAN_PX of it on screen; the clusters go to the
     * renderer.
     */
    private void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        double worldPx = WORLD_PX_AT_ZOOM_0 * Math.pow(2, clusteredZoom);
        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>();
        List<T> left = new ArrayList<T>(items);
        while (!left.isEmpty()) {
            T first = left.remove(0);
            double x = screenX(first.getPosition(), worldPx);
            double y = screenY(first.getPosition(), worldPx);
            List<T> members = new ArrayList<T>();
            members.add(first);
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T other = it.next();
                if (Math.abs(screenX(other.getPosition(), worldPx) - x) < CLUSTER_SPAN_PX
                        && Math.abs(screenY(other.getPosition(), worldPx) - y) < CLUSTER_SPAN_PX) {
                    members.add(other);
                    it.remove();
                }
            }
            clusters.add(new ItemCluster<T>(first.getPosition(), members));
        }
        renderer.onClustersChanged(clusters);
    }

    private static double screenX(LatLng position, double worldPx) {
        return (position.longitude + 180) / 360 * worldPx;
    }

    /** Mercator: the same projection the map's camera uses. */
    private static double screenY(LatLng position, double worldPx) {
        double mercator = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(position.latitude) / 2));
        return (0.5 - mercator / (2 * Math.PI)) * worldPx;
    }

    private static final class ItemCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;
        private final List<T> members;

        ItemCluster(LatLng position, List<T> members) {
            this.position = position;
            this.members = members;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return members;
        }

        @Override
        public int getSize() {
            return members.size();
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {

        /** Returns true when the tap is consumed, so the map does nothing more. */
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {

        /** Returns true when the tap is consumed, so the map does nothing more. */
        boolean onClusterItemClick(T item);
    }
}
