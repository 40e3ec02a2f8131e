package com.jalvetix.jalvetix.util.model;

import android.location.Location;

import com.jalvetix.jalvetix.utils.Localizator;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Coupon.
 */
public class Coupon implements Serializable
{
    private HashMap<String, String> actions;
    
    private String productUrl;
    
    /**
	 * @return the ismultiproduct
	 */
	public boolean isIsmultiproduct() {
		return ismultiproduct;
	}

	/**
	 * @param ismultiproduct the ismultiproduct to set
	 */
	public void setIsmultiproduct(boolean ismultiproduct) {
		this.ismultiproduct = ismultiproduct;
	}

	private boolean ismultiproduct;

	private String shippingPrice;

	public String getShippingPrice() {
		return shippingPrice;
	}

	public void setShippingPrice(String shippingPrice) {
		this.shippingPrice = shippingPrice;
	}

	/**
     * @return the imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @param image_url the image_url to set
     */
    public void setImageUrl(String image_url) {
        this.imageUrl = image_url;
    }

    private String mainCategory;
    
    /**
	 * @return the mainCategory
	 */
	public String getMainCategory() {
		return mainCategory;
	}

	private String parentShortTitle;

	/**
	 * @return the parentShortTitle
	 */
	public String getParentShortTitle() {
		return parentShortTitle;
	}

	/**
	 * @param parentShortTitle the parentShortTitle to set
	 */
	public void setParentShortTitle(String parentShortTitle) {
		this.parentShortTitle = parentShortTitle;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getOtherAdress() {
		return otherAdress;
	}

	public void setOtherAdress(String otherAdress) {
		this.otherAdress = otherAdress;
	}

	public void setCreatedOn(String created_on) {
		this.createdOn = created_on;
	}

    /** The address. */
    private String address;

    /** The condiciones. */
    private String condiciones;

    /** The featured. */
    private String featured;

    /** The order id. */
    private String orderId;

    /** The short description. */
    private String shortDescription;

    /** The title. */
    private String title;

    private boolean isGift;

	public void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}


    /**
     * Obtiene address.
     *
     * @return the address
     */
    public String getAddress ()
    {
        return address;
    }

    /**
     * Sets the adress.
     *
     * @param adress the new adress
     */
    public void setAddress (String adress)
    {
        this.address = adress;
    }

    /**
     * Obtiene condiciones.
     *
     * @return the condiciones
     */
    public String getCondiciones ()
    {
        return condiciones;
    }

    /**
     * Sets the condiciones.
     *
     * @param condiciones the new condiciones
     */
    public void setCondiciones (String condiciones)
    {
        this.condiciones = condiciones;
    }

    /**
     * Obtiene featured.
     *
     * @return the featured
     */
    public String getFeatured ()
    {
        return featured;
    }

    /**
     * Sets the featured.
     *
     * @param featured the new featured
     */
    public void setFeatured (String featured)
    {
        this.featured = featured;
    }

    /**
     * Obtiene order id.
     *
     * @return the order id
     */
    public String getOrderId ()
    {
        return orderId;
    }

    /**
     * Sets the order id.
     *
     * @param orderId the new order id
     */
    public void setOrderId (String orderId)
    {
        this.orderId = orderId;
    }

    /**
     * Obtiene short description.
     *
     * @return the short description
     */
    public String getShortDescription ()
    {
        return shortDescription;
    }

    /**
     * Sets the short description.
     *
     * @param shortDescription the new short description
     */
    public void setShortDescription (String shortDescription)
    {
        this.shortDescription = shortDescription;
    }

    /**
     * Obtiene title.
     *
     * @return the title
     */
    public String getTitle ()
    {
        return title;
    }

    /**
     * Sets the title.
     *
     * @param title the new title
     */
    public void setTitle (String title)
    {
        this.title = title;
    }

    /** The coupon code. */
    private String couponCode;

    private String productId;
	/**
     * Obtiene coupon code.
     *
     * @return the coupon code
     */
    public String getCouponCode ()
    {
        return couponCode;
    }
    
	public String getProductUrl() {
		return productUrl;
	}

	public void setProductUrl(String couponProductUrl) {
		this.productUrl = couponProductUrl;
	}
	
	 public String getProductId ()
	    {
	        return productId;
	    }

	    /**
	     * Sets the product id.
	     *
	     * @param productId the new product id
	     */
	    public void setProductId (String productId)
	    {
	        this.productId = productId;
	    }

	/**
     * Sets the coupon code.
     *
     * @param couponCode the new coupon code
     */
    public void setCouponCode (String couponCode)
    {
        this.couponCode = couponCode;
    }

    private String couponForEmail;
    /** The coupon state. */
    private String couponState;

    /** The order state. */
    private String orderState;

    /** The increment id. */
    private String incrementId;

    /** The store id. */
    private String storeId;

    private String localizable;
    
    public String getLocalizable() {
		return localizable;
	}

