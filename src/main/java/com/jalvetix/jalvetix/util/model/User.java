package com.jalvetix.jalvetix.util.model;

/**
 * The logged-in customer, as the login answer fills it (WSManager.parseUser), with the cart of
 * the purchase in progress. Not Serializable: it holds the Carro, which is not either.
 */
public class User {

	private String memberId;
	private String name;
	private String lastName;
	private String mail;
	private String id;
	private String refererShortUrl;
	private String lastBuyDate;
	private Address billingAddress;
	private Address shippingAddress;

	/** The cart of the purchase in progress; null until the checkout sets one. */
	private Carro miCarro;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRefererShortUrl(String refererShortUrl) {
		this.refererShortUrl = refererShortUrl;
	}

	public String getLastBuyDate() {
		return lastBuyDate;
	}

	public void setLastBuyDate(String lastBuyDate) {
		this.lastBuyDate = lastBuyDate;
	}

	public Address getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public Carro getMiCarro() {
		return miCarro;
	}

	public void setMiCarro(Carro miCarro) {
		this.miCarro = miCarro;
	}
}
