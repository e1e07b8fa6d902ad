/*
 * Holds the full record of one meeting: publisher details, category, location, cover and video or
 * live URLs, counters and the current viewer's liked and collected flags. It is Serializable, so a
 * whole instance can be written through Java serialization.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MeetingDetail implements Serializable {

	public int published_user_id;
	public int share_number;
	public float latitude;
	public String created_at;
	public String category_code;
	public String time;
	public String nickname;
	public String avatar;
	public String cover;
	public float longtitude;
	public int collect_number;
	public boolean liked;
	public int id;
	public int like_number;
	public String name;
	public String group_no;
	public int status;
	public String video_url;
	public String publisher_mobile;
	public float price;
	public int productid;
	public String updated_at;
	public String publisher_identifier;
	public String introduction;
	public int userlevel;
	public boolean collected;
	public ArrayList<String> accessories;
	public String live_url;

	/**
	 * ifreplay and ifrtmp are ints rather than booleans, so callers compare them against numbers.
	 */
	public int ifreplay;
	public int ifrtmp;
	public int online_number;
}
