/*
 * Serializable payment-method record: string fields and one int token flag, all set and read
 * through accessors, with equality decided by the code field alone.
 */
package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

public class PayMethod implements Serializable {
	
	private String code;
	private String id;
	private String ccTypes;
	private String title;
	private String minimalPrice;
	private String isHosted;
	private String isFree;
	/**
	 * The only numeric field; isHosted and isFree are kept as text, so callers compare them as
	 * strings.
	 */
	private int isActiveToken;
	
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCcTypes() {
		return ccTypes;
	}
	public void setCcTypes(String ccTypes) {
		this.ccTypes = ccTypes;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMinimalPrice() {
		return minimalPrice;
	}
	public void setMinimalPrice(String minimalPrice) {
		this.minimalPrice = minimalPrice;
	}
	
	public String getIsHosted() {
		return isHosted;
	}
	public void setIsHosted(String isHosted) {
		this.isHosted = isHosted;
	}
	public String getIsFree() {
		return isFree;
	}
	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	@Override
	public boolean equals(Object paymethod){
		
		// Codes are compared ignoring case, so "VISA" and "visa" make two methods equal whatever
		// the other fields hold; the argument must be a PayMethod and this object's code non-null,
		// or the cast or the call throws.
		PayMethod pM = (PayMethod) paymethod;
		
		return this.getCode().equalsIgnoreCase(pM.getCode());
		
	}
	public void setIsActiveToken(int isActiveToken) {
		this.isActiveToken = isActiveToken;
	}
	public int getIsActiveToken() {
		return isActiveToken;
	}
}
