/*
 * Keeps one shopping cart per store id in a static map that is loaded from a private app file when
 * the singleton is created and written back by finish. init must run first, or getInstance returns
 * null and finish has no map. getShoppingCart creates and registers a cart the first time a store
 * is seen and records it as the current cart. finish drops empty carts and serializes the rest.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartManager {
    private final static String SHOPPING_CART_FILE_NAME = "shopping_carts";
    private static ShoppingCartManager ourInstance;
    private static Map<String, ShoppingCart> mShoppingCartMap;
    /**
     * The last cart returned by getShoppingCart; it is replaced on each call.
     */
    public ShoppingCart mCurShoppingCart;

    public static ShoppingCartManager getInstance() {
        return ourInstance;
    }

    /**
     * A missing or unreadable file, or content that is not a HashMap, leaves an empty map;
     * exceptions are only printed.
     */
    private ShoppingCartManager(Context context) {
        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(SHOPPING_CART_FILE_NAME))) {
            Object object = ois.readObject();
            if (null != object && object instanceof HashMap) {
                mShoppingCartMap = (HashMap) object;
            } else {
                mShoppingCartMap = new HashMap<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == mShoppingCartMap) {
            mShoppingCartMap = new HashMap<>();
        }
    }

    /**
     * shop must be non-null. Two ShopInfo objects with the same store_id get the same cart, and
     * the second shop object is ignored.
     */
    public ShoppingCart getShoppingCart(ShopInfo shop) {
        mCurShoppingCart = mShoppingCartMap.get(shop.store_id);

        if (null == mCurShoppingCart) {
            mCurShoppingCart = new ShoppingCart(shop);

            mShoppingCartMap.put(shop.store_id, mCurShoppingCart);
        }
        return mCurShoppingCart;
    }

    /**
     * The carts that hold goods, in no fixed order.
     */
    public List<ShoppingCart> getCarts() {
        List<ShoppingCart> carts = new ArrayList<>();
        for (ShoppingCart cart : mShoppingCartMap.values()) {
            if (cart.size() > 0) {
                carts.add(cart);
            }
        }
        return carts;
    }

    /**
     * Only the first call loads from disk; later contexts are ignored.
     */
    public static void init(Context ctx) {
        if (null == ourInstance) {
            ourInstance = new ShoppingCartManager(ctx);
        }
    }

    /**
     * Keys are collected first and removed afterwards, because removing during entrySet iteration
     * would throw ConcurrentModificationException. With carts {A: 2 items, B: empty}, B leaves
     * memory too and the file holds only A.
     */
    public static void finish(Context c) {
        try {
            List<String> idsToRemove = new ArrayList<>();

            for (Map.Entry<String, ShoppingCart> e : mShoppingCartMap.entrySet()) {
                if (null == e.getValue() || e.getValue().size() <= 0) {
                    idsToRemove.add(e.getKey());
                }
            }

            if (idsToRemove.size() > 0) {
                for (String shopId : idsToRemove) {
                    mShoppingCartMap.remove(shopId);
                }
            }

            // Overwrites the previous file in full, and closes it also when writing fails. Only
            // IOException is caught, so a null map (init never called) throws to the caller.
            try (ObjectOutputStream oos = new ObjectOutputStream(c.openFileOutput(SHOPPING_CART_FILE_NAME, Context.MODE_PRIVATE))) {
                oos.writeObject(mShoppingCartMap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
