package com.bridarel.supervault;

/**
 * One postal address of a contact. All parts are set once in the constructor; type holds the
 * StructuredPostal type number as a string.
 */
public class PostalAddress {
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String type;

	public PostalAddress(String street, String city, String state, String postalCode, String type) {
		this.street = street;
		this.city = city;
		this.state = state;
		this.postalCode = postalCode;
		this.type = type;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getType() {
		return type;
	}
}
