/*
 * Holds a single post together with its replies. Unlike NeighborContent, it is not Serializable
 * and carries no liked flag or distance.
 */
package com.calridex.agrisong.bean;

import java.util.ArrayList;

public class NeighborDetail {

	public String created_at;
	public String user_avatar;
	public String updated_at;
	public int id;
	public String content;
	public int reply_count;
	public String user_nickname;
	public ArrayList<String> images;
	public String latitude;
	public int like_count;
	public int user_id;
	public String longtitude;
	public ArrayList<NeighborReply> replies;

	/**
	 * This is a non-static inner class, so a NeighborReply made with new needs an enclosing
	 * NeighborDetail. Each reply keeps only author, text, its id and timestamps.
	 */
	public class NeighborReply {

		public String created_at;
		public String user_avatar;
		public String updated_at;
		public int id;
		public String content;
		public String user_nickname;
	}

}
