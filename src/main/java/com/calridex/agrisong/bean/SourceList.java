/*
 * Holds a name and integer type set through the only constructor, so no no-arg constructor exists.
 * It is Serializable.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;

public class SourceList implements Serializable{

	public SourceList(String name, int type) {
		this.name = name;
		this.type = type;
	}
	
	public String name;
	public int type;
}
