// Stand-in for the app's server (stubs/server): pricing carts, placing, listing, showing and rating orders.
package com.talrivio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import static com.talrivio.server.Catalog.str;
import static com.talrivio.server.StubServer.obj;

/**
 * A cart (goods_list [{"goods_id":..,"num":..}] of one shop) is priced from the seed: goods, boxes
 * (ceil(box_num * num) a line at box_price), the shop's express_fee, and either its subs (best
 * full-cut tier, free shipping over an amount) or one voucher, never both, as SubmitOrderActivity
 * shows it: amount = goods + boxes + shipping - (voucher or subs).
 */
class Orders {

	static final String[] STATES = {"20", "待确认", "25", "已确认", "30", "配送中", "40", "已送达"};

	/** The app's WeChat id (as in WXPayEntryActivity) and the merchant that takes its payments. */
	static final String WX_APP_ID = "YOUR_WX_APP_ID", WX_PARTNER_ID = "1000000001";

	private final Catalog catalog;
	private final Map<String, JsonObject> bySn = new HashMap<>();
	private int seq;

	Orders(Catalog catalog) {
		this.catalog = catalog;
	}

	/** A priced cart; problem, when set, says why it cannot be ordered. */
	static class Quote {
		JsonObject shop;
		JsonArray goods = new JsonArray(), subs = new JsonArray();
		long goodsCents, boxCents, shipCents, subsCents;
		String problem;

		void problem(boolean when, String what) {
			problem = problem == null && when ? what : problem;
		}

		void sub(String name, long cents) {
			subs.add(obj("money", cents / 100.0, "name", name));
			subsCents += cents;
		}
	}

