/*
 * Plain public-field record of a member's id, name, avatar URL and ifleave text, with a readable
 * toString for logging.
 */
package com.calridex.agrisong.bean.avsdk;

public class MemberInfo {

	public String id;
	public String name;
	public String avatarUrl;
	public String ifleave;

	public MemberInfo() {
	}

	public MemberInfo(String id, String name, String avatarUrl) {
		// Delegates with ifleave set to an empty string rather than null, so toString prints it as
		// empty quotes.
		this(id, name, avatarUrl, "");
	}

	public MemberInfo(String id, String name, String avatarUrl, String ifleave) {
		this.id = id;
		this.name = name;
		this.avatarUrl = avatarUrl;
		this.ifleave = ifleave;
	}

	@Override
	public String toString() {
		return "MemberInfo{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", avatarUrl='" + avatarUrl + '\'' +
				", ifleave='" + ifleave + '\'' +
				'}';
	}
}
