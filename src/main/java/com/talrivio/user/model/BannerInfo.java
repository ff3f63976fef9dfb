/*
 * Maps one banner entry between JSON and fields with Gson: both fromJson overloads build a new
 * instance, from text or from an already parsed tree, and toJson writes the public fields back
 * out.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class BannerInfo implements Serializable {
    public String extra_data;
    public String image;
    public int jump_form; //跳转页面
    public String title;

    public static BannerInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, BannerInfo.class);
    }

    public static BannerInfo fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json, BannerInfo.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
