/*
 * City (store) picker that lists the stores read from the local database and applies the user's
 * choice. The list is sorted by name or by distance, depending on the "storesOrder" preference and
 * whether a location is known, and each sort builds a new adapter. Tapping a row marks it and
 * shows the OK button. OK either makes the store current and sends the home screen to its start
 * section, or, when opened with a result flag, returns the store to the calling activity.
 * Configuration-change callbacks re-sort the list while the fragment is registered.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ad4screen.sdk.A4S;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.listener.CiudadesConfigurationListener;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.CiudadesActivity;
import com.jalvetix.jalvetix.ui.adapters.CiudadesAdapter;
import com.jalvetix.jalvetix.util.model.Store;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.CiudadComparator;
import com.jalvetix.jalvetix.utils.CiudadComparatorByLocation;
import com.jalvetix.jalvetix.utils.DealsList;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.ui.activities.HomeActivity;

import java.util.ArrayList;
import java.util.Collections;

public class CiudadesFragment extends Fragment implements CiudadesConfigurationListener {
	private View mainView;
	CiudadesAdapter cAdapter;

	private EturUtils etur;


	private RelativeLayout okButtonLayout;
	private RobotoButton okButton;
	private Animation okButtonAnimation;
	/**
	 * Records the checked position of the most recently built adapter.
	 */
	int positionsaved;
	private ArrayList<Store> stores;
	/**
	 * When either flag is set, OK returns the chosen store as an activity result instead of
	 * navigating inside the home screen.
	 */
	boolean cercanasfromresult = false;
	boolean todasfromresult = false;

	public static CiudadesFragment newInstance(){
		return new CiudadesFragment();
	}


	public static CiudadesFragment newInstance(boolean cercanasfromresult, boolean todasfromresult){
		CiudadesFragment frag = new CiudadesFragment();
		frag.cercanasfromresult = cercanasfromresult;
		frag.todasfromresult = todasfromresult;
		// Clearing first leaves this fragment as the only listener for configuration changes, until
		// it is destroyed. The no-argument factory registers nothing.
		AppConfig.getInstance().getCiudadesConfigurationListeners().clear();
        AppConfig.getInstance().getCiudadesConfigurationListeners().add(frag);
		return frag;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);

		// Created per view, and used after each confirmed choice.
		etur = new EturUtils();

		A4S.get(getActivity()).setView("Cities");

		return inflater.inflate(R.layout.ciudadeslayout, null);
	}

	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		mainView = view;


		// Stores are read before configurarVista, because the sorting and the adapter both depend
		// on this list.
		stores  = DbHelper.readStores(mainView.getContext());
		configurarVista(view);		
		
		
	}
	
	public void configurarVista(View view){
		okButtonLayout = (RelativeLayout) view.findViewById(R.id.okbutton_layout);
		okButton = (RobotoButton)view.findViewById(R.id.aceptar_ciudades);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                // A value of -1 means no row has been chosen, so OK does nothing.
                if(cAdapter.checked!=-1){
                    if( !(cercanasfromresult || todasfromresult) ){
                        Store tempStore = DbHelper.readStore(view.getContext(),stores.get(cAdapter.checked).getStoreId() );
                        AppConfig.getInstance().setCurrentStore(tempStore,  view.getContext());
                        Bundle bundle = new Bundle();
                        bundle.putString("city_label", stores.get(cAdapter.checked).getSegmentLabel());
                        bundle.putString("city_code", stores.get(cAdapter.checked).getStoreId());
                        A4S.get(getActivity()).updateDeviceInfo(bundle);
                        TagManager tagManager = TagManager.getInstance(getActivity());
                        DataLayer dataLayer = tagManager.getDataLayer();
                        dataLayer.push("storeId", AppConfig.getInstance().getCurrentStore(view.getContext()).getStoreId());

                        // Cached deals belong to the previous store and are cleared before the
                        // start section loads again.
                        DealsList.getInstance().dealsByDirectoryId.clear();
                        getHomeActivity().selectItem(BaseHomeActivity.FragmentKeys.kInicio);
                    }
                    else{
                        Store tempStore = DbHelper.readStore(mainView.getContext(),stores.get(cAdapter.checked).getStoreId() );
                        AppConfig.getInstance().setCurrentStore(tempStore,  view.getContext());
                        Bundle bundle = new Bundle();
                        bundle.putString("city_label", stores.get(cAdapter.checked).getSegmentLabel());
                        bundle.putString("city_code", stores.get(cAdapter.checked).getStoreId());
                        A4S.get(getActivity()).updateDeviceInfo(bundle);
                        TagManager tagManager = TagManager.getInstance(getActivity());
                        DataLayer dataLayer = tagManager.getDataLayer();
                        dataLayer.push("storeId", AppConfig.getInstance().getCurrentStore(view.getContext()).getStoreId());

                        // The Store itself goes into the result extra, so the caller receives the
                        // whole selected object.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", stores.get(cAdapter.checked));
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        System.out.println("result ok");

                        // The activity finishes only when it is a CiudadesActivity; in any other
                        // host, the result is set but the screen stays open.
                        if (getCiudadesActivity()!=null) {
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                        }
                    }
                    // Runs after either branch, once the new current store is set.
                    etur.initializeEtur(getActivity());
                }

			}
		});
		okButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
		okButtonLayout.setAnimation(okButtonAnimation);
		configuraordre();
	}

    /**
     * Re-sorts in response to configuration changes. It does nothing before onViewCreated has
     * loaded the stores, and, unlike configuraordre, it does not check for a location before
     * sorting by distance.
     */
    public void refrescarOrdre(){
        if(stores != null){
            SharedPreferences prefs = getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
            // Defaults to "name", so any value other than "name" sorts by location.
            String lastOrder = prefs.getString("storesOrder", "name");
            if(lastOrder.equalsIgnoreCase("name")){
                Collections.sort(stores, new CiudadComparator());
                setAdapter(false);
            }else{
                Collections.sort(stores, new CiudadComparatorByLocation());
                setAdapter(true);
            }
        }
    }
	
	public void configuraordre(){
		SharedPreferences prefs = getActivity().getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		// Sorts by distance only when both a location exists and the preference says "distance"; a
		// missing location falls back to name order.
		if(AppConfig.getInstance().getLocation()!=null && prefs.getString("storesOrder", "name").equalsIgnoreCase("distance")){
			Collections.sort(stores, new CiudadComparatorByLocation());
			setAdapter(true);
		}
		else{
			// Errors while sorting by name are ignored, and the adapter is still set with the list
			// in whatever order remains.
			try{
				Collections.sort(stores, new CiudadComparator());
			}catch (Exception e) {
				
			}
			
			setAdapter(false);
		}
	}
	
	public void setAdapter(boolean localizado){
		ListView llista = (ListView) mainView.findViewById(R.id.llistaCiutats);
		// A new adapter is built on every sort, so an earlier row selection is not carried over to
		// it.
		cAdapter = new CiudadesAdapter(getActivity(), stores);		
		llista.setAdapter(cAdapter);
		cAdapter.localizado = localizado;
		cAdapter.notifyDataSetChanged();
		llista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Tapping the already checked row does nothing. A new row marks the deals as
				// needing a refresh and reveals the OK button.
				if(cAdapter.checked!=pos){
					cAdapter.checked = pos;		
					cAdapter.notifyDataSetChanged();
					AppConfig.getInstance().updatedeals = true;
					
					okButtonLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		positionsaved = cAdapter.checked;
	}


	/**
	 * Returns null when the fragment sits in some other activity; the OK handler uses this to
	 * decide whether to finish.
	 */
	private CiudadesActivity getCiudadesActivity() {
		if (getActivity() instanceof CiudadesActivity) {
			return (CiudadesActivity) getActivity();
		}
		return null;
	}
    private HomeActivity getHomeActivity() {
        if (getActivity() instanceof HomeActivity) {
            return (HomeActivity) getActivity();
        }
        return null;
    }

    @Override
    public void onCiudadesConfigurationChanged() {
        // Re-sorts the list using the current preference and the list already in memory.
        refrescarOrdre();
    }

    @Override
    public void onDestroy() {
        // A destroyed fragment is no listener any more: it has no activity to sort its list in.
        AppConfig.getInstance().getCiudadesConfigurationListeners().remove(this);
        super.onDestroy();
    }
}
