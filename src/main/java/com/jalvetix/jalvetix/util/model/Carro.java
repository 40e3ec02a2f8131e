package com.jalvetix.jalvetix.util.model;

import com.jalvetix.jalvetix.webservice.AppConfig;

/**
 * The Class Carro.
 */
public class Carro {

	/** The deal. */
	private Deal deal;
	
	/** The promocode. */
	private PromoCode promocode;
	
	/** The quantity. */
	private Integer quantity;
	
	/** The shipping price. */
	private Double shippingPrice;
	
	/** The cheque. */
	private Voucher cheque;
	
	/** The shipping adress. */
	private Address shippingAdress;
	
	/** The billing address. */
	private Address billingAddress;
	
	/** The travel address. */
	private Address travelAddress;
	
	/** The recogida en tienda. */
	private Boolean recogidaEnTienda = false;

	/** The remember shipping. */
	private Boolean rememberShipping = false;
	
	/** The remember billing. */
	private Boolean rememberBilling = false;
	
	/** The pay method. */
	private PayMethod payMethod;
	
	/** The credit card. */
	private CreditCard creditCard;
	
	/** The total. */
	private String total = "";
	
	/** The residente. */
	private Boolean residente = true;
	
	/**
	 * Depends Deffers On Multioptation Selected 
	 */
	private Double totalMultiOptions;
	
	/** The insurance id. */
	private String insuranceId;
	
	/** The increment id. */
	private String incrementId;
	
	
	/**
	 * @return the totalMultiOptions
	 */
	public Double getTotalMultiOptions() {
		// Null until set. getTotal does not read it.
		return totalMultiOptions;
	}

	/**
	 * @param totalMultiOptions the totalMultiOptions to set
	 */
	public void setTotalMultiOptions(Double totalMultiOptions) {
		this.totalMultiOptions = totalMultiOptions;
	}

	/**
	 * Obtiene total.
	 *
	 * @return the total
	 */
	public String getTotal() {
		// total starts as "", which makes parseDouble throw NumberFormatException until setTotal
		// stores a number, and a null total throws NullPointerException. The value returned is
		// reformatted, so it can differ from the string that was set.
		return AppConfig.getInstance().decimalFunction(Double.parseDouble(total));
	}

	/**
	 * Gets the residente.
	 *
	 * @return the residente
	 */
	public Boolean getResidente() {
		// Defaults to true.
		return residente;
	}

	/**
	 * Sets the residente.
	 *
	 * @param residente the new residente
	 */
	public void setResidente(Boolean residente) {
		this.residente = residente;
	}

	/**
	 * Sets the total.
	 *
	 * @param total the new total
	 */
	public void setTotal(String total) {
		// Stored unparsed. Parsing happens only in getTotal.
		this.total = total;
	}

	/**
	 * Gets the increment id.
	 *
	 * @return the increment id
	 */
	public String getIncrementId() {
		return incrementId;
	}

	/**
	 * Sets the increment id.
	 *
	 * @param incrementId the new increment id
	 */
	public void setIncrementId(String incrementId) {
		this.incrementId = incrementId;
	}

	/**
	 * The insurance price.
	 */
	private String insuranceprice;
	
	/**
	 * Obtiene insurance price.
	 *
	 * @return the insurance price
	 */
	public String getInsuranceprice() {
		return insuranceprice;
	}

	/**
	 * Sets the insurance price.
	 *
	 * @param insuranceprice the new insurance price
	 */
	public void setInsuranceprice(String insuranceprice) {
		this.insuranceprice = insuranceprice;
	}

	/** The uses insurance. */
	private Boolean usesInsurance = false;
	
	/**
	 * Obtiene promocode.
	 *
	 * @return the promocode
	 */
	public PromoCode getPromocode() {
		return promocode;
	}

	/**
	 * Sets the promocode.
	 *
	 * @param promocode the new promocode
	 */
	public void setPromocode(PromoCode promocode) {
		this.promocode = promocode;
	}

	/**
	 * Obtiene deal.
	 *
	 * @return the deal
	 */
	public Deal getDeal() {
		return deal;
	}

	/**
	 * Sets the deal.
	 *
	 * @param deal the new deal
	 */
	public void setDeal(Deal deal) {
		this.deal = deal;
	}

	/**
	 * Obtiene quantity.
	 *
	 * @return the quantity
	 */
	public Integer getQuantity() {
		return quantity;
	}

	/**
	 * Sets the quantity.
	 *
	 * @param quantity the new quantity
	 */
	public void setQuantity(Integer quantity) {
		// Null until set, so callers that unbox it must set it first.
		this.quantity = quantity;
	}

	/**
	 * Obtiene cheque.
	 *
	 * @return the cheque
	 */
	public Voucher getCheque() {
		return cheque;
	}

