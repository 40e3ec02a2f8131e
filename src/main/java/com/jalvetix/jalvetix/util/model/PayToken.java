/*
 * Serializable saved-card token. The static parse builds one from a JSON object by reading five
 * string keys through its setters. The JSON key id fills tokenId, and each other key fills the
 * field of the same name.
 */
package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PayToken implements Serializable {
	
	private String tokenId;
	private String paymentCardType;
	private String paymentCardNumber;
	private String expiration;
	private String lastUsedDate;
	
	
	
	
	
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public String getPaymentCardType() {
		return paymentCardType;
	}
	public void setPaymentCardType(String paymentCardType) {
		this.paymentCardType = paymentCardType;
	}
	public String getPaymentCardNumber() {
		return paymentCardNumber;
	}
	public void setPaymentCardNumber(String paymentCardNumber) {
		this.paymentCardNumber = paymentCardNumber;
	}
	public String getExpiration() {
		return expiration;
	}
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
	public String getLastUsedDate() {
		return lastUsedDate;
	}
	public void setLastUsedDate(String lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
	}
	public static PayToken parse(JSONObject obj) throws JSONException{
		
		PayToken token= new PayToken();
		
		// getString throws JSONException when a key is absent, so parse either returns a token
		// with all five fields read or throws before returning anything.
		token.setTokenId(obj.getString("id"));
		token.setExpiration(obj.getString("expiration"));
		token.setLastUsedDate(obj.getString("lastUsedDate"));
		token.setPaymentCardNumber(obj.getString("paymentCardNumber"));
		token.setPaymentCardType(obj.getString("paymentCardType"));
		
		return token;
		
		
		
		
	}
	
	
	
		

}
