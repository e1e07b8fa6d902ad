/*
 * Holds a name and code pair for one category; toString prints both fields.
 */
package com.calridex.agrisong.bean;

public class CategoryResult {

	public String name;
	public String code;

	@Override
	public String toString() {
		return "CategoryResult{" +
				"name='" + name + '\'' +
				", code='" + code + '\'' +
				'}';
	}
}
