/*
 * Shows a list of deals as clustered markers on a Google map, with a search box that geocodes a
 * typed place and drops a red marker there. Deals are handed in through newInstance. On attach,
 * deals that share a spot are spread on a small circle. drawMap, run from onViewCreated, builds
 * the cluster manager, loads one marker per deal and fits the camera to all of them. Tapping a
 * single marker stores its deal in selectedDeal, which the shared info-window adapter renders and
 * whose info-window click opens a detail activity; tapping a cluster fits the camera to its items
 * instead.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.util.UIUtils;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.model.MarkerItem;
import com.jalvetix.jalvetix.util.model.MyClusterRenderer;
import com.jalvetix.jalvetix.utils.Localizator;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.HomeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Implements LocationSource so drawMap can hand the fragment to the map as its my-location
 * provider when a network or GPS provider is on.
 */
public class DealsMapFragment extends Fragment implements LocationSource {

    ///////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////

    private View mainView;
    /**
     * Container that removeMap empties; drawMap draws into the MapView found in mainView instead.
     */
    private RelativeLayout layoutmapa;

    /**
     * Deals to plot, set only through newInstance; retaining the instance keeps them across
     * activity re-creation, and fixDeals may shift their locations.
     */
    private ArrayList<Deal> deals;

    /**
     * Kept from onCreateView so the info-window adapter can inflate its layout long after that
     * call returns.
     */
    private LayoutInflater inflater;
    private RobotoEditText buscar;
    private GoogleMap googleMap;

    /**
     * Offset in degrees of latitude and longitude by which repointItems moves overlapping deals
     * away from the first deal of their group.
     */
    private final double radius = 0.0001;

    /**
     * Null until drawMap first runs on a view, and set back to null in onDestroyView.
     */
    private ClusterManager<MarkerItem> cluster;

    /**
     * Red marker from the last successful place search; removed before each new search and on each
     * redraw.
     */
    Marker markerSearchLocation;

    /**
     * Deal of the last single marker tapped; both the info-window adapter and openSelectedDeal
     * read it.
     */
    private Deal selectedDeal;


    ///////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ///////////////////////////////////////////////////////////////////////////

