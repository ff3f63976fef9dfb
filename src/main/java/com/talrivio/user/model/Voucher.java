/*
 * Describes one voucher: its value, limits, validity dates and state. Identity is by voucher_id
 * alone, so list lookups and removals match copies of the same voucher.
 */
package com.talrivio.user.model;

import java.io.Serializable;

public class Voucher implements Serializable {
    public String voucher_id;//优惠券ID
    public String voucher_title;//优惠券标题
    public String voucher_code;//优惠券编码
    public String voucher_desc;//优惠券说明
    public float voucher_price;//面值
    public String voucher_limit;//优惠券使用限额
    //    1:代金券
    public String voucher_store_property;//优惠券适用范围
    public String voucher_start_date;//有效期开始时间
    public String voucher_end_date;//有效期结束时间
    //    1. "有效", 2. "过期", 3. "已使用", 4. "已退回",
    public int voucher_state;
    public String create_at;

    /**
     * 可用标志 "1" 表示可用
     */
    public String can_use;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Voucher voucher = (Voucher) o;

        if (voucher_id != null ? !voucher_id.equals(voucher.voucher_id) : voucher.voucher_id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return voucher_id != null ? voucher_id.hashCode() : 0;
    }


    public boolean canUse() {
        // Either flag is enough: a can_use of "1" or a voucher_state of 1 makes it usable. A null
        // can_use is just false here, because the literal is the receiver.
        return "1".equals(can_use) || 1 == voucher_state;
    }
}
