/*
 * Holds a short meeting record: id, publisher id, name, introduction, time and cover.
 */
package com.calridex.agrisong.bean;

public class MyMeeting {

	public String introduction;
	public String time;
	public String cover;
	public int published_user_id;
	public int id;
	public String name;

}
