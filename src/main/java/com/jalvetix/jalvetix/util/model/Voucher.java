package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A gift voucher ("cheque") of the customer, from getCustomerVouchers, or a saved promo code
 * shown as one (ChequesActivity).
 */
public class Voucher implements Serializable {

	private String id;
	private String code;
	private String name;
	private String description;
	private String incrementid;
	private String status;
	/** "yyyy-MM-dd" from the server; Date.toString() text for a saved promo code. */
	private String expireDate;
	private Double amount;
	private Double minPurchase;
	/** Server vouchers carry no start: valid from when received. A saved promo code's fromDate. */
	private Date startDate = new Date();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIncrementid(String incrementid) {
		this.incrementid = incrementid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getMinPurchase() {
		return minPurchase;
	}

	public void setMinPurchase(Double minPurchase) {
		this.minPurchase = minPurchase;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * The end of validity, read from the expiry text in either of the two forms it is written
	 * in: "yyyy-MM-dd" (server vouchers) or Date.toString() (saved promo codes). Null when the
	 * text is missing or in neither form.
	 */
	public Date getEndDate() {
		if (expireDate == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expireDate);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(expireDate);
			} catch (ParseException e2) {
				return null;
			}
		}
	}
}
