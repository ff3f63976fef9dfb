/*
 * Holds one residential compound with the region and city it belongs to, filled from JSON text by
 * fromJson through Gson.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 小区
 */
public class LiveAreaInfo implements Serializable {

    public String live_area_id;
    public String live_area_name;//小区名称

    public String region_id;//区域ID
    public String region_name;//区域名称  如黄兴岛

    public String city_name;//城市如厦门

    public static LiveAreaInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LiveAreaInfo.class);
    }
}
