/*
 * A single shared store of deals keyed by product id, filled by addDeals and read by getDeals and
 * getFlashDealsFromStore. Incoming deals are merged against stored ones by detail level, so a
 * richer copy replaces a poorer one. A parent deal with exactly one child is stored as that child,
 * under the parent's id, with the parent's data copied onto it. After each merge, every registered
 * DealDataSourceListener gets the raw input plus the lists of added and updated deals. The
 * flash-deal query filters a snapshot of the map, sorts it and keeps the result as the day-plans
 * data source.
 */
package com.jalvetix.jalvetix.utils;

import android.content.Context;

import com.jalvetix.jalvetix.listener.DealDataSourceListener;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DealsList {
	/**
	 * getFlashDealsFromStore keeps only deals whose visibility matches this text, ignoring case.
	 */
	public static final String FLASH_DEALS_TYPE = "LOCAL"; //VISIBILITY for Flash Deals

	/**
	 * Same value as the literal -1 that addDeals treats as the fullest detail level.
	 */
	public static Integer STATUSFULL = -1;
	public static Integer MINIM = 1;

	private static DealsList instance = null;
	public HashMap<String, ArrayList<Deal>> dealsByDirectoryId = new HashMap<String, ArrayList<Deal>>();
	TimeCalculator tm = new TimeCalculator();

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static DealsList getInstance() {
		if (instance == null) {
			instance = new DealsList();
		}
		return instance;
	}

	/**
	 * Key is the deal's product id, or its parent's id when the stored deal is the only child of a
	 * parent. A null product id makes containsKey and put throw, because ConcurrentHashMap rejects
	 * null keys.
	 */
	private Map<String, Deal> deals = new ConcurrentHashMap<String, Deal>();
	private ArrayList<Deal> planesDelDiaDataSource = new ArrayList<Deal>();

	private ArrayList<Deal> directorioDataSource = new ArrayList<Deal>();
	private ArrayList<Deal> cercaDeMiDataSource = new ArrayList<Deal>();


	private ArrayList<DealDataSourceListener> dealDataSourceListeners = new ArrayList<DealDataSourceListener>();


	/**
	 * Add all the received deals in map, compute their remaining time and update
	 * old deals if they are more complete.
	 *
	 * @param dealsToAdd deals received
	 */
	public void addDeals(List<Deal> dealsToAdd) {
		if (dealsToAdd != null) {

			ArrayList<Deal> dealsAdded = new ArrayList<Deal>();
			ArrayList<Deal> dealsUpdated = new ArrayList<Deal>();

			for (Deal deal : dealsToAdd) {


				// Calculate remaining time of the deal
				deal.setDealTime(tm.calcTime(new Date(), deal.getEndDate()));

				// A deal carrying a parent is looked up under the parent's id, matching how
				// single-child deals are stored.
				String productId = deal.getProductId();
				if (deal.getParent() != null) {
					productId = deal.getParent().getProductId();
				}


				if (getDeals().containsKey(productId)) {

					Deal existentDeal = getDeals().get(productId);
					// Detail levels: a stored -1 is never replaced by a numbered level, and a
					// numbered level replaces only a lower one. Example: stored 2 and incoming 3
					// is replaced; stored 3 and incoming 2 is kept; an incoming -1 always
					// replaces.
					if (existentDeal.getNivellDetall().intValue() == -1 && deal.getNivellDetall().intValue() != -1) {
						continue;
					} else {
						if (deal.getNivellDetall().intValue() != -1 && existentDeal.getNivellDetall().intValue() >= deal.getNivellDetall().intValue()) {
							continue;
						} else {

							// The stored deal is the flattened child of a single-child parent.
							if (existentDeal.getParent() != null) {
								// A parent with one child is stored as its child again, as when
								// first added.
								if (deal.getParent() == null && deal.getChildProducts().size() == 1) {
									getDeals().remove(productId);
									// The recursive call takes the new-key path and notifies
									// listeners itself with a one-item list. Its deal does not
									// appear in this call's added or updated lists.
									addDeals(Collections.singletonList(deal));
									continue;
								}
								// The incoming deal inherits the stored parent, so it is put back
								// under the same parent key and replaces the stored child.
								deal.setParent(existentDeal.getParent());
								getDeals().put(deal.getParent().getProductId(), deal);
								dealsUpdated.add(deal);
							} else {


								getDeals().put(deal.getProductId(), deal);
								dealsUpdated.add(deal);
							}
						}
					}
				} else {

					// If deal is single, add it in map.
					if (deal.getChildProducts() == null || deal.getChildProducts().size() != 1) {
						getDeals().put(deal.getProductId(), deal);
						dealsAdded.add(deal);
					} else {
						Deal dealParent = deal;
						// From here on, deal is the child. It is stored under the parent's id, and
						// the parent object stays reachable through setParent.
						deal = deal.getChildProducts().get(0);

						// Copy the parent's info into its only child
						deal.setMaxCartSell(dealParent.getMaxCartSell());
						deal.setInitialDateMin(dealParent.getInitialDateMin());
						deal.setShipingInfo(dealParent.getShipingInfo());
						deal.setBillingForm(dealParent.getBillingForm());
						deal.setGeoLocations(dealParent.getGeoLocations());
						deal.setTradeName(dealParent.getTradeName());
						deal.setLocationSummary(dealParent.getLocationSummary());
						deal.setFeatures(dealParent.getFeatures());
						deal.setAttributes(dealParent.getAttributes());
						deal.setUrl(dealParent.getUrl());
						deal.setInsuranceId(dealParent.getInsuranceId());
						deal.setTitle(dealParent.getTitle());
						deal.setServiticket(dealParent.getServiticket());
						deal.setDesc(dealParent.getDesc());
						deal.setLocalizable(dealParent.getLocalizable());
						deal.setIdPool(dealParent.getIdPool());
						deal.setArrayGeoLocations(dealParent.getArrayGeoLocations());
						deal.setExtraForm(dealParent.getExtraForm());
						deal.setSelectedDefinitions(dealParent.getSelectedDefinitions());
						deal.setOrderSort(dealParent.getOrderSort());
						deal.setStringStartDate(dealParent.getStringStartDate());
						deal.setNivellDetall(dealParent.getNivellDetall());
						deal.setVisibility(dealParent.getVisibility());
						// The child takes the parent's remaining time, which was computed for the
						// parent at the top of this pass.
						deal.setDealTime(dealParent.getDealTime());


						deal.setParent(dealParent);
						getDeals().put(deal.getParent().getProductId(), deal);
						dealsAdded.add(deal);
					}
				}
			}

			/** Notify datasource changes to the listeners */
			for (DealDataSourceListener l : dealDataSourceListeners) {
				// A listener that throws is skipped, so the remaining listeners are still
				// notified.
				try {
					l.dealsUpdated(dealsToAdd, dealsAdded, dealsUpdated);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the live map rather than a copy, so changes made by callers affect later merges.
	 */
	public Map<String, Deal> getDeals() {
		return deals;
	}

	/**
	 * The given map replaces the concurrent one and becomes the map that addDeals writes into.
	 */
	public void setDeals(HashMap<String, Deal> deals) {
		this.deals = deals;
	}

	/**
	 * Returns the deals of one store whose visibility is the flash type and whose original store
	 * is neither the shopping nor the travel store. The result is sorted by order-sort number,
	 * then title.
	 */
	public ArrayList<Deal> getFlashDealsFromStore (String store_id, Context ctx) {

		ArrayList<Deal> flashList;
		ArrayList<Deal> flashReturn = new ArrayList<Deal>();

		// Filters a snapshot of the values, so the map can change while this runs.
		flashList = new ArrayList<Deal>(getDeals().values());

		for (Deal plan:flashList) {
			if (plan.getStore_id() != null && plan.getStore_id().equalsIgnoreCase(store_id)) {
				if (plan.getVisibility().equalsIgnoreCase(FLASH_DEALS_TYPE)) {
					if (plan.getNivellDetall() != MINIM ) {
						if (!plan.getOriginalStoreId().equalsIgnoreCase(AppConfig.STORE_SHOPPING_ES) && !plan.getOriginalStoreId().equalsIgnoreCase(AppConfig.STORE_TRAVEL_ES)) {
							flashReturn.add(plan);
						}
					}
				}
			};
		}
		Collections.sort(flashReturn, new JalvetixComparator().getComparator(JalvetixComparator.JalvetixSortType.DEFAULT, ctx));

		for (int i = 0; i < flashReturn.size(); i++) {

		}

		// The result also replaces the day-plans data source.
		setPlanesDelDiaDataSource(flashReturn);
		return flashReturn;
	}

	public Deal getDealById(String dealId) {
		return getDeals().get(dealId);
	}

	public void setPlanesDelDiaDataSource(ArrayList<Deal> planesDelDiaDataSource) {
		this.planesDelDiaDataSource = planesDelDiaDataSource;
	}

}
