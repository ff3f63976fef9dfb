package com.talrivio.user.model;

/**
 * 推荐商品
 */
public class SugGoodInfo extends GoodInfo {
}
