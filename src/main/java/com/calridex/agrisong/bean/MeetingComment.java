/*
 * Holds one comment: author nickname and id, text, creation time and its own id.
 */
package com.calridex.agrisong.bean;

public class MeetingComment {
	public String created_at;
	public String nickname;
	public String content;
	public int id;
	public int published_user_id;
}
