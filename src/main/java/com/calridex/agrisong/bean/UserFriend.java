/*
 * Holds every field of UserInfo plus user_id, status and friend_id. It is Serializable, so a whole
 * instance can be written through Java serialization.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;

public class UserFriend  implements Serializable {

	public int experience;
	public String description;
	public String gender;
	public int user_id;
	public String updated_at;
	public String email;
	public int userlevel;
	public int age;
	public String nickname;
	public int id;
	public String avatar;
	public String birthday;
	public int iftest;
	public String username;
	public int status;
	public String mobile;
	public int friend_id;
	public String created_at;

}
