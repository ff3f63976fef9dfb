/*
 * Bundles what is shown before an order is placed: the goods, fees, store discounts, usable
 * vouchers, a possible goods problem with its tip and action, delivery slots grouped by day, and
 * the address.
 */
package com.talrivio.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下单前预订单提交
 */
public class PreSubmitOrder implements Serializable {
    public class Subs implements Serializable {
        public float money;
        public String name;
    }

    public class GoodsException implements Serializable {
        public int action;//操作 1：底部弹框电话 2 ：取消　　
        public String tip;
    }

    public class ExpressTime implements Serializable {
        public String date;
        public String day;
        public ArrayList<String> times; //配送时间段
    }

    public List<Voucher> voucher_list; //可用优惠券列表
    /**
     * A string flag rather than a boolean, so callers compare its text.
     */
    public String can_use_voucher; //　是否可使用优惠券

    //店铺满减
    public ArrayList<Subs> subs;

    public GoodsException exception; //　商品异常

    public ArrayList<GoodInfo> goods_list;

    public float shipping_fee; //配送费

    public float box_fee; //餐盒费

    public ArrayList<ExpressTime> express_times; //提供配送时间
    public ReceiverAddress address;

}
