// Stand-in for the app's server (stubs/server): a small HTTP server on 127.0.0.1 answering every path the app's task/ classes call.
package com.talrivio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static com.talrivio.server.Catalog.str;

/**
 * Replies are {"code":0,"msg":..,"data":..} ("end": 1 on the last page of a paged list) or a
 * non-zero code with its msg: 900 a missing or unknown token, under 2000 a message for the user,
 * 2001 a position no live area covers. Users, tokens, captchas, addresses, vouchers, orders and
 * feedback live in memory.
 */
public class StubServer {

	static final int PAGE_SIZE = 5;
	static final String VOICE_CALLER = "4008001234";

	private final HttpServer server;
	private final Catalog catalog = new Catalog();
	private final Orders orders = new Orders(catalog);
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> tokens = new HashMap<>();
	/** mobile to code; a login takes the code away. */
	private final Map<String, String> captchas = new HashMap<>();
	private final Map<String, String> lastCaptcha = new HashMap<>();
	private final Map<String, Map<String, String>> devices = new HashMap<>();
	private final List<JsonObject> feedback = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextUid = 10001;
	private int nextAddressId = 501;

	interface Route {
		JsonElement answer(Req r);
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class User {
		String uid, mobile, lastAddressId;
		long balanceCents;
		final List<JsonObject> addresses = new ArrayList<>();
		final List<JsonObject> vouchers = new ArrayList<>();
		final List<JsonObject> orders = new ArrayList<>();

		JsonObject address(String id) {
			return addresses.stream().filter(a -> str(a, "address_id").equals(id)).findFirst()
					.orElseThrow(() -> new Fail(1003, "收货地址不存在"));
		}

		/** The address of the last order while it is kept, else the first, else null. */
		JsonElement defaultAddress() {
			JsonObject a = addresses.stream().filter(x -> str(x, "address_id").equals(lastAddressId)).findFirst()
					.orElse(addresses.isEmpty() ? null : addresses.get(0));
			return a == null ? JsonNull.INSTANCE : a.deepCopy();
		}
	}

	/** A request's query and form parameters; the first non-empty value of a name wins. */
	class Req {
		final Map<String, String> params = new HashMap<>();
		Integer end;

		Req(HttpExchange ex) throws IOException {
			parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
		}

		private void parse(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
				if (!k.isEmpty() && p(k).isEmpty()) {
					params.put(k, v);
				}
			}
		}

		String p(String name) {
			return params.getOrDefault(name, "");
		}

		String need(String name, String msg) {
			if (p(name).trim().isEmpty()) {
				throw new Fail(1001, msg);
			}
			return p(name);
		}

		/** The user of the token, or code 900. */
		User user() {
			User u = tokens.get(p("token"));
			if (u == null) {
				throw new Fail(900, "请先登录");
			}
			return u;
		}

		/** A ReceiverAddress from the request's address fields. */
		JsonObject address(String id) {
			String msg = "请填写完整收货信息";
			JsonObject a = obj("address_id", id, "live_area_id", p("live_area_id"), "address", need("address", msg),
					"true_name", need("true_name", msg), "mob_phone", need("mob_phone", msg),
					"live_area_name", need("live_area_name", msg));
			if (!p("live_area_id").isEmpty() && !catalog.areas.containsKey(p("live_area_id"))) {
				throw new Fail(1001, "小区不存在");
			}
			return a;
		}

