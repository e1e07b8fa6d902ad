// Stand-in for the app's backend server: the /api/ routes over in-memory state and the seed data.
package stubserver;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import stubserver.Model.*;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Api {
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final String[] STATUS = {"等待付款", "待发货", "待收货", "待评价", "交易已完成", "订单已取消"};
	final String base;
	final Map<String, String> codes = new HashMap<>(), sent = new HashMap<>();
	final Map<String, Upload> files = new HashMap<>();
	final SecureRandom rnd = new SecureRandom();
	final Map<String, Integer> seq = new HashMap<>(), tokens = new HashMap<>(), liveCodes = new HashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, LinkedHashMap<Integer, Integer>> carts = new HashMap<>();
	final List<Address> addresses = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	final List<Moment> moments = new ArrayList<>();
	final List<Follow> follows = new ArrayList<>();
	final List<Meeting> meetings = new ArrayList<>();
	final List<JsonObject> feedbacks = new ArrayList<>();
	final List<Quote> quotes = new ArrayList<>();
	final Map<String, Cat> cats = new LinkedHashMap<>();
	final List<Cat> topCats = new ArrayList<>();
	final Seed seed;

	Api(String base) {
		this.base = base;
		try (InputStream in = Api.class.getResourceAsStream("/stubserver/seed.json")) {
			seed = GSON.fromJson(new String(StubServer.readAll(in), StandardCharsets.UTF_8).replace("{base}", base), Seed.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String now = now();
		for (Shop s : seed.shops) s.created_at = s.updated_at = now;
		for (User u : seed.users) {
			u.created_at = u.updated_at = now;
			users.put(u.id, u);
			seq.merge("user", u.id, Math::max);
		}
		for (Product p : seed.products) {
			p.created_at = p.updated_at = now;
			p.title = p.title == null ? p.name : p.title;
			p.shareintro = p.shareintro == null ? p.name : p.shareintro;
			p.introduction = p.introduction == null ? "" : p.introduction;
			p.thumbnail = p.thumbnail == null ? p.images.get(0) : p.thumbnail;
			p.show_order_no = p.show_order_no == 0 ? p.id : p.show_order_no;
			p.discount = p.discount == 0 ? 100 : p.discount;
			seq.merge("product", p.id, Math::max);
		}
		for (int i = 0; i < seed.categories.size(); i++) topCats.add(cat(seed.categories.get(i), "1_" + (i + 1), 0));
		LocalDate today = LocalDate.now();
		for (Region g : seed.regions) {
			for (Market mk : g.markets) {
				for (Map.Entry<String, List<Double>> e : mk.quotes.entrySet()) {
					List<Double> p = e.getValue();
					int hi = p.indexOf(Collections.max(p)), lo = p.indexOf(Collections.min(p));
					for (int i = 0; i < p.size(); i++) {
						Quote q = new Quote();
						q.myid = quotes.size() + 1;
						q.marketname = mk.name;
						q.location = g.name;
						q.itemname = e.getKey();
						for (Variety v : seed.varieties) if (v.items.contains(q.itemname)) q.smalltype = v.smalltype;
						q.price = p.get(i);
						q.maxprice = p.get(hi);
						q.minprice = p.get(lo);
						q.maxdate = today.minusDays(hi).toString();
						q.mindate = today.minusDays(lo).toString();
						q.curdate = today.minusDays(i).toString();
						q.upordown_value = i + 1 < p.size() ? round2(p.get(i) - p.get(i + 1)) : 0;
						q.upordown = q.upordown_value > 0 ? "涨" : q.upordown_value < 0 ? "跌" : "平";
						quotes.add(q);
					}
				}
			}
		}
	}

	Cat cat(JsonElement e, String code, int parent) {
		Cat c = new Cat();
		c.id = next("cat");
		c.code = code;
		c.parent_category_id = parent;
		c.icon = base + "files/cat_" + code + ".png";
		c.children = new ArrayList<>();
		cats.put(code, c);
		JsonArray kids = e.isJsonObject() ? e.getAsJsonObject().getAsJsonArray("children") : new JsonArray();
		c.name = e.isJsonObject() ? e.getAsJsonObject().get("name").getAsString() : e.getAsString();
		for (int i = 0; i < kids.size(); i++) c.children.add(cat(kids.get(i), code + "_" + (i + 1), c.id));
		return c;
	}

	Res handle(Req r) {
		Object o = route(r);
		if (o instanceof Res) return (Res) o;
		if (o instanceof String) return new Res(200, "text/plain; charset=utf-8", ((String) o).getBytes(StandardCharsets.UTF_8));
		return json(200, GSON.toJsonTree(o));
	}

	Object route(Req r) {
		// account
		if (is(r, "GET", "message_code/*")) {
			String mobile = r.s(1), code = String.format("%06d", rnd.nextInt(1000000));
			if (!mobile.matches("1\\d{10}")) return err("1", "手机号码格式错误");
			codes.put(mobile, code);
			sent.put(mobile, code);
			System.out.println("SMS " + mobile + " " + code);
			return ok();
		}
		if (is(r, "POST", "auth/register") || is(r, "POST", "password/message")) {
			boolean reg = r.s(0).equals("auth");
			String mobile = str(r, "mobile").trim(), pw = str(r, "password");
			User u = find(users.values(), x -> mobile.equals(x.mobile));
			if (!reg && u == null) return err("3", "该手机号未注册");
			if (!codeOk(mobile, str(r, "message_code"))) return err("2", "验证码错误");
			if (reg && u != null) return err("3", "该手机号已注册");
			if (pw.isEmpty() || !pw.equals(r.p("password_confirmation"))) return err("4", "两次输入的密码不一致");
			if (reg) {
				u = newUser();
				u.mobile = mobile;
			} else {
				codes.remove(mobile);
			}
			u.password = pw;
			return reg ? token(u) : ok();
		}
		if (is(r, "POST", "auth/loginbysms")) {
			String mobile = str(r, "mobile").trim();
			if (!codeOk(mobile, str(r, "password"))) return err("2", "验证码错误");
			codes.remove(mobile);
			User u = find(users.values(), x -> mobile.equals(x.mobile));
			if (u == null) {
				u = newUser();
				u.mobile = mobile;
			}
			return token(u);
		}
		if (is(r, "POST", "auth/third_party_login")) {
			String key = str(r, "type") + ":" + str(r, "thirdid");
			if (!key.matches("\\d+:.+")) return err("1", "第三方登录信息不完整");
			User u = find(users.values(), x -> key.equals(x.third));
			if (u == null) {
				u = newUser();
				u.third = key;
				u.username = "tp" + key.replace(':', '_');
				u.nickname = blank(r.p("nickname"));
				u.avatar = blank(r.p("avatar"));
				u.gender = gender(r.p("gender"));
			}
			return token(u);
		}
		if (is(r, "GET", "user")) return must(r);
		if (is(r, "PATCH", "user")) {
			User u = soft(r);
			String g = r.p("gender"), age = r.p("age");
			if (g != null && !g.isEmpty() && gender(g) == null) return err("1", "性别只能是male或female");
			if (age != null && !age.trim().matches("\\d{0,3}")) return err("2", "年龄格式错误");
			if (g != null) u.gender = gender(g);
			if (age != null) u.age = age.trim().isEmpty() ? null : Integer.valueOf(age.trim());
			if (r.p("email") != null) u.email = blank(r.p("email"));
			if (r.p("nickname") != null) u.nickname = blank(r.p("nickname"));
			u.updated_at = now();
			return ok();
		}
		if (is(r, "POST", "user_avatars")) {
			User u = soft(r);
			Upload f = r.files.get("avatar");
			if (f == null || f.data.length == 0) return err("1", "请选择头像图片");
			u.avatar = store(f);
			u.updated_at = now();
			return ok("user", u);
		}
		if (is(r, "PATCH", "password")) {
			User u = soft(r);
			String pw = str(r, "password");
			if (u.password == null || !u.password.equals(r.p("old_password"))) return err("1", "原密码错误");
			if (pw.isEmpty() || !pw.equals(r.p("password_confirmation"))) return err("2", "两次输入的密码不一致");
			u.password = pw;
			return ok();
		}
		if (is(r, "POST", "feedbacks")) {
			User u = soft(r);
			if (str(r, "content").trim().isEmpty()) return err("1", "反馈内容不能为空");
			feedbacks.add(obj("id", next("feedback"), "user_id", u.id, "title", r.p("title"), "content", r.p("content"), "created_at", now()));
			return ok();
		}
		if (is(r, "GET", "app_updates")) return obj("app_update", seed.app_update);
		if (is(r, "GET", "getlabels")) return seed.labels;
		// addresses
		if (is(r, "GET", "addresses")) {
			List<Address> l = addrs(must(r));
			if ("asc".equals(r.q.get("direction"))) Collections.reverse(l);
			return page(l, r.q.get("page"), 20);
		}
		if (is(r, "POST", "addresses") || is(r, "PUT", "addresses/*")) return saveAddress(r, soft(r));
		if (is(r, "DELETE", "addresses/*")) {
			User u = soft(r);
			if (!addresses.remove(address(u, r.s(1)))) return err("1", "地址不存在");
			fixDefault(u);
			return ok();
		}
		// catalogue
		if (is(r, "GET", "index")) {
			JsonArray shops = new JsonArray(), products = new JsonArray();
			seed.shops.stream().filter(s -> s.show_in_index).sorted(Comparator.comparingInt(s -> s.show_order_no))
					.forEach(s -> shops.add(obj("id", s.id, "name", s.name, "thumbnail", s.thumbnail)));
			seed.products.stream().filter(p -> p.show_in_index && p.meeting == 0).sorted(Comparator.comparingInt(p -> p.show_order_no))
					.forEach(p -> products.add(item(p)));
			return obj("carousels", seed.carousels, "shops", shops, "products", products);
		}
		if (is(r, "GET", "product_categories")) return topCats.stream().map(c -> obj("name", c.name, "code", c.code)).collect(Collectors.toList());
		if (is(r, "GET", "categories/*/sub_tree")) return cats.containsKey(r.s(1)) ? cats.get(r.s(1)) : json(404, err("404", "分类不存在"));
		if (is(r, "GET", "search/shops")) {
			String kw = str(r, "keyword").trim();
			double lat = dbl(r.q.get("latitude")), lng = dbl(r.q.get("longtitude")), range = dbl(r.q.get("range"));
			List<JsonObject> l = new ArrayList<>();
			for (Shop s : seed.shops) {
				double d = dist(lat, lng, s.latitude, s.longtitude);
				if ((s.name.contains(kw) || s.major_business.contains(kw)) && !(range > 0 && !(d <= range))) {
					l.add(obj("id", s.id, "name", s.name, "major_business", s.major_business, "discount_info", s.discount_info,
							"thumbnail", s.thumbnail, "distance", Double.isNaN(d) ? null : String.valueOf(Math.round(d))));
				}
			}
			if (!Double.isNaN(dist(lat, lng, 0, 0))) l.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
			return page(l, r.q.get("page"), 10);
		}
		if (is(r, "GET", "search/products")) {
			String kw = str(r, "keyword").trim(), by = str(r, "order_by");
			List<Product> l = new ArrayList<>();
			for (Product p : seed.products) {
				boolean hit = p.name.contains(kw);
				for (String c = p.category_code; !hit && cats.containsKey(c); c = c.substring(0, c.lastIndexOf('_'))) hit = cats.get(c).name.contains(kw);
				if (p.meeting == 0 && hit) l.add(p);
			}
			Comparator<Product> cmp = by.equals("price") ? Comparator.comparingDouble(this::price)
					: by.equals("discount") ? Comparator.comparingInt(p -> 100 - discount(p)) : Comparator.comparingInt(p -> p.id);
			l.sort("asc".equals(r.q.get("direction")) ? cmp : cmp.reversed());
			return page(l.stream().map(this::item).collect(Collectors.toList()), r.q.get("page"), 10);
		}
		if (is(r, "GET", "products/*")) {
			Product p = product(r.s(1));
			if (p == null) return json(404, err("404", "商品不存在"));
			Shop s = shop(p.shopid);
			List<JsonObject> cs = new ArrayList<>(p.comments);
			Collections.reverse(cs);
			return put(tree(p), "is_on_discount", onDiscount(p), "shop_name", s == null ? null : s.name, "comments", cs);
		}
		if (is(r, "GET", "shops/*")) {
			Shop s = shop(num(r.s(1)));
			if (s == null) return json(404, err("404", "商户不存在"));
			return put(tree(s), "products", seed.products.stream().filter(p -> p.shopid == s.id).map(this::item).collect(Collectors.toList()));
		}
		// cart and orders
		if (is(r, "GET", "shopping_cart")) return cartJson(cart(must(r)), null);
		if (is(r, "POST", "shopping_cart/items") || is(r, "PATCH", "shopping_cart/items")) {
			boolean add = r.method.equals("POST");
			Map<Integer, Integer> c = cart(add ? must(r) : soft(r));
			Product p = product(r.p("product_id"));
			int n = add && str(r, "number").isEmpty() ? 1 : num(r.p("number"));
			if (p == null || p.meeting != 0 || !add && !c.containsKey(p.id)) return add ? json(404, err("1", "商品不存在")) : err("1", "购物车中没有该商品");
			if (n < 1) return add ? json(400, err("2", "数量必须为正数")) : err("2", "数量必须为正数");
			if ((add ? c.getOrDefault(p.id, 0) : 0) + n > p.stock_num) return add ? json(400, err("3", "库存不足")) : err("3", "库存不足");
			c.put(p.id, (add ? c.getOrDefault(p.id, 0) : 0) + n);
			return ok();
		}
		if (is(r, "DELETE", "shopping_cart/selected_items")) {
			Map<Integer, Integer> c = cart(must(r));
			c.keySet().removeAll(ids(r.p("product_ids")));
			return cartJson(c, null);
		}
		if (is(r, "POST", "shopping_cart/confirmSelected")) return cartJson(cart(must(r)), ids(r.p("product_ids")));
		if (is(r, "POST", "shopping_cart/settleSelected")) {
			User u = soft(r);
			Map<Integer, Integer> c = cart(u);
			List<Group> gs = groups(c, ids(r.p("product_ids")));
			JsonObject bad = gs.isEmpty() ? err("1", "请选择要结算的商品") : checkOrder(u, r, gs);
			if (bad != null) return bad;
			String payNo = payNo();
			List<Order> made = new ArrayList<>();
			for (Group g : gs) {
				made.add(makeOrder(u, g, r, payNo));
				for (Line l : g.product_items) c.remove(l.product_id);
			}
			return ok("pay_order_no", payNo, "orders", made);
		}
		if (is(r, "POST", "orders") || is(r, "POST", "orders/storemeeting")) {
			User u = soft(r);
			boolean live = r.seg.size() == 2;
			Product p = product(r.p("product_id"));
			int n = num(r.p("number"));
			if (p == null || (p.meeting != 0) != live) return err("1", "商品不存在");
			if (n < 1) return err("2", "购买数量必须为正数");
			List<Group> gs = Collections.singletonList(group(p, n));
			JsonObject bad = checkOrder(u, r, gs);
			if (bad != null && !(live && bad.get("errcode").getAsString().equals("5"))) return bad;
			return ok("order", makeOrder(u, gs.get(0), r, payNo()));
		}
		if (is(r, "POST", "v1/pingpp_payment_channel_ajax/*")) {
			User u = must(r);
			String ch = r.s(2), no = str(r, "pay_order_no");
			if (!ch.matches("wx|alipay")) return json(404, err("404", "不支持的支付渠道"));
			List<Order> l = myOrders(u).stream().filter(o -> o.pay_order_no.equals(no) && o.status == 0).collect(Collectors.toList());
			if (l.isEmpty()) return err("1", "没有待支付的订单");
			double total = l.stream().mapToDouble(o -> o.total_price).sum();
			String body = l.stream().flatMap(o -> o.product_items.get(0).product_items.stream()).map(x -> x.product_name).collect(Collectors.joining(","));
			long t = System.currentTimeMillis() / 1000;
			// In this stub the returned charge carries an empty credential object. A real Ping++
			// charge for the wx or alipay channel carries, in that object, the parameters the
			// client passes to the channel to start payment.
			return obj("charge", obj("id", "ch_" + hex(12), "object", "charge", "created", t, "livemode", false, "paid", false,
					"channel", ch, "order_no", no, "client_ip", r.remote, "amount", Math.round(total * 100), "currency", "cny",
					"subject", l.get(0).shop_name, "body", body, "time_expire", t + 7200, "credential", new JsonObject()));
		}
		if (is(r, "GET", "orders") || is(r, "GET", "search/orders")) {
			List<Order> mine = myOrders(must(r));
			boolean search = r.seg.size() == 2;
			String st = str(r, "status").trim(), kw = str(r, "keyword").trim();
			JsonArray counts = new JsonArray();
			for (int s = 0; s < 4; s++) counts.add(Collections.frequency(mine.stream().map(o -> o.status).collect(Collectors.toList()), s));
			mine.removeIf(o -> search ? !(o.order_no + " " + o.pay_order_no + " " + o.shop_name + " " + o.product_items.get(0).product_items.stream()
					.map(x -> x.product_name).collect(Collectors.joining(" "))).contains(kw) : !st.isEmpty() && !eq(o.status, st));
			LinkedHashMap<String, List<Order>> g = new LinkedHashMap<>();
			for (Order o : mine) g.computeIfAbsent(o.pay_order_no, k -> new ArrayList<>()).add(o);
			JsonArray groups = page(g.entrySet().stream().map(e -> obj("pay_order_no", e.getKey(), "orders", e.getValue())).collect(Collectors.toList()), r.q.get("page"), 10);
			return search ? groups : obj("order_counts", counts, "orders", groups);
		}
		if (is(r, "GET", "orders/*")) {
			Order o = order(must(r), r.s(1));
			return o == null ? json(404, err("404", "订单不存在")) : o;
		}
		if (is(r, "POST", "orders/*/cancel")) {
			Order o = order(must(r), r.s(1));
			if (o == null) return json(404, err("404", "订单不存在"));
			if (o.status > 3) return err("1", "订单不可取消");
			for (Line l : o.product_items.get(0).product_items) product(l.product_id).stock_num += l.number;
			status(o, 5);
			return ok();
		}
		if (is(r, "POST", "orders/*/confirm")) {
			Order o = order(soft(r), r.s(1));
			if (o == null) return err("404", "订单不存在");
			if (o.status != 2) return err("1", "订单尚未发货，不能确认收货");
			status(o, 3);
			o.done_at = o.updated_at;
			return ok();
		}
		if (is(r, "POST", "orders/*/products/*/comments")) {
			User u = soft(r);
			Order o = order(u, r.s(1));
			Line line = o == null ? null : find(o.product_items.get(0).product_items, l -> eq(l.product_id, r.s(3)));
			int type = num(r.p("type"));
			boolean anon = str(r, "anoymous").matches("1|true");
			if (o == null || o.status != 3) return err("1", "订单不在待评价状态");
			if (line == null || line.commented) return err("2", "该商品不可评价或已评价");
			if (type < 0 || type > 2) return err("3", "评价类型错误");
			line.commented = true;
			product(line.product_id).comments.add(obj("type", type, "nickname", display(u), "content", str(r, "content"),
					"created_at", now(), "anoymous", anon, "avatar", anon ? null : u.avatar));
			if (o.product_items.get(0).product_items.stream().allMatch(l -> l.commented)) status(o, 4);
			return ok();
		}
		// moments, uploads and follows
		if (is(r, "GET", "moments")) {
			List<JsonObject> l = new ArrayList<>();
			for (int i = moments.size() - 1; i >= 0; i--) l.add(moment(moments.get(i), me(r), dbl(r.q.get("latitude")), dbl(r.q.get("longtitude"))));
			return page(l, r.q.get("page"), 10);
		}
		if (is(r, "GET", "moments/*")) {
			Moment m = find(moments, x -> eq(x.id, r.s(1)));
			return m == null ? json(404, err("404", "动态不存在")) : put(moment(m, me(r), Double.NaN, 0), "replies", m.replies);
		}
		if (is(r, "POST", "moments")) {
			User u = soft(r);
			String content = blank(r.p("content")), imgs = blank(r.p("images"));
			List<String> images;
			try {
				images = imgs == null ? null : GSON.fromJson(imgs, new TypeToken<List<String>>() {}.getType());
			} catch (JsonParseException e) {
				return err("2", "图片格式错误");
			}
			if (images != null && images.isEmpty()) images = null;
			if (content == null && images == null) return err("1", "内容不能为空");
			Moment m = new Moment();
			m.id = next("moment");
			m.user_id = u.id;
			m.content = content;
			m.images = images;
			m.latitude = Double.isNaN(dbl(r.p("latitude"))) ? "0" : r.p("latitude").trim();
			m.longtitude = Double.isNaN(dbl(r.p("longtitude"))) ? "0" : r.p("longtitude").trim();
			m.created_at = m.updated_at = now();
			moments.add(m);
			return ok();
		}
		if (is(r, "POST", "moments/*/momentLikes") || is(r, "DELETE", "moments/*/momentLikes")) {
			User u = soft(r);
			Moment m = find(moments, x -> eq(x.id, r.s(1)));
			boolean like = r.method.equals("POST");
			if (m == null) return err("404", "动态不存在");
			return (like ? m.likes.add(u.id) : m.likes.remove(u.id)) ? ok() : err("1", like ? "已经赞过了" : "还没有赞过");
		}
		if (is(r, "POST", "moments/*/momentReplies")) {
			User u = soft(r);
			Moment m = find(moments, x -> eq(x.id, r.s(1)));
			if (m == null) return err("404", "动态不存在");
			if (str(r, "content").trim().isEmpty()) return err("1", "评论内容不能为空");
			m.updated_at = now();
			m.replies.add(obj("id", next("reply"), "created_at", m.updated_at, "updated_at", m.updated_at, "user_avatar", u.avatar,
					"content", r.p("content"), "user_nickname", display(u)));
			return ok();
		}
		if (is(r, "POST", "upload/image/resources")) {
			soft(r);
			Upload f = r.files.get("image");
			return f == null || f.data.length == 0 ? err("1", "请选择要上传的文件") : ok("upload_url", store(f));
		}
		if (is(r, "GET", "friendlist") || is(r, "GET", "userfriend")) {
			User u = must(r);
			boolean fans = r.s(0).equals("friendlist");
			List<JsonObject> l = new ArrayList<>();
			for (Follow f : follows) {
				if ((fans ? f.friend_id : f.user_id) == u.id) l.add(put(tree(users.get(fans ? f.user_id : f.friend_id)), "id", f.id,
						"user_id", f.user_id, "friend_id", f.friend_id, "status", follow(f.friend_id, f.user_id) != null ? 1 : 0));
			}
			return l;
		}
		if (is(r, "POST", "savefriend/*/*")) {
			User u = must(r), t = users.get(num(r.s(1)));
			Follow f = t == null ? null : follow(u.id, t.id);
			if (t == null) return json(404, err("404", "用户不存在"));
			if (t == u || !r.s(2).matches("[01]")) return json(400, err("1", "不能关注自己"));
			if (r.s(2).equals("0")) follows.remove(f);
			if (r.s(2).equals("1") && f == null) {
				f = new Follow();
				f.id = next("follow");
				f.user_id = u.id;
				f.friend_id = t.id;
				f.created_at = now();
				follows.add(f);
			}
			return ok();
		}
		// meetings
		if (is(r, "GET", "meeting_categories")) return obj("categories", seed.meeting_categories);
		if (is(r, "POST", "meetings")) return publish(r, soft(r));
		if (is(r, "GET", "published_meetings") || is(r, "GET", "meetings")) {
			User u = r.s(0).equals("meetings") ? null : must(r);
			List<JsonObject> l = new ArrayList<>();
			for (int i = meetings.size() - 1; i >= 0; i--) {
				Meeting m = meetings.get(i);
				User p = users.get(m.published_user_id);
				if (u == null || p == u) l.add(obj("id", m.id, "name", m.name, "time", m.time, "cover", m.cover, "introduction",
						m.introduction, "published_user_id", m.published_user_id, "publisher_identifier", m.publisher_identifier,
						"experience", p.experience, "online_number", m.online_number, "status", m.status, "price", m.price, "group_no", m.group_no));
			}
			return u == null ? page(l, r.q.get("page"), 10) : l;
		}
		Meeting m = r.seg.size() > 1 && r.s(0).startsWith("meeting") ? find(meetings, x -> eq(x.id, r.s(1))) : null;
		if (is(r, "GET", "meetings/*")) return m == null ? json(404, err("404", "直播不存在")) : detail(m, must(r));
		if (is(r, "POST", "meetings/*/leaving")) {
			if (m == null) return err("404", "直播不存在");
			m.members.remove(m.published_user_id);
			return ok();
		}
		if (is(r, "GET", "meetings/*/getuserMeeting")) {
			if (m == null) return json(404, err("404", "直播不存在"));
			JsonArray a = new JsonArray();
			for (int id : m.members) {
				User x = users.get(id);
				String[] t = x.third == null ? new String[]{"0", null} : x.third.split(":", 2);
				a.add(obj("mobile", x.mobile, "nickname", x.third == null ? x.nickname : display(x), "type", num(t[0]), "avatar", x.avatar, "thirdid", t[1]));
			}
			return a;
		}
		if (r.seg.size() > 2 && r.s(0).equals("meetings")) return meetingAction(r, soft(r), m);
		if (is(r, "GET", "meetings_newitem/*/*/*")) {
			User u = soft(r);
			double price = dbl(r.s(3));
			if (m == null || m.published_user_id != u.id) return err("404", "直播不存在");
			if (!(price > 0) || r.s(2).trim().isEmpty()) return err("1", "商品名称或价格错误");
			Product p = m.productid == 0 ? null : product(m.productid);
			if (p == null) {
				p = new Product();
				p.id = next("product");
				p.meeting = m.id;
				p.stock_num = 9999;
				p.created_at = now();
				seed.products.add(p);
			}
			p.name = p.title = r.s(2);
			p.shareintro = p.introduction = m.introduction;
			p.thumbnail = m.cover;
			p.images = m.cover == null ? new ArrayList<>() : Collections.singletonList(m.cover);
			p.price = p.market_price = m.price = price;
			p.updated_at = now();
			m.productid = p.id;
			return ok("item", obj("id", p.id, "price", p.price));
		}
		if (is(r, "GET", "meetings_finditem/*")) {
			soft(r);
			if (m == null) return err("404", "直播不存在");
			if (m.productid == 0) return put(err("1", "该直播没有商品"), "itemid", new JsonArray());
			return ok("itemid", Collections.singletonList(obj("id", m.productid, "price", product(m.productid).price)));
		}
		if (is(r, "GET", "meetings_findorder/*/*")) {
			soft(r);
			if (m == null) return err("404", "直播不存在");
			long n = orders.stream().filter(o -> eq(o.uid, r.s(2)) && o.status >= 1 && o.status <= 4
					&& o.product_items.get(0).product_items.stream().anyMatch(l -> l.product_id == m.productid && m.productid != 0)).count();
			return ok("ordercount", Collections.singletonList(obj("count", n)));
		}
		if (is(r, "GET", "meeting_messages/*") || is(r, "POST", "meeting_messages/*")) {
			User u = r.method.equals("POST") ? must(r) : null;
			if (m == null) return json(404, err("404", "直播不存在"));
			if (u != null && str(r, "content").trim().isEmpty()) return err("1", "评论内容不能为空");
			if (u != null && m.status == 2) return err("2", "直播已结束");
			if (u != null) m.msgs.add(obj("id", next("message"), "created_at", now(), "nickname", display(u), "content", r.p("content"), "published_user_id", u.id));
			List<JsonObject> l = new ArrayList<>(m.msgs);
			Collections.reverse(l);
			return l;
		}
		if (is(r, "GET", "get_live_code")) {
			User u = me(r);
			Meeting lm = find(meetings, x -> eq(x.id, str(r, "room_num")));
			if (lm == null || u == null || lm.published_user_id != u.id) return obj("erro", "1", "errmsg", "直播不存在或无权限", "live_code", "");
			String code = "live_" + lm.id + "_" + md5(str(r, "username") + "|" + str(r, "datatype")).substring(0, 8);
			liveCodes.put(code, lm.id);
			return obj("erro", "0", "errmsg", "", "live_code", code);
		}
		if (is(r, "GET", "getpushurl")) {
			soft(r);
			String code = str(r, "livecode");
			return liveCodes.containsKey(code) ? err("0", "rtmp://127.0.0.1:1935/live/" + code) : err("1", "直播码无效");
		}
		// market prices
		if (is(r, "GET", "province/*")) {
			String[] ll = (r.s(1) + ",x").split(",");
			return seed.regions.stream().min(Comparator.comparingDouble(g -> {
				double d = dist(dbl(ll[0]), dbl(ll[1]), g.lat, g.lng);
				return Double.isNaN(d) ? 0 : d;
			})).get().name;
		}
		if (is(r, "GET", "cities")) {
			String kw = str(r, "keyword").trim();
			List<JsonObject> l = new ArrayList<>(), all = new ArrayList<>();
			for (Region g : seed.regions) {
				JsonObject o = obj("prv_id", g.prv_id, "eud_str", g.name);
				all.add(o);
				if (!kw.isEmpty() && (g.name.contains(kw) || kw.contains(g.name))) l.add(o);
			}
			return l.isEmpty() ? all : l;
		}
		if (is(r, "GET", "markets")) {
			String kw = str(r, "keyword").trim(), prv = str(r, "prv_id").trim();
			return seed.regions.stream().filter(g -> prv.isEmpty() || prv.equals(g.prv_id)).flatMap(g -> g.markets.stream())
					.map(mk -> mk.name).filter(n -> n.contains(kw)).collect(Collectors.toList());
		}
		if (is(r, "GET", "top_varieties")) return seed.varieties.stream().map(v -> obj("smalltype", v.smalltype, "typename", v.typename)).collect(Collectors.toList());
		if (is(r, "GET", "sub_varieties/*")) {
			Variety v = find(seed.varieties, x -> eq(x.smalltype, r.s(1)));
			return v == null ? new JsonArray() : v.items;
		}
		if (is(r, "GET", "price_info")) {
			String city = str(r, "city").trim(), variety = str(r, "variety").trim(), market = str(r, "market").trim(), by = str(r, "order_by");
			LocalDate from = date(r.q.get("start_date")), to = date(r.q.get("end_date"));
			List<Quote> l = new ArrayList<>();
			for (Quote q : quotes) {
				LocalDate d = LocalDate.parse(q.curdate);
				if ((city.isEmpty() || q.location.contains(city) || city.contains(q.location)) && q.itemname.contains(variety)
						&& q.marketname.contains(market) && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))) l.add(q);
			}
			Comparator<Quote> cmp = Comparator.comparingDouble(q -> by.equals("price") ? q.price : q.upordown_value);
			l.sort(by.matches("price|upordown_value") ? "asc".equals(r.q.get("direction")) ? cmp : cmp.reversed()
					: Comparator.comparing((Quote q) -> q.curdate).reversed().thenComparingInt(q -> q.myid));
			return page(l, r.q.get("page"), 10);
		}
		if (is(r, "GET", "news")) {
			int per = 10, p = Math.max(1, num(r.q.get("page"))), n = seed.news.size(), last = Math.max(1, (n + per - 1) / per);
			List<JsonElement> all = new ArrayList<>();
			seed.news.forEach(all::add);
			JsonArray data = page(all, String.valueOf(p), per);
			int first = data.size() == 0 ? 0 : (p - 1) * per + 1;
			return obj("err_code", 0, "err_msg", "", "data", obj("current_page", p, "from", first, "last_page", last, "data", data,
					"next_page", p < last ? p + 1 : 0, "next_page_url", p < last ? base + "api/news?page=" + (p + 1) : null, "per_page", per,
					"prev_page_url", p > 1 ? base + "api/news?page=" + (p - 1) : null, "to", first == 0 ? 0 : first + data.size() - 1,
					"total", String.valueOf(n)));
		}
		return json(404, err("404", "not found"));
	}

	Object meetingAction(Req r, User u, Meeting m) {
		String act = r.s(r.seg.size() - 1), key = r.method + " " + r.seg.size() + " " + act;
		boolean owner = m != null && m.published_user_id == u.id;
		if (m == null) return err("404", "直播不存在");
		if (key.matches("PATCH 3 (likes|collections)")) {
			Set<Integer> set = act.equals("likes") ? m.likes : m.collects;
			if (!set.remove(u.id)) set.add(u.id);
			m.like_number = m.likes.size();
			m.collect_number = m.collects.size();
			return ok();
		}
		if (key.matches("POST 3 (startings|finishments)|POST 4 (updatelive|updatevideo|meetingifreplay)") && !owner && !(act.equals("meetingifreplay") && u.iftest == 2)) {
			return err("403", "没有权限");
		}
		switch (key) {
			case "POST 3 shares":
				m.share_number++;
				return ok();
			case "POST 3 startings":
				if (m.status == 2) return err("2", "直播已结束");
				m.status = 1;
				m.members.add(u.id);
				break;
			case "POST 3 participations":
				if (m.status != 1) return err("2", "直播未开始或已结束");
				m.members.add(u.id);
				break;
			case "POST 3 participations_leave":
				m.members.remove(u.id);
				break;
			case "POST 3 finishments":
				// The video cloud records a live meeting and gives the backend its replay address.
				if (m.status == 1 && m.video_url == null) m.video_url = base + "files/record_" + m.id + ".mp4";
				m.status = 2;
				m.members.clear();
				break;
			case "POST 4 meetingifreplay":
				if (!r.s(2).matches("[01]")) return err("1", "参数错误");
				m.ifreplay = num(r.s(2));
				break;
			case "POST 4 updatelive":
				if (!r.s(2).matches("[A-Za-z0-9_-]+")) return err("1", "直播码错误");
				m.live_url = r.s(2);
				break;
			case "POST 4 updatevideo":
				m.video_url = r.s(2);
				break;
			default:
				return json(404, err("404", "not found"));
		}
		m.online_number = (int) m.members.stream().filter(id -> id != m.published_user_id).count();
		m.updated_at = now();
		return ok();
	}

	Object publish(Req r, User u) {
		String name = blank(r.p("name")), time = blank(r.p("time")), cat = str(r, "category_id");
		double price = str(r, "price").trim().isEmpty() ? 0 : dbl(r.p("price"));
		if (name == null || time == null) return err("1", "请填写直播名称和时间");
		if (!(price >= 0)) return err("2", "价格格式错误");
		if (find(seed.meeting_categories, c -> c.getAsJsonObject().get("id").getAsString().equals(cat)) == null) return err("3", "直播类目不存在");
		Meeting m = new Meeting();
		m.id = next("meeting");
		m.name = name;
		m.time = time;
		m.introduction = str(r, "introduction");
		m.cover = blank(r.p("cover"));
		m.published_user_id = u.id;
		m.publisher_identifier = u.mobile != null ? u.mobile : String.valueOf(u.id);
		m.publisher_mobile = u.mobile;
		m.price = price;
		m.userlevel = num(r.p("userlevel"));
		m.ifrtmp = "1".equals(r.p("ifrtmp")) ? 1 : 0;
		TreeMap<Integer, String> acc = new TreeMap<>();
		for (Map.Entry<String, String> e : r.f.entrySet()) {
			Matcher mt = Pattern.compile("accessories\\[(\\d+)]").matcher(e.getKey());
			if (mt.matches() && blank(e.getValue()) != null) acc.put(Integer.valueOf(mt.group(1)), e.getValue());
		}
		m.accessories = acc.isEmpty() ? null : new ArrayList<>(acc.values());
		m.group_no = str(r, "group_no");
		m.category_code = cat;
		m.latitude = Double.isNaN(dbl(r.p("latitude"))) ? 0 : dbl(r.p("latitude"));
		m.longtitude = Double.isNaN(dbl(r.p("longtitude"))) ? 0 : dbl(r.p("longtitude"));
		m.created_at = m.updated_at = now();
		meetings.add(m);
		return ok("meeting", detail(m, u));
	}

	JsonObject detail(Meeting m, User viewer) {
		User p = users.get(m.published_user_id);
		return put(tree(m), "avatar", p.avatar, "nickname", display(p), "liked", m.likes.contains(viewer.id), "collected", m.collects.contains(viewer.id));
	}

	Object saveAddress(Req r, User u) {
		Address old = r.method.equals("PUT") ? address(u, r.s(1)) : null;
		if (r.method.equals("PUT") && old == null) return err("1", "地址不存在");
		Address a = old == null ? new Address() : GSON.fromJson(GSON.toJson(old), Address.class);
		String[] v = {a.receiver_name, a.mobile, a.province, a.city, a.region, a.detailed_address};
		String[] k = {"receiver_name", "mobile", "province", "city", "region", "detailed_address"};
		for (int i = 0; i < k.length; i++) {
			v[i] = r.p(k[i]) != null ? r.p(k[i]).trim() : v[i];
			if (v[i] == null || v[i].isEmpty()) return err("2", "请填写完整的收货信息");
		}
		a.receiver_name = v[0];
		a.mobile = v[1];
		a.province = v[2];
		a.city = v[3];
		a.region = v[4];
		a.detailed_address = v[5];
		a.full_address = a.province + (a.city.equals(a.province) ? "" : a.city) + a.region + a.detailed_address;
		a.is_default = r.p("is_default") == null ? a.is_default : str(r, "is_default").matches("1|true");
		a.updated_at = now();
		a.uid = u.id;
		if (old == null) {
			a.id = next("address");
			a.created_at = a.updated_at;
			addresses.add(a);
		} else {
			addresses.set(addresses.indexOf(old), a);
		}
		if (a.is_default) for (Address x : addrs(u)) x.is_default = x == a;
		fixDefault(u);
		return ok();
	}

	void fixDefault(User u) {
		List<Address> l = addrs(u);
		if (!l.isEmpty() && l.stream().noneMatch(x -> x.is_default)) l.get(0).is_default = true;
	}

	List<Address> addrs(User u) {
		List<Address> l = new ArrayList<>();
		for (int i = addresses.size() - 1; i >= 0; i--) if (addresses.get(i).uid == u.id) l.add(addresses.get(i));
		return l;
	}

	Address address(User u, String id) {
		return find(addresses, a -> a.uid == u.id && eq(a.id, id));
	}

	JsonObject checkOrder(User u, Req r, List<Group> gs) {
		if (!str(r, "payed_way").matches("[012]")) return err("3", "支付方式错误");
		for (Group g : gs) for (Line l : g.product_items) if (l.number > product(l.product_id).stock_num) return err("4", l.product_name + "库存不足");
		return address(u, r.p("address_id")) == null ? err("5", "请选择收货地址") : null;
	}

	Order makeOrder(User u, Group g, Req r, String payNo) {
		Address a = address(u, r.p("address_id"));
		Order o = new Order();
		o.id = next("order");
		o.uid = u.id;
		o.order_no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", o.id);
		o.pay_order_no = payNo;
		o.payed_way = num(r.p("payed_way"));
		o.distribute_way = num(r.p("distribute_way"));
		status(o, o.payed_way == 2 ? 1 : 0);
		o.created_at = o.updated_at;
		o.receiver_name = a != null ? a.receiver_name : display(u);
		o.receiver_mobile = a != null ? a.mobile : u.mobile;
		o.full_address = a != null ? a.full_address : "";
		o.shop_id = g.shop_id;
		o.shop_name = g.shop_name;
		o.frait = g.shop_frait;
		o.product_items.add(g);
		o.product_item_number = g.product_items.size();
		double sum = o.frait;
		for (Line l : g.product_items) {
			o.product_number += l.number;
			sum += l.price * l.number;
			product(l.product_id).stock_num -= l.number;
		}
		o.total_price = round2(sum);
		orders.add(o);
		return o;
	}

	void status(Order o, int s) {
		o.status = s;
		o.status_text = STATUS[Math.min(s, 5)];
		o.updated_at = now();
	}

	String payNo() {
		return "P" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", next("pay"));
	}

	List<Order> myOrders(User u) {
		List<Order> l = new ArrayList<>();
		for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).uid == u.id) l.add(orders.get(i));
		return l;
	}

	Order order(User u, String id) {
		return find(orders, o -> o.uid == u.id && eq(o.id, id));
	}

	LinkedHashMap<Integer, Integer> cart(User u) {
		return carts.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
	}

	JsonObject cartJson(Map<Integer, Integer> c, Set<Integer> only) {
		return obj("product_items", groups(c, only));
	}

	List<Group> groups(Map<Integer, Integer> c, Set<Integer> only) {
		LinkedHashMap<Integer, Group> by = new LinkedHashMap<>();
		for (Map.Entry<Integer, Integer> e : c.entrySet()) {
			Group g = group(product(e.getKey()), e.getValue());
			if (only != null && !only.contains(e.getKey())) continue;
			if (by.containsKey(g.shop_id)) by.get(g.shop_id).product_items.addAll(g.product_items);
			else by.put(g.shop_id, g);
		}
		return new ArrayList<>(by.values());
	}

	Group group(Product p, int n) {
		Group g = new Group();
		Shop s = shop(p.shopid);
		Meeting m = find(meetings, x -> x.id == p.meeting);
		g.shop_id = p.shopid;
		g.shop_name = s != null ? s.name : m != null ? display(users.get(m.published_user_id)) + "的直播" : null;
		g.shop_frait = s != null ? s.frait : 0;
		Line l = new Line();
		l.product_id = p.id;
		l.product_name = p.name;
		l.thumbnail = p.thumbnail;
		l.price = price(p);
		l.number = n;
		g.product_items.add(l);
		return g;
	}

	static Set<Integer> ids(String s) {
		Set<Integer> ids = new LinkedHashSet<>();
		Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
		while (m.find()) ids.add(Integer.valueOf(m.group()));
		return ids;
	}

	JsonObject item(Product p) {
		return obj("id", p.id, "name", p.name, "price", p.price, "thumbnail", p.thumbnail,
				"is_on_discount", onDiscount(p), "discount", p.discount, "discount_ended_at", p.discount_ended_at);
	}

	boolean onDiscount(Product p) {
		try {
			return p.is_on_discount && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.discount_ended_at).after(new Date());
		} catch (Exception e) {
			return false;
		}
	}

	int discount(Product p) {
		return onDiscount(p) ? p.discount : 100;
	}

	double price(Product p) {
		return round2(p.price * discount(p) / 100.0);
	}

	Product product(Object id) {
		return find(seed.products, p -> eq(p.id, id));
	}

	Shop shop(int id) {
		return find(seed.shops, s -> s.id == id);
	}

	JsonObject moment(Moment m, User viewer, double lat, double lng) {
		User a = users.get(m.user_id);
		double d = dist(lat, lng, dbl(m.latitude), dbl(m.longtitude));
		return put(tree(m), "user_nickname", display(a), "user_avatar", a.avatar, "like_count", m.likes.size(), "reply_count", m.replies.size(),
				"liked", viewer != null && m.likes.contains(viewer.id), "distance", String.valueOf(Double.isNaN(d) ? 0 : Math.round(d)));
	}

	Follow follow(int from, int to) {
		return find(follows, f -> f.user_id == from && f.friend_id == to);
	}

	User newUser() {
		User u = new User();
		u.id = next("user");
		u.created_at = u.updated_at = now();
		users.put(u.id, u);
		return u;
	}

	boolean codeOk(String mobile, String code) {
		return !code.isEmpty() && code.equals(codes.get(mobile));
	}

	JsonObject token(User u) {
		String t = hex(16);
		tokens.put(t, u.id);
		return ok("token", t);
	}

	User me(Req r) {
		return r.token == null || !tokens.containsKey(r.token) ? null : users.get(tokens.get(r.token));
	}

	User must(Req r) {
		if (me(r) == null) throw json(401, err("401", "未登录或登录已过期"));
		return me(r);
	}

	User soft(Req r) {
		if (me(r) == null) throw json(200, err("401", "请先登录"));
		return me(r);
	}

	static String display(User u) {
		if (u.nickname != null || u.username != null) return u.nickname != null ? u.nickname : u.username;
		return u.mobile != null && u.mobile.length() >= 4 ? "ng" + u.mobile.substring(u.mobile.length() - 4) : "农歌用户" + u.id;
	}

	String store(Upload f) {
		String name = "up/" + next("file") + "_" + f.name.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(name, f);
		return base + "files/" + name;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	int next(String kind) {
		return seq.merge(kind, 1, Integer::sum);
	}

	static <T> T find(Iterable<T> l, Predicate<T> p) {
		for (T x : l) if (p.test(x)) return x;
		return null;
	}

	static boolean eq(int id, Object s) {
		return String.valueOf(id).equals(String.valueOf(s));
	}

	static boolean is(Req r, String method, String pat) {
		String[] p = pat.split("/");
		if (!r.method.equals(method) || p.length != r.seg.size()) return false;
		for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(r.s(i))) return false;
		return true;
	}

	static JsonArray page(List<?> all, String page, int size) {
		int from = (Math.max(1, num(page)) - 1) * size;
		JsonArray a = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + size); i++) a.add(GSON.toJsonTree(all.get(i)));
		return a;
	}

	static String str(Req r, String k) {
		return r.p(k) == null ? "" : r.p(k);
	}

	static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	static String gender(String g) {
		return "male".equals(g) || "female".equals(g) ? g : null;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static LocalDate date(String s) {
		try {
			String[] p = s.trim().split("-");
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, a)));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JsonObject tree(Object o) {
		return GSON.toJsonTree(o).getAsJsonObject();
	}

	static JsonObject put(JsonObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	static JsonObject obj(Object... kv) {
		return put(new JsonObject(), kv);
	}

	static JsonObject ok(Object... kv) {
		return put(err("0", ""), kv);
	}

	static JsonObject err(String code, String msg) {
		return obj("errcode", code, "errmsg", msg);
	}

	static Res json(int code, JsonElement e) {
		return new Res(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
	}
}
