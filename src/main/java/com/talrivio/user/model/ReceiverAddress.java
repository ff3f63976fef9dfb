/*
 * Holds one delivery address with its compound and contact. Two addresses are equal when their
 * address_id matches, so list lookups find a saved address even from a different copy.
 */
package com.talrivio.user.model;

import java.io.Serializable;

/**
 * 收货地址
 */
public class ReceiverAddress implements Serializable {

    public String address_id; //地址ID
    public String live_area_id; //小区ID
    public String address; //详细地址
    public String true_name; //真实姓名
    public String mob_phone; //手机号
    public String live_area_name; //小区名称

    public ReceiverAddress() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReceiverAddress that = (ReceiverAddress) o;

        if (address_id != null ? !address_id.equals(that.address_id) : that.address_id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hash follows address_id alone; a null id gives 0.
        return address_id != null ? address_id.hashCode() : 0;
    }
}
