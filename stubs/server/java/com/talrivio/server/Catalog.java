// Stand-in for the app's server (stubs/server): the seed data and the read-only questions asked of it.
package com.talrivio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.talrivio.server.StubServer.obj;

/**
 * Cities, regions, live areas, shops with their classes and goods, and banners from seed.json on
 * the class path. Answers are fresh copies in the app's model shapes.
 */
class Catalog {

	/** A live area further than this from a position does not cover it. */
	static final double COVER_KM = 2.0;

	final JsonObject seed;
	final Map<String, JsonObject> cities = new LinkedHashMap<>(), regions = new LinkedHashMap<>(),
			areas = new LinkedHashMap<>(), shops = new LinkedHashMap<>();
	/** GoodInfo of every good by goods_id, with its shop and defaults filled in. */
	final Map<String, JsonObject> goods = new LinkedHashMap<>();

	Catalog() {
		seed = JsonParser.parseReader(new InputStreamReader(Catalog.class.getResourceAsStream("/seed.json"),
				StandardCharsets.UTF_8)).getAsJsonObject();
		index("cities", "city_id", cities);
		index("regions", "region_id", regions);
		index("live_areas", "live_area_id", areas);
		index("shops", "store_id", shops);
		for (JsonObject shop : shops.values()) {
			shop.add("class_list", classTree(shop.getAsJsonArray("classes"), "0", 1));
			for (JsonElement e : shop.getAsJsonArray("goods")) {
				JsonObject g = e.getAsJsonObject();
				g.addProperty("store_id", str(shop, "store_id"));
				g.addProperty("store_name", str(shop, "store_name"));
				g.addProperty("has_image", "0");
				g.addProperty("goods_image", "");
				g.addProperty("goods_salenum", str(g, "month_salenum"));
				g.addProperty("goods_num", 0);
				for (String k : new String[]{"goods_min_ordernum", "goods_max_ordernum", "box_price", "box_num"}) {
					if (!g.has(k)) {
						g.addProperty(k, k.equals("goods_min_ordernum") ? 1 : 0);
					}
				}
				goods.put(str(g, "goods_id"), g);
			}
		}
	}

	private void index(String list, String key, Map<String, JsonObject> into) {
		seed.getAsJsonArray(list).forEach(e -> into.put(str(e.getAsJsonObject(), key), e.getAsJsonObject()));
	}

