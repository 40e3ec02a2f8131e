/*
 * Holds one deal or product from the web service, filled either by Gson through the SerializedName
 * keys or by the static parse method, which also builds child products recursively. A child deal
 * points to its parent through the field set by setParent, and many getters return the parent's
 * value whenever a parent is set, so children share its description, dates, URL, attributes,
 * location and similar data. Several getters compute a value on first read and keep it in a field:
 * JSON text built from arrays, geolocations parsed back from that text, the point closest to the
 * user and the distance to it. Reading these can therefore change the object, and the setters for
 * the source fields leave the cached values as they are.
 */
package com.jalvetix.jalvetix.util.model;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.jalvetix.jalvetix.util.storage.DbHelper;
import com.jalvetix.jalvetix.utils.Localizator;
import com.jalvetix.jalvetix.webservice.AppConfig;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deal data structure.
 */
public class Deal implements Serializable {

    /**
     * Child deals; parse fills this by calling itself on each element of "products", and
     * getChildProducts returns a fresh empty list when it is null.
     */
    @SerializedName("products")
    private List<Deal> childProducts;

    @SerializedName("title")
    private String title;

    @SerializedName("tradeName")
    private String tradeName;

    @SerializedName("productId")
    private String productId;

    /**
     * May hold a comma-joined list of store ids, as parse builds from "storeIds"; getStore_id
     * returns only the first entry and getAllStores returns the whole string.
     */
    @SerializedName("storeId")
    private String store_id;

    @SerializedName("productUrl")
    private String url;

    @SerializedName("image")
    private String image;

    /**
     * getMainCategory returns "9999" when neither the parent nor this field gives a value.
     */
    @SerializedName("mainAttribute")
    private String mainCategory;

    @SerializedName("localization")
    private String localization;

    @SerializedName("ratings")
    private Rating rating;


    /**
     * With no annotation, Gson maps this field under its own name, the same key parse reads.
     */
    private String imagePanoramic;

    @SerializedName("prices")
    private DealPrice prices;

    /**
     * getTipo turns null into "", and isPermanent compares this value with "flash".
     */
    @SerializedName("dealType")
    private String tipo;

    /**
     * Gson reads untyped JSON numbers into Object as Double, which getAttributesCategory casts and
     * the category lookups strip ".0" from.
     */
    @SerializedName("attributes")
    private Object[] attributes; // ids de les categories

    @SerializedName("sku")
    private String sku;

    @SerializedName("description")
    private String desc;

    private String insurancePrice;

    private String insuranceConditions;

    @SerializedName("insuranceProductId")
    private String insuranceId;

    private String incrementId;

    /**
     * Text in yyyy-MM-dd form; getStartDate parses it again on every call.
     */
    @SerializedName("couponStartDate")
    private String stringStartDate;

    /**
     * Overwritten by each successful parse in getStartDate, so a value from setStartDate does not
     * survive a read.
     */
    private Date startDate;

    /**
     * Date init sell.
     */
    @SerializedName("initialDate")
    private String initialDateMin;

    /**
     * Cache for the parsed initialDateMin, filled by getInitialDate.
     */
    private Date initialDateDate;

    private Date endDate;

    /**
     * Holds "true" or "false" as text; getLocalizable fills it from the parsed geolocations when
     * it is still null.
     */
    @SerializedName("isLocalizable")
    private String localizable;

    /**
     * Raw Gson values for each location; getGeoLocationsStrings serialises them into
     * geoLocationsStrings, which getArrayGeoLocations parses into Loc objects.
     */
    @SerializedName("geoLocations")
    private Object[] geoLocations;

    @SerializedName("otherAddresses")
    private String otheraddress;

    private String shippingStoreInfo;

    private String shippingStore;

    private String usesShipping;

    @SerializedName("serviticket")
    private String serviticket;

    @SerializedName("shortDescription")
    private String description;

    @SerializedName("shortTitle")
    private String titleDescription;

    @SerializedName("topDeal")
    private Boolean topDeal;

    private String couponStartMode;

    private ArrayList<String> features;

    @SerializedName("terms")
    private String terms;

    @SerializedName("address")
    private String address;

    private Category category;

    @SerializedName("stock")
    private String stock;

    @SerializedName("featured")
    private String featured;

    @SerializedName("showBillingForm")
    private String billingForm;

    @SerializedName("showExtraForm")
    private String extraForm;

    @SerializedName("showInsuranceForm")
    private String insuranceForm;

    @SerializedName("usesIdpool")
    private String idPool;

    @SerializedName("instructionsIdPool")
    private String instructionsIdPool;

    @SerializedName("isInStock")
    private String isInStock;

    // Array amb les classes que contenen les multioption
    @SerializedName("multiOptions")
    public Object[] multiOptions;

    /**
     * Kept as text; the getter parses it with Integer.parseInt and returns 1 when it is null, so
     * text that is not a number throws NumberFormatException.
     */
    @SerializedName("shoppingcartMin")
    private String minimCartSell;

    /**
     * Read as 1 when null, the same way as minimCartSell.
     */
    @SerializedName("shoppingMultipleOf")
    private String multipleCartSell;

    /**
     * Read as 10 when null.
     */
    @SerializedName("shoppingcartMax")
    private String maxCartSell;

    /**
     * getOrderSortNumber reads null or empty as 999.
     */
    @SerializedName("orderSort")
    private String orderSort;

    @SerializedName("locationSummary")
    private LocationSummary locationSummary;

    @SerializedName("hasOptions")
    private String hasoptions;

    @SerializedName("hidePrice")
    private String hidePrice;

    @SerializedName("successDetails")
    private String successDetails;

    @SerializedName("isMultiProduct")
    private String isMultiproduct;

    @SerializedName("rank")
    private String rank;

    /**
     * setOriginalStoreId keeps only the part before the first comma.
     */
    private String originalStoreId;

    private String layout;

    /**
     * Listas de tokens para la selección de tarjeta.
     */
    private ArrayList<PayToken> cardTokens;

    /**
     * Starts empty and is filled lazily by getArrayGeoLocations from geoLocationsStrings; a point
     * whose latitude or longitude is exactly 0 is not added.
     */
    private ArrayList<Loc> arrayGeoLocations = new ArrayList<>();

    /**
     * JSON array text whose elements are themselves strings of JSON objects with latitude,
     * longitude and address keys, which is the form getGeoLocationsStrings builds and
     * getArrayGeoLocations reads.
     */
    private String geoLocationsStrings;

    private String shippingStringInfo;

    private ArrayList<MultiOption> arrayMultiOptions;

    /**
     * Two forms can end up here: parse stores plain comma-joined image URLs, while
     * getStringMediaGallery builds JSON array text.
     */
    private String mediaGalleryString;

    private String attributesString;

    private String featuresString;

    private String childProductsString;

    private String visibility = "";

    /**
     * Starts as an empty string, and getDealTime only computes a value when this field is null.
     */
    private String dealTime = "";

