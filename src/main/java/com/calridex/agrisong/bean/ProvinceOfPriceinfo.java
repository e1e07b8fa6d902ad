/*
 * Pairs prv_id with eud_str, both kept as Strings.
 */
package com.calridex.agrisong.bean;

public class ProvinceOfPriceinfo {

	public String prv_id;
	public String eud_str;


}
