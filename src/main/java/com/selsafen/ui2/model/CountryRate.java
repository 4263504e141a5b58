/*
 * One country's name and call price, both kept as display strings.
 */
package com.selsafen.ui2.model;

public class CountryRate {
	public String countryName;
	public String price;
}
