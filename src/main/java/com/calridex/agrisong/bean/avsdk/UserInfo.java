/*
 * Mutable user record whose id, name, phone and isCreater flag are set by callers. Only the id and
 * the flag can be read back.
 */
package com.calridex.agrisong.bean.avsdk;

public class UserInfo {

	/**
	 * Starts as an empty string, so getID returns non-null unless setID is given null.
	 */
	private String id = "";
	private String userName;
	private String userPhone;
	private boolean isCreater;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public boolean isCreater() {
		return isCreater;
	}

	public void setIsCreater(boolean isCreater) {
		this.isCreater = isCreater;
	}
}
