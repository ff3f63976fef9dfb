/*
 * Holds one shop category's image, name and display name as listed in RecommendInfo.category_list,
 * converted to and from JSON with Gson.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 门店分类
 */
public class ShopClass {
    public String image;
    public String name; //商业模式标识
    public String show_name;

    public static ShopClass fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ShopClass.class);
    }

    public static ShopClass fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ShopClass.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