		/** Page p (from 1) of the list; sets end. */
		JsonArray page(List<JsonObject> all) {
			int page;
			try {
				page = Math.max(1, Integer.parseInt(p("p")));
			} catch (NumberFormatException e) {
				page = 1;
			}
			int from = Math.min(all.size(), (page - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
			end = to >= all.size() ? 1 : 0;
			return Catalog.copies(all.subList(from, to));
		}

		/** The region of region_id, or of live_area_id when region_id is empty. */
		JsonObject region() {
			JsonObject region = catalog.region(p("region_id"), p("live_area_id"));
			if (region == null) {
				throw new Fail(1003, "该区域暂未开通服务");
			}
			return region;
		}

		JsonObject shop() {
			JsonObject shop = catalog.shops.get(p("store_id"));
			if (shop == null) {
				throw new Fail(1003, "店铺不存在");
			}
			return shop;
		}
	}

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		// user
		post("user/device", r -> {
			devices.put(r.p("device_id"), r.params);
			return new JsonObject();
		});
		post("user/captcha", this::captcha);
		post("user/login", this::login);
		post("user/refresh_token", r -> issueToken(r.user()));
		post("user/logout", r -> {
			tokens.remove(r.p("token"));
			return new JsonObject();
		});
		get("user/me", r -> obj("uid", r.user().uid, "avatar", "", "realname", "", "mobile", r.user().mobile));
		get("user/order_list", r -> {
			List<JsonObject> list = new ArrayList<>();
			r.user().orders.forEach(d -> list.add(Orders.listItem(d)));
			return r.page(list);
		});
		get("user/voucher_list", r -> {
			r.user().vouchers.forEach(Orders::refreshVoucher);
			return r.page(r.user().vouchers);
		});
		// addresses
		get("user/receiver_addresses", r -> Catalog.copies(r.user().addresses));
		post("address/add", r -> {
			User u = r.user();
			JsonObject a = r.address(String.valueOf(nextAddressId++));
			u.addresses.add(a);
			return obj("address_id", str(a, "address_id"));
		});
		post("address/modify", r -> {
			User u = r.user();
			String id = r.need("address_id", "收货地址不存在");
			u.addresses.set(u.addresses.indexOf(u.address(id)), r.address(id));
			return obj("address_id", id);
		});
		post("address/del", r -> {
			User u = r.user();
			String id = r.need("address_id", "收货地址不存在");
			u.addresses.remove(u.address(id));
			return obj("address_id", id);
		});
		// places
		get("district/city_list", r -> Catalog.copies(new ArrayList<>(catalog.cities.values())));
		get("search/live_area_list", r -> catalog.findLiveAreas(r.p("name"), r.p("city_id"), ""));
		get("suggest/live_area_list", r -> r.p("name").trim().isEmpty() ? new JsonArray()
				: catalog.findLiveAreas(r.p("name").trim(), "", r.p("region_id")));
		get("location/live_area", r -> {
			JsonObject area;
			try {
				area = catalog.nearestLiveArea(Double.parseDouble(r.p("longitude")), Double.parseDouble(r.p("latitude")));
			} catch (NumberFormatException e) {
				throw new Fail(1001, "位置信息有误");
			}
			if (area == null) {
				throw new Fail(2001, "您所在的小区暂未开通服务");
			}
			return area;
		});
		// home
		get("recommend/index", r -> obj("banner_list", catalog.banners(r.region()),
				"category_list", catalog.shopClasses(r.region()),
				"store_list", catalog.shopInfos(catalog.shopsIn(r.region())),
				"goods_list", catalog.suggestedGoods(r.region())));
		get("recommend/banner_list", r -> obj("banner_list", catalog.banners(r.region())));
		get("recommend/store_list", r -> obj("store_list", catalog.shopInfos(catalog.shopsIn(r.region()))));
		get("recommend/store_class_list", r -> catalog.shopClasses(r.region()));
		get("recommend/goods_list", r -> catalog.suggestedGoods(r.region()));
		// goods
		get("goods/store_goods_list", r -> withClasses(r, r.shop(), catalog.goodsOfFirstClass(r.shop())));
		get("goods/class_goods_list", r -> {
			JsonObject shop = r.shop(), top = Catalog.topClass(shop, r.p("stc_id"));
			if (top == null && !r.p("stc_id").isEmpty()) {
				throw new Fail(1003, "分类不存在");
			}
			// the goods of the whole top-level class holding stc_id, with the class tree when asked
			return "1".equals(r.p("need_class")) ? withClasses(r, shop, catalog.goodsOfClass(shop, str(top, "stc_id")))
					: obj("goods_list", catalog.goodsOfClass(shop, str(top, "stc_id")));
		});
		get("goods/category_goods_list", r -> {
			String name = r.need("name", "分类不存在");
			List<JsonObject> shops = new ArrayList<>();
			JsonObject cur = null;
			for (JsonObject s : catalog.shopsIn(r.region())) {
				if (str(s, "category").equals(name)) {
					shops.add(s);
					cur = cur == null || str(s, "store_id").equals(r.p("store_id")) ? s : cur;
				}
			}
			if (cur == null) {
				throw new Fail(1003, "附近暂无该类店铺");
			}
			JsonObject curStore = catalog.shopInfo(cur);
			curStore.add("class_list", cur.get("class_list").deepCopy());
			return obj("goods_list", catalog.goodsOfFirstClass(cur), "cur_store", curStore,
					"store_list", catalog.shopInfos(shops));
		});
		get("goods/goods_list_by_ids", r -> {
			JsonArray list = new JsonArray();
			for (String id : r.p("goods_ids").split(",")) {
				if (catalog.goods.containsKey(id)) {
					list.add(catalog.goods.get(id).deepCopy());
				}
			}
			return obj("goods_list", list);
		});
		get("search/goods_list", r -> {
			String keyword = r.need("keyword", "请输入要搜索的商品");
			List<JsonObject> shops = new ArrayList<>();
			if (!r.p("store_id").isEmpty()) {
				shops.add(r.shop());
			} else {
				shops = catalog.shopsIn(r.p("region_id").isEmpty() && r.p("live_area_id").isEmpty() ? null : r.region());
			}
			return obj("goods_list", r.page(catalog.searchGoods(keyword.trim(), shops)));
		});
		// orders
		post("order/prepare_order", r -> orders.prepare(r.user(), r.p("store_id"), r.p("goods_list")));
		post("order/do_order", r -> orders.place(r.user(), r));
		get("order/detail", r -> Orders.find(r.user(), r.need("order_sn", "订单不存在")).deepCopy());
		post("order/evaluate", r -> Orders.evaluate(r.user(), r));
		post("order/pay", r -> Orders.pay(r.user(), r));
		post("feedback/submit", r -> {
			String content = r.need("content", "请输入反馈内容");
			User u = tokens.get(r.p("token"));
			feedback.add(obj("content", content, "uid", u == null ? "" : u.uid, "device_id", r.p("device_id"),
					"time", LocalDateTime.now().toString()));
			return new JsonObject();
		});
	}