	public void setLocalizable(String localizable) {
		this.localizable = localizable;
	}
	
	public String getCouponForEmail() {
		return couponForEmail;
	}

	public void setCouponForEmail(String couponForEmail) {
		this.couponForEmail = couponForEmail;
	}

	/**
	 * The id pool.
	 */
	private String idPool;
	
	/**
	 * Obtiene id pool.
	 *
	 * @return the id pool
	 */
	public String getIdPool() {
		return idPool;
	}

	/**
	 * Sets the id pool.
	 *
	 * @param id_pool the new id pool
	 */
	public void setIdPool(String id_pool) {
		this.idPool = id_pool;
	}

	/** The url pdf. */
	private String urlPdf;
	
	/**
	 * Obtiene url pdf.
	 *
	 * @return the url pdf
	 */
	public String getUrlPdf() {
		return urlPdf;
	}

	/**
	 * Sets the url pdf.
	 *
	 * @param url_pdf the new url pdf
	 */
	public void setUrlPdf(String url_pdf) {
		this.urlPdf = url_pdf;
	}

	/** The image url. */
	private String imageUrl;

	/** The instructions id pool. */
	private String instructionsIdPool;
	
	/**
	 * Obtiene instructions id pool.
	 *
	 * @return the instructions id pool
	 */
	public String getInstructionsIdPool() {
		return instructionsIdPool;
	}
	
	/**
	 * Sets the instructions id pool.
	 *
	 * @param code the new instructions id pool
	 */
	public void setInstructionsIdPool(String code) {
		this.instructionsIdPool = code;
	}

	/** The bar code. */
	private String barCode;
	
	/**
	 * Obtiene bar code.
	 *
	 * @return the bar code
	 */
	public String getBarCode() {
		return barCode;
	}
	
	/**
	 * Sets the bar code.
	 *
	 * @param code the new bar code
	 */
	public void setBarCode(String code) {
		this.barCode = code;
	}

	/**
	 * Gets the coupon state.
	 *
	 * @return the couponState
	 */
	public String getCouponState() {
		return couponState;
	}

	/**
	 * Sets the coupon state.
	 *
	 * @param couponState the couponState to set
	 */
	public void setCouponState(String couponState) {
		this.couponState = couponState;
	}

	/**
	 * Gets the order state.
	 *
	 * @return the orderState
	 */
	public String getOrderState() {
		return orderState;
	}

