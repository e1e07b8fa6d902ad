/*
 * Groups one shop's cart products with that shop's id, name and freight charge. It is
 * Serializable, and so are the CartProduct elements.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CartItems implements Serializable {

	public ArrayList<CartProduct> product_items;
	public float shop_frait;
	public String shop_name;
	public int shop_id;
}
