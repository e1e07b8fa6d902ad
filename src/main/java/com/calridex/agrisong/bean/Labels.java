/*
 * Holds an int id with a Chinese and an English name. Only the two names can be read back; the id
 * has no getter.
 */
package com.calridex.agrisong.bean;

public class Labels {

	private int id;
	private String chineseName;
	private String englishName;

	public Labels(int id, String chineseName, String englishName) {
		this.id = id;
		this.chineseName = chineseName;
		this.englishName = englishName;
	}

	public String getChineseName() {
		return chineseName;
	}

	public String getEnglishName() {
		return englishName;
	}
}
