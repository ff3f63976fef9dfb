/*
 * Carries one product as parsed by Gson and also serves as the cart key. ShoppingCartItem compares
 * items through this class's equals, so two instances with the same goods_id count as the same
 * product whatever their price or stock.
 */
package com.talrivio.user.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class GoodInfo implements Serializable {
    public String goods_id; //商品ID ,唯一标识
    public String store_id; //店铺Id
    public String store_name;//店铺名称
    public String stc_id; //店铺下对应的　分类　ID
    public String goods_name; //商品名称
    public String has_image; //　是否有图 １:有
    public String goods_image; //商品主图
    public String goods_price; //商品价格
    public String goods_marketprice; //商品 标准价格
    public int goods_storage; //商品库存 0表示无库存
    public int goods_num; //　购物车中，　表示 此商品的数量
    public String goods_unit; //单位
    public String goods_salenum; //　累计销量
    public String month_salenum; //月销量
    public int goods_min_ordernum;//　起卖量
    public int goods_max_ordernum;// 最大购买量
    /**
     * ShoppingCart.getBoxesAmount multiplies this by the rounded-up box count, so a zero price
     * adds no box fee.
     */
    public float box_price;//配送餐盒金额
    public float box_num;//餐盒数量

    public static GoodInfo fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GoodInfo.class);
    }

    public static GoodInfo fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GoodInfo.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a SugGoodInfo never equals a plain GoodInfo, even with the
        // same goods_id.
        if (o == null || getClass() != o.getClass()) return false;

        GoodInfo goodInfo = (GoodInfo) o;

        if (goods_id != null ? !goods_id.equals(goodInfo.goods_id) : goodInfo.goods_id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes goods_id alone to match equals; a null id hashes to 0, and two null ids compare
        // equal.
        return goods_id != null ? goods_id.hashCode() : 0;
    }
}
