/*
 * Holds one user's profile: id, username, contact, nickname, avatar, age, gender, birthday, level,
 * experience and timestamps. It is Serializable.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;

public class UserInfo  implements Serializable {

	public int experience;
	public String description;
	public String gender;
	public int id;
	public int iftest;
	public String updated_at;
	public String email;
	public int userlevel;
	public int age;
	public String nickname;
	public String avatar;
	public String birthday;
	public String username;
	public String mobile;
	public String created_at;
}
