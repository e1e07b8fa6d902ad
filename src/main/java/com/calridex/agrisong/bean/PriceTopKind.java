/*
 * Pairs a smalltype number with its type name; PriceInfoNew has a field of the same name and type.
 */
package com.calridex.agrisong.bean;

public class PriceTopKind {

	public int smalltype;
	public String typename;
}
