package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * A deal's "prices" object: the original price, the price paid and the discount, all kept as the
 * text the server sends (callers parse them). The field names are the JSON keys Gson maps.
 */
public class DealPrice implements Serializable {

	private String price;
	private String specialPrice;
	private String discount;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSpecialPrice() {
		return specialPrice;
	}

	public void setSpecialPrice(String specialPrice) {
		this.specialPrice = specialPrice;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
}
