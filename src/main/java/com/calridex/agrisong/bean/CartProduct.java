/*
 * Holds one product line in a cart: id, name, thumbnail, unit price, quantity and a commented
 * flag.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;

public class CartProduct implements Serializable {

	public int product_id;
	public String product_name;
	public String thumbnail;
	public float price;
	/**
	 * Starts false, so the flag stays false unless something assigns it.
	 */
	public boolean commented = false;
	public int number;

	@Override
	public String toString() {
		// Lists every field for logging.
		return "CartProduct{" +
				"product_id=" + product_id +
				", product_name='" + product_name + '\'' +
				", thumbnail='" + thumbnail + '\'' +
				", price=" + price +
				", number=" + number +
				", commented=" + commented +
				'}';
	}
}
