/*
 * Describes a goods category parsed from JSON with Gson. A first-level entry may hold second-level
 * entries in children, and ShoppingCart reads order_goods_limit from either level to find a
 * category's purchase limit.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodClass implements Serializable {
    public String level; //  1或 2 表示　一级分类或者二级分类 
    public String stc_id;
    public String stc_name; //分类名称
    public String stc_parent_id; //一级分类 　此字段为 0
    public String stc_state; //状态 ０:未启用  1:启用状态
    public int order_goods_limit; //订单限购数量

    /**
     * Initialised here so that, when the JSON omits the key, the list is empty rather than null.
     */
    public List<GoodClass> children = new ArrayList<GoodClass>(); //二级分类

    public List<GoodInfo> mGoodInfs = new ArrayList<GoodInfo>(); //商品集合

    public static GoodClass fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GoodClass.class);
    }

    public static GoodClass fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GoodClass.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
