// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer of the maps utility
// library (android-maps-utils), which keeps state and draws nothing: puts the clusters its
// ClusterManager hands it on the map, a group as one marker or each item as its own, through hooks
// that subclasses override.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> itemMarkers = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Takes the previous markers off the map and adds new ones: one per cluster that
     * shouldRenderAsCluster accepts, otherwise one per item of the cluster.
     */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        for (Marker marker : itemMarkers.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        clusterMarkers.clear();
        itemMarkers.clear();

        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Marker marker = clusterManager.getClusterMarkerCollection()
                        .addMarker(new MarkerOptions().position(cluster.getPosition()));
                clusterMarkers.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = clusterManager.getMarkerCollection()
                            .addMarker(new MarkerOptions().position(item.getPosition()));
                    itemMarkers.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** A group of more than one item gets one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    /** Called once the cluster's marker is on the map. */
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    /** Called once the item's marker is on the map. */
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** The number a cluster's marker shows: its size. */
    protected int getBucket(Cluster<T> cluster) {
        return cluster.getSize();
    }

    protected String getClusterText(int bucket) {
        return String.valueOf(bucket);
    }

    /** The cluster a marker of this renderer stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /** The item a marker of this renderer stands for, or null. */
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
