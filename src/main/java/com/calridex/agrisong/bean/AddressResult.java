/*
 * Holds one saved postal address as plain public fields. It is Serializable, so a whole instance
 * can be written through Java serialization.
 */
package com.calridex.agrisong.bean;

import java.io.Serializable;

public class AddressResult implements Serializable{

	public String city;
	public String province;
	public String receiver_name;
	public String created_at;
	public String region;
	public boolean is_default;
	public int id;
	public String detailed_address;
	public String full_address;
	public String mobile;
	public String updated_at;

}
