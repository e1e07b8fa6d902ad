// Stand-in for the app's backend server: records held in memory, shaped like the app's beans.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Model {
	static final class Upload {
		final String name, type;
		final byte[] data;

		Upload(String name, byte[] data) {
			String n = name.toLowerCase();
			this.name = name;
			this.data = data;
			type = n.endsWith(".png") ? "image/png" : n.matches(".*\\.jpe?g") ? "image/jpeg" : n.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
		}
	}

	static final class User {
		int id;
		String nickname, username, mobile, avatar, gender;
		Integer age;
		String email, description, birthday;
		int experience, userlevel, iftest;
		String created_at, updated_at;
		transient String password, third;
	}

	static final class Address {
		int id;
		String receiver_name, mobile, province, city, region, detailed_address, full_address;
		boolean is_default;
		String created_at, updated_at;
		transient int uid;
	}

	static final class Line {
		int product_id;
		String product_name, thumbnail;
		double price;
		int number;
		boolean commented;
	}

	static final class Group {
		int shop_id;
		String shop_name;
		double shop_frait;
		List<Line> product_items = new ArrayList<>();
	}

	static final class Order {
		int id;
		String order_no, pay_order_no;
		int status;
		String status_text;
		int product_item_number, product_number;
		double frait, total_price;
		String payed_at, sended_at, done_at;
		int payed_way, distribute_way;
		String receiver_name, receiver_mobile, full_address, created_at, updated_at;
		int shop_id;
		String shop_name;
		List<Group> product_items = new ArrayList<>();
		transient int uid;
	}

	static final class Shop {
		int id;
		String name, thumbnail, phone, major_business, discount_info;
		double frait, latitude, longtitude;
		int belong_type;
		boolean show_in_index;
		int show_order_no;
		String created_at, updated_at;
	}

	static final class Product {
		int id;
		String name, title, shareintro;
		double price, market_price;
		int discount;
		boolean is_on_discount;
		String discount_ended_at;
		int stock_num;
		List<String> images;
		String introduction, thumbnail;
		int shopid, show_order_no;
		boolean show_in_index;
		String category_code, created_at, updated_at;
		transient List<JsonObject> comments = new ArrayList<>();
		transient int meeting;
	}

	static final class Cat {
		int id;
		String name, code;
		int parent_category_id;
		String icon;
		List<Cat> children;
	}

	static final class Meeting {
		int id;
		String name, introduction, time, cover;
		int published_user_id;
		String publisher_identifier, publisher_mobile;
		int status, like_number, collect_number, share_number, online_number;
		double price;
		int productid, userlevel, ifreplay, ifrtmp;
		String video_url, live_url;
		List<String> accessories;
		String group_no, category_code;
		double latitude, longtitude;
		String created_at, updated_at;
		transient Set<Integer> likes = new HashSet<>(), collects = new HashSet<>(), members = new LinkedHashSet<>();
		transient List<JsonObject> msgs = new ArrayList<>();
	}

	static final class Moment {
		int id;
		String created_at, updated_at;
		int user_id;
		String content;
		List<String> images;
		String latitude, longtitude;
		transient Set<Integer> likes = new HashSet<>();
		transient List<JsonObject> replies = new ArrayList<>();
	}

	static final class Follow {
		int id, user_id, friend_id;
		String created_at;
	}

	static final class Quote {
		int smalltype, myid;
		String marketname, location, itemname;
		double price, maxprice, minprice;
		String maxdate, mindate, curdate, upordown;
		double upordown_value;
	}

	static final class Region {
		String prv_id, name;
		double lat, lng;
		List<Market> markets;
	}

	static final class Market {
		String name;
		LinkedHashMap<String, List<Double>> quotes;
	}

	static final class Variety {
		int smalltype;
		String typename;
		List<String> items;
	}

	static final class Seed {
		List<Shop> shops;
		List<User> users;
		List<Product> products;
		List<Region> regions;
		List<Variety> varieties;
		JsonArray categories, labels, meeting_categories, carousels, news;
		JsonObject app_update;
	}
}