	static long cents(JsonElement yuan) {
		return new BigDecimal(yuan.getAsString()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	static String yuan(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	Quote quote(String storeId, String goodsList) {
		Quote q = new Quote();
		q.shop = catalog.shops.get(storeId);
		if (q.shop == null) {
			throw new StubServer.Fail(1003, "店铺不存在");
		}
		Map<String, Integer> nums = new LinkedHashMap<>();
		try {
			for (JsonElement e : JsonParser.parseString(goodsList).getAsJsonArray()) {
				nums.merge(str(e.getAsJsonObject(), "goods_id"), e.getAsJsonObject().get("num").getAsInt(), Integer::sum);
			}
		} catch (RuntimeException e) {
			throw new StubServer.Fail(1001, "商品列表有误");
		}
		if (nums.isEmpty()) {
			throw new StubServer.Fail(1001, "购物车是空的");
		}
		q.problem("3".equals(str(q.shop, "store_state")), "店铺休息中，暂不接单");
		Map<String, Integer> kinds = new HashMap<>();
		for (Map.Entry<String, Integer> line : nums.entrySet()) {
			JsonObject g = catalog.goods.get(line.getKey());
			int num = line.getValue();
			if (g == null || !storeId.equals(str(g, "store_id")) || num < 1) {
				throw new StubServer.Fail(1001, "商品已下架或数量有误");
			}
			g = g.deepCopy();
			g.addProperty("goods_num", num);
			q.goods.add(g);
			q.goodsCents += cents(g.get("goods_price")) * num;
			q.boxCents += (long) Math.ceil(g.get("box_num").getAsDouble() * num) * cents(g.get("box_price"));
			String name = str(g, "goods_name"), unit = str(g, "goods_unit");
			int storage = g.get("goods_storage").getAsInt(), min = g.get("goods_min_ordernum").getAsInt(),
					max = g.get("goods_max_ordernum").getAsInt();
			q.problem(num > storage, name + (storage == 0 ? "已售罄" : "库存不足"));
			q.problem(num < min, name + min + unit + "起售");
			q.problem(max > 0 && num > max, name + "每单限购" + max + unit);
			kinds.merge(str(g, "stc_id"), 1, Integer::sum);
		}
		// order_goods_limit: how many different goods of one class an order may hold
		kinds.forEach((stcId, n) -> {
			JsonObject top = Catalog.topClass(q.shop, stcId), c = top;
			for (JsonElement ch : top.getAsJsonArray("children")) {
				c = str(ch.getAsJsonObject(), "stc_id").equals(stcId) ? ch.getAsJsonObject() : c;
			}
			int limit = c.get("order_goods_limit").getAsInt();
			q.problem(limit > 0 && n > limit, str(c, "stc_name") + "每单限选" + limit + "种");
		});
		long minCents = q.shop.get("order_min_price").getAsLong() * 100;
		q.problem(q.goodsCents < minCents, "未满起送价¥" + yuan(minCents));
		q.shipCents = q.shop.get("express_fee").getAsLong() * 100;
		JsonArray best = null;
		for (JsonElement tier : q.shop.getAsJsonArray("full_cut")) {
			best = q.goodsCents >= tier.getAsJsonArray().get(0).getAsLong() * 100 ? tier.getAsJsonArray() : best;
		}
		if (best != null) {
			q.sub("满" + best.get(0) + "减" + best.get(1), best.get(1).getAsLong() * 100);
		}
		long freeOver = q.shop.get("free_shipping_over").getAsLong();
		if (freeOver > 0 && q.shipCents > 0 && q.goodsCents >= freeOver * 100) {
			q.sub("满" + freeOver + "免配送费", q.shipCents);
		}
		return q;
	}

	/** Sets voucher_state 2 on an unused voucher past its end date, and can_use from the state. */
	static JsonObject refreshVoucher(JsonObject v) {
		if (v.get("voucher_state").getAsInt() == 1 && LocalDate.parse(str(v, "voucher_end_date")).isBefore(LocalDate.now())) {
			v.addProperty("voucher_state", 2);
		}
		v.addProperty("can_use", v.get("voucher_state").getAsInt() == 1 ? "1" : "0");
		return v;
	}

	private static boolean usable(JsonObject v, Quote q) {
		return refreshVoucher(v).get("voucher_state").getAsInt() == 1 && cents(v.get("voucher_limit")) <= q.goodsCents;
	}

	/** order/prepare_order: a PreSubmitOrder; vouchers usable on it, the largest first. */
	JsonObject prepare(StubServer.User user, String storeId, String goodsList) {
		Quote q = quote(storeId, goodsList);
		JsonArray vouchers = new JsonArray();
		user.vouchers.stream().filter(v -> usable(v, q))
				.sorted((a, b) -> Float.compare(b.get("voucher_price").getAsFloat(), a.get("voucher_price").getAsFloat()))
				.forEach(v -> vouchers.add(v.deepCopy()));
		JsonObject pre = obj("goods_list", q.goods, "shipping_fee", q.shipCents / 100.0, "box_fee", q.boxCents / 100.0,
				"subs", q.subs, "voucher_list", vouchers, "can_use_voucher", vouchers.size() > 0 ? "1" : "0",
				"express_times", expressTimes(q.shop), "address", user.defaultAddress());
		if (q.problem != null) {
			pre.add("exception", obj("action", 1, "tip", q.problem));
		}
		return pre;
	}

	/** Delivery times: today while the shop is open (at once, then each hour left), and tomorrow. */
	static JsonArray expressTimes(JsonObject shop) {
		String[] hours = str(shop, "start_working").split("[-:]");
		int open = Integer.parseInt(hours[0]), close = Integer.parseInt(hours[2]);
		LocalDateTime now = LocalDateTime.now();
		boolean openNow = "10".equals(str(shop, "store_state")) && now.getHour() >= open && now.getHour() < close;
		JsonArray days = new JsonArray();
		for (int d = openNow ? 0 : 1; d < 2; d++) {
			JsonArray times = new JsonArray();
			if (d == 0) {
				times.add("立即配送");
			}
			for (int h = d == 0 ? now.getHour() + 1 : open; h < close; h++) {
				times.add(String.format("%02d:00-%02d:00", h, h + 1));
			}
			days.add(obj("date", now.toLocalDate().plusDays(d).toString(), "day", d == 0 ? "今天" : "明天", "times", times));
		}
		return days;
	}

	/** order/do_order: places the order and answers its OrderDetail. */
	JsonObject place(StubServer.User user, StubServer.Req r) {
		Quote q = quote(r.p("store_id"), r.p("goods_list"));
		if (q.problem != null) {
			throw new StubServer.Fail(1001, q.problem);
		}
		String expect = r.need("expect_time", "请选择送达时间");
		if (expect.equals("立即配送") && !"10".equals(str(q.shop, "store_state"))) {
			throw new StubServer.Fail(1001, "店铺休息中，请选择预约时间");
		}
		JsonObject address = r.p("address_id").isEmpty() ? r.address("") : user.address(r.p("address_id")).deepCopy();
		JsonObject voucher = null;
		if (!r.p("voucher_id").isEmpty()) {
			voucher = user.vouchers.stream().filter(v -> str(v, "voucher_id").equals(r.p("voucher_id"))).findFirst().orElse(null);
			if (voucher == null || !usable(voucher, q)) {
				throw new StubServer.Fail(1001, "优惠券不可用");
			}
			q.subs = new JsonArray();
			q.subsCents = 0;
			q.sub("优惠券：" + str(voucher, "voucher_title"), cents(voucher.get("voucher_price")));
			voucher.addProperty("voucher_state", 3);
			refreshVoucher(voucher);
		}
		if (!r.p("address_id").isEmpty()) {
			user.lastAddressId = r.p("address_id");
		}
		LocalDateTime now = LocalDateTime.now();
		String sn = now.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%06d", ++seq);
		JsonObject detail = obj("store_id", str(q.shop, "store_id"), "store_name", str(q.shop, "store_name"),
				"order_state", 20, "evaluation_state", "0", "state_desc", stateDesc(20), "order_sn", sn, "goods_list", q.goods,
				"order_amount", yuan(Math.max(0, q.goodsCents + q.boxCents + q.shipCents - q.subsCents)),
				"shipping_fee", yuan(q.shipCents), "order_message", r.p("order_message"),
				"add_time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "receiver_address", address,
				"expect_time", expect, "service_phone", str(q.shop, "service_phone"), "box_fee", q.boxCents / 100.0, "subs", q.subs);
		user.orders.add(0, detail);
		bySn.put(sn, detail);
		return detail.deepCopy();
	}

	static String stateDesc(int state) {
		for (int i = 0; i < STATES.length; i += 2) {
			if (STATES[i].equals(String.valueOf(state))) {
				return STATES[i + 1];
			}
		}
		return "已取消";
	}

	/** The Order of user/order_list for an order's detail. */
	static JsonObject listItem(JsonObject d) {
		JsonArray goods = new JsonArray();
		for (JsonElement e : d.getAsJsonArray("goods_list")) {
			JsonObject g = e.getAsJsonObject();
			goods.add(obj("goods_id", str(g, "goods_id"), "goods_name", str(g, "goods_name"), "goods_num", str(g, "goods_num"),
					"goods_image", str(g, "goods_image"), "order_id", str(d, "order_sn")));
		}
		return obj("order_state", d.get("order_state").getAsInt(), "order_sn", str(d, "order_sn"), "state_desc", str(d, "state_desc"),
				"order_amount", str(d, "order_amount"), "add_time", str(d, "add_time"),
				"evaluation_state", str(d, "evaluation_state"), "goods_list", goods);
	}

	static JsonObject find(StubServer.User user, String sn) {
		return user.orders.stream().filter(d -> str(d, "order_sn").equals(sn)).findFirst()
				.orElseThrow(() -> new StubServer.Fail(1003, "订单不存在"));
	}

	/** order/evaluate: a delivered order not yet rated gets its score (1 to 5) and comment. */
	static JsonObject evaluate(StubServer.User user, StubServer.Req r) {
		JsonObject d = find(user, r.need("order_sn", "订单不存在"));
		if (!r.p("service_score").matches("[1-5]")) {
			throw new StubServer.Fail(1001, "请选择1到5星的评分");
		}
		if (d.get("order_state").getAsInt() != 40) {
			throw new StubServer.Fail(1001, "订单送达后才能评价");
		}
		if ("1".equals(str(d, "evaluation_state"))) {
			throw new StubServer.Fail(1001, "该订单已评价");
		}
		d.addProperty("evaluation_state", "1");
		d.add("evaluation_info", obj("service_score", Integer.parseInt(r.p("service_score")), "comment", r.p("comment")));
		return obj("order_sn", str(d, "order_sn"));
	}

	/**
	 * order/pay: "balance" takes the order's amount from the user's balance; "wxpay" answers the
	 * parameters of WeChat's PayReq for the order, signed with an MD5 of the sorted fields.
	 */
	static JsonObject pay(StubServer.User user, StubServer.Req r) {
		JsonObject d = find(user, r.need("order_sn", "订单不存在"));
		if ("1".equals(str(d, "pay_state"))) {
			throw new StubServer.Fail(1001, "订单已支付");
		}
		long amount = cents(d.get("order_amount"));
		if ("balance".equals(r.p("pay_way"))) {
			if (user.balanceCents < amount) {
				throw new StubServer.Fail(1001, "余额不足");
			}
			user.balanceCents -= amount;
			d.addProperty("pay_state", "1");
			return obj("order_sn", str(d, "order_sn"), "balance", yuan(user.balanceCents));
		}
		if (!"wxpay".equals(r.p("pay_way"))) {
			throw new StubServer.Fail(1001, "请选择支付方式");
		}
		// The prepayId is built here from the order number and the amount in cents. WeChat Pay
		// issues a real prepay id only through its own order call, so WeChat does not know this
		// one.
		JsonObject req = obj("appId", WX_APP_ID, "partnerId", WX_PARTNER_ID, "prepayId", "wx" + str(d, "order_sn") + amount,
				"packageValue", "Sign=WXPay", "nonceStr", Long.toHexString(System.nanoTime()),
				"timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
		// The string being signed joins the PayReq field names as they stand, such as appId and
		// nonceStr. WeChat Pay signs lowercase names such as appid and noncestr.
		String fields = req.keySet().stream().sorted().map(k -> k + "=" + str(req, k)).collect(Collectors.joining("&"));
		try {
			// This MD5 covers only the sorted fields. WeChat Pay also appends the merchant's API
			// key to the string before hashing.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(fields.getBytes(StandardCharsets.UTF_8));
			req.addProperty("sign", String.format("%032X", new BigInteger(1, md5)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return req;
	}

	/** The shop's and courier's side: moves an order on (20, 25, 30, 40); answers its new state. */
	int advance(String sn) {
		JsonObject d = bySn.get(sn);
		if (d == null) {
			throw new IllegalArgumentException("no order " + sn);
		}
		int state = d.get("order_state").getAsInt();
		for (int i = 0; i < STATES.length - 2; i += 2) {
			if (STATES[i].equals(String.valueOf(d.get("order_state").getAsInt()))) {
				state = Integer.parseInt(STATES[i + 2]);
			}
		}
		d.addProperty("order_state", state);
		d.addProperty("state_desc", stateDesc(state));
		if (state >= 30 && !d.has("delivery_info")) {
			d.add("delivery_info", obj("realname", "王师傅", "mobile", "13800000001"));
		}
		return state;
	}
}
