/*
 * Declares shop queries. Most are keyed by region and live area; the others are keyed by shop,
 * class or goods ids. Each returns whether its request was started and reports the result later
 * through the given ManagerCallback. getRecomendInfo also takes a token, and
 * getGoodListByShopIdAndClassId takes a need_class flag.
 */
package com.talrivio.user.logic;

import com.talrivio.user.com.ComInterface;

public interface ShopManager extends ComInterface {

    boolean getBannerByLiveArea(ManagerCallback callback, String region_id, String live_area_id);

    boolean getShopListByLiveArea(ManagerCallback callback, String region_id, String live_area_id);

    boolean getShopClassListByLiveArea(ManagerCallback callback, String region_id, String live_area_id);

    boolean getSugGoodListByLiveArea(ManagerCallback callback, String region_id, String live_area_id);

    boolean getRecomendInfo(ManagerCallback callback, String region_id, String live_area_id, String token);

    boolean getGoodListByShopIdAndClassId(ManagerCallback callback, String shop_id, String class_id, boolean need_class);

    boolean getGoodsListByShopId(ManagerCallback callback, String shop_id);
    
    boolean getGoodsListByRegionIdAndClassId(ManagerCallback callback,String region_id,String class_id, String shop_id);

    boolean getGoodsListByIds(ManagerCallback callback, String goods_ids);

}
