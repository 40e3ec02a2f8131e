/*
 * Serializable promotion-code record with plain getters and setters. The accessor pairs named
 * AxUsesCustomer, AxUsesVoucher and InPurchase read and write maxUsesCustomer, maxUsesVoucher and
 * minPurchase.
 */
package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.util.Date;

public class PromoCode implements Serializable{

	private String idname;
	/**
	 * A primitive long, so it reads 0 until set.
	 */
	private long InternalId;
	private Date toDate;
	private Date fromDate;
	private int maxUsesCustomer;
	private int maxUsesVoucher;
	/**
	 * discount and minPurchase are boxed Doubles, so they stay null until set, and unboxing an
	 * unset one throws NullPointerException.
	 */
	private Double discount;
	private Double minPurchase;
	
	
	public Date getToDate() {
		return toDate;
	}
	
	
	public long getInternalId() {
		return InternalId;
	}


	public void setInternalId(long internalId) {
		InternalId = internalId;
	}


	public String getIdname() {
		return idname;
	}
	public void setIdname(String idname) {
		this.idname = idname;
	}
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	public Date getFromDate() {
		return fromDate;
	}
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	public int getAxUsesCustomer() {
		return maxUsesCustomer;
	}
	public void setAxUsesCustomer(int axUsesCustomer) {
		this.maxUsesCustomer = axUsesCustomer;
	}
	public int getAxUsesVoucher() {
		return maxUsesVoucher;
	}
	public void setAxUsesVoucher(int axUsesVoucher) {
		this.maxUsesVoucher = axUsesVoucher;
	}
	public Double getDiscount() {
		return discount;
	}
	public void setDiscount(Double discount) {
		this.discount = discount;
	}
	public Double getInPurchase() {
		return minPurchase;
	}
	public void setInPurchase(Double inPurchase) {
		this.minPurchase = inPurchase;
	}


	
	
	
	
}
