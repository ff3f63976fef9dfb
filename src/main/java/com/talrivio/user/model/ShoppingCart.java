/*
 * Keeps the cart for one shop as a list of items, each a product and its count, matched by
 * goods_id through ShoppingCartItem and GoodInfo equality. addGoods and removeGoods change counts
 * and keep a running goods total in step. Box fees are worked out afresh in getBoxesAmount and
 * added in getTotal. getSubmitGoodsInfos turns the cart into a JSON array.
 */
package com.talrivio.user.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表当前购物车
 */
public class ShoppingCart implements Serializable {

    public ArrayList<ShoppingCartItem> items;

    private ShopInfo shop;

    /**
     * The sum of unit prices of goods added minus those removed; box fees are left out and added
     * only in getTotal.
     */
    private float total;//计算得到

    public ShoppingCart(ShopInfo shop) {
        this.shop = shop;
        items = new ArrayList<ShoppingCartItem>();

    }

    //返回修改后的 该商品的数量
    public int addGoods(GoodInfo goodInfo) {
        // A probe item with num 1 finds an existing entry by goods_id; if one is found, the stored
        // entry is incremented and the probe discarded.
        ShoppingCartItem item = new ShoppingCartItem();
        item.goodInfo = goodInfo;
        item.num = 1;
        int index = items.indexOf(item);
        if (index == -1) {
            items.add(item);
        } else {
            item = items.get(index);
            item.num++;
        }
        try {
            // A price that does not parse still adds the item but leaves total unchanged.
            total = total + Float.valueOf(goodInfo.goods_price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return item.num;
    }

    public int removeGoods(GoodInfo goodInfo) {
        //        返回修改后的 该商品的数量
        int retNum = 0;
        ShoppingCartItem item = new ShoppingCartItem();
        item.goodInfo = goodInfo;
        int index = items.indexOf(item);
        if (index != -1) {
            item = items.get(index);
            // An item at count 1 is removed outright instead of kept at 0, so items only holds
            // counts of 1 or more.
            if (item.num > 1) {
                item.num--;
                retNum = item.num;
            } else {
                items.remove(item);
                retNum = 0;
            }
            try {
                // Clamped at 0, so float rounding after many adds and removes never shows a
                // negative sum. A good not in the cart takes nothing off.
                total = total - Float.valueOf(goodInfo.goods_price);
                if (total < 0) {
                    total = 0.0f;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return retNum;
    }

    /**
     * @param goodClassId 商品分类ID
     * @return 购物车中属于该分类的商品种数
     */
    public int getGoodsNumForGoodsClass(String goodClassId) {
        int num = 0;
        // Counts distinct products in the class, not their quantities: two of one good and one of
        // another give 2.
        if (items.size() > 0 && !TextUtils.isEmpty(goodClassId)) {
            for (ShoppingCartItem item : items) {
                GoodInfo good = item.goodInfo;
                if (goodClassId.equals(good.stc_id)) {
                    num++;
                }
            }
        }
        return num;
    }


    /**
     * @param goodClassId 商品二级分类ID
     * @return 限购数量，未找到分类时为 -1
     */
    public int getGoodsNumLimitForGoodsClass(String goodClassId) {
        int order_goods_limit = -1;
        // Searches each top-level class, then its children, one level deep, and returns the first
        // id match; a missing list, an empty id or no match returns -1.
        if (shop.mGoodClassList != null && !TextUtils.isEmpty(goodClassId)) {
            for (GoodClass goodClass : shop.mGoodClassList) {
                if (goodClassId.equals(goodClass.stc_id)) {
                    order_goods_limit = goodClass.order_goods_limit;
                    return order_goods_limit;
                } else {
                    if (goodClass.children != null && goodClass.children.size() > 0) {
                        for (GoodClass subGoodClass : goodClass.children) {
                            if (goodClassId.equals(subGoodClass.stc_id)) {
                                order_goods_limit = subGoodClass.order_goods_limit;
                                return order_goods_limit;
                            }
                        }
                    }
                }
            }
        }
        return order_goods_limit;
    }

    public float getTotal() {
        // Example: a goods total of 20.0 plus box fees of 2.0 returns 22.0.
        return total + getBoxesAmount();
    }

    public int getGoodsCount() {
        int ret = 0;
        // Sums quantities, so two of one good and one of another give 3.
        if (items.size() > 0) {
            for (ShoppingCartItem item : items) {
                ret += item.num;
            }
        }
        return ret;
    }

    public ShoppingCartItem getShoppingCartItem(int position) {
        // A position at or past the end gives null instead of throwing.
        return items.size() > 0 && position < items.size() ? items.get(position) : null;
    }

    public boolean contains(GoodInfo goodInfo) {
        // Works by goods_id equality, so a different GoodInfo copy with the same id is found.
        ShoppingCartItem item = new ShoppingCartItem();
        item.goodInfo = goodInfo;
        return items.contains(item);
    }

    public int getGoodsNum(GoodInfo goodInfo) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.goodInfo = goodInfo;
        int index = items.indexOf(item);
        if (index == -1) {
            return 0;
        } else {
            item = items.get(index);
            return item.num;
        }
    }

    public String getSubmitGoodsInfos() {
        // Builds entries like {"goods_id":"7","num":2}; an empty cart gives null rather than an
        // empty array.
        if (items.size() > 0) {
            JSONArray goodsArr = new JSONArray();
            try {
                JSONObject object;
                for (ShoppingCartItem item : items) {
                    object = new JSONObject();
                    object.put("goods_id", item.goodInfo.goods_id);
                    object.put("num", item.num);
                    goodsArr.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return goodsArr.toString();
        } else {
            return null;
        }
    }

    public void clear() {
        total = 0.0f;
        items.clear();
    }

    public float getBoxesAmount() {
        float ret = 0.0f;
        if (items.size() > 0) {
            for (ShoppingCartItem item : items) {
                // Boxes are rounded up per item: box_num 0.5 with 3 bought is 1.5, ceil gives 2,
                // and times a box_price of 1.0 this adds 2.0.
                ret += Math.ceil(item.goodInfo.box_num * item.num) * item.goodInfo.box_price;
            }
        }
        return ret;
    }


    public int size() {
        return items.size();
    }

    public ShopInfo getShop() {
        return shop;
    }

}
