/*
 * Shows a paged list of deals for either one category or one search string, with a bottom bar for
 * sorting, filtering and the map. All loading goes through reloadDeals. Unless it is paging, it
 * clears the rows, then shows a progress dialog and asks WSManager for deals using the current
 * sort key and the price, discount and distance bounds. On success the page is copied into
 * currentDeals, and configList appends it to the adapter. In category mode an
 * EndlessScrollListener requests the next page as the user nears the end. In search mode a single
 * request with page 0 is made, and a header row of category chips built from that response by
 * configCategories narrows the results. The sort dialog, the filter dialog and the chips change
 * the shared fields and then reload from the first page.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.activities.DealsActivity;
import com.jalvetix.jalvetix.ui.activities.DealsMapActivity;
import com.jalvetix.jalvetix.ui.activities.DetalleDealActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.adapters.DealsAdapter;
import com.jalvetix.jalvetix.util.model.Category;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.GrpDealsCallBack;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.MyApplication;

import sylefen.android.classes.EventId;
import sylefen.android.classes.ItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class DealsFragment extends Fragment {

	/**
	 * Set only by newInstance(Category). Whether it is null selects category mode or search mode
	 * everywhere: in onCreateView, in the request built by reloadDeals, in paging and in the
	 * analytics label.
	 */
	private Category currentCategory;
	public ListView dealList;

	/**
	 * Rows accumulate here across pages because configList appends to its list, while currentDeals
	 * holds only the latest page.
	 */
	private DealsAdapter dAdapter;

	private int lastPosition = 0;

	/**
	 * Starts at kOrderJalvetix, and getSortType turns it into the server's sort key.
	 */
	private OrderOptions currentOrderSelection;

	/**
	 * The values 0, Integer.MAX_VALUE and 100 mean "no limit". The constructor, the reset button,
	 * the parse fallbacks, the dialog prefill and getFilterActiveString all test or restore
	 * exactly these values, so any new default has to change in all of them together.
	 */
	private int minPrice, maxPrice, minDiscount, maxDiscount, minDistance, maxDistance;

	private EturUtils etur;
	
	View mainView;
	
	/**
	 * The next page to request in category mode. It starts at 1, goes up after each successful
	 * response and is set back to 1 when the sort or the filters change.
	 */
	private Integer currentPage = 1;

	private ProgressBar progressBar;
	
	/**
	 * Holds the search box and the category chips. It is inflated in both modes but added to the
	 * list only in search mode.
	 */
	private LinearLayout topSearchLayout;
	
	private String searchString;
	
	/**
	 * totalDeals is the first search response, which supplies the chips and the "All" chip.
	 * currentDeals is the page most recently received.
	 */
	private ArrayList<Deal> totalDeals, currentDeals;
	
	/**
	 * The chip selected in search mode. When it is null, the first chip configured becomes
	 * selected. A chip whose id is "All" sends no category to the server.
	 */
	private Category searchCategory;
	
	/**
	 * Sets neither a category nor a search string, so the fragment runs in search mode with null
	 * search text and null deal lists.
	 */
	public static final DealsFragment newInstance(){
		return new DealsFragment();
	}
	
	public static DealsFragment newInstance(final Category category){
		DealsFragment f = new DealsFragment();
		f.currentCategory = category;
		return f;
	}
	
	/**
	 * Copies the given deals into two new lists, so later clearing here leaves the caller's list
	 * unchanged. A null list gives two empty lists.
	 */
	public static DealsFragment newInstance(final String searchString, final List<Deal> listDeals){
		DealsFragment f = new DealsFragment();
		
		f.searchString = searchString;
		
		f.totalDeals = new ArrayList<Deal>();
		f.currentDeals = new ArrayList<Deal>();
		
		if(listDeals != null){
			f.totalDeals.addAll(listDeals);
			f.currentDeals.addAll(listDeals);
		}
		
		return f;
	}

	/**
	 * Every filter starts at its no-limit value and the sort starts at the default. The factories
	 * assign their fields after this constructor has run.
	 */
	public DealsFragment() {

		minPrice = 0;
		maxPrice = Integer.MAX_VALUE;
		minDiscount = 0;
		maxDiscount = 100;
		minDistance = 0;
		maxDistance = Integer.MAX_VALUE;

		currentOrderSelection = OrderOptions.kOrderJalvetix;
	}

	/**
	 * Redraws the rows once when the shared AppConfig.IneedUpdate flag is set, then clears the
	 * flag. If the adapter does not exist yet, the flag stays set for a later resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AppConfig.IneedUpdate && dAdapter != null) {
			dAdapter.notifyDataSetChanged();
			AppConfig.IneedUpdate = false;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		etur = new EturUtils();
		mainView = inflater.inflate(R.layout.deals_fragment_layout, null);
		topSearchLayout = (LinearLayout)inflater.inflate(R.layout.deals_header_layout, null);

		progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		// Category mode drops any leftover deal lists and records this category as the last one
		// opened, both in the tag manager and through DbHelper.
		if (currentCategory != null) {
			
			if (currentDeals != null) {
				currentDeals.clear();
			}
			if (totalDeals != null) {
				totalDeals.clear();
			}
			
			JalvetixApplication.pushToTagManager(getDealsActivity(), "lastSubfamily", currentCategory.getId());
			DbHelper.setLastClickToCategory(getActivity(), currentCategory.getId());
		}
		else{
			// Search mode arrives from a screen with a text field, so the soft keyboard is hidden
			// here.
			InputMethodManager imm = (InputMethodManager) mainView.getContext().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		}
		
		return mainView;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		dealList = (ListView) mainView.findViewById(R.id.dealsList);

		// The adapter starts with an empty list. Every page is later added to that list by
		// configList.
		dAdapter = new DealsAdapter(getActivity(), new ArrayList<Deal>());
		
		if (currentCategory != null) {
			try {
				// A plain reload: category mode builds no chips.
				reloadDeals();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			// The search box becomes a read-only button. Tapping it, or the layout around it,
			// calls DealsActivity.goBack, and getDealsActivity gives null when the host is another
			// activity.
			RobotoEditText searchEdit = (RobotoEditText)topSearchLayout.findViewById(R.id.homeSearchEdit);
			searchEdit.setText(searchString);
			searchEdit.setFocusable(false);
			searchEdit.setClickable(true);
			searchEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDealsActivity().goBack();
				}
			});
			
			RobotoButton searchButton = (RobotoButton)topSearchLayout.findViewById(R.id.homeSearchButton);
			// The search button is restyled as a cancel button.
			searchButton.setBackgroundResource(R.color.deal_distance_gray);
			searchButton.setText(getString(R.string.alerta_cancelar));
			
			RelativeLayout searchLayout = (RelativeLayout)topSearchLayout.findViewById(R.id.dealsSearchLayout);
			searchLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDealsActivity().goBack();
				}
			});
			
			topSearchLayout.setVisibility(View.VISIBLE);
			// On older Android releases addHeaderView must be called before setAdapter, which
			// comes next.
			dealList.addHeaderView(topSearchLayout);
			
			try {
				// Passing true makes the success callback keep the response as totalDeals and
				// build the category chips from it.
				reloadDeals(true, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Attached after the load has been started. Rows already appended to the adapter's list
		// are shown once it is set.
		dealList.setAdapter(dAdapter);
		
		trackEvent();
	}
	
	/**
	 * Groups totalDeals by main category id, with one Category per distinct id, and names each
	 * group by matching it against the store's stored categories. The stored list is read again
	 * for every new id. Chips appear only when there are at least two groups. They are sorted by
	 * deal count, largest first, and ties are ordered by getLastClickFromCategory ascending. An
	 * "All" chip always comes first. For example, deals in categories A, A, B give the chips All,
	 * A (2 deals), B (1 deal).
	 */
	private void configCategories(){
		HorizontalScrollView categoriesScroll = (HorizontalScrollView)topSearchLayout.findViewById(R.id.dealsSearchCategoriesScroll);
		
		HashMap<String, Category> categories = new HashMap<String, Category>();

		for(Deal deal : totalDeals){
			boolean added = false;

			if(categories.containsKey(deal.getMainCategory())){
				categories.get(deal.getMainCategory()).getDeals().add(deal);
				added = true;
			}

			if(!added){
				Category category = new Category();
				category.setId(deal.getMainCategory());
				category.setDeals(new ArrayList<Deal>());
				category.getDeals().add(deal);

				// The match uses Category.equals. If nothing matches, the group keeps a null name.
				List<Category> categoriesAux = DbHelper.readCategories(categoriesScroll.getContext(),
						AppConfig.getInstance().getCurrentStore(categoriesScroll.getContext()).getStoreId(), true, false);
				for(Category c : categoriesAux){
					if(c.equals(category)){
						category.setName(c.getName());
						break;
					}
				}

				categories.put(category.getId(), category);
			}
		}

		// With a single group the chip row is hidden, because "All" would show the same deals.
		if(categories.size() > 1){
			Iterator<String> iterator = categories.keySet().iterator();
			ArrayList<Category> sortCategories = new ArrayList<Category>();

			while(iterator.hasNext()){
				sortCategories.add(categories.get(iterator.next()));
			}

			Collections.sort(sortCategories, new Comparator<Category>() {

				@Override
				public int compare(Category lhs, Category rhs) {
					if(lhs.getDeals().size() != rhs.getDeals().size()){
						// The comparison is negated, so larger groups sort first. For sizes 5 and
						// 2, compareTo gives 1, which becomes -1, so the 5-deal group comes first.
						return -(new Integer(lhs.getDeals().size()).compareTo(new Integer(rhs.getDeals().size())));
					}
					else{
						return AppConfig.getInstance().getLastClickFromCategory(lhs.getId()).compareTo(
								AppConfig.getInstance().getLastClickFromCategory(rhs.getId()));
					}
				}
			});

			LinearLayout categoriesLayout = (LinearLayout)topSearchLayout.findViewById(R.id.dealsSearchCategoriesLayout);
			// Cleared because configCategories runs again after every chip tap to restyle the
			// selection.
			categoriesLayout.removeAllViews();
			categoriesScroll.setVisibility(View.VISIBLE);
			
			LinearLayout cell;
			RobotoTextView text;
			
			cell = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.cell_search_category_layout, null);
			text = (RobotoTextView)cell.findViewById(R.id.searchCategoryText);
			
			// The "All" chip carries every deal from the first response. Its id "All" tells
			// reloadDeals to send a null category.
			Category aux = new Category();
			aux.setId("All");
			aux.setDeals(totalDeals);
			aux.setName(getString(R.string.search_TodasCategoriasLabel));
			
			configCategoryText(text, aux);
			
			categoriesLayout.addView(cell);
			
			for(Category category : sortCategories){
				cell = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.cell_search_category_layout, null);
				text = (RobotoTextView)cell.findViewById(R.id.searchCategoryText);
				configCategoryText(text, category);
				categoriesLayout.addView(cell);
			}
		}
		else{
			categoriesScroll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * On the first call searchCategory is null, so the chip being configured becomes selected, and
	 * configCategories always configures "All" first. The selected chip is filled and has no click
	 * listener; the others get a border and open the listener below.
	 */
	private void configCategoryText(RobotoTextView textView, final Category category){
		
		if(searchCategory == null){
			searchCategory = category;
		}
		
		textView.setTag(category);
		textView.setText(category.getName());
		
		OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The tapped chip's Category comes from its tag. The chip row is rebuilt to move
				// the highlight, the rows are cleared, and reloadDeals runs without rebuilding the
				// chips, so totalDeals and the chip set stay as the first search left them.
				searchCategory = (Category)v.getTag();
				etur.trackEvent(searchCategory.getId(), (MyApplication) getActivity().getApplication(), getActivity().getApplicationContext(), EventId.view, ItemType.category, 1);
				configCategories();
				currentDeals.clear();
				dAdapter.getDeals().clear();
				
				try {
					reloadDeals();
				} catch (JSONException e) {}
			}
		};
		
		// Selection is decided by Category.equals, not by identity.
		if(searchCategory.equals(category)){
			textView.setBackgroundResource(R.color.navbar);
			textView.setTextColor(Color.WHITE);
			textView.setOnClickListener(null);
		}
		else{
			textView.setBackgroundResource(R.drawable.search_category_border);
			textView.setTextColor(getActivity().getResources().getColor(R.color.navbar));
			textView.setOnClickListener(clickListener);
		}
		
		int padding = (int) getActivity().getResources().getDimension(R.dimen.padding_10);
		textView.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Each row click opens DetalleDealActivity with the product id of the Deal stored in the
	 * clicked view's tag. The page is appended to the adapter's list; if the adapter has no list,
	 * currentDeals itself is handed over. The bottom bar is set up again after every page so the
	 * map button follows the rows loaded so far.
	 */
	private void configList() {
		OnClickListener escolta = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DetalleDealActivity.class);
				intent.putExtra("onlydeal", true);
				intent.putExtra("selectedDeal", ((Deal) v.getTag()).getProductId());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
			}
		};

		dAdapter.setEscolta(escolta);
		
		if(dAdapter.getDeals() != null){
			dAdapter.getDeals().addAll(currentDeals);
		}
		else{
			dAdapter.setDeals(currentDeals);
		}

		dAdapter.notifyDataSetChanged();

		configBottomBar();
	}

	private void configBottomBar() {
		LinearLayout orderLayout = (LinearLayout) mainView.findViewById(R.id.dealsOptionsOrderLayout);
		LinearLayout filterLayout = (LinearLayout) mainView.findViewById(R.id.dealsOptionsFilterLayout);
		LinearLayout mapLayout = (LinearLayout) mainView.findViewById(R.id.dealsOptionsMapLayout);

		orderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrderDialog();
			}
		});

		filterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		mapLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMap();
			}
		});

		boolean spotFound = false;
		
		// The map button shows only when the adapter has rows and some deal in any loaded page can
		// be placed on the map.
		if (dAdapter != null && dAdapter.getCount() > 0) {
			for (Deal deal : dAdapter.getDeals()) {
				if (deal.isLocalizable()) {
					spotFound = true;
					break;
				}
			}
		}

		if (spotFound) {
			mapLayout.setVisibility(View.VISIBLE);
		} else {
			mapLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null when the host activity is not a DealsActivity. The callers in this class use
	 * the result without checking it.
	 */
	private DealsActivity getDealsActivity() {
		DealsActivity activity = null;

		if (getActivity() instanceof DealsActivity) {
			activity = (DealsActivity) getActivity();
		}

		return activity;
	}

	/**
	 * Each of the five rows is tagged with its OrderOptions value, so one listener reads the
	 * choice from the tag. The distance row is hidden when AppConfig has no location, so distance
	 * sorting cannot be chosen without one.
	 */
	private void showOrderDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_order_deals_layout);

		RelativeLayout jalvetixLayout = (RelativeLayout) dialog.findViewById(R.id.orderJalvetixLayout);
		jalvetixLayout.setTag(OrderOptions.kOrderJalvetix);
		ImageView jalvetixIcon = (ImageView) dialog.findViewById(R.id.orderJalvetixIcon);

		RelativeLayout novedadesLayout = (RelativeLayout) dialog.findViewById(R.id.orderNovedadesLayout);
		novedadesLayout.setTag(OrderOptions.kOrderNovedades);
		ImageView novedadesIcon = (ImageView) dialog.findViewById(R.id.orderNovedadesIcon);

		RelativeLayout priceLayout = (RelativeLayout) dialog.findViewById(R.id.orderPriceLayout);
		priceLayout.setTag(OrderOptions.kOrderPrice);
		ImageView priceIcon = (ImageView) dialog.findViewById(R.id.orderPriceIcon);

		RelativeLayout ratingLayout = (RelativeLayout) dialog.findViewById(R.id.orderRatingLayout);
		ratingLayout.setTag(OrderOptions.kOrderRating);
		ImageView ratingIcon = (ImageView) dialog.findViewById(R.id.orderRatingIcon);

		RelativeLayout distanceLayout = (RelativeLayout) dialog.findViewById(R.id.orderDistanceLayout);
		distanceLayout.setTag(OrderOptions.kOrderDistance);
		ImageView distanceIcon = (ImageView) dialog.findViewById(R.id.orderDistanceIcon);
		
		if(AppConfig.getInstance().getLocation() == null){
			distanceLayout.setVisibility(View.GONE);
		}
		
		// Shows the mark on the row of the current sort so the dialog reflects the current state.
		switch (currentOrderSelection) {
		case kOrderJalvetix:
			jalvetixIcon.setVisibility(View.VISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderNovedades:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.VISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderPrice:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.VISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderRating:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.VISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			break;
		case kOrderDistance:
			jalvetixIcon.setVisibility(View.INVISIBLE);
			novedadesIcon.setVisibility(View.INVISIBLE);
			priceIcon.setVisibility(View.INVISIBLE);
			ratingIcon.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OrderOptions orderOptions = (OrderOptions) v.getTag();

				// Choosing a different sort starts over: page 1, new empty lists, a cleared
				// adapter and a reload. Choosing the same sort only closes the dialog.
				if (orderOptions != currentOrderSelection) {
					currentOrderSelection = orderOptions;

					try {
						currentPage = 1;
						currentDeals = new ArrayList<Deal>();
						totalDeals = new ArrayList<Deal>();
						dAdapter.getDeals().clear();
						reloadDeals();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				dialog.dismiss();
			}
		};

		jalvetixLayout.setOnClickListener(clickListener);
		novedadesLayout.setOnClickListener(clickListener);
		priceLayout.setOnClickListener(clickListener);
		ratingLayout.setOnClickListener(clickListener);
		distanceLayout.setOnClickListener(clickListener);

		dialog.show();
	}

	private void showFilterDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_filter_deals_layout);

		final RobotoEditText filterPriceMin = (RobotoEditText) dialog.findViewById(R.id.filterPriceMin);
		final RobotoEditText filterPriceMax = (RobotoEditText) dialog.findViewById(R.id.filterPriceMax);
		final RobotoEditText filterDiscountMin = (RobotoEditText) dialog.findViewById(R.id.filterDiscountMin);
		final RobotoEditText filterDiscountMax = (RobotoEditText) dialog.findViewById(R.id.filterDiscountMax);
		final RobotoEditText filterDistanceMin = (RobotoEditText) dialog.findViewById(R.id.filterDistanceMin);
		final RobotoEditText filterDistanceMax = (RobotoEditText) dialog.findViewById(R.id.filterDistanceMax);

		filterPriceMin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterPriceMax.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDiscountMin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDiscountMax.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDistanceMin.setImeOptions(EditorInfo.IME_ACTION_DONE);
		filterDistanceMax.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Only bounds that differ from their no-limit value are prefilled, so an empty field means
		// no limit.
		if (minPrice > 0) {
			filterPriceMin.setText("" + minPrice);
		}
		if (maxPrice < Integer.MAX_VALUE) {
			filterPriceMax.setText("" + maxPrice);
		}
		if (minDiscount > 0) {
			filterDiscountMin.setText("" + minDiscount);
		}
		if (maxDiscount < 100) {
			filterDiscountMax.setText("" + maxDiscount);
		}
		if (minDistance > 0) {
			filterDistanceMin.setText("" + minDistance);
		}
		if (maxDistance < Integer.MAX_VALUE) {
			filterDistanceMax.setText("" + maxDistance);
		}

		RobotoButton filter = (RobotoButton) dialog.findViewById(R.id.filterFiltrar);
		filter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each field is parsed on its own. Empty or non-numeric text falls back to that
				// bound's no-limit value, so "" for the maximum price gives Integer.MAX_VALUE and
				// "abc" for the minimum price gives 0.
				try {
					minPrice = Integer.parseInt(filterPriceMin.getText().toString());
				} catch (Exception e) {
					minPrice = 0;
				}
				try {
					maxPrice = Integer.parseInt(filterPriceMax.getText().toString());
				} catch (Exception e) {
					maxPrice = Integer.MAX_VALUE;
				}
				try {
					minDiscount = Integer.parseInt(filterDiscountMin.getText().toString());
				} catch (Exception e) {
					minDiscount = 0;
				}
				try {
					maxDiscount = Integer.parseInt(filterDiscountMax.getText().toString());
				} catch (Exception e) {
					maxDiscount = 100;
				}
				try {
					minDistance = Integer.parseInt(filterDistanceMin.getText().toString());
				} catch (Exception e) {
					minDistance = 0;
				}
				try {
					maxDistance = Integer.parseInt(filterDistanceMax.getText().toString());
				} catch (Exception e) {
					maxDistance = Integer.MAX_VALUE;
				}

				try {
					// Restarts from page 1 with the new bounds.
					configFilter();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				trackEvent();

				dialog.dismiss();
			}
		});

		RobotoButton restablecer = (RobotoButton) dialog.findViewById(R.id.filterRestablecer);
		restablecer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores every bound to its no-limit value, clears the rows and reloads from the
				// first page.
				minPrice = 0;
				maxPrice = Integer.MAX_VALUE;
				minDiscount = 0;
				maxDiscount = 100;
				minDistance = 0;
				maxDistance = Integer.MAX_VALUE;

				currentPage = 1;
				lastPosition = 0;

				currentDeals.clear();
				dAdapter.getDeals().clear();

				try {
					reloadDeals();
				} catch (JSONException e) {}

				trackEvent();

				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Clears the latest page and the adapter's rows and sets the page back to 1 before reloading.
	 * Clearing the adapter is wrapped so that a failure there does not stop the reload.
	 */
	private void configFilter() throws JSONException{
		currentDeals.clear();
		currentPage = 1;
		try{
			dAdapter.getDeals().clear();
		}
		catch(Exception e){}
		
		reloadDeals();
	}
	
	/**
	 * Builds the event label from the mode, the category name or the search text, the store's
	 * segment label and the filter state. For example, category "Food" with segment "x" and no
	 * filters gives "allOffers_Food_x_lista_filtradoOFF".
	 */
	private void trackEvent() {
		if (currentCategory != null) {
			AppConfig.getInstance().trackEvent(getActivity(), "allOffers_" + currentCategory.getName() + "_" + AppConfig.getInstance().getCurrentStore(getActivity()).getSegmentLabel() + "_lista_filtrado" + getFilterActiveString());
		} else {
			AppConfig.getInstance().trackEvent(getActivity(), "search_" + searchString + "_" + AppConfig.getInstance().getCurrentStore(getActivity()).getSegmentLabel() + "_lista_filtrado" + getFilterActiveString());
		}
	}

	/**
	 * Gives "ON" as soon as any bound differs from its no-limit value. For example, maxDiscount 50
	 * gives "ON" even when every other bound is at its default.
	 */
	private String getFilterActiveString() {
		return maxDiscount < 100 || minDiscount > 0 || minDistance > 0 || maxDistance < Integer.MAX_VALUE || minPrice > 0 || maxPrice < Integer.MAX_VALUE ? "ON" : "OFF";
	}

	/**
	 * A non-paged reload that keeps the existing chips.
	 */
	private void reloadDeals() throws JSONException {
		reloadDeals(false, false);
	}
	
	/**
	 * configCategories makes the response become totalDeals and rebuilds the chips. fromPagination
	 * keeps the rows already shown and only appends the next page. A progress dialog opens for
	 * every request and is hidden on success or error. An error leaves the list as it was.
	 */
	private void reloadDeals(final boolean configCategories, final boolean fromPagination) throws JSONException {

		if(!fromPagination){
			try{
				dAdapter.getDeals().clear();
			}
			catch(Exception e){}
			
			if(currentDeals != null){
				currentDeals.clear();
			}
		}
		
		final MyProgressDialog dialog = new MyProgressDialog(getActivity());
		dialog.mostra();
		GrpDealsCallBack callBack = new GrpDealsCallBack() {

			@Override
			public void onSucces(final List<Deal> deals) {

				if (dialog != null) {
					dialog.amaga();
				}
				
				// The counter goes up on every success, including empty pages and search mode,
				// which always asks for page 0.
				currentPage++;
				
				// currentDeals is replaced by this page alone, and configList appends it to the
				// adapter. So the adapter builds up every page, which the map button and showMap
				// read, while currentDeals holds only the latest one.
				if(deals.size() > 0){
						if(currentDeals == null){
							currentDeals = new ArrayList<Deal>();
						}
					
						currentDeals.clear();
					
						currentDeals.addAll(deals);
						configList();
				}
				
				// Paging continues only in category mode and only while pages are non-empty. Each
				// success installs a new EndlessScrollListener whose counters start fresh. An
				// empty page, or search mode, installs a listener that does nothing, which stops
				// further requests.
				if(currentCategory != null && deals.size() > 0){
					dealList.setOnScrollListener(new EndlessScrollListener() {
						
						@Override
						public void onLoadMore(int page, int totalItemsCount) {
							try {
								// The page requested is the fragment's currentPage, not the page
								// argument the listener passes in.
								reloadDeals(false, true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				else{
					dealList.setOnScrollListener(new OnScrollListener() {
						
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {}
					});
				}
				
				if(configCategories){
					// The response list itself becomes totalDeals, so the chips describe only this
					// first response.
					totalDeals = (ArrayList<Deal>) deals;
					configCategories();
				}
				
				// The no-results error is shown only when this response is empty and the adapter
				// also has no rows. An empty later page in category mode therefore ends paging
				// silently.
				if ((dAdapter == null || dAdapter.getDeals() == null || dAdapter.getDeals().size() <= 0) && deals.size() == 0) {
					
					try{
						dAdapter.notifyDataSetChanged();
					}
					catch(Exception e){}

					AppConfig.getInstance().showError(getActivity(), getString(R.string.error_no_result));
				}
			}

			@Override
			public void onError(final Exception e) {

				if (dialog != null) {
					dialog.amaga();
				}
			}
		};
		// Category mode sends its category id and currentPage.
		if(currentCategory != null){
			WSManager.getInstance().getFilterOrderDeals(getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId(), currentCategory.getId(), searchString, getSortType(), maxDistance, minPrice, maxPrice, minDiscount, maxDiscount, callBack, currentPage);
		}
		else{
			// Search mode sends page 0, and no category when the "All" chip is selected or no chip
			// has been chosen yet.
			String categoryId = null;
			
			if(searchCategory != null && !searchCategory.getId().equals("All")){
				categoryId = searchCategory.getId();
			}
			
			WSManager.getInstance().getFilterOrderDeals(getActivity(), AppConfig.getInstance().getCurrentStore(getActivity()).getStoreId(), categoryId, searchString, getSortType(), maxDistance, minPrice, maxPrice, minDiscount, maxDiscount, callBack, 0);
		}
	}

	/**
	 * Turns the selected sort into the key the server expects. For example, kOrderPrice sends
	 * "price" and kOrderRating sends "mvp".
	 */
	private String getSortType() {
		String sortType = "";

		switch (currentOrderSelection) {
		case kOrderJalvetix:
			sortType = "sel";
			break;
		case kOrderNovedades:
			sortType = "news";
			break;
		case kOrderPrice:
			sortType = "price";
			break;
		case kOrderRating:
			sortType = "mvp";
			break;
		case kOrderDistance:
			sortType = "gps";
			break;
		default:
			break;
		}

		return sortType;
	}

	private void showMap() {
		Intent intent = new Intent(getActivity(), DealsMapActivity.class);
		intent.putExtra("", "");
		// The map screen gets its deals through AppConfig rather than the intent: every deal the
		// list holds, from all the pages loaded.
		AppConfig.getInstance().setSearchResult(dAdapter.getDeals());
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
	}

	/**
	 * The values are stored as tags on the sort dialog's rows and compared against
	 * currentOrderSelection.
	 */
	private enum OrderOptions {
		kOrderJalvetix, kOrderNovedades, kOrderPrice, kOrderRating, kOrderDistance
	}

	/**
	 * Decides when to fetch more rows by watching the list's item count. loading starts true, so
	 * nothing is requested until the list first grows. Being an inner class, it can reach the
	 * fragment's reloadDeals through the subclass.
	 */
	public abstract class EndlessScrollListener implements OnScrollListener {
		/**
		 * How many rows before the end trigger a load.
		 */
		private int visibleThreshold = 5;
		/**
		 * This listener's own page counter, passed to onLoadMore. It is separate from the
		 * fragment's currentPage.
		 */
		private int currentPage = 0;
		private int previousTotalItemCount = 0;
		private boolean loading = true;
		private int startingPageIndex = 0;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		public EndlessScrollListener(int visibleThreshold, int startPage) {
			this.visibleThreshold = visibleThreshold;
			this.startingPageIndex = startPage;
			this.currentPage = startPage;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// If the total item count dropped below the previous one, assume the list is invalidated and reset the page state
			if (totalItemCount < previousTotalItemCount) {
				this.currentPage = this.startingPageIndex;
				this.previousTotalItemCount = totalItemCount;
				if (totalItemCount == 0) {
					this.loading = true;
				}
			}

			// If it’s still loading, we check to see if the dataset count has changed, if so we conclude it has finished loading and update the current page
			// number and total item count.
			if (loading && (totalItemCount > previousTotalItemCount)) {
				loading = false;
				previousTotalItemCount = totalItemCount;
				currentPage++;
			}

			// If it isn’t currently loading, we check to see if we have breached the visibleThreshold and need to reload more data.
			// If we do need to reload some more data, we execute onLoadMore to fetch the data.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// For example, with a threshold of 5 and 20 rows loaded: scrolling to
				// firstVisibleItem 8 with 7 rows visible gives 20 - 7 = 13 ≤ 8 + 5 = 13, so
				// onLoadMore(2, 20) fires. No further calls follow until the count grows past 20.
				onLoadMore(currentPage + 1, totalItemCount);
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * Implementations start the fetch. Because loading stays true until onScroll sees a larger
		 * item count, repeated scroll events do not request the same page again.
		 */
		public abstract void onLoadMore(int page, int totalItemsCount);
	}
}
