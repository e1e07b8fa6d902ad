/*
 * Holds a place tree: a province keeps its cities, and each city keeps its area names as Strings.
 */
package com.calridex.agrisong.bean;

import java.util.ArrayList;

public class Province {

	public String name;
	public ArrayList<City> cityList;

	/**
	 * Prints the cities through City.toString, so one call shows the whole tree.
	 */
	@Override
	public String toString() {
		return "Province{" +
				"name='" + name + '\'' +
				", cityList=" + cityList +
				'}';
	}

	public class City {

		public String name;
		public ArrayList<String> areaList;

		@Override
		public String toString() {
			return "City{" +
					"name='" + name + '\'' +
					", areaList=" + areaList +
					'}';
		}
	}
}
