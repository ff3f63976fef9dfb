/*
 * Groups the recommendation lists (banners, shop categories, shops and goods) into one object that
 * Gson fills from text or a parsed tree and writes back with toJson. Each list stays null when its
 * key is missing.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;

/**
 * 推荐信息 原生
 */
public class RecommendInfo implements Serializable {

    public List<BannerInfo> banner_list;
    public List<ShopClass> category_list;
    public List<ShopInfo> store_list;
    public List<GoodInfo> goods_list;

    public static RecommendInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RecommendInfo.class);
    }

    public static RecommendInfo fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RecommendInfo.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
