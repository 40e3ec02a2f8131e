/*
 * Renders a mixed list of Coupon entries in which some entries act as section headers for
 * available, used and expired coupons. Each getView call inflates a new view: celdacupon for a
 * coupon, cell_header_layout for a header. Three show flags decide whether a header is drawn open,
 * with a minus icon and selected colours, or closed, with a plus icon on white. The header is
 * identified by comparing its title to string resources. Clicks are delegated to listeners set
 * from outside, and each clickable view carries the coupon or the header title as its tag so the
 * listener can tell what was tapped.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Coupon;
import com.jalvetix.jalvetix.utils.RobotoTextView;

import java.util.ArrayList;

public class CuponesAdapter extends BaseAdapter {

	public class ViewHolder {
		RobotoTextView name;
		RelativeLayout cell;
		ImageButton map;
		ImageView img;
	}

	private Context ctx;

	private LayoutInflater mInflater;

	private ArrayList<Coupon> cupones;

	private OnClickListener mapListener;

	private OnClickListener cellListener;

	private OnClickListener headerListener;

	/**
	 * Flags for headers
	 */
	private boolean showDisponibles = true;

	/**
	 * Available starts drawn open while used and expired start closed. A flag change appears only
	 * when the header's row is bound again.
	 */
	private boolean showUsados = false;

	private boolean showCaducados = false;

	/**
	 * Constructor del adapter
	 */
	public CuponesAdapter(Context context, ArrayList<Coupon> cupones) {
		super();
		try {
			ctx = context;
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.cupones = cupones;
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		// A null list gives an empty list view.
		return cupones != null ? cupones.size() : 0;

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position must be within cupones; the coupon decides which of the two layouts is
		// inflated.
		Coupon cupon = cupones.get(position);

		// convertView is ignored and a fresh holder and view are made every time. A recycled row
		// of the other kind is therefore never reused, at the cost of one inflation per bind.
		ViewHolder holder = new ViewHolder();
		View view = null;
		if (!cupon.isHeader()) {
			view = mInflater.inflate(R.layout.celdacupon, null);
			holder.map = (ImageButton) view.findViewById(R.id.imatge2);
			holder.name = (RobotoTextView) view.findViewById(R.id.texte);
			holder.cell = (RelativeLayout) view.findViewById(R.id.cupon_cell);
			// The cell and the map button both carry the coupon as their tag, so click listeners
			// can get it back with getTag.
			holder.cell.setTag(cupones.get(position));
			// Whichever listener is set when the row is bound is attached. Rows bound before
			// setCellListener keep the earlier value.
			holder.cell.setOnClickListener(getCellListener());
			holder.map.setTag(cupones.get(position));
			holder.map.setImageResource(R.drawable.menu_arrow);
			holder.img = (ImageView) view.findViewById(R.id.imatge1);

		} else {
			view = mInflater.inflate(R.layout.cell_header_layout, null);
			holder.name = (RobotoTextView) view.findViewById(R.id.header_text);
			holder.img = (ImageView) view.findViewById(R.id.cuponHeaderIcon);
			holder.name.setOnClickListener(getHeaderListener());
			// Only the icon carries the header title as its tag. The header text shares the same
			// listener but has no tag.
			holder.img.setTag(cupon.getTitle());
			holder.img.setOnClickListener(getHeaderListener());
			holder.cell = (RelativeLayout) view.findViewById(R.id.cellCouponHeader);
			// Titles are matched exactly against localized string resources, so header titles must
			// be built from those same resources. A title that matches none of them, or whose flag
			// is false, is drawn closed.
			if (cupon.getTitle().equals(ctx.getString(R.string.coupons_titleAvailable)) && (showDisponibles)) {
				holder.img.setImageResource(R.drawable.cupones_minus_gray);
				holder.cell.setBackgroundColor(ctx.getResources().getColor(R.color.header_coupon_selected));
				holder.name.setTextColor(ctx.getResources().getColor(R.color.menu_lateral_sectiontitle_text));
			} else if (cupon.getTitle().equals(ctx.getString(R.string.coupons_titleUsed)) && (showUsados)) {
				holder.img.setImageResource(R.drawable.cupones_minus_gray);
				holder.cell.setBackgroundColor(ctx.getResources().getColor(R.color.header_coupon_selected));
				holder.name.setTextColor(ctx.getResources().getColor(R.color.menu_lateral_sectiontitle_text));
			} else if (cupon.getTitle().equals(ctx.getString(R.string.coupons_titleUnAvailable)) && (showCaducados)) {
				holder.img.setImageResource(R.drawable.cupones_minus_gray);
				holder.cell.setBackgroundColor(ctx.getResources().getColor(R.color.header_coupon_selected));
				holder.name.setTextColor(ctx.getResources().getColor(R.color.menu_lateral_sectiontitle_text));
			} else {
				holder.name.setTextColor(ctx.getResources().getColor(R.color.navbar));
				holder.img.setImageResource(R.drawable.cupones_plus_blue);
				holder.cell.setBackgroundColor(Color.WHITE);
			}
		}

		// A multiproduct entry shows its parent short title instead of its own title, and this
		// check applies to headers too.
		if (cupon.isIsmultiproduct()) {
			holder.name.setText(cupon.getParentShortTitle());
		} else {
			holder.name.setText(cupon.getTitle());
		}

		// Coupons get their category icon last. Headers keep the plus or minus icon chosen above.
		if (cupon.isHeader() == false) {
			holder.img.setImageDrawable(getIconoResource(cupon.getMainCategory()));
		}

		return view;
	}

	/**
	 * Returns the map listener
	 */
	public OnClickListener getMapListener() {
		return mapListener;
	}

	/**
	 * Define un listener del map para cada celda
	 * 
	 * @param apListener
	 *            listener del boton
	 */
	public void setMapListener(OnClickListener apListener) {
		mapListener = apListener;
	}

	public OnClickListener getCellListener() {
		return cellListener;
	}

	public void setCellListener(OnClickListener cellListener) {
		this.cellListener = cellListener;
	}

	/**
	 * Maps a category id string to an icon, ignoring case; for example "81" gives the cursos
	 * drawable. Null ids and any id not listed get the same default icomiscupones drawable.
	 */
	public Drawable getIconoResource(String id) {
		Drawable myIcon = null;
		if (id == null) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icomiscupones);
		}
		// restaurantes
		else if (id.equalsIgnoreCase("273")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatrestaurantesazul);
		}
		// belleza
		else if (id.equalsIgnoreCase("137")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatbellezaazul);
		}
		// cursos
		else if (id.equalsIgnoreCase("81")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatcursosazul);
		}
		// ocio
		else if (id.equalsIgnoreCase("2")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatocioazul);
		}
		// ofertas
		else if (id.equalsIgnoreCase("-99")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatofertasazul);
		}
		// shopping
		else if (id.equalsIgnoreCase("290")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatshoppingazul);
		}
		// viajes
		else if (id.equalsIgnoreCase("339")) {
			myIcon = ctx.getResources().getDrawable(R.drawable.icocatviajesazul);
		} else {
			myIcon = ctx.getResources().getDrawable(R.drawable.icomiscupones);
		}
		return myIcon;
	}

	/**
	 * @return the headerListener
	 */
	public OnClickListener getHeaderListener() {
		return headerListener;
	}

	/**
	 * @param headerListener
	 *            the headerListener to set
	 */
	public void setHeaderListener(OnClickListener headerListener) {
		this.headerListener = headerListener;
	}

	/**
	 * @return the showDisponibles
	 */
	public boolean isShowDisponibles() {
		return showDisponibles;
	}

	/**
	 * @param showDisponibles
	 *            the showDisponibles to set
	 */
	public void setShowDisponibles(boolean showDisponibles) {
		this.showDisponibles = showDisponibles;
	}

	/**
	 * @return the showUsados
	 */
	public boolean isShowUsados() {
		return showUsados;
	}

	/**
	 * @param showUsados
	 *            the showUsados to set
	 */
	public void setShowUsados(boolean showUsados) {
		this.showUsados = showUsados;
	}

	/**
	 * @return the showCaducados
	 */
	public boolean isShowCaducados() {
		return showCaducados;
	}

	/**
	 * @param showCaducados
	 *            the showCaducados to set
	 */
	public void setShowCaducados(boolean showCaducados) {
		this.showCaducados = showCaducados;
	}

	/**
	 * @return the cupones
	 */
	public ArrayList<Coupon> getCupones() {
		// Returns the same list the adapter reads, so any change to it shows on the next bind.
		return cupones;
	}

	/**
	 * @param cupones
	 *            the cupones to set
	 */
	public void setCupones(ArrayList<Coupon> cupones) {
		// Replaces the backing list. Nothing here calls notifyDataSetChanged, so the owner must
		// call it for the list to redraw.
		this.cupones = cupones;
	}
}
