/*
 * Holds the three lists of a home payload: carousel slides, products and shops.
 */
package com.calridex.agrisong.bean;

import java.util.ArrayList;

public class HomeResult {

	public ArrayList<Carousel> carousels;
	public ArrayList<Product> products;
	public ArrayList<Shop> shops;

	/**
	 * This is a non-static inner class, so creating one with plain new needs an enclosing
	 * HomeResult instance; MerchantResult reuses it for its product list.
	 */
	public class Product {
		public boolean is_on_discount;
		public String discount_ended_at;
		public float price;
		public String name;
		public int id;
		public int discount;
		public String thumbnail;
	}

	public class Shop {
		public String name;
		public String thumbnail;
		public int id;
	}

	public class Carousel {
		public String carousel_image;
		public String carousel_url;
		public int id;
	}
}