	/** The GoodClass tree of a shop's seed classes. */
	private static JsonArray classTree(JsonArray classes, String parentId, int level) {
		JsonArray out = new JsonArray();
		for (JsonElement e : classes) {
			JsonObject c = e.getAsJsonObject();
			JsonObject gc = obj("level", String.valueOf(level), "stc_id", str(c, "stc_id"), "stc_name", str(c, "stc_name"),
					"stc_parent_id", parentId, "stc_state", "1",
					"order_goods_limit", c.has("order_goods_limit") ? c.get("order_goods_limit").getAsInt() : 0);
			gc.add("children", c.has("children") ? classTree(c.getAsJsonArray("children"), str(c, "stc_id"), level + 1) : new JsonArray());
			out.add(gc);
		}
		return out;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static JsonArray copies(List<JsonObject> list) {
		JsonArray out = new JsonArray();
		list.forEach(o -> out.add(o.deepCopy()));
		return out;
	}

	// ---------------------------------------------------------------- places

	/** LiveAreaInfo of a live area. */
	JsonObject liveArea(JsonObject a) {
		JsonObject region = regions.get(str(a, "region_id"));
		return obj("live_area_id", str(a, "live_area_id"), "live_area_name", str(a, "live_area_name"),
				"region_id", str(region, "region_id"), "region_name", str(region, "region_name"),
				"city_name", str(cities.get(str(region, "city_id")), "city_name"));
	}

	/** Live areas whose name holds the keyword (all for ""), in the city and region when given. */
	JsonArray findLiveAreas(String keyword, String cityId, String regionId) {
		JsonArray out = new JsonArray();
		for (JsonObject a : areas.values()) {
			String region = str(a, "region_id");
			if ((cityId.isEmpty() || cityId.equals(str(regions.get(region), "city_id")))
					&& (regionId.isEmpty() || regionId.equals(region)) && str(a, "live_area_name").contains(keyword)) {
				out.add(liveArea(a));
			}
		}
		return out;
	}

	/** The live area nearest to the position, or null when none lies within COVER_KM. */
	JsonObject nearestLiveArea(double longitude, double latitude) {
		JsonObject best = null;
		double bestKm = COVER_KM;
		for (JsonObject a : areas.values()) {
			double lat2 = a.get("latitude").getAsDouble();
			double dLat = Math.toRadians(lat2 - latitude), dLon = Math.toRadians(a.get("longitude").getAsDouble() - longitude);
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
			double km = 6371 * 2 * Math.asin(Math.sqrt(h));
			if (km <= bestKm) {
				best = a;
				bestKm = km;
			}
		}
		return best == null ? null : liveArea(best);
	}

	/** The region of regionId, or of the live area when regionId is empty; null when unknown. */
	JsonObject region(String regionId, String liveAreaId) {
		return regions.get(regionId.isEmpty() ? str(areas.get(liveAreaId), "region_id") : regionId);
	}

	// ---------------------------------------------------------------- shops

	/** The shops serving the region (all for null). */
	List<JsonObject> shopsIn(JsonObject region) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject s : shops.values()) {
			if (region == null || s.getAsJsonArray("regions").contains(region.get("region_id"))) {
				out.add(s);
			}
		}
		return out;
	}

	/** ShopInfo of a shop; activities and state_desc follow from its rules and state. */
	JsonObject shopInfo(JsonObject s) {
		JsonObject info = new JsonObject();
		for (String k : new String[]{"store_id", "store_name", "store_grade", "store_label", "store_notice", "store_sales",
				"praise_rate", "order_min_price", "express_fee", "start_working", "store_state"}) {
			info.add(k, s.get(k).deepCopy());
		}
		String state = str(s, "store_state");
		info.addProperty("state_desc", state.equals("10") ? "营业中" : state.equals("15") ? "休息中，可预订" : "休息");
		JsonArray activities = new JsonArray();
		List<String> cuts = new ArrayList<>();
		s.getAsJsonArray("full_cut").forEach(t -> cuts.add("满" + t.getAsJsonArray().get(0) + "减" + t.getAsJsonArray().get(1)));
		if (!cuts.isEmpty()) {
			activities.add(obj("type", "M", "image", "", "show", String.join("，", cuts)));
		}
		if (s.get("free_shipping_over").getAsInt() > 0) {
			activities.add(obj("type", "D", "image", "", "show", "满" + s.get("free_shipping_over") + "免配送费"));
		}
		info.add("activities", activities);
		return info;
	}

	JsonArray shopInfos(List<JsonObject> list) {
		JsonArray out = new JsonArray();
		list.forEach(s -> out.add(shopInfo(s)));
		return out;
	}

	/** ShopClass entries that shops serving the region belong to. */
	JsonArray shopClasses(JsonObject region) {
		JsonArray out = new JsonArray();
		for (JsonElement c : seed.getAsJsonArray("shop_classes")) {
			if (shopsIn(region).stream().anyMatch(s -> s.get("category").equals(c.getAsJsonObject().get("name")))) {
				out.add(c.deepCopy());
			}
		}
		return out;
	}

	JsonArray banners(JsonObject region) {
		JsonArray out = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray("banners")) {
			JsonObject b = e.getAsJsonObject();
			if (b.getAsJsonArray("regions").contains(region.get("region_id"))) {
				out.add(obj("extra_data", str(b, "extra_data"), "image", str(b, "image"),
						"jump_form", b.get("jump_form").getAsInt(), "title", str(b, "title")));
			}
		}
		return out;
	}

	JsonArray suggestedGoods(JsonObject region) {
		JsonArray out = new JsonArray();
		region.getAsJsonArray("sug_goods").forEach(id -> out.add(goods.get(id.getAsString()).deepCopy()));
		return out;
	}

	// ---------------------------------------------------------------- goods

	/** The top-level class that is or holds stcId, or null. */
	static JsonObject topClass(JsonObject shop, String stcId) {
		for (JsonElement e : shop.getAsJsonArray("class_list")) {
			JsonObject c = e.getAsJsonObject();
			boolean child = false;
			for (JsonElement ch : c.getAsJsonArray("children")) {
				child |= str(ch.getAsJsonObject(), "stc_id").equals(stcId);
			}
			if (child || str(c, "stc_id").equals(stcId)) {
				return c;
			}
		}
		return null;
	}

	/** The shop's goods in the class or its children; all of them for "". */
	JsonArray goodsOfClass(JsonObject shop, String stcId) {
		JsonArray out = new JsonArray();
		for (JsonElement e : shop.getAsJsonArray("goods")) {
			String own = str(e.getAsJsonObject(), "stc_id");
			if (stcId.isEmpty() || own.equals(stcId) || str(topClass(shop, own), "stc_id").equals(stcId)) {
				out.add(goods.get(str(e.getAsJsonObject(), "goods_id")).deepCopy());
			}
		}
		return out;
	}

	/** Goods of the shop's first top-level class. */
	JsonArray goodsOfFirstClass(JsonObject shop) {
		JsonArray classes = shop.getAsJsonArray("class_list");
		return classes.size() == 0 ? new JsonArray() : goodsOfClass(shop, str(classes.get(0).getAsJsonObject(), "stc_id"));
	}

	/** Goods of the shops whose name holds the keyword, case ignored. */
	List<JsonObject> searchGoods(String keyword, List<JsonObject> inShops) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject shop : inShops) {
			for (JsonElement e : shop.getAsJsonArray("goods")) {
				JsonObject g = goods.get(str(e.getAsJsonObject(), "goods_id"));
				if (str(g, "goods_name").toLowerCase().contains(keyword.toLowerCase())) {
					out.add(g);
				}
			}
		}
		return out;
	}
}