	/**
	 * Sets the order state.
	 *
	 * @param orderState the orderState to set
	 */
	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}

	/**
	 * Gets the increment id.
	 *
	 * @return the incrementId
	 */
	public String getIncrementId() {
		return incrementId;
	}

	/**
	 * Sets the increment id.
	 *
	 * @param incrementId the incrementId to set
	 */
	public void setIncrementId(String incrementId) {
		this.incrementId = incrementId;
	}

	/**
	 * Gets the store id.
	 *
	 * @return the storeId
	 */
	public String getStoreId() {
		return storeId;
	}

	/**
	 * Sets the store id.
	 *
	 * @param storeId the storeId to set
	 */
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	/** The end date. */
	private Date endDate;
	
	/** The start date. */
	private Date startDate;
	
	/**
	 * Obtiene end date.
	 *
	 * @return the end date
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Sets the end date.
	 *
	 * @param end_date the new end date
	 */
	public void setEndDate(Date end_date) {
		this.endDate = end_date;
	}

	/**
	 * Obtiene start date.
	 *
	 * @return the start date
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Sets the start date.
	 *
	 * @param start_date the new start date
	 */
	public void setStartDate(Date start_date) {
		this.startDate = start_date;
	}
	
	private boolean isHeader = false;
	
	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean value) {
		this.isHeader = value;
	}
	/** The cupons locations. */
	private ArrayList<Loc> cuponLocations;

	/**
	 * Obtiene cupon locations.
	 *
	 * @return the cupon locations
	 */
	public ArrayList<Loc> getCuponLocations() {
		return cuponLocations;
	}

	/**
	 * Sets the cupon locations.
	 *
	 * @param cupon_locations the new cupon locations
	 */
	public void setCuponLocations(ArrayList<Loc> cupon_locations) {
		this.cuponLocations = cupon_locations;
	}

	private String createdOn;
	
	private String otherAdress;
	
	private String buyType;
	
	

	/**
	 * Obtiene buy type.
	 *
	 * @return the buy type
	 */
	public String getBuyType() {
		return buyType;
	}

	/**
	 * Sets the buy type.
	 *
	 * @param buy_type the new buy type
	 */
	public void setBuyType(String buy_type) {
		this.buyType = buy_type;
	}

	/**
	 * Checks if is gift.
	 *
	 * @return true, if is gift
	 */
	public boolean isGift() {
		return isGift;
	}

	/**
	 * Sets the gift.
	 *
	 * @param isGift the new gift
	 */
	public void setGift(boolean isGift) {
		this.isGift = isGift;
	}

	private String showCuponDates;
	
	/**
	 * Gets the show cupon dates.
	 *
	 * @return the showCuponDates
	 */
	public String getShowCuponDates() {
		return showCuponDates;
	}

	/**
	 * Sets the show cupon dates.
	 *
	 * @param string the new show cupon dates
	 */
	public void setShowCuponDates(String showCuponDates) {
		this.showCuponDates = showCuponDates;
	}

	/**
	 * The allow redemption.
	 */
	private String allowRedemption;
	
	/**
	 * Obtiene allow redemption.
	 *
	 * @return the allow redemption
	 */
	public String getAllowRedemption() {
		return allowRedemption;
	}

	/**
	 * Sets the allow redemption.
	 *
	 * @param allowRedemption the new allow redemption
	 */
	public void setAllowRedemption(String allowRedemption) {
		this.allowRedemption = allowRedemption;
	}
	
	/** The closest location. */
	private Loc closestLocation;
	
	/**
	 * Obtiene closest location.
	 *
	 * @return the closest location
	 */
	public Loc getClosestLocation(){
	
		//Lets calculate the closest location from myDeals			
		double closestDistance = 99999999.0d;
		// cuponLocations must be non-null. Only a location closer than the starting 99999999.0 can
		// be chosen.
		for(int j=0;j<this.getCuponLocations().size();j++){
			Loc dealLocation=new Loc();
			// The index string is only the Location's provider label.
			Location dealLoc=new Location(Integer.toString(j));			
			
			try{
				// Each entry is turned into JSON and read back, so the fields are looked up by the
				// names "latitude", "longitude" and "address".
				String jsonLoc = AppConfig.getInstance().gson.toJson(this.getCuponLocations().get(j));
				JSONObject jObjectLoc=new JSONObject(jsonLoc);
				// optString gives "" for a missing key, and parseDouble then throws
				// NumberFormatException. The JSONException handler does not catch that, so it
				// leaves the method.
				dealLocation.setLatitude(Double.parseDouble(jObjectLoc.optString("latitude")));
				dealLocation.setLongitude(Double.parseDouble(jObjectLoc.optString("longitude")));
				dealLocation.setAddress(jObjectLoc.optString("address"));	
				
				dealLoc.setLatitude(Double.parseDouble(jObjectLoc.optString("latitude")));
				dealLoc.setLongitude(Double.parseDouble(jObjectLoc.optString("longitude")));
				// With no user location, every entry is still parsed but none is picked here.
				if (AppConfig.getInstance().getLocation() != null) {						
					Location myLoc=new Location("t");
					myLoc.setLatitude(AppConfig.getInstance().getLocation().getLatitude());
					myLoc.setLongitude(AppConfig.getInstance().getLocation().getLongitude());
					// Strict less-than, so on a tie the earlier entry wins.
					if (Localizator.calculateDistance(myLoc, dealLoc) < closestDistance) {
						// The result goes into the closestLocation field. When nothing is picked,
						// an earlier value from a past call or from setClosestLocation is returned
						// unchanged, and that value is null if none was ever set.
						closestLocation = new Loc();
						closestLocation.setLatitude(dealLoc.getLatitude());
						closestLocation.setLongitude(dealLoc.getLongitude());
						closestLocation.setAddress(dealLocation.getAddress());
						closestDistance = Localizator.calculateDistance(myLoc, dealLoc);
					}

				}
							

			}catch (JSONException je) {
				// A JSON failure skips that entry only.
				je.printStackTrace();
			}
			
		}
		
		//Sin localización del usuario se usa la primera localización del cupón.
		if(AppConfig.getInstance().getLocation() == null && this.getCuponLocations().size()>0){
			
			// Without a user location, the first entry is used even if others exist.
			String jsonLoc = AppConfig.getInstance().gson.toJson(this.getCuponLocations().get(0));
			
			    try {
					JSONObject jObjectLoc=new JSONObject(jsonLoc);
					
					closestLocation = new Loc();
					closestLocation.setLatitude(Double.parseDouble(jObjectLoc.optString("latitude")));
					closestLocation.setLongitude(Double.parseDouble(jObjectLoc.optString("longitude")));
					closestLocation.setAddress(jObjectLoc.optString("address"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
						

		}
		// Can be null, or left over from an earlier call, when the list is empty or nothing was
		// picked.
		return closestLocation;
	}

	/**
	 * Sets the closest location.
	 *
	 * @param loc the new closest location
	 */
	public void setClosestLocation(Loc loc){
		// Replaced by the next getClosestLocation call that picks a location.
		this.closestLocation=loc;
	}

	public void setActions(HashMap<String, String> actions) {
		// The map reference is stored, not a copy.
		this.actions=actions;
	}
	
	public HashMap<String, String> getActions()
	{
		return this.actions;
	}
}