	/**
	 * Sets the cheque.
	 *
	 * @param cheque the new cheque
	 */
	public void setCheque(Voucher cheque) {
		this.cheque = cheque;
	}

	/**
	 * Gets the uses insurance.
	 *
	 * @return the usesInsurance
	 */
	public Boolean getUsesInsurance() {
		// Defaults to false. insuranceprice and insuranceId are kept separately and are not
		// cleared when this is set to false.
		return usesInsurance;
	}

	/**
	 * Sets the uses insurance.
	 *
	 * @param usesInsurance the usesInsurance to set
	 */
	public void setUsesInsurance(Boolean usesInsurance) {
		this.usesInsurance = usesInsurance;
	}

	/**
	 * Gets the shipping adress.
	 *
	 * @return the shippingAdress
	 */
	public Address getShippingAdress() {
		return shippingAdress;
	}

	/**
	 * Sets the shipping adress.
	 *
	 * @param shippingAdress the shippingAdress to set
	 */
	public void setShippingAdress(Address shippingAdress) {
		// The reference is stored, not a copy, so the same Address may be shared with billing or
		// travel.
		this.shippingAdress = shippingAdress;
	}

	/**
	 * Gets the billing address.
	 *
	 * @return the billingAddress
	 */
	public Address getBillingAddress() {
		return billingAddress;
	}

	/**
	 * Sets the billing address.
	 *
	 * @param billingAddress the billingAddress to set
	 */
	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	/**
	 * Gets the travel address.
	 *
	 * @return the travelAddress
	 */
	public Address getTravelAddress() {
		return travelAddress;
	}

	/**
	 * Sets the travel address.
	 *
	 * @param travelAddress the travelAddress to set
	 */
	public void setTravelAddress(Address travelAddress) {
		this.travelAddress = travelAddress;
	}

	/**
	 * Gets the recogida en tienda.
	 *
	 * @return the recogidaEnTienda
	 */
	public Boolean getRecogidaEnTienda() {
		// Defaults to false, but the setter accepts null and replaces the default.
		return recogidaEnTienda;
	}

	/**
	 * Sets the recogida en tienda.
	 *
	 * @param recogidaEnTienda the recogidaEnTienda to set
	 */
	public void setRecogidaEnTienda(Boolean recogidaEnTienda) {
		this.recogidaEnTienda = recogidaEnTienda;
	}

	/**
	 * Gets the remember shipping.
	 *
	 * @return the rememberShipping
	 */
	public Boolean getRememberShipping() {
		// Both remember flags default to false.
		return rememberShipping;
	}

	/**
	 * Sets the remember shipping.
	 *
	 * @param rememberShipping the rememberShipping to set
	 */
	public void setRememberShipping(Boolean rememberShipping) {
		this.rememberShipping = rememberShipping;
	}

	/**
	 * Gets the remember billing.
	 *
	 * @return the rememberBilling
	 */
	public Boolean getRememberBilling() {
		return rememberBilling;
	}

	/**
	 * Sets the remember billing.
	 *
	 * @param rememberBilling the rememberBilling to set
	 */
	public void setRememberBilling(Boolean rememberBilling) {
		this.rememberBilling = rememberBilling;
	}


	/**
	 * Getter for shippingPrice.
	 *
	 * @return the shippingPrice
	 */
	public Double getShippingPrice() {
		// Null until set. Held as a Double here, while Coupon keeps its shipping price as a
		// String.
		return shippingPrice;
	}

	/**
	 * Sets the shipping price.
	 *
	 * @param shippingPrice the new shipping price
	 */
	public void setShippingPrice(Double shippingPrice) {
		this.shippingPrice = shippingPrice;
	}

	/**
	 * Getter for payMethod.
	 *
	 * @return the payMethod
	 */
	public PayMethod getPayMethod() {
		return payMethod;
	}

	/**
	 * Sets the pay method.
	 *
	 * @param payMethod the new pay method
	 */
	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	/**
	 * Getter for creditCard.
	 *
	 * @return the creditCard
	 */
	public CreditCard getCreditCard() {
		return creditCard;
	}

	/**
	 * Sets the credit card.
	 *
	 * @param creditCard the new credit card
	 */
	public void setCreditCard(CreditCard creditCard) {
		this.creditCard = creditCard;
	}

	/**
	 * Gets the insurance id.
	 *
	 * @return the insurance id
	 */
	public String getInsuranceId() {
		return insuranceId;
	}

	/**
	 * Sets the insurance id.
	 *
	 * @param insuranceId the new insurance id
	 */
	public void setInsuranceId(String insuranceId) {
		this.insuranceId = insuranceId;
	}

    
}
