/*
 * Holds the full detail of one order: store, goods in the cart item shape, fees, delivery address,
 * courier, discounts and any rating, with identity by order_sn alone as in Order.
 * parseOrderEvaluation turns a rating score into its display text.
 */
package com.talrivio.user.model;

import java.io.Serializable;
import java.util.List;

public class OrderDetail implements Serializable {
    public class DeliveryInfo implements Serializable {
        public String realname;
        public String mobile;
    }

    public class EvaluationInfo implements Serializable {
        public int service_score; //1-5 评价等级  0:无评价
        public String comment; //评价内容
    }

    public String store_id;
    public String store_name;
    public int order_state;
    public String evaluation_state;
    public EvaluationInfo evaluation_info; // 订单评分 评分等级 评论
    public String state_desc;
    public String order_sn;
    public List<GoodInfo> goods_list;// 商品列表 购物中的商品结构
    public String order_amount;//订单总金额
    public String shipping_fee;//配送费
    public String order_message; //订单备注
    public String add_time;//下单时间
    public ReceiverAddress receiver_address;//收货地址
    public String expect_time;//送达时间
    public String service_phone;//电话
    public DeliveryInfo delivery_info;//配送员姓名电话

    public float box_fee;//餐盒费

    /**
     * Reuses the discount entry type from PreSubmitOrder, so order detail and pre-submit data
     * share one name and money shape.
     */
    public List<PreSubmitOrder.Subs> subs;//满减

    public static String parseOrderEvaluation(int orderEvaluation) {
//        解析 订单评价的  星星对应含义
        String desc;
        // Thresholds are checked from the top, so any score of 5 or more reads 非常好 and anything
        // below 1, including 0 and negatives, reads 未评分; for example 4 gives 好 and 2 gives 差.
        if (orderEvaluation >= 5) {
            desc = "非常好";
        } else if (orderEvaluation >= 4) {
            desc = "好";
        } else if (orderEvaluation >= 3) {
            desc = "一般";
        } else if (orderEvaluation >= 2) {
            desc = "差";
        } else if (orderEvaluation >= 1) {
            desc = "非常差";
        } else {
            desc = "未评分";
        }
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderDetail that = (OrderDetail) o;

        if (order_sn != null ? !order_sn.equals(that.order_sn) : that.order_sn != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes order_sn to match equals; a null order_sn gives 0.
        return order_sn != null ? order_sn.hashCode() : 0;
    }
}
