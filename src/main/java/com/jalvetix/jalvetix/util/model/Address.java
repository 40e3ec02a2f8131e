/*
 * Holds one postal address as plain mutable fields, each a String stored and returned as given,
 * with no parsing, trimming or checks. Implementing Serializable lets an instance travel inside
 * other serializable objects or be put in an Android Bundle or Intent extra; since every field is
 * a String, the whole object serializes.
 */
package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * A postal address: the customer's billing and shipping addresses, and the cart's shipping,
 * billing and travel addresses. Every value is kept as the text the forms and the server give.
 */
public class Address implements Serializable {

	/**
	 * Every field starts null and stays null until its setter runs, so a getter called first
	 * returns null, not an empty string. The full address line is kept apart from street, number,
	 * floor and door, and none is derived from the others.
	 */
	private String address;
	private String city;
	private String door;
	private String floor;
	private String lastName;
	private String name;
	private String number;
	private String personalId;
	/**
	 * Phone and mobile are separate values, and setting one does not fill the other.
	 */
	private String phone;
	private String postCode;
	private String province;
	private String street;
	private String additional;
	private String mobile;
	private String country;
	private String state;
	/**
	 * Kept as text like every other field, so whatever string the caller passes is stored, not
	 * just a true or false flag.
	 */
	private String noResident;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDoor() {
		return door;
	}

	public void setDoor(String door) {
		this.door = door;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPersonalId() {
		return personalId;
	}

	public void setPersonalId(String personalId) {
		this.personalId = personalId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getAdditional() {
		return additional;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setNoResident(String noResident) {
		this.noResident = noResident;
	}
}
