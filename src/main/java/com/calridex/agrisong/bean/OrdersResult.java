/*
 * Holds a batch of orders with a top-level pay_order_no. Each Order keeps its numbers, status,
 * totals, timestamps, payment and delivery codes, receiver and shop data. An Order's items are
 * grouped per shop as CartItems.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class OrdersResult {

	public ArrayList<Order> orders;
	public String pay_order_no;
	
	/**
	 * This is a non-static inner class, so each Order holds a reference to the OrdersResult that
	 * encloses it.
	 */
	public class Order implements Serializable {
		public float frait;
		public String sended_at;
		public int product_item_number;
		public int id;
		public String updated_at;
		public int product_number;
		public String order_no;
		public int status;
		public String status_text;
		public String pay_order_no;
		public String receiver_mobile;
		public int payed_way;
		public String receiver_name;
		public int shop_id;
		public String full_address;
		public String payed_at;
		public int distribute_way;
		public float total_price;
		public String done_at;
		public String shop_name;
		public String created_at;
		/**
		 * Items nest two levels deep: each CartItems entry holds its own list of CartProduct.
		 */
		public ArrayList<CartItems> product_items;

		@Override
		public String toString() {
			// Writes each field for logging. The product_items part prints CartProduct entries
			// through their own toString, while CartItems defines none, so those entries appear in
			// the default Object form.
			return "Order{" +
					"id=" + id +
					", order_no='" + order_no + '\'' +
					", pay_order_no='" + pay_order_no + '\'' +
					", status=" + status +
					", status_text='" + status_text + '\'' +
					", product_item_number=" + product_item_number +
					", product_number=" + product_number +
					", frait=" + frait +
					", total_price=" + total_price +
					", payed_at='" + payed_at + '\'' +
					", sended_at='" + sended_at + '\'' +
					", done_at='" + done_at + '\'' +
					", product_items=" + product_items +
					", payed_way=" + payed_way +
					", distribute_way=" + distribute_way +
					", receiver_name='" + receiver_name + '\'' +
					", receiver_mobile='" + receiver_mobile + '\'' +
					", full_address='" + full_address + '\'' +
					", created_at='" + created_at + '\'' +
					", updated_at='" + updated_at + '\'' +
					", shop_id='" + shop_id + '\'' +
					", shop_name='" + shop_name + '\'' +
					'}';
		}
	}
}