    /**
     * Set only through setParent; parse does not link the children it builds to the deal that
     * holds them.
     */
    private Deal parent;

    private Integer nivellDetall = -1;

    /**
     * Cached result of getDistance; the value 99999 counts as not yet known and makes getDistance
     * try again.
     */
    private Integer distance;

    private ArrayList<PayMethod> payMethodsArray;

    private ArrayList<DefinitionMultiOption> selectedDefinitions = new ArrayList<>();

    /**
     * True unless parse reads a false "isPurchasable" or setPurchasable changes it.
     */
    private boolean purchasable = true;

    /**
     * getShipingInfo puts a default list in place of null; getPrimaryShipingInfo returns this
     * field as it is.
     */
    private ArrayList<String> shippingInfo;

    private ArrayList<String> mediaGallery;

    /**
     * Cached nearest point, filled by getLocation on the first call that finds one.
     */
    private Loc location;

    private String restrictionVouchers;

    private String noPurchasableCode;

    private String noPurchasableMessage;

    /**
     * Written by setIsMultiOptions only; isMultiOptions() works its answer out from the option
     * list instead of reading this field.
     */
    private boolean isMultiOptions;

    public List<Deal> response;

    int selectionneeded = 0;

    public int getSelectionneeded() {
        return selectionneeded;
    }

    public void setSelectionneeded(int selectionneeded) {
        this.selectionneeded = selectionneeded;
    }

