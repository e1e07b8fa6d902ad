/*
 * Holds the price quotes for one province. Each Price keeps its date, market, item name and price,
 * all as Strings.
 */
package com.calridex.agrisong.bean;

import java.util.ArrayList;

public class PriceInfo {

	public String province;
	public ArrayList<Price> price;

	public class Price {

		public String curdate;
		public String marketname;
		public String itemname;
		public String price;
	}
}
