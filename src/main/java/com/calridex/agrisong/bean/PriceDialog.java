/*
 * Holds a name and price pair, with the price kept as text.
 */
package com.calridex.agrisong.bean;

public class PriceDialog{

	public String name;
	public String price;

}
