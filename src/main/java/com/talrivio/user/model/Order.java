/*
 * Summarises one order for a list: its numeric state, amount, time and bought goods. Identity
 * comes from order_sn alone, so lists and sets treat copies of the same order as one.
 */
package com.talrivio.user.model;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {

    /**
     * The values rise with progress: 20 pending, 25 confirmed, 30 delivering, 40 delivered, and 0
     * cancelled.
     */
    public static final int STATE_CONFIRMED = 25; //已确认
    public static final int STATE_UNCONFIRMED = 20; //待确认
    public static final int STATE_SENDED = 40; //已送达
    public static final int STATE_SENDING = 30; //配送中
    public static final int STATE_CANCEL = 0; //已取消

    public class OrderGoods implements Serializable {

        public String goods_id;
        public String goods_name;
        public String goods_num;//购买数量
        public String goods_image;
        public String order_id;//订单ID
    }

    public int order_state; //订单状态
    public String order_sn;
    public String state_desc;
    public String order_amount; //订单金额
    public String add_time;
    public String evaluation_state;//评分状态 0:未评分 1:已评分
    public List<OrderGoods> goods_list;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        if (order_sn != null ? !order_sn.equals(order.order_sn) : order.order_sn != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes order_sn only, matching equals; a null order_sn gives 0.
        return order_sn != null ? order_sn.hashCode() : 0;
    }


}