    /**
     * A child returns the parent's full description and ignores its own.
     */
    public String getDesc() {
        if (getParent() != null) {
            return getParent().getDesc();
        }
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTipo() {
        return (tipo == null) ? "" : tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public LocationSummary getLocationSummary() {
        return locationSummary;
    }

    public void setLocationSummary(LocationSummary locationSummary) {
        this.locationSummary = locationSummary;
    }

    /**
     * Children share the parent's coupon start mode.
     */
    public String getCouponStartMode() {
        if (getParent() != null) {
            return getParent().getCouponStartMode();
        }
        return couponStartMode;
    }

    public void setCouponStartMode(String couponStartMode) {
        this.couponStartMode = couponStartMode;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getTitleDescription() {
        return (titleDescription == null) ? "" : titleDescription;
    }

    public void setTitleDescription(String titleDescription) {
        this.titleDescription = titleDescription;
    }

    /**
     * When the field is null, the text is computed from the current time and getEndDate through
     * calcTime and kept; because the field starts as "", this happens only after
     * setDealTime(null).
     */
    public String getDealTime() {
        if (this.dealTime == null) {
            AppConfig.getInstance();
            dealTime = AppConfig.tm.calcTime(new Date(), getEndDate());
            return dealTime;
        }

        return dealTime;
    }

    public void setDealTime(String dealTime) {
        this.dealTime = dealTime;
    }

    public String getTradeName() {
        return tradeName;
    }

    public void setTradeName(String tradeName) {
        this.tradeName = tradeName;
    }

    /**
     * Null or "" give 0; any other text must be a valid integer or parseInt throws. setRank stores
     * the string form, e.g. 7 becomes "7".
     */
    public Integer getRank() {
        return (rank == null || rank.equalsIgnoreCase("")) ? 0 : Integer.parseInt(rank);
    }

    public void setRank(int rank) {
        this.rank = String.valueOf(rank);
    }


    /**
     * Children return the parent's attribute ids, so the category lookups below work on the
     * parent's ids.
     */
    public Object[] getAttributes() {
        if (getParent() != null) {
            return getParent().getAttributes();
        }
        return attributes;
    }

    public void setAttributes(Object[] attributes) {
        this.attributes = attributes;
    }

    public String getSuccessDetails() {
        return (successDetails == null) ? "" : successDetails;
    }

    public void setSuccessDetails(String successDetails) {
        this.successDetails = successDetails;
    }

    public String getLocalization() {
        return localization;
    }

    public void setLocalization(String localization) {
        this.localization = localization;
    }

    /**
     * The parent's value wins when it is non-empty; otherwise this deal's own value is used, with
     * "9999" when that is null. For example, parent "" and own null give "9999", and parent "" and
     * own "" give "".
     */
    public String getMainCategory() {
        String mc = "";
        if (parent != null) mc = parent.getMainCategory();
        if (mc == null || mc.equalsIgnoreCase("")) {
            if (mainCategory == null) {
                mc = "9999";
            } else {
                mc = mainCategory;
            }
        }
        return mc;
    }

    public void setMainCategory(String mainCategory) {
        this.mainCategory = mainCategory;
    }

    /**
     * Children share the parent's SKU.
     */
    public String getSku() {
        if (getParent() != null) {
            return getParent().getSku();
        }
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Object[] getGeoLocations() {
        return geoLocations;
    }

    public void setGeoLocations(Object[] geoLocations) {
        this.geoLocations = geoLocations;
    }

    public Integer getNivellDetall() {
        return nivellDetall;
    }

    public void setNivellDetall(Integer nivellDetall) {
        this.nivellDetall = nivellDetall;
    }

    /**
     * When unset, a new list of "1", "2", "3", "4" is built on each call and not stored, so items
     * added to it are lost.
     */
    public ArrayList<String> getShipingInfo() {
        ArrayList<String> s;
        if (this.shippingInfo == null) {
            s = new ArrayList<>();
            s.add("1");
            s.add("2");
            s.add("3");
            s.add("4");
        } else {
            s = this.shippingInfo;
        }
        return s;
    }

    public void setShipingInfo(ArrayList<String> shipingInfo) {
        this.shippingInfo = shipingInfo;
    }

    public ArrayList<String> getPrimaryShipingInfo() {
        return shippingInfo;
    }

    /**
     * Stores "0" in the field on the first read that finds null.
     */
    public String getUsesShipping() {
        if (usesShipping == null) {
            usesShipping = "0";
        }
        return usesShipping;
    }

    public void setUsesShipping(String usesShipping) {
        this.usesShipping = usesShipping;
    }

    public String getShippingStore() {
        return (shippingStore == null) ? "0" : shippingStore;
    }

    public void setShippingStore(String shippingStore) {
        this.shippingStore = shippingStore;
    }

    public String getOtheraddress() {
        return otheraddress;
    }

    public void setOtheraddress(String otheraddress) {
        this.otheraddress = otheraddress;
    }

    public String getShippingStoreInfo() {
        return shippingStoreInfo;
    }

    public void setShippingStoreInfo(String shippingStoreInfo) {
        this.shippingStoreInfo = shippingStoreInfo;
    }

    /**
     * Returns the full comma-joined store string; when this deal's own value is null or empty it
     * uses the parent's, and returns null when there is no parent either.
     */
    public String getAllStores() {
        if (store_id == null || store_id.equals("")) {
            if (getParent() != null) {
                return getParent().getAllStores();
            }
        } else {
            return store_id;
        }
        return null;
    }

    /**
     * Returns the first comma-separated id, e.g. "12,34" gives "12"; when the own value is null it
     * takes the first id of the parent's value. An own value of "" yields "" and does not fall
     * back to the parent.
     */
    public String getStore_id() {
        String temp = null;
        if (store_id != null) {
            temp = store_id.split(",")[0];
            if (temp == null) {
                temp = store_id;
            }
        } else if (getParent() != null && getParent().getStore_id() != null) {
            temp = getParent().getStore_id().split(",")[0];
            if (temp == null) {
                temp = getParent().getStore_id();
            }
        }
        return temp;
    }

    public void setStore_id(String store_id) {
        this.store_id = store_id;
    }

    public ArrayList<DefinitionMultiOption> getSelectedDefinitions() {
        if (selectedDefinitions == null) {
            selectedDefinitions = new ArrayList<>();
        }
        return selectedDefinitions;
    }

    public void setSelectedDefinitions(ArrayList<DefinitionMultiOption> selectedDefinitions) {
        this.selectedDefinitions = selectedDefinitions;
    }

    /**
     * The parent's value is used when it is non-null; otherwise null is replaced by "" in the
     * field.
     */
    public String getFeatured() {
        if (getParent() != null && getParent().getFeatured() != null) {
            return getParent().getFeatured();
        } else {
            if (featured == null) {
                featured = "";
            }
            return featured;
        }
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public ArrayList<PayMethod> getPayMethodsArray() {
        return payMethodsArray;
    }

    public void setPayMethodsArray(ArrayList<PayMethod> payMethodsArray) {
        this.payMethodsArray = payMethodsArray;
    }

    /**
     * Parses on every call; see the field for the default and failure case.
     */
    public int getMinimCartSell() {
        return (minimCartSell == null) ? 1 : Integer.parseInt(minimCartSell);
    }

    public void setMinimCartSell(int minimCartSell) {
        this.minimCartSell = Integer.toString(minimCartSell);
    }

    public int getMaxCartSell() {
        return (maxCartSell == null) ? 10 : Integer.parseInt(maxCartSell);
    }

    public void setMaxCartSell(int maxCartSell) {
        this.maxCartSell = Integer.toString(maxCartSell);
    }

    public int getMultipleCartSell() {
        return (multipleCartSell == null) ? 1 : Integer.parseInt(multipleCartSell);
    }

    public void setMultipleCartSell(int multipleCartSell) {
        this.multipleCartSell = Integer.toString(multipleCartSell);
    }

    public String getHasoptions() {
        return (hasoptions == null) ? "" : hasoptions;
    }

    public void setHasoptions(String hasoptions) {
        this.hasoptions = hasoptions;
    }

    /**
     * Children share the parent's product URL.
     */
    public String getUrl() {
        if (getParent() != null) {
            return getParent().getUrl();
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Null is replaced by "" in the field, so callers get a non-null string.
     */
    public String getImage() {
        if (image == null) {
            image = "";
        }
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Html.fromHtml turns markup and entities in the server title into plain text on every call; a
     * null title is returned as null.
     */
    public String getTitle() {
        return (title != null) ? Html.fromHtml(title).toString() : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A child returns the parent's flag. With no parent, "1" is returned when the price is null or
     * "", otherwise the own flag with "0" for null; getPrices() must not be null here. For
     * example, a price of "" gives "1" whatever the field holds.
     */
    public String getHidePrice() {
        if (getParent() != null) {
            return getParent().getHidePrice();

        } else if (getPrices().getPrice() != null && !getPrices().getPrice().equals("")) {
            if (hidePrice == null) {
                hidePrice = "0";
            }
            return hidePrice;

        } else {
            return "1";
        }
    }

    public void setHidePrice(String hidePrice) {
        this.hidePrice = hidePrice;
    }

    /**
     * Same parent-first rule as getFeatured, with "" stored for null.
     */
    public String getDescription() {
        if (getParent() != null && getParent().getDescription() != null) {
            return getParent().getDescription();
        } else {
            if (description == null) {
                description = "";
            }
            return description;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Creates and keeps an empty list on first read, so items added by callers stay on the deal.
     */
    public ArrayList<String> getFeatures() {
        if (features == null) {
            features = new ArrayList<>();
        }
        return features;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }

    /**
     * Parent's terms when non-null; otherwise the own terms, with "" stored for null.
     */
    public String getTerms() {
        if (getParent() != null && getParent().getTerms() != null) {
            return getParent().getTerms();
        } else {
            if (terms == null) {
                terms = "";
            }
            return terms;
        }
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    /**
     * Children share the parent's serviticket value.
     */
    public String getServiticket() {
        if (getParent() != null) {
            return getParent().getServiticket();
        }
        return serviticket;
    }

    public void setServiticket(String serviticket) {
        this.serviticket = serviticket;
    }

    /**
     * Null is read as "false".
     */
    public String getIdPool() {
        return (idPool == null) ? "false" : idPool;
    }

    public void setIdPool(String idPool) {
        this.idPool = idPool;
    }

    /**
     * Children share the parent's instructions.
     */
    public String getInstructionsIdPool() {
        if (getParent() != null) {
            return getParent().getInstructionsIdPool();
        }
        return instructionsIdPool;
    }

    public void setInstructionsIdPool(String instructionsIdPool) {
        this.instructionsIdPool = instructionsIdPool;
    }

    public String getIsInStock() {
        return isInStock;
    }

    public void setIsInStock(String isInStock) {
        this.isInStock = isInStock;
    }

    /**
     * Children use the parent's value; otherwise null is replaced by "" in the field.
     */
    public String getExtraForm() {
        if (getParent() != null) {
            return getParent().getExtraForm();
        } else {
            if (extraForm == null) {
                extraForm = "";
            }
            return extraForm;
        }
    }

    public void setExtraForm(String extraForm) {
        this.extraForm = extraForm;
    }

    /**
     * Children use the parent's value; otherwise "true" becomes "1", "false" and null become "0",
     * and any other text is returned as it is.
     */
    public String getBillingForm() {
        if (getParent() != null) {
            return getParent().getBillingForm();
        } else {
            if (this.billingForm == null) {
                return "0";
            }
            if (this.billingForm.equals("true")) {
                return "1";
            }
            if (this.billingForm.equals("false")) {
                return "0";
            }
            return this.billingForm;
        }
    }

    public void setBillingForm(String billingForm) {
        this.billingForm = billingForm;
    }

    public String getInsuranceForm() {
        return insuranceForm;
    }

    public void setInsuranceForm(String insuranceForm) {
        this.insuranceForm = insuranceForm;
    }

    /**
     * With no parent and a null field, the value is set to "true" or "false" by whether any
     * geolocation was parsed, and that choice is kept for later calls.
     */
    public String getLocalizable() {
        if (getParent() != null) {
            return getParent().getLocalizable();
        } else {
            if (this.localizable == null && getArrayGeoLocations().size() > 0) {
                this.localizable = "true";
            } else if (this.localizable == null && getArrayGeoLocations().size() == 0) {
                this.localizable = "false";
            }
            return this.localizable;
        }
    }

    public void setLocalizable(String localizable) {
        this.localizable = localizable;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Cached text is returned unless it is null, "", "[]" or "null"; otherwise a JSON array is
     * built from this deal's own mediaGallery, each URL first turned into a JSON string by Gson,
     * so the quotes are nested. Returns null when there is no list.
     */
    public String getStringMediaGallery() {
        if (mediaGalleryString != null && !mediaGalleryString.equalsIgnoreCase("")
                && !mediaGalleryString.equalsIgnoreCase("[]") && !mediaGalleryString.equalsIgnoreCase("null")) {
            return mediaGalleryString;
        } else {
            if (mediaGallery != null) {
                JSONArray result = new JSONArray();

                for (int s = 0; s < mediaGallery.size(); s++) {
                    final String json = AppConfig.getInstance().gson.toJson(mediaGallery.get(s));
                    result.put(json);
                }
                mediaGalleryString = result.toString();
            }
        }

        return mediaGalleryString;
    }

    /**
     * Children share the parent's gallery list; parse fills the list of the deal it creates.
     */
    public ArrayList<String> getMediaGallery() {
        if (getParent() != null) {
            return getParent().getMediaGallery();
        }
        return mediaGallery;
    }

    public void setMediaGallery(ArrayList<String> mediaGallery) {
        this.mediaGallery = mediaGallery;
    }

    /**
     * Null reads as 99; setStock stores the string form.
     */
    public Integer getStock() {
        return (stock == null) ? 99 : Integer.parseInt(stock);
    }

    public void setStock(Integer stock) {
        this.stock = Integer.toString(stock);
    }

    /**
     * Children use the parent's date. Otherwise stringStartDate is parsed as yyyy-MM-dd on each
     * call; a null string makes SimpleDateFormat throw NullPointerException, and that and a bad
     * format both give null.
     */
    public Date getStartDate() {
        Date start = null;

        if (getParent() != null) {
            return getParent().getStartDate();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            start = startDate = formatter.parse(stringStartDate);

        } catch (ParseException e) {
            return start;
        } catch (java.text.ParseException | NullPointerException e) {
            return start;
        }

        return start;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Returns the cached own date first, then the parent's cached date. Neither cache is cleared
     * by setInitialDateMin.
     */
    public Date getInitialDate() {
        Date initial = null;

        if (initialDateDate != null) {
            return initialDateDate;
        }

        if (parent != null) {
            if (parent.initialDateDate != null) {
                return parent.initialDateDate;
            }
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            // With a parent whose cache is empty, the parent's text is parsed into this deal's
            // cache and this deal's own text is returned parsed; if either parse fails, the error
            // is ignored and the lookup goes on.
            if (getParent() != null && getParent().initialDateDate == null) {
                try {
                    initialDateDate = formatter.parse(parent.initialDateMin);
                    return formatter.parse(initialDateMin);
                } catch (Exception e) {
                }
            }

            // Next the parent's getInitialDate result is used, and only a deal with no parent
            // parses its own text.
            if (getParent() != null && getParent().getInitialDate() != null) {
                return getParent().getInitialDate();
            } else {
                if (initialDateMin != null) {
                    initialDateDate = formatter.parse(initialDateMin);

                    return formatter.parse(initialDateMin);
                } else {
                    if (initialDateMin != null) {
                        Date date = formatter.parse(initialDateMin);
                        initialDateDate = formatter.parse(initialDateMin);
                        return date;
                    }
                    // A deal with no initial date text reads as starting now, and that value is
                    // not cached.
                    return new Date();
                }
            }
        } catch (ParseException e) {
            initial = new Date();
        } catch (java.text.ParseException e) {
            return new Date();
        }

        return initial;
    }

    /**
     * Children share the parent's end date; parse sets it from "campaignEndDate".
     */
    public Date getEndDate() {

        if (parent != null) {
            return getParent().getEndDate();
        }
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStringStartDate() {
        return stringStartDate;
    }

    public void setStringStartDate(String stringStartDate) {
        this.stringStartDate = stringStartDate;
    }

    /**
     * Never returns null: an empty list is created on each call when no options were parsed.
     */
    public ArrayList<MultiOption> getMultiOptions() {
        if (arrayMultiOptions != null && arrayMultiOptions.size() > 0) {
            return arrayMultiOptions;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a new empty list when unset, so adding to it has no effect on the deal.
     */
    public List<Deal> getChildProducts() {
        if (childProducts == null) {
            return new ArrayList<>();
        }
        return childProducts;
    }

    public void setChildProducts(List<Deal> childProducts) {
        this.childProducts = childProducts;
    }

    /**
     * Turns each JSON object into a MultiOption with its title and one DefinitionMultiOption per
     * entry of "definition". A missing key leaves that setter uncalled, and a missing "definition"
     * gives an empty option list.
     */
    private static ArrayList<MultiOption> parseMultiOptions(ArrayList<JsonObject> multiOptions) {
        ArrayList<MultiOption> arrayMultiOptions = new ArrayList<>();

        for (int i = 0; i < multiOptions.size(); i++) {
            MultiOption mo = new MultiOption();

            JsonObject options = multiOptions.get(i);
            if (options.has("title")) {
                mo.setTitle(options.get("title").getAsString());
            }

            JsonArray arrayDefinition = new JsonArray();
            if (options.has("definition")) {
                arrayDefinition = options.get("definition").getAsJsonArray();
            }

            ArrayList<DefinitionMultiOption> defArray = new ArrayList<>();

            for (int x = 0; x < arrayDefinition.size(); x++) {
                DefinitionMultiOption df = new DefinitionMultiOption();
                if (arrayDefinition.get(x).getAsJsonObject().has("title")) {
                    df.setTitle(arrayDefinition.get(x).getAsJsonObject().get("title").getAsString());
                }
                if (arrayDefinition.get(x).getAsJsonObject().has("price")) {
                    df.setPrice(arrayDefinition.get(x).getAsJsonObject().get("price").getAsString());
                }
                if (arrayDefinition.get(x).getAsJsonObject().has("sku")) {
                    df.setSku(arrayDefinition.get(x).getAsJsonObject().get("sku").getAsString());
                }
                if (arrayDefinition.get(x).getAsJsonObject().has("type")) {
                    df.setType(arrayDefinition.get(x).getAsJsonObject().get("type").getAsString());
                }
                defArray.add(df);
            }

            mo.setOptions(defArray);

            arrayMultiOptions.add(mo);

        }

        return arrayMultiOptions;
    }


    /**
     * Children use the parent's distance, and shopping deals report 99999 when onCombo is set,
     * without caching. Otherwise the cached value is returned unless it is null or 99999; then the
     * distance from the user's position to getLocation() is computed and cached.
     */
    public Integer getDistance(boolean onCombo) {
        if (getParent() != null) {
            return getParent().getDistance(onCombo);
        } else if (isShopping() && onCombo) {
            return 99999;
        } else if (distance == null || distance == 99999) {
            try {
                if (getLocation() != null) {

                    distance = (int) Localizator
                            .calculateDistance(AppConfig.getInstance().getLocation(), getLocation().getLatitude(), getLocation().getLongitude(), "K");
                    return distance;
                }
            } catch (Exception e) {
            }

            // With no location, or when the calculation throws, 99999 is cached, so the next call
            // tries again.
            return distance = 99999;
        }
        return distance;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }


    // Indicará el punto más cercano al usuario
    public Loc getLocation() {

        // When nothing is cached, a child first takes the parent's location. Otherwise each parsed
        // geolocation is compared with the user's position, and the closest one is stored in the
        // field.
        try {
            if (location == null) {
                if (getParent() != null) {
                    if (getParent().getLocation() != null)
                        return getParent().getLocation();
                }

                // Starting bound for the smallest distance; the first point that is measured
                // replaces it.
                double min = 99999999;
                for (int g = 0; g < getArrayGeoLocations().size(); g++) {
                    Loc l = new Loc();
                    Location to = new Location(Integer.toString(g));
                    try {
                        String json = AppConfig.getInstance().gson.toJson(getArrayGeoLocations().get(g));
                        JSONObject object = new JSONObject(json);

                        l.setLatitude(Double.parseDouble(object.optString("latitude")));
                        l.setLongitude(Double.parseDouble(object.optString("longitude")));
                        l.setAddress(object.optString("address"));

                        to.setLatitude(Double.parseDouble(object.optString("latitude")));
                        to.setLongitude(Double.parseDouble(object.optString("longitude")));

                        // Points can only be compared once the app knows the user's position.
                        if (!(AppConfig.getInstance().getLocation() == null)) {
                            Location from = new Location("t");
                            from.setLatitude(AppConfig.getInstance().getLocation().getLatitude());
                            from.setLongitude(AppConfig.getInstance().getLocation().getLongitude());

                            // A strictly smaller distance replaces the current best, so among
                            // equal distances the first point wins. calculateDistance is called a
                            // second time to record the new bound.
                            if (Localizator.calculateDistance(from, to) < min) {
                                this.location = new Loc();
                                this.location.setLatitude(to.getLatitude());
                                this.location.setLongitude(to.getLongitude());
                                this.location.setAddress(l.getAddress());
                                min = Localizator.calculateDistance(from, to);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Without a user position, the first geolocation becomes the deal's location.
                if (AppConfig.getInstance().getLocation() == null && getArrayGeoLocations().size() > 0) {
                    String json = AppConfig.getInstance().gson.toJson(getArrayGeoLocations().get(0));
                    try {
                        JSONObject object = new JSONObject(json);
                        this.location = new Loc();
                        this.location.setLatitude(Double.parseDouble(object.optString("latitude")));
                        this.location.setLongitude(Double.parseDouble(object.optString("longitude")));
                        this.location.setAddress(object.optString("address"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return this.location;

        } catch (StackOverflowError e) {
            // If the recursion through parents overflows the stack, null is returned instead of
            // the error.
            return null;
        }
    }

    public void setLocation(Loc location) {
        this.location = location;
    }

    /**
     * A child uses the parent's list whenever the parent returns one. Otherwise the own list is
     * returned if it has entries; if not, geoLocationsStrings is parsed and its points appended to
     * it. Points at latitude or longitude 0 are dropped.
     */
    public ArrayList<Loc> getArrayGeoLocations() {
        if (getParent() != null && getParent().getArrayGeoLocations() != null) {
            return getParent().getArrayGeoLocations();
        } else {
            if (arrayGeoLocations != null && arrayGeoLocations.size() > 0) {
                return this.arrayGeoLocations;
            } else {
                if (getGeoLocationsStrings() != null) {
                    final JSONArray array;
                    try {
                        array = new JSONArray(geoLocationsStrings);
                        for (int i = 0; i < array.length(); i++) {
                            Loc l = new Loc();
                            Location to = new Location(Integer.toString(i));
                            try {
                                JSONObject object = new JSONObject(array.getString(i));

                                l.setLatitude(Double.parseDouble(object.optString("latitude")));
                                l.setLongitude(Double.parseDouble(object.optString("longitude")));
                                l.setAddress(object.optString("address"));

                                to.setLatitude(Double.parseDouble(object.optString("latitude")));
                                to.setLongitude(Double.parseDouble(object.optString("longitude")));
                                if (l.getLatitude() != 0 && l.getLongitude() != 0) {
                                    arrayGeoLocations.add(l);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (JSONException e) {
                        // Outer text that is not a JSON array makes the method return null.
                        return null;
                    }
                }
                // An empty result is not marked as parsed, so later calls parse the text again.
                return this.arrayGeoLocations;
            }
        }
    }

    public void setArrayGeoLocations(ArrayList<Loc> arrayGeoLocations) {
        this.arrayGeoLocations = arrayGeoLocations;
    }

    /**
     * Cached text is returned when non-empty; otherwise it is built from the raw geoLocations,
     * each serialised by Gson and added as a string element. Returns null when neither is present.
     */
    public String getGeoLocationsStrings() {
        if (geoLocationsStrings != null && !geoLocationsStrings.equalsIgnoreCase("")) {
            return geoLocationsStrings;
        } else {
            if (geoLocations != null) {
                JSONArray result = new JSONArray();

                for (int s = 0; s < geoLocations.length; s++) {
                    final String json = AppConfig.getInstance().gson.toJson(geoLocations[s]);
                    result.put(json);
                }
                geoLocationsStrings = result.toString();
            }
        }

        return geoLocationsStrings;
    }

    public void setGeoLocationsStrings(String geoLocationsStrings) {
        this.geoLocationsStrings = geoLocationsStrings;
    }

    public String getShippingStringInfo() {
        return shippingStringInfo;
    }

    public void setShippingStringInfo(String shippingStringInfo) {

        this.shippingStringInfo = shippingStringInfo;
    }

    public void setArrayMultiOptions(ArrayList<MultiOption> arrayMultiOptions) {
        this.arrayMultiOptions = arrayMultiOptions;
    }

    public void setMediaGalleryString(String mediaGalleryString) {
        this.mediaGalleryString = mediaGalleryString;
    }

    /**
     * Children use the parent's ids. Each attribute must be a Double, as Gson gives, and becomes
     * its whole-number text, e.g. 12.0 gives "12".
     */
    public ArrayList<String> getAttributesCategory() {
        if (getParent() != null) {
            return getParent().getAttributesCategory();
        } else {
            ArrayList<String> attr = new ArrayList<>();
            if (attributes != null) {
                for (Object id : attributes) {
                    Double idCategory = (Double) id;
                    String idCat = Integer.toString(idCategory.intValue());
                    attr.add(idCat);
                }
            }
            return attr;
        }
    }

    /**
     * parse stores plain comma-joined ids such as "12,34"; when the field is empty, a JSON array
     * of Gson-serialised values is built from attributes instead and kept.
     */
    public String getAttributesString() {
        if (attributesString != null && !attributesString.equalsIgnoreCase("")) {
            return attributesString;
        } else {
            if (attributes != null) {
                JSONArray result = new JSONArray();

                for (int s = 0; s < attributes.length; s++) {
                    final String json = AppConfig.getInstance().gson.toJson(attributes[s]);
                    result.put(json);
                }
                attributesString = result.toString();
            }
        }
        return attributesString;
    }

    public void setAttributesString(String attributesString) {
        this.attributesString = attributesString;
    }

    public String getFeaturesString() {
        return featuresString;
    }

    public void setFeaturesString(String featuresString) {
        this.featuresString = featuresString;
    }

    /**
     * Two deals are equal when their product ids match, ignoring case; the argument must be a Deal
     * and this deal's productId must not be null.
     */
    @Override
    public boolean equals(Object other) {
        Deal d = (Deal) other;
        return this.productId.equalsIgnoreCase(d.getProductId());
    }

    /**
     * Cached text is returned when non-empty; otherwise each child is serialised by Gson and added
     * to a JSON array as a string, and the result is kept.
     */
    public String getChildProductsString() {
        if (childProductsString != null && !childProductsString.equalsIgnoreCase("")) {
            return childProductsString;
        } else {
            if (childProducts != null) {
                JSONArray result = new JSONArray();

                for (int s = 0; s < childProducts.size(); s++) {
                    final String json = AppConfig.getInstance().gson.toJson(childProducts.get(s));
                    result.put(json);
                }
                childProductsString = result.toString();
            }
        }
        return childProductsString;
    }

    public void setChildProductsString(String childProductsString) {
        this.childProductsString = childProductsString;
    }

    public String getInsurancePrice() {
        return insurancePrice;
    }

    public void setInsurancePrice(String insurancePrice) {
        this.insurancePrice = insurancePrice;
    }

    public String getInsuranceConditions() {
        return insuranceConditions;
    }

    public void setInsuranceConditions(String insuranceConditions) {
        this.insuranceConditions = insuranceConditions;
    }

    /**
     * Children share the parent's insurance product id.
     */
    public String getInsuranceId() {
        if (getParent() != null) {
            return getParent().getInsuranceId();
        }
        return insuranceId;
    }

    public void setInsuranceId(String insuranceId) {
        this.insuranceId = insuranceId;
    }

    public String getIncrementId() {
        return incrementId;
    }

    public void setIncrementId(String incrementId) {
        this.incrementId = incrementId;
    }

    /**
     * Only a dealType of "flash", in any case, counts as not permanent; null or empty types read
     * as "" and count as permanent.
     */
    public Boolean isPermanent() {
        if (getTipo().equalsIgnoreCase("flash")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when getLocalizable() is "true" and at least one geolocation was parsed; children
     * use the parent's answer.
     */
    public Boolean isLocalizable() {
        if (getParent() != null) {
            return getParent().isLocalizable();

        } else {
            if (getLocalizable() != null && getLocalizable().equalsIgnoreCase("true") && getArrayGeoLocations().size() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public String getIsMultiproduct() {
        return isMultiproduct;
    }

    public void setIsMultiproduct(String isMultiproduct) {
        this.isMultiproduct = isMultiproduct;
    }

    /**
     * More than one child product counts as a multiproduct; otherwise the "isMultiProduct" flag
     * must be "true". For example, one child with a null flag gives false.
     */
    public Boolean isMultiproducto() {
        if (getChildProducts() != null && getChildProducts().size() > 1) {
            return true;
        } else {
            return (isMultiproduct != null && isMultiproduct.equalsIgnoreCase("true"));
        }
    }

    /**
     * True when at least one multi-option was parsed or set.
     */
    public Boolean isMultiOptions() {
        if (getMultiOptions() != null && getMultiOptions().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setIsMultiOptions(boolean isMultiOptions) {
        this.isMultiOptions = isMultiOptions;
    }

    public Deal getParent() {

        return parent;
    }

    public void setParent(Deal parent) {
        this.parent = parent;
    }

    /**
     * Null or empty sort text gives 999; any other text must be an integer or parseInt throws.
     */
    public Integer getOrderSortNumber() {
        if (getOrderSort() == null || getOrderSort().length() == 0) {
            return 999;
        }
        return Integer.parseInt(getOrderSort());
    }

    /**
     * The own value comes first, then the parent's; null when neither is set.
     */
    public String getOrderSort() {
        if (orderSort != null)
            return orderSort;
        else if (getParent() != null && getParent().getOrderSort() != null) {
            return getParent().getOrderSort();
        }
        return orderSort;
    }

    public void setOrderSort(String orderSort) {
        this.orderSort = orderSort;
    }

    /**
     * Looks at the own value, then the parent's, then this deal's first store id, and stores the
     * value it finds in the field. Returns its first comma-separated part, or null when no source
     * gives one.
     */
    public String getOriginalStoreId() {
        String temp = null;
        if (originalStoreId != null) {
            temp = originalStoreId.split(",")[0];
            if (temp == null) {
                temp = originalStoreId;
            }
        } else if (getParent() != null && getParent().getOriginalStoreId() != null) {
            originalStoreId = getParent().getOriginalStoreId();
            temp = originalStoreId.split(",")[0];
            if (temp == null) {
                temp = originalStoreId;
            }
        } else {
            if (originalStoreId == null) originalStoreId = getStore_id();
            // Null when the deal has no store id either.
            if (originalStoreId == null) return null;
            temp = originalStoreId.split(",")[0];
            if (temp == null) {
                temp = originalStoreId;
            }
        }
        return temp;
    }

    /**
     * Keeps only the part before the first comma, e.g. "5,6" becomes "5"; a null argument throws
     * NullPointerException.
     */
    public void setOriginalStoreId(String originalStoreId) {
        String temp = originalStoreId.split(",")[0];
        if (temp != null) {
            this.originalStoreId = temp;
        } else {
            this.originalStoreId = originalStoreId;
        }
    }

    /**
     * Compares the first store id with the shopping store constant; getDistance uses this to skip
     * distance work in combos.
     */
    public Boolean isShopping() {
        if (getStore_id() != null && getStore_id().equals(AppConfig.STORE_SHOPPING_ES)) return true;
        return false;
    }

    /**
     * Compares the first store id with the travel store constant.
     */
    public Boolean isTravel() {
        if (getStore_id() != null && getStore_id().equals(AppConfig.STORE_TRAVEL_ES)) return true;
        return false;
    }

    /**
     * Returns the boxed field, which is null when the key was absent, so unboxing it can throw.
     */
    public Boolean isTopDeal() {
        return topDeal;
    }

    public void setTopDeal(Boolean topDeal) {
        this.topDeal = topDeal;
    }

    /**
     * Null reads as "0".
     */
    public String getInitialDateMin() {
        return (initialDateMin == null) ? "0" : initialDateMin;
    }

    public void setInitialDateMin(String initialDateMin) {
        this.initialDateMin = initialDateMin;
    }

    /**
     * Milliseconds from the initial date to the end date, e.g. two days apart gives 172800000; the
     * end date must not be null.
     */
    public Long getDuration() {
        return getEndDate().getTime() - getInitialDate().getTime();
    }

    /**
     * The parent's rating is used when it has one.
     */
    public Rating getRating() {
        if (getParent() != null && getParent().getRating() != null) {
            return getParent().getRating();
        }
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    /**
     * Reads this deal's own rating, not the parent's, and returns -1.0 when it has none.
     */
    public Double getRatingScore() {
        if (rating != null) {
            return rating.getScore();
        } else {
            return -1.0;
        }
    }

    /**
     * Children share the parent's panoramic image.
     */
    public String getImagePanoramic() {

        if (getParent() != null) {
            return getParent().getImagePanoramic();
        }
        return imagePanoramic;
    }

    public void setImagePanoramic(String imagePanoramic) {

        this.imagePanoramic = imagePanoramic;
    }

    /**
     * True when a non-empty panoramic image URL is available.
     */
    public boolean isPanoramicImage() {
        if (getImagePanoramic() == null || getImagePanoramic().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    public Boolean isPurchasable() {
        return purchasable;
    }

    public void setPurchasable(boolean purchasable) {
        this.purchasable = purchasable;
    }


    public String getNoPurchasableCode() {
        return noPurchasableCode;
    }

    public void setNoPurchasableCode(String noPurchasableCode) {
        this.noPurchasableCode = noPurchasableCode;
    }

    public String getNoPurchasableMessage() {
        return noPurchasableMessage;
    }

    public void setNoPurchasableMessage(String noPurchasableMessage) {
        this.noPurchasableMessage = noPurchasableMessage;
    }

    /**
     * Comparator that puts purchasable child products first.
     */
    public static class ChildProductComparator implements Comparator<Deal> {

        /**
         * The Boolean comparison is negated, so true sorts before false. For example, (true,
         * false) gives compareTo 1, negated to -1, so the purchasable product comes first; equal
         * values give 0.
         */
        @Override
        public int compare(final Deal product1, final Deal product2) {
            return (-product1.isPurchasable().compareTo(product2.isPurchasable()));
        }

    }

    /**
     * Index of the first child that cannot be bought, or -1. For example, [true, true, false]
     * gives 2; after sorting with ChildProductComparator this also equals the number of
     * purchasable children.
     */
    public int getFirstNoPurchasableChild() {
        if (getChildProducts() == null || getChildProducts().size() == 0) {
            return -1;
        }

        for (int i = 0; i < getChildProducts().size(); i++) {
            if (!getChildProducts().get(i).isPurchasable()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike most getters here, this returns the deal's own value whether or not a parent is set.
     */
    public String getRestrictionVouchers() {
        if (getParent() != null) {
            return restrictionVouchers;
        }
        return restrictionVouchers;
    }

    public void setRestrictionVouchers(String restrictionVouchers) {
        this.restrictionVouchers = restrictionVouchers;
    }

    /**
     * Loads the categories of the first store id from the database and returns the first one, in
     * attribute order, whose id matches an attribute and that has subcategories. Attribute text
     * loses ".0", so 12.0 matches "12".
     */
    public Category getFirstCategoryId(final Context ctx) {

        if (getAttributes() == null) {
            return null;
        }

        ArrayList<Category> cats = DbHelper.readCategories(ctx, getStore_id(), false, false);

        for (Object attributeId : getAttributes()) {
            String attId = attributeId.toString().replace(".0", "");

            for (Category cat : cats) {
                if (cat.getId().equals(attId) && cat.getSubCategories() != null && cat.getSubCategories().size() > 0) {
                    return cat;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first attribute id, in attribute order, that is the id of a direct subcategory
     * of cat, or "" when none matches or an input is missing.
     */
    public String getFirstSubCategoryId(Category cat) {

        if (getAttributes() == null || cat == null || cat.getSubCategories() == null) {
            return "";
        }

        for (Object id : getAttributes()) {

            String idStr = id.toString().replace(".0", "");

            for (int i = 0; i < cat.getSubCategories().size(); i++) {
                if (cat.getSubCategories().get(i).getId().equals(idStr)) {
                    return idStr;

                }
            }
        }
        return "";
    }

    /**
     * Null when the deal was parsed without a "prices" key; getHidePrice needs it for parentless
     * deals.
     */
    public DealPrice getPrices() {
        return prices;
    }

    public void setPrices(DealPrice prices) {
        this.prices = prices;
    }

    public ArrayList<PayToken> getCardTokens() {
        return cardTokens;
    }

    public void setCardTokens(ArrayList<PayToken> cardTokens) {
        this.cardTokens = cardTokens;
    }

    /**
     * JSON Deal parser.
     *
     * @param obj Json Object to parse.
     * @return The instance of Deal.
     */
    public static Deal parse(JsonObject obj) {
        // Copies each known key that is present into a new Deal; missing keys leave fields null so
        // the getter defaults apply. Keys checked only with has() must not be JSON null, since
        // getAsString on it throws.
        Deal deal = new Deal();

        if (obj.has("productId")) {
            deal.setProductId(obj.get("productId").getAsString());
        }

        if (obj.has("title")) {
            deal.setTitle(obj.get("title").getAsString());
        }

        if (obj.has("tradeName")) {
            deal.setTradeName(obj.get("tradeName").getAsString());
        }

        if (obj.has("isMultiProduct")) {
            deal.setIsMultiproduct(obj.get("isMultiProduct").getAsString());
        }

        // The prices object must contain "price", "discount" and "specialPrice" keys, because get
        // on a missing key gives null; JSON null or empty values are skipped, and so is a
        // specialPrice of "null".
        if (obj.has("prices")) {
            DealPrice dp = new DealPrice();

            JsonObject dpjson = obj.get("prices").getAsJsonObject();
            if (!dpjson.get("price").isJsonNull() && !dpjson.get("price").getAsString().equals("")) {
                dp.setPrice(dpjson.get("price").getAsString());
            }
            if (!dpjson.get("discount").isJsonNull() && !dpjson.get("discount").getAsString().equals("")) {
                dp.setDiscount(dpjson.get("discount").getAsString());
            }
            if (!dpjson.get("specialPrice").isJsonNull() && !dpjson.get("specialPrice").getAsString().equals("null") &&
                    !dpjson.get("specialPrice").getAsString().equals("")) {
                Log.e("SPECIAL PRICE", dpjson.get("specialPrice").getAsString());
                dp.setSpecialPrice(dpjson.get("specialPrice").getAsString());
            }
            deal.setPrices(dp);
        }

        if (obj.has("image") && !obj.get("image").isJsonNull()) {
            deal.setImage(obj.get("image").getAsString());
        }

        if (obj.has("geoLocations") && !obj.get("geoLocations").isJsonNull()) {
            deal.setGeoLocations(AppConfig.getInstance().gson.fromJson(obj.get("geoLocations"), Object[].class));
        }

        if (obj.has("imagePanoramic") && !obj.get("imagePanoramic").isJsonNull()) {
            deal.setImagePanoramic(obj.get("imagePanoramic").getAsString());
        }

        if (obj.has("mainAttribute")) {
            deal.setMainCategory(obj.get("mainAttribute").getAsString());
        }

        if (obj.has("productUrl")) {
            deal.setUrl(obj.get("productUrl").getAsString());
        }

        // Joins the store ids with commas, e.g. [1, 2] gives "1,2"; an empty array stores "".
        if (obj.has("storeIds")) {
            String s = "";
            JsonArray arr = obj.get("storeIds").getAsJsonArray();

            if (arr != null && arr.size() > 0) {
                boolean first = true;
                for (JsonElement el : arr) {
                    if (!first) {
                        s += ",";
                    }
                    s += el.getAsString();
                    first = false;
                }
            }
            deal.setStore_id(s);
        }

        // Stored as plain comma-joined text, the form getAttributesString returns as long as it is
        // non-empty.
        if (obj.has("attributes")) {
            String s = "";
            JsonArray arr = obj.get("attributes").getAsJsonArray();

            if (arr != null && arr.size() > 0) {
                boolean first = true;
                for (JsonElement el : arr) {
                    if (!first) {
                        s += ",";
                    }
                    s += el.getAsString();
                    first = false;
                }
            }
            deal.setAttributesString(s);
        }

        if (obj.has("shortTitle")) {
            deal.setTitleDescription(obj.get("shortTitle").getAsString());
        }

        if (obj.has("shortDescription")) {
            deal.setDescription(obj.get("shortDescription").getAsString());
        }

        if (obj.has("description")) {
            deal.setDesc(obj.get("description").getAsString());
        }

        if (obj.has("featured")) {
            deal.setFeatured(obj.get("featured").getAsString());
        }

        if (obj.has("terms")) {
            deal.setTerms(obj.get("terms").getAsString());
        }

        if (obj.has("showBillingForm")) {
            deal.setBillingForm(obj.get("showBillingForm").getAsString());
        }

        if (obj.has("serviticket")) {
            deal.setServiticket(obj.get("serviticket").getAsString());
        }

        if (obj.has("sku")) {
            deal.setSku(obj.get("sku").getAsString());
        }

        if (obj.has("restrictionVouchers") && !obj.get("restrictionVouchers").isJsonNull()) {
            deal.setRestrictionVouchers(obj.get("restrictionVouchers").getAsString());
        }

        // A date that fails to parse leaves its field unset; the start text is stored only after
        // its parse succeeds.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

        if (obj.has("campaignStartDate")) {
            try {
                Date d = sf.parse(obj.get("campaignStartDate").getAsString());
                deal.setStartDate(d);
                deal.setStringStartDate(obj.get("campaignStartDate").getAsString());
            } catch (java.text.ParseException e) {
            }
        }

        if (obj.has("campaignEndDate")) {
            try {
                Date d = sf.parse(obj.get("campaignEndDate").getAsString());
                deal.setEndDate(d);
            } catch (java.text.ParseException e) {
            }
        }

        if (obj.has("couponStartMode")) {
            deal.setCouponStartMode(obj.get("couponStartMode").getAsString());
        }

        if (obj.has("instructionsIdPool") && !obj.get("instructionsIdPool").isJsonNull()) {
            deal.setInstructionsIdPool(obj.get("instructionsIdPool").getAsString());
        }

        if (obj.has("rank") && !obj.get("rank").isJsonNull()) {
            // getAsInt throws when the rank is not a number.
            deal.setRank(obj.get("rank").getAsInt());
        }

        if (obj.has("successDetails") && !obj.get("successDetails").isJsonNull()) {
            deal.setSuccessDetails(obj.get("successDetails").getAsString());
        }

        if (obj.has("layout") && !obj.get("layout").isJsonNull()) {
            deal.setLayout(obj.get("layout").getAsString());
        }

        if (obj.has("insuranceProductId") && !obj.get("insuranceProductId").isJsonNull()) {
            deal.setInsuranceId(obj.get("insuranceProductId").getAsString());
        }

        // Builds both the URL list and a comma-joined string; every gallery entry must be an
        // object with an "image" key.
        if (obj.has("imageGallery") && !obj.get("imageGallery").isJsonNull()) {
            String s = "";
            JsonArray temp = obj.get("imageGallery").getAsJsonArray();
            deal.setMediaGallery(new ArrayList<String>());

            for (int j = 0; j < temp.size(); j++) {
                s += temp.get(j).getAsJsonObject().get("image").getAsString();
                if (j < temp.size() - 1) {
                    s += ",";
                }
                deal.getMediaGallery().add(temp.get(j).getAsJsonObject().get("image").getAsString());
            }
            deal.setMediaGalleryString(s);
        }

        if (obj.has("isPurchasable")) {
            deal.setPurchasable(obj.get("isPurchasable").getAsBoolean());
        }

        if (obj.has("shoppingMultipleOf")) {
            deal.setMultipleCartSell(obj.get("shoppingMultipleOf").getAsInt());
        }

        if (obj.has("stock")) {
            deal.setStock(obj.get("stock").getAsInt());
        }

        // Each option object is parsed into a MultiOption, and its raw JSON text is also kept in
        // the public multiOptions array.
        if (obj.has("multiOptions") && !obj.get("multiOptions").isJsonNull()) {

            JsonArray tmp = obj.get("multiOptions").getAsJsonArray();
            ArrayList<JsonObject> optionsStr = new ArrayList<>();

            for (int u = 0; u < tmp.size(); u++) {
                optionsStr.add(tmp.get(u).getAsJsonObject());
            }

            deal.setArrayMultiOptions(parseMultiOptions(optionsStr));
            if (deal.getMultiOptions() != null && deal.getMultiOptions().size() > 0) {
                deal.setIsMultiOptions(true);
            }

            String s = "";
            boolean first = true;
            for (JsonObject js : optionsStr) {
                if (!first) {
                    s += ",";
                }
                s += js.toString();
                first = false;
            }

            deal.multiOptions = s.split(",");

        }

        // Each child is parsed with this same method, so nested "products" are handled at any
        // depth; the children get no parent link here.
        if (obj.has("products")) {
            JsonArray childs = obj.get("products").getAsJsonArray();
            deal.setChildProducts(new ArrayList<Deal>());

            for (int i = 0; i < childs.size(); i++) {
                deal.getChildProducts().add(parse(childs.get(i).getAsJsonObject()));
            }
        }

        return deal;
    }

}
