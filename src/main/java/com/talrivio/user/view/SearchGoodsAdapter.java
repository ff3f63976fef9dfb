/*
 * Shows search results as list rows and lets the user change cart quantities from each row. The
 * activity fills mGoodInfos; getView inflates or reuses a row, keeps a SearchGoodsViewHolder in
 * its tag, and bindView writes the GoodInfo fields and wires the add and remove buttons. Counts
 * are read and removed through the activity's mShoppingCart, while additions and class limits go
 * through ShoppingCartManager's mCurShoppingCart. After each change the row's count is updated in
 * place and the activity's onShoppingCartUpdate is called.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.activity.GoodsSearchActivity;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.util.ImageURLUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SearchGoodsAdapter extends BaseAdapter {

    /**
     * Public and mutable: getCount and getItem read it directly, so callers that change it must
     * notify the adapter afterwards.
     */
    public List<GoodInfo> mGoodInfos = new ArrayList<GoodInfo>();
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final GoodsSearchActivity mGoodsSearchActivity;
    private final ImageLoader mImageLoader;
    /**
     * When false, the add button is hidden on every row, so goods are listed but cannot be added
     * from here.
     */
    private final boolean mInStore;

    public SearchGoodsAdapter(Context pContext, boolean pInStore, GoodsSearchActivity pGoodsSearchActivity) {
        mContext = pContext;
        mInStore = pInStore;
        mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getInstance();
        mGoodsSearchActivity = pGoodsSearchActivity;
    }

    @Override
    public int getCount() {
        return mGoodInfos.size();
    }

    @Override
    public GoodInfo getItem(int position) {
        return mGoodInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever mGoodInfos is reordered or
        // changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnedView;
        SearchGoodsViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the row root's own layout parameters are not
            // applied.
            returnedView = mInflater.inflate(R.layout.search_goods_result_item, null);
            viewHolder = new SearchGoodsViewHolder(returnedView);
            returnedView.setTag(viewHolder);
        } else {
            returnedView = convertView;
        }
        // The holder is read back from the tag on both paths, so a recycled view must have been
        // created by this adapter.
        viewHolder = (SearchGoodsViewHolder) returnedView.getTag();
        GoodInfo gi = getItem(position);
        viewHolder.bindView(gi);
        return returnedView;
    }

    /**
     * Shared by every row: the shop placeholder shows while loading or for an empty URL, and
     * images are cached in memory and on disk.
     */
    private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.shop_default)
            .showImageForEmptyUri(R.drawable.shop_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.EXACTLY).build();

    public class SearchGoodsViewHolder {
        private final ImageView image;
        private final TextView tvName;
        private final TextView tvPrice;
        private final TextView tvOldPrice;
        private final TextView tvPriceUnit;
        private final ImageView addCart;
        private final TextView tvSaleNum;
        private final TextView noStore;
        private final ImageView loseCart;
        /**
         * 已选数量的TextView
         */
        public TextView buyNum;

        /**
         * 已选数量及减号相关组件的父布局
         */
        public View loseLayout;

        public SearchGoodsViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.name);
            image = (ImageView) view.findViewById(R.id.image);
            tvSaleNum = (TextView) view.findViewById(R.id.sale_num);
            tvPrice = (TextView) view.findViewById(R.id.price);
            tvOldPrice = (TextView) view.findViewById(R.id.old_price);
            tvPriceUnit = (TextView) view.findViewById(R.id.price_suffix);
            addCart = (ImageView) view.findViewById(R.id.add_cart);
            // Setting the paint flags once per holder is enough, because the holder and its views
            // are reused for every later binding.
            tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            loseLayout = view.findViewById(R.id.lose_layout);
            loseCart = (ImageView) view.findViewById(R.id.lose_cart);
            buyNum = (TextView) view.findViewById(R.id.buy_num);
            noStore = (TextView) view.findViewById(R.id.no_store);
        }

        public void bindView(final GoodInfo gi) {
            tvName.setText(gi.goods_name);
            // has_image is a string flag: only "1" loads from the network, and any other value,
            // null included, shows the local default drawable.
            if ("1".equals(gi.has_image)) {
                mImageLoader.displayImage(
                        ImageURLUtils.imageUrlFilter(
                                mContext, gi.goods_image
                        ), image, mImageLoaderOptions
                );
            } else {
                image.setImageResource(R.drawable.goods_default);
            }
            tvSaleNum.setText(gi.month_salenum);
            tvPrice.setText(gi.goods_price);
            tvOldPrice.setText(gi.goods_marketprice);
            tvPriceUnit.setText("/" + gi.goods_unit);
            // For out-of-stock goods the branch below overrides this with INVISIBLE.
            addCart.setVisibility(mInStore ? View.VISIBLE : View.GONE);

            // A good counts as buyable only if stock is positive and covers the minimum order; for
            // example, storage 5 with a minimum of 6 shows the no-stock label.
            if (gi.goods_storage > 0 &&
                    gi.goods_min_ordernum <= gi.goods_storage) {
                addCart.setVisibility(mInStore ? View.VISIBLE : View.GONE);
                noStore.setVisibility(View.INVISIBLE);
                // Each bind reloads the count from the cart, so a recycled row never keeps the
                // previous item's count.
                int count = mGoodsSearchActivity.mShoppingCart.getGoodsNum(gi);
                if (count == 0) {
                    loseLayout.setVisibility(View.INVISIBLE);
                } else {
                    loseLayout.setVisibility(View.VISIBLE);
                    buyNum.setText(String.valueOf(count));
                }

            } else {
                noStore.setVisibility(View.VISIBLE);
                loseLayout.setVisibility(View.INVISIBLE);
                addCart.setVisibility(View.INVISIBLE);
            }

            // A new listener is set on every bind and captures gi, so a reused row always acts on
            // the item it was last bound to.
            addCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    /**
                     * 若加入购物车，再次判断最大可订购数量限制
                     */
                    int curNum = mGoodsSearchActivity.mShoppingCart.getGoodsNum(gi);
                    // The checks run in order: stock, then the per-item maximum (0 means no
                    // maximum), then the per-class kind limit. Only the first failing check shows
                    // a toast.
                    if (curNum >= gi.goods_storage) {
                        showToast("商品没有更多库存了");
                    } else if (gi.goods_max_ordernum != 0 &&
                            curNum >= gi.goods_max_ordernum) {
                        showToast("该商品最多购买" + gi.goods_max_ordernum + "件");
                    } else {
                        boolean canAdd = true;
                        int classLimit = ShoppingCartManager.getInstance()
                                .mCurShoppingCart.getGoodsNumLimitForGoodsClass(gi.stc_id);
                        // The class limit counts distinct goods, so it applies only when gi is not
                        // yet in the cart. For example, with a limit of 3 and three other goods of
                        // this class already in the cart, a toast shows and nothing is added.
                        if (classLimit > 0 &&
                                !ShoppingCartManager.getInstance().mCurShoppingCart.contains(gi)) {
                            int curClassGoodsCount = ShoppingCartManager.getInstance()
                                    .mCurShoppingCart.getGoodsNumForGoodsClass(gi.stc_id);
                            if (curClassGoodsCount >= classLimit) {
                                showToast("该分类下最多可以选择" + classLimit + "种商品");
                                canAdd = false;
                            }
                        }
                        if (canAdd) {
                            int count = 0;
                            // The first add of an item with a minimum adds that many units at
                            // once; a minimum of 3 makes three addGoods calls, and count holds the
                            // last result, 3.
                            if (curNum == 0 && gi.goods_min_ordernum != 0) {
                                for (int i = 0; i < gi.goods_min_ordernum; i++) {
                                    count = ShoppingCartManager.getInstance()
                                            .mCurShoppingCart.addGoods(gi);
                                }
                            } else {
                                count = ShoppingCartManager.getInstance()
                                        .mCurShoppingCart.addGoods(gi);
                            }
                            loseLayout.setVisibility(View.VISIBLE);
                            buyNum.setText(String.valueOf(count));
                            mGoodsSearchActivity.onShoppingCartUpdate();
                        }
                    }

                }
            });

            loseCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // removeGoods returns the remaining count. If it drops below a nonzero
                    // minimum, the loop removes the rest, so the cart never keeps fewer than the
                    // minimum; for example, a minimum of 3 goes 3 → 2 → 0.
                    int count = mGoodsSearchActivity.mShoppingCart.removeGoods(gi);
                    if ((gi.goods_min_ordernum != 0) &&
                            count < gi.goods_min_ordernum) {
                        while (count > 0) {
                            count = mGoodsSearchActivity.mShoppingCart.removeGoods(gi);
                        }
                    }
                    // At zero the quantity controls are hidden; otherwise the new count is shown.
                    if (count < 1) {
                        loseLayout.setVisibility(View.INVISIBLE);
                    } else {
                        buyNum.setText(String.valueOf(count));
                    }
                    mGoodsSearchActivity.onShoppingCartUpdate();
                }
            });
        }
    }

    /**
     * Empty or null messages are skipped; toasts use the adapter's context.
     */
    private void showToast(String pMsg) {
        if (!TextUtils.isEmpty(pMsg)) {
            Toast toast = Toast
                    .makeText(mContext, pMsg, Toast.LENGTH_SHORT);
            toast.show();
        }

    }

}
