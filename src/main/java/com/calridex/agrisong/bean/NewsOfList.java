/*
 * Wraps a paged news response. The outer object carries an error code and message plus one page
 * object, and the page's data list holds the news entries. Both nested classes are static, so they
 * can be built without an outer instance.
 */
package com.calridex.agrisong.bean;

import java.util.List;

public class NewsOfList {

	public int err_code;
	public String err_msg;
	/**
	 * The field and its type share the name data. In expressions the name means this field; in
	 * type positions it means the nested class.
	 */
	public data data;

	public int getErr_code() {
		return err_code;
	}
	
	public String getErr_msg() {
		return err_msg;
	}

	public data getData() {
		return data;
	}
	
	public static class data {

		public int current_page;
		public int from;
		public int last_page;
		/**
		 * getData() on the outer object returns the page, and getData() on the page returns this
		 * item list, so reaching an entry takes two calls.
		 */
		public List<dataq> data;
		public int next_page;
		public String next_page_url;
		public int per_page;
		public String prev_page_url;
		public int to;
		/**
		 * Kept as a String while every other count on the page is an int.
		 */
		public String total;

		public int getCurrent_page() {
			return current_page;
		}

		public List<dataq> getData() {
			return data;
		}

		public int getFrom() {
			return from;
		}

		public int getLast_page() {
			return last_page;
		}

		public int getNext_page() {
			return next_page;
		}

		public String getNext_page_url() {
			return next_page_url;
		}

		public int getPer_page() {
			return per_page;
		}

		public String getPrev_page_url() {
			return prev_page_url;
		}

		public int getTo() {
			return to;
		}

		public String getTotal() {
			return total;
		}
	}
	
	/**
	 * Holds one news entry: id, title, image URL text and link.
	 */
	public static class dataq{
		
		public int id;
		public String title;
		public String imgurls;
		public String link;
	}
}
