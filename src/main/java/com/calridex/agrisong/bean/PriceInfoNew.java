/*
 * Holds one market price entry: type ids, market, location and item name, current, highest and
 * lowest prices with their dates, and the upordown text with its upordown_value.
 */
package com.calridex.agrisong.bean;

public class PriceInfoNew {

	public int bigtype;
	public int smalltype;
	public int myid;
	public String marketname;
	public String location;
	public String itemname;
	public float price;
	public float maxprice;
	public float minprice;
	public String maxdate;
	public String mindate;
	public String curdate;
	public String upordown;
	public float upordown_value;

}
