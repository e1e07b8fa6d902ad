/*
 * Holds the full product record: shop, current and market price, stock, images, discount state and
 * end time, display order, category, introduction and customer comments. It is Serializable.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductResult implements Serializable {

	public String shop_name;
	public float market_price;
	public int show_order_no;
	public int stock_num;
	public float price;
	public String title;
	public int id;
	public String name;
	public ArrayList<String> images;
	public String shareintro;
	public String discount_ended_at;
	public String updated_at;
	public int discount;
	public String created_at;
	public boolean show_in_index;
	public String category_code;
	public boolean is_on_discount;
	public String introduction;
	public ArrayList<CustomerComment> comments;
	public String thumbnail;
	public int shopid;

	/**
	 * This is a non-static inner class that is Serializable, so serializing a comment also writes
	 * its enclosing ProductResult, which is Serializable too.
	 */
	public class CustomerComment implements Serializable {

		public int type;
		public String nickname;
		public String content;
		public String created_at;
		public boolean anoymous;
		public String avatar;
	}
}
