/*
 * Holds one neighborhood post: author, text, images, like and reply counts and a liked flag.
 * latitude, longtitude and distance are Strings here, unlike the float coordinates of
 * MeetingDetail; it is Serializable.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NeighborContent implements Serializable {

	public int id;
	public String created_at;
	public String user_nickname;
	public String content;
	public int like_count;
	public int user_id;
	public int reply_count;
	public String latitude;
	public String user_avatar;
	public boolean liked;
	public ArrayList<String> images;
	public String longtitude;
	public String distance;
}