	private JsonObject withClasses(Req r, JsonObject shop, JsonArray goods) {
		JsonObject data = obj("store_goods_class_list", shop.get("class_list").deepCopy(), "goods_list", goods);
		if ("1".equals(r.p("need_store"))) {
			data.add("store", catalog.shopInfo(shop));
		}
		return data;
	}

	private void get(String path, Route route) {
		routes.put("GET " + path, route);
	}

	private void post(String path, Route route) {
		routes.put("POST " + path, route);
	}

	private JsonElement captcha(Req r) {
		String mobile = r.p("mobile");
		String code = String.format("%04d", random.nextInt(10000));
		captchas.put(mobile, code);
		lastCaptcha.put(mobile, code);
		return obj("phone", "1".equals(r.p("is_voice")) ? VOICE_CALLER : mobile);
	}

	private JsonElement login(Req r) {
		String mobile = r.need("mobile", "请输入手机号");
		String code = r.need("captcha", "请输入验证码");
		if (!code.equals(captchas.get(mobile))) {
			throw new Fail(1002, "验证码错误");
		}
		captchas.remove(mobile);
		User u = users.get(mobile);
		if (u == null) {
			u = newUser(mobile);
			users.put(mobile, u);
		}
		return issueToken(u);
	}

	/** A new user gets one voucher of each seed kind. */
	private User newUser(String mobile) {
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.mobile = mobile;
		JsonElement balance = catalog.seed.getAsJsonObject("balances").get(mobile);
		u.balanceCents = balance == null ? 0 : Orders.cents(balance);
		for (JsonElement e : catalog.seed.getAsJsonArray("vouchers")) {
			JsonObject t = e.getAsJsonObject();
			String limit = str(t, "voucher_limit");
			u.vouchers.add(Orders.refreshVoucher(obj("voucher_id", u.uid + "-" + str(t, "key"),
					"voucher_title", str(t, "voucher_title"), "voucher_code", "TV" + u.uid + str(t, "key").toUpperCase(),
					"voucher_desc", "0".equals(limit) ? "无门槛使用" : "满" + limit + "元可用",
					"voucher_price", t.get("voucher_price").getAsFloat(), "voucher_limit", limit,
					"voucher_store_property", "1", "voucher_start_date", str(t, "voucher_start_date"),
					"voucher_end_date", str(t, "voucher_end_date"), "voucher_state", 1,
					"create_at", LocalDateTime.now().toLocalDate().toString())));
		}
		return u;
	}

	private JsonObject issueToken(User u) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			token.append(String.format("%02x", random.nextInt(256)));
		}
		tokens.put(token.toString(), u);
		return obj("token", token.toString(), "uid", u.uid);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Route route = routes.get(ex.getRequestMethod() + " " + path);
		int status = 200;
		JsonObject reply;
		try {
			if (route == null) {
				status = 404;
				throw new Fail(1004, "接口不存在");
			}
			Req r = new Req(ex);
			reply = obj("code", 0, "msg", "成功", "data", route.answer(r));
			if (r.end != null) {
				reply.addProperty("end", r.end);
			}
		} catch (Fail f) {
			reply = obj("code", f.code, "msg", f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			reply = obj("code", 2500, "msg", "服务器错误");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSON object from name, value pairs; values are JSON elements, numbers or strings. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	// ---------------------------------------------------------------- public API

	/** Starts a server on 127.0.0.1 at the port (0: any free port). */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.server.start();
		return s;
	}

	/** http://127.0.0.1:PORT/ - the value for GlobalConstants.BASE_URL. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The last captcha user/captcha issued for the mobile, or null. */
	public synchronized String captchaFor(String mobile) {
		return lastCaptcha.get(mobile);
	}

	/** The shop's and courier's side (no app path): moves an order on, 20, 25, 30, 40; answers the new state. */
	public synchronized int advanceOrder(String orderSn) {
		return orders.advance(orderSn);
	}

	/** The feedback texts received, oldest first. */
	public synchronized List<String> feedbackContents() {
		List<String> out = new ArrayList<>();
		feedback.forEach(f -> out.add(str(f, "content")));
		return out;
	}

	/** The last user/device report of the device id (its form parameters), or null. */
	public synchronized Map<String, String> device(String deviceId) {
		Map<String, String> d = devices.get(deviceId);
		return d == null ? null : new HashMap<>(d);
	}

	/** StubServer [port]: 0 or none picks a free port; prints the base URL and runs until killed. */
	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.baseUrl());
		System.out.flush();
	}
}
