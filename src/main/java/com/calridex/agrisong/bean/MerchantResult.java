/*
 * Holds the full record of one shop: contact, main business, discount text, location, freight,
 * display order and its products. The products reuse the HomeResult.Product type.
 */
package com.calridex.agrisong.bean;

import java.util.ArrayList;

public class MerchantResult {

	public int belong_type;
	public boolean show_in_index;
	public float frait;
	public int show_order_no;
	public float longtitude;
	public String created_at;
	public int id;
	public String phone;
	public String major_business;
	public ArrayList<HomeResult.Product> products;
	public String discount_info;
	public String name;
	public float latitude;
	public String thumbnail;
	public String updated_at;
}