    public static DealsMapFragment newInstance(ArrayList<Deal> deals) {
        DealsMapFragment mapFragment = new DealsMapFragment();
        // The list goes into a field rather than the arguments bundle, so it lives only as long as
        // this instance.
        mapFragment.deals = deals;

        return mapFragment;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Spreads overlapping deals before any marker is made; runs on every attach while a list
        // is present.
        if (deals != null) fixDeals();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A view from an earlier onCreateView is detached from its old parent before a new layout
        // replaces it.
        if (mainView != null) {
            ViewGroup parent = (ViewGroup) mainView.getParent();

            if (parent != null)
                parent.removeView(mainView);
        }

        // Inflated with no parent, so the root's XML layout params are not applied until the
        // container adds it.
        mainView = inflater.inflate(R.layout.maps_main_layout, null);

        MapView mapView = (MapView) mainView.findViewById(R.id.mapFragment);
        // MapView needs each lifecycle call forwarded by hand; this one and those in onResume,
        // onPause, onLowMemory and onDestroyView keep it in step with the fragment.
        mapView.onCreate(savedInstanceState);

        // The event name is the prefix followed by the current store's segment label.
        AppConfig.getInstance().trackEvent(getActivity(), "around_"+AppConfig.getInstance().getCurrentStore(getActivity()).getSegmentLabel());

        this.inflater = inflater;

        // Keeps this instance, with deals, cluster and selectedDeal, across activity re-creation;
        // only the view is rebuilt.
        setRetainInstance(true);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MapView) mainView.findViewById(R.id.mapFragment)).onDestroy();
        // The cluster manager belongs to this view's map; the next view builds one for its own.
        cluster = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MapView) mainView.findViewById(R.id.mapFragment)).onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MapView) mainView.findViewById(R.id.mapFragment)).onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ((MapView) mainView.findViewById(R.id.mapFragment)).onLowMemory();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout backLayout = (RelativeLayout)view.findViewById(R.id.mapsBackLayout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        RobotoTextView backTitle = (RobotoTextView)view.findViewById(R.id.categoryBackTitle);
        backTitle.setText(getString(R.string.deals_mapBackTitle));

        this.layoutmapa = (RelativeLayout)view.findViewById(R.id.layoutmapa);

        try { //prevenir un crash al hacer esto..
            this.drawMap();
        }catch (Exception e){

        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // UI LOGIC
    ///////////////////////////////////////////////////////////////////////////

    public void onBackPressed(){
        getHomeActivity().onBackPressed();
    }


    public void removeMap(){
        // Removes every marker and layoutmapa's children; any exception, such as from a map never
        // obtained, is swallowed.
        try {
            googleMap.clear();
            layoutmapa.removeAllViews();

            // Only a hint to the runtime to collect garbage.
            System.gc();
        }catch (Exception e){

        }
    }

    public void drawMap() {

        // Without Play Services nothing on the map is set up.
        if (checkGooglePlayServices()) {

            try {
                // getMap can return null when the map isn't ready, in which case the block below
                // is skipped.
                this.googleMap = ((MapView) mainView.findViewById(R.id.mapFragment)).getMap();
                this.buscar = (RobotoEditText)mainView.findViewById(R.id.buscar);
                this.initBuscador();
            }catch (Exception e){

            }


            if(googleMap != null){
                // Clearing the map and its listeners first lets drawMap run again on the same map
                // without stale markers or handlers.
                googleMap.clear();
                googleMap.setOnCameraChangeListener(null);
                googleMap.setOnMarkerClickListener(null);
                googleMap.setOnMapClickListener(null);

                // The cluster manager is built once per map view and reused on redraws, so its
                // click listeners are set only the first time.
                if (cluster == null) {
                    cluster = new ClusterManager<MarkerItem>(mainView.getContext(), googleMap);

                    MyClusterRenderer<MarkerItem> renderer = new MyClusterRenderer<MarkerItem>(mainView.getContext(), googleMap, cluster);
                    cluster.setRenderer(renderer);


                    cluster.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MarkerItem>() {
                        @Override
                        public boolean onClusterClick(Cluster<MarkerItem> markerItemCluster) {
                            if (googleMap != null) {

                                // The tap is consumed by returning true, so the map skips its
                                // default marker handling and the camera fits the cluster's items
                                // instead.
                                centerMap(googleMap, markerItemCluster.getItems());
                            }
                            return true;
                        }
                    });


                    cluster.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MarkerItem>() {
                        @Override
                        public boolean onClusterItemClick(MarkerItem markerItem) {

                            selectedDeal = markerItem.getDeal();
                            // Returning false lets the default marker handling run, which opens
                            // the info window built below from the deal just stored.
                            return false;
                        }
                    });


                }
                // The cluster manager takes camera changes, to re-cluster on zoom, and marker
                // taps, which it passes to the click listeners above.
                googleMap.setOnCameraChangeListener(cluster);
                googleMap.setOnMarkerClickListener(cluster);



                // The marker manager routes info-window requests and clicks to the collection that
                // owns the marker, so the adapters set per collection below take effect.
                googleMap.setInfoWindowAdapter(cluster.getMarkerManager());
                googleMap.setOnInfoWindowClickListener(cluster.getMarkerManager());


                GoogleMap.InfoWindowAdapter windowAdapter = new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Null asks the map for its default frame, which is then filled by
                        // getInfoContents.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        View v = null;
                        // A null view makes the map show its default contents; that happens when
                        // no deal is selected or the marker's snippet is "me" in any letter case.
                        if (selectedDeal != null && (marker.getSnippet() == null || !marker.getSnippet().equalsIgnoreCase("me"))) {
                            v = inflater.inflate(R.layout.windowlayout, null);
                            RobotoTextView title = (RobotoTextView) v.findViewById(R.id.titlealerta);
                            RobotoTextView dealoldprice = (RobotoTextView) v.findViewById(R.id.deal_oldpricealert);
                            RobotoTextView dealdiscount = (RobotoTextView) v.findViewById(R.id.deal_discountalert);
                            RobotoTextView dealprice = (RobotoTextView) v.findViewById(R.id.deal_pricealert);
                            ImageView imatge = (ImageView) v.findViewById(R.id.imageView1);
                            RobotoTextView timewindow = (RobotoTextView) v.findViewById(R.id.timewindow);
                            RobotoTextView distance = (RobotoTextView) v.findViewById(R.id.distanceglobo);
                            LinearLayout distanceLayout = (LinearLayout) v.findViewById(R.id.layoutlocglobo);

                            title.setText(selectedDeal.getTitle());
                            dealprice.setText(selectedDeal.getPrices().getSpecialPrice() + getString(R.string.euro));
                            dealdiscount.setText(selectedDeal.getPrices().getDiscount() + getString(R.string.percent));
                            dealoldprice.setText(selectedDeal.getPrices().getPrice() + getString(R.string.euro));
                            // Adds strike-through to the old price while keeping the view's
                            // existing paint flags.
                            dealoldprice.setPaintFlags(dealoldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            // The time row and its icon are always hidden here; the text check
                            // below hides them again when it reads 0h 0m.
                            timewindow.setVisibility(View.GONE);
                            imatge.setVisibility(View.GONE);
                            if(timewindow.getText().toString().contains("0h 0m")){
                                timewindow.setVisibility(View.GONE);
                                imatge.setVisibility(View.GONE);
                            }

                            distance.setText(selectedDeal.getDistance(false)+" Km");
                            // The distance row is hidden when the text is "99999 Km" or contains
                            // "-1", or when the deal's localizable flag is "0" or "false".
                            // Example: a distance of -1 gives "-1 Km", which contains "-1", so the
                            // row is hidden.
                            if (distance.getText().toString().equalsIgnoreCase("99999 Km") || distance.getText().toString().contains("-1") || selectedDeal.getLocalizable().equalsIgnoreCase("0") || selectedDeal.getLocalizable().equalsIgnoreCase("false")) {
                                distanceLayout.setVisibility(View.GONE);
                            }else {
                                distanceLayout.setVisibility(View.VISIBLE);
                            }

                            v.setTag(marker.getSnippet());
                        }

                        return v;
                    }
                };


                // Cluster markers and single markers share one adapter, and clicking either info
                // window opens the deal in selectedDeal, the last single marker tapped.
                cluster.getClusterMarkerCollection().setOnInfoWindowAdapter(windowAdapter);
                cluster.getClusterMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        openSelectedDeal();
                    }
                });

                cluster.getMarkerCollection().setOnInfoWindowAdapter(windowAdapter);
                cluster.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        openSelectedDeal();
                    }
                });



                // Items from an earlier draw are dropped so each deal appears once, at the
                // location fixDeals may have shifted.
                cluster.clearItems();
                if (deals != null && deals.size() > 0) {

                    for(Deal d : deals){
                        cluster.addItem(new MarkerItem(new LatLng(d.getLocation().getLatitude(), d.getLocation().getLongitude()), d));
                    }
                }


                googleMap.setTrafficEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);


                // The marker from an earlier search is removed so a redraw starts without it.
                if(markerSearchLocation != null && googleMap != null) {
                    markerSearchLocation.remove();
                }
            }


            if (googleMap != null) {
                // With neither network nor GPS provider on, the my-location layer and button are
                // off; otherwise this fragment feeds the layer through activate.
                if ((!Localizator.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) && (!Localizator.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMap.setMyLocationEnabled(false);
                } else {
                    googleMap.setLocationSource(this);

                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.setMyLocationEnabled(true);


                }
            }

            googleMap.getUiSettings().setZoomControlsEnabled(true);
            // Null markers make centerMap fit the camera to every deal.
            centerMap(googleMap, null);
        }
    }

    private void repointItems(ArrayList<Deal> items) {


        // Integer division spreads 360 over the n-1 deals that move, while index 0 keeps its
        // place: 4 deals give a step of 120 and 8 give 51. fixDeals calls this only for groups of
        // two or more, so the divisor is at least 1.
        double angleDelta = 360 / (items.size() - 1);

        for (int i = 0; i < items.size(); i++) {
            if (i != 0) {

                Deal it = items.get(i);
                double angleTemp = angleDelta * (i - 1);

                Log.e("angle", "" + ((i - 1) * angleDelta));

                // y follows the sine, and x is the positive root of radius² minus y², so its sign
                // is lost and restored below. Example: at 120 degrees y is 0.866·r and x is 0.5·r
                // before the sign is flipped.
                double yPos = Math.sin(Math.toRadians(angleTemp)) * radius;
                double xPos = Math.sqrt((Math.pow(radius, 2) - Math.pow(yPos, 2)));

                Log.e("x", "" + xPos);
                Log.e("y", "" + yPos);

                // Between 90 and 270 degrees the point lies west, so x turns negative. With 3
                // deals the angles are 0 and 180: one deal moves 0.0001 east and the other 0.0001
                // west.
                if (angleTemp > 90 && angleTemp < 270) {
                    xPos = xPos * -1;
                }


                // The shifts are applied through the setters of the deal's location, in degrees.
                it.getLocation().setLatitude(it.getLocation().getLatitude() + yPos);
                it.getLocation().setLongitude(it.getLocation().getLongitude() + xPos);
            }
        }
    }

    public void initBuscador(){
        this.buscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action with non-empty text starts a lookup.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (buscar.getText().toString().length() != 0) {

                        if (markerSearchLocation != null) {
                            markerSearchLocation.remove();
                        }

                        //geocode
                        final Geocoder g = new Geocoder(getActivity());
                        final String place = buscar.getText().toString();

                        AppConfig.getInstance().trackEvent(getHomeActivity(), "Cerca de mi - UBICACIÓN");

                        // The geocoder goes to the network, so it runs in the background and the
                        // marker is added back on the UI thread.
                        new AsyncTask<Void, Void, LatLng>() {
                            @Override
                            protected LatLng doInBackground(Void... params) {
                                LatLng latLng = null;
                                try {
                                    // Asks for at most one match; with none, latLng stays null and no
                                    // marker is added.
                                    List<Address> la = g.getFromLocationName(place, 1);
                                    for (Address address : la) {
                                        latLng = new LatLng(address.getLatitude(), address.getLongitude());
                                    }
                                }catch (IOException e){

                                }
                                return latLng;
                            }

                            @Override
                            protected void onPostExecute(LatLng latLng) {
                                try {
                                    // The new marker is kept in markerSearchLocation so the next
                                    // search or redraw can remove it.
                                    markerSearchLocation = googleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    );
                                }catch (Exception e){

                                }
                            }
                        }.execute();

                    }
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
    }

    private void openSelectedDeal() {
        Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
        // The detail screen gets only the product id of selectedDeal, plus a flag to show that
        // single deal.
        intent.putExtra("selectedDeal", selectedDeal.getProductId());
        intent.putExtra("onlydeal",true);
        startActivity(intent);
        // Called right after startActivity so the slide-in animation applies to this transition.
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
    }


    /**
     * Checks whether Google Play Services are available on the device.
     */
    private boolean checkGooglePlayServices(){
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Any status other than SUCCESS, even one the user could resolve, counts as unavailable,
        // and no dialog is shown.
        if (status != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    private HomeActivity getHomeActivity(){
        // Null when the host is any other activity.
        return (getActivity() instanceof HomeActivity) ? (HomeActivity) getActivity() : null;
    }

	private void centerMap(GoogleMap map, Collection<MarkerItem> markers) {
		if (deals != null) {
			// A bound of 0 counts as not yet set, so the first coordinate fills all four bounds; a
			// coordinate of exactly 0 is also treated as unset and is replaced by the next one.
			double minLong = 0, minLat = 0, maxLong = 0, maxLat = 0;

			// With no items given, as from drawMap, the bounds cover every deal; a tapped cluster
			// passes its own items instead. Example: deals at (40.1, -3.7) and (40.3, -3.5) give
			// southwest (40.1, -3.7) and northeast (40.3, -3.5).
			if (markers == null || markers.size() == 0) {
				for (Deal d : deals) {

					if (minLong == 0) {
						minLong = d.getLocation().getLongitude();
					} else {
						if (minLong > d.getLocation().getLongitude()) {
							minLong = d.getLocation().getLongitude();
						}
					}

					if (maxLong == 0) {
						maxLong = d.getLocation().getLongitude();
					} else {
						if (maxLong < d.getLocation().getLongitude()) {
							maxLong = d.getLocation().getLongitude();
						}
					}

					if (minLat == 0) {
						minLat = d.getLocation().getLatitude();
					} else {
						if (minLat > d.getLocation().getLatitude()) {
							minLat = d.getLocation().getLatitude();
						}
					}

					if (maxLat == 0) {
						maxLat = d.getLocation().getLatitude();
					} else {
						if (maxLat < d.getLocation().getLatitude()) {
							maxLat = d.getLocation().getLatitude();
						}
					}


				}


			} else {
				for (MarkerItem curr : markers) {

					if (minLong == 0) {
						minLong = curr.getPos().longitude;
					} else {
						if (minLong > curr.getPos().longitude) {
							minLong = curr.getPos().longitude;
						}
					}

					if (maxLong == 0) {
						maxLong = curr.getPos().longitude;
					} else {
						if (maxLong < curr.getPos().longitude) {
							maxLong = curr.getPos().longitude;
						}
					}

					if (minLat == 0) {
						minLat = curr.getPos().latitude;
					} else {
						if (minLat > curr.getPos().latitude) {
							minLat = curr.getPos().latitude;
						}
					}

					if (maxLat == 0) {
						maxLat = curr.getPos().latitude;
					} else {
						if (maxLat < curr.getPos().latitude) {
							maxLat = curr.getPos().latitude;
						}
					}
				}
			}


			if (map != null) {
                // The map area is the screen width by the screen height less the third measure;
                // passing a size lets the bounds be applied before the map has been laid out.
                int[] measures = UIUtils.getScreenMeasures(mainView.getContext());
                int width = measures[0];
                int height = measures[1]-measures[2];


                // Leaves 100 px of padding on each side. With an empty deal list, both corners are
                // (0, 0).
                CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLong), new LatLng(maxLat, maxLong)), width, height, 100);
                map.animateCamera(camera);
            }
		}
	}

    /**
     * Deals whose distance from lat/long (0, 0), truncated to whole metres, is equal are treated
     * as one spot and spread on a small circle so their markers don't stack. This runs from
     * onAttach, before any marker is built, when deals are set.
     */
    private void fixDeals(){
        // First pass: group deals by key and spread each group of two or more with repointItems.
        HashMap<Long, ArrayList<Deal>> groupedDeals = new HashMap<>();

        for(Deal d : deals){
            float[] results = new float[3];
            Location.distanceBetween(0, 0, d.getLocation().getLatitude(), d.getLocation().getLongitude(), results);
            Long key = (long) results[0];
            if(groupedDeals.get(key) == null){
                groupedDeals.put(key, new ArrayList<Deal>());
            }

            groupedDeals.get(key).add(d);
        }

        for(Long key : groupedDeals.keySet()){
            if(groupedDeals.get(key).size() > 1){
                repointItems(groupedDeals.get(key));
            }
        }





        // Second pass: regroup by the shifted locations and only log each group that still shares
        // a key; nothing is changed.
        groupedDeals = new HashMap<>();

        for(Deal d : deals){
            float[] results = new float[3];
            Location.distanceBetween(0, 0, d.getLocation().getLatitude(), d.getLocation().getLongitude(), results);
            Long key = (long) results[0];
            if(groupedDeals.get(key) == null){
                groupedDeals.put(key, new ArrayList<Deal>());
            }

            groupedDeals.get(key).add(d);
        }

        for(Long key : groupedDeals.keySet()){
            if(groupedDeals.get(key).size() > 1){
                Log.e("bleh", "sin arreglar");
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Pushes the stored location once if there is one; the listener isn't kept, so no later
        // updates reach the map.
        if(AppConfig.getInstance().getLocation() != null){
            onLocationChangedListener.onLocationChanged(AppConfig.getInstance().getLocation());
        }
    }

    @Override
    public void deactivate() {

    }
}
