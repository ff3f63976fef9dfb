/*
 * Holds a city's id and name, filled from JSON text by fromJson through Gson.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 城市
 */
public class CityInfo implements Serializable {

    public String city_id;
    public String city_name;

    public static CityInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, CityInfo.class);
    }
}
