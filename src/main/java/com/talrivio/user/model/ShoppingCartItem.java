/*
 * Pairs a product with its count. Equality and hash use only the product, so ShoppingCart can look
 * up an entry with a new probe item whatever its num.
 */
package com.talrivio.user.model;

import java.io.Serializable;

public class ShoppingCartItem implements Serializable {
    public int num;
    public GoodInfo goodInfo;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShoppingCartItem that = (ShoppingCartItem) o;

        if (goodInfo != null ? !goodInfo.equals(that.goodInfo) : that.goodInfo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return goodInfo != null ? goodInfo.hashCode() : 0;
    }
}
