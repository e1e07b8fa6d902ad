/*
 * Holds a summary row for a meeting list: name, time, price, cover, status, publisher and online
 * count.
 */
package com.calridex.agrisong.bean;

public class MeetingOfList {

	public String time;
	public float price;
	public String cover;
	public int published_user_id;
	public String publisher_identifier;
	public int experience;
	public int id;
	public int online_number;
	public String name;
	public int status;
	/**
	 * Starts as an empty string instead of null, unlike every other String field here.
	 */
	public String group_no = "";
}
