/*
 * Describes a shop: its discount activities, ratings, fees, opening hours and state, plus
 * mGoodClassList, the category tree with goods that ShoppingCart searches for purchase limits.
 * Instances come from Gson through fromJson and go back out through toJson.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;

/**
 * 商铺
 */
public class ShopInfo implements Serializable {
    /**
     * store_state is a String, so compare it to these constants with equals rather than ==.
     */
    public static final String STATE_OPENING = "10";
    public static final String STATE_RESTING = "3";
    public static final String STATE_RESTING_PRE_ORDER = "15";

    /**
     * Static, unlike the nested types in Order and PreSubmitOrder, so it needs no enclosing
     * ShopInfo instance.
     */
    public static class DiscountInfo implements Serializable {
        //        满减(M) 减免配送费（D） 邮费包邮(S) 买赠(Z)
        public String type;
        public String image;
        public String show;
    }

    public List<DiscountInfo> activities; //优惠
    public String store_id;
    public String store_name;
    public String store_grade;
    public String store_label;
    public String store_notice; //店铺公告
    public int store_sales; //月销量
    public float praise_rate;//好评率（0-1)
    public float order_min_price;//起送费
    public int express_fee;//配送费
    public String start_working;// 营业时间

    //    状态(3休息，10营业中)
    public String store_state;

    public String state_desc;//"休息",

    public List<GoodClass> mGoodClassList; //分类集合[包含商品]

    public static ShopInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ShopInfo.class);
    }

    public static ShopInfo fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ShopInfo.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
