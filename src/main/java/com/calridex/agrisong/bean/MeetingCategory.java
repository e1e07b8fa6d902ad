/*
 * Plain mutable record of a numeric id and a name. It has public fields and no behaviour.
 */
package com.calridex.agrisong.bean;

public class MeetingCategory {

	public int id;
	public String name;

}
