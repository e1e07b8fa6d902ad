/*
 * Holds a shop summary for a list, with distance kept as a String rather than a number.
 */
package com.calridex.agrisong.bean;

public class MerchantsResult {

	public String name;
	public String major_business;
	public String discount_info;
	public int id;
	public String distance;
	public String thumbnail;
}
