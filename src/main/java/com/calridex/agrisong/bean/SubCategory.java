/*
 * Holds one node of a category tree: id, name, code, parent id, icon and a children list of the
 * same type.
 */
package com.calridex.agrisong.bean;

import java.util.ArrayList;

public class SubCategory {

	public int id;
	public String name;
	public String code;
	public int parent_category_id;
	public String icon;
	public ArrayList<SubCategory> children;

	@Override
	public String toString() {
		// Recurses through children, so printing one node prints its whole subtree.
		return "SubCategory{" +
				"id=" + id +
				", name='" + name + '\'' +
				", code='" + code + '\'' +
				", parent_category_id=" + parent_category_id +
				", icon='" + icon + '\'' +
				", children=" + children +
				'}';
	}
}
