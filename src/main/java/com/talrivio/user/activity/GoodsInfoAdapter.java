/*
 * Binds a mixed list in which GoodClass entries render as section headers and every other entry is
 * cast to GoodInfo and rendered as a product row with price, sales and cart controls. getView
 * reuses rows through a ViewBinder kept in the view tag and shows one of two sub-layouts. Product
 * rows read the shared cart from the ShoppingCartManager singleton to show quantities, and their
 * add and remove buttons change that cart directly before reporting the changed unit count to an
 * optional OnAddOrLoseClickListener. Each getView call also reschedules a delayed image preload
 * for the following items, which onDestory cancels.
 */
package com.talrivio.user.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodClass;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.util.ImageURLUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class GoodsInfoAdapter extends BaseAdapter{
	
    /**
     * Holds headers and products in display order; the caller's list object is kept as is, so
     * later changes to it show up on the next bind.
     */
    public List<Object> mGoodInfoList;

    private OnAddOrLoseClickListener mListener;
    protected Context mContext;
    /**
     * The shop_default placeholder appears while loading and for an empty URI; the same options
     * are used by getView and the preload handler.
     */
    private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.shop_default).showImageForEmptyUri(R.drawable.shop_default)
            .cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).imageScaleType(ImageScaleType.EXACTLY).build();

    public GoodsInfoAdapter(Context context, List<Object> data) {
        mGoodInfoList = data;
        mContext = context;
    }
    
    public int getCount() {
        return mGoodInfoList.size();
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    public Object getItem(int position) {
        if(mGoodInfoList.size()>0&&position<mGoodInfoList.size())
            return mGoodInfoList.get(position);
        return null;
    }

    public void setOnAddOrLoseClickListener(OnAddOrLoseClickListener listener) {
        mListener = listener;
    }

    /**
     * The position doubles as the id, so ids do not follow an item when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Protected so a subclass can supply another layout, which must still contain every id looked
     * up in getView.
     */
    protected View inflateLayout() {
        return View.inflate(mContext, R.layout.good_info_item, null);
    }

    public View getView(final int position, View view, ViewGroup parent) {
        Object obj = mGoodInfoList.get(position);
        ViewBinder holder;
        // A recycled row already carries its ViewBinder, set below, so the view lookups run only
        // once per row.
        if (view != null) {
            holder = (ViewBinder) view.getTag();
        } else {
            view = inflateLayout();
            holder = new ViewBinder();
            holder.goodClassLayout = view.findViewById(R.id.class_layout);
            holder.goodInfoLayout = view.findViewById(R.id.good_layout);
            holder.loseLayout = view.findViewById(R.id.lose_layout);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.className = (TextView)view.findViewById(R.id.good_class_name);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.saleNum = (TextView) view.findViewById(R.id.sale_num);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.oldPrice = (TextView) view.findViewById(R.id.old_price);
            holder.noStore = (TextView) view.findViewById(R.id.no_store);
            // The strike-through flag is set once when the row is created and stays on the
            // recycled view.
            holder.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.buyNum = (TextView) view.findViewById(R.id.buy_num);
            holder.addCart = (ImageView) view.findViewById(R.id.add_cart);
            holder.loseCart = (ImageView) view.findViewById(R.id.lose_cart);
            holder.goodInfoDivider = view.findViewById(R.id.good_info_divider);
            view.setTag(holder);
        }

        if(obj instanceof GoodClass)
        {
            GoodClass goodClass = (GoodClass) obj;
            holder.goodClassLayout.setVisibility(View.VISIBLE);
            holder.goodInfoLayout.setVisibility(View.GONE);
            holder.className.setText(goodClass.stc_name);

            // The header divider is hidden only for the first row; it is looked up on each bind
            // because the binder does not store it.
            if(position==0)
                view.findViewById(R.id.class_divider).setVisibility(View.INVISIBLE);
            else
                view.findViewById(R.id.class_divider).setVisibility(View.VISIBLE);
        }
        else
        {
            GoodInfo goodInfo = (GoodInfo)obj;
            holder.goodClassLayout.setVisibility(View.GONE);
            holder.goodInfoLayout.setVisibility(View.VISIBLE);
            holder.goodInfo = goodInfo;
            // Only has_image equal to "1" loads a remote image; any other value, including null,
            // shows goods_default.
            if("1".equals(goodInfo.has_image)) {
                ImageLoader.getInstance().displayImage(ImageURLUtils.imageUrlFilter(mContext, goodInfo.goods_image), holder.image, mImageLoaderOptions);
            }else{
                holder.image.setImageResource(R.drawable.goods_default);
            }

            holder.name.setText(goodInfo.goods_name);

            // INVISIBLE rather than GONE keeps the label's space, so rows stay aligned.
            if("0".equals(goodInfo.month_salenum))
                holder.saleNum.setVisibility(View.INVISIBLE);
            else {
                holder.saleNum.setVisibility(View.VISIBLE);
                holder.saleNum.setText("月售 "+goodInfo.month_salenum + " " + goodInfo.goods_unit);
            }

            // Prices are compared as strings, so "10" and "10.00" count as different and the
            // struck-through market price is shown.
            if(!goodInfo.goods_price.equals(goodInfo.goods_marketprice)){
                holder.oldPrice.setVisibility(View.VISIBLE);
                holder.oldPrice.setText(mContext.getString(R.string.money_with_symbol, goodInfo.goods_marketprice));
            }else{
                holder.oldPrice.setVisibility(View.INVISIBLE);
            }

            holder.price.setText(mContext.getString(R.string.money_with_symbol,
                    goodInfo.goods_price+"/"+goodInfo.goods_unit));

            // A divider follows a product only when the next item is also a product; in [header,
            // A, B, header], A shows a divider and B does not.
            if(mGoodInfoList.size()-1>position){
                if(mGoodInfoList.get(position+1) instanceof GoodInfo){
                    holder.goodInfoDivider.setVisibility(View.VISIBLE);
                }else{
                    holder.goodInfoDivider.setVisibility(View.INVISIBLE);
                }
            }else{
                holder.goodInfoDivider.setVisibility(View.INVISIBLE);
            }

            // For example, storage 3 with a minimum order of 5 counts as out of stock, so both
            // cart controls are hidden.
            if(goodInfo.goods_storage<=0||goodInfo.goods_min_ordernum>goodInfo.goods_storage){
                holder.noStore.setVisibility(View.VISIBLE);
                holder.loseLayout.setVisibility(View.INVISIBLE);
                holder.addCart.setVisibility(View.INVISIBLE);
            }else {
                holder.noStore.setVisibility(View.INVISIBLE);
                // Without a current cart, no quantity can be shown, so both controls are hidden.
                if (ShoppingCartManager.getInstance().mCurShoppingCart != null) {
                    int count = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNum(goodInfo);
                    if (count == 0) {
                        holder.loseLayout.setVisibility(View.INVISIBLE);
                    } else {
                        holder.loseLayout.setVisibility(View.VISIBLE);
                        holder.buyNum.setText(String.valueOf(count));
                    }
                    holder.addCart.setVisibility(View.VISIBLE);
                } else {
                    holder.loseLayout.setVisibility(View.INVISIBLE);
                    holder.addCart.setVisibility(View.INVISIBLE);
                }
            }

            // A recycled row gets new listeners on every bind, and they update this row's binder.
            final ViewBinder finalBinder = holder;
            // The click handler reads the product from the tag, so it always acts on the product
            // bound last.
            holder.loseCart.setTag(goodInfo);
            holder.loseCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodInfo gInfo = (GoodInfo)v.getTag();
                    // removeGoods returns the quantity left in the cart.
                    int count = ShoppingCartManager.getInstance().mCurShoppingCart.removeGoods(gInfo);
                    int actionCount = 1;
                    // Dropping below the minimum order quantity removes the item entirely
                    if(gInfo.goods_min_ordernum!=0 && count<gInfo.goods_min_ordernum){
                        // With a minimum of 3 and a count of 3, one click leaves 2, which is below
                        // 3, so this loop removes two more units and actionCount ends at 3.
                        while (count>0){
                            count = ShoppingCartManager.getInstance().mCurShoppingCart.removeGoods(gInfo);
                            ++actionCount;
                        }
                    }
                    // At zero the minus group is hidden and buyNum keeps its old text until the
                    // next bind.
                    if(count<1){
                        finalBinder.loseLayout.setVisibility(View.INVISIBLE);
                    }else{
                        finalBinder.buyNum.setText(String.valueOf(count));
                    }
                    // The listener receives the number of units removed, not the new quantity.
                    if (mListener != null) {
                        mListener.onLoseClick(v, gInfo,actionCount);
                    }
                }
            });
            holder.addCart.setTag(goodInfo);
            holder.addCart.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    int addCount = 0;
                    // A resting shop only shows a toast and returns without notifying the
                    // listener.
                    if(ShopInfo.STATE_RESTING.equals(ShoppingCartManager.getInstance().mCurShoppingCart.getShop().store_state))
                    {
                        showToast("店铺休息中，换个商家下单吧~");
                        return ;
                    }

                    GoodInfo gInfo = (GoodInfo)v.getTag();
                    int count = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNum(gInfo);
                    boolean canAdd = true;
                    // Checks run in order: stock, then the per-item maximum (0 means no limit),
                    // then the class limit; the first failure shows a toast.
                    if(count>=gInfo.goods_storage){
                        showToast("商品没有更多库存了");
                        canAdd = false;
                    }else if(gInfo.goods_max_ordernum!=0 && count>=gInfo.goods_max_ordernum){
                        showToast("该商品最多购买"+gInfo.goods_max_ordernum+"件");
                        canAdd = false;
                    }else {
                        // The class limit applies only when max is positive and the product is not
                        // yet in the cart, so adding more of a product already there never hits
                        // it.
                        int max = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNumLimitForGoodsClass(gInfo.stc_id);
                        if(max>0&&!ShoppingCartManager.getInstance().mCurShoppingCart.contains(gInfo)){
                            int clsCount = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNumForGoodsClass(gInfo.stc_id);
                            if(clsCount>=max){
                                showToast("该分类下最多可以选择"+max+"种商品");
                                canAdd = false;
                            }
                        }
                    }
                    if(canAdd) {
                        // The first add of a product with a minimum order adds that many units at
                        // once: with a minimum of 3, three addGoods calls give a count of 3 and
                        // addCount 3.
                        if(count==0&&gInfo.goods_min_ordernum!=0) {
                            for (int index = 0; index < gInfo.goods_min_ordernum; ++index) {
                                count = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(gInfo);
                            }
                            addCount = gInfo.goods_min_ordernum;
                        }else {
                            count = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(gInfo);
                            addCount = 1;
                        }
                        finalBinder.loseLayout.setVisibility(View.VISIBLE);
                        finalBinder.buyNum.setText(String.valueOf(count));
                    }

                    // The listener is called even when the add was refused, with addCount 0.
                    if (mListener != null) {
                        mListener.onAddClick(v, gInfo,addCount);
                    }
                }
            });
        }

        // Dropping the pending message means only the last bound position within two seconds
        // triggers a preload, which acts as a debounce while scrolling.
        mPreLoadImagehandler.removeMessages(0);
        mPreLoadImagehandler.sendMessageDelayed(mPreLoadImagehandler.obtainMessage(0,position),2*1000);
        return view;
    }

    // Preloads the images of the next items after the given position
    private Handler mPreLoadImagehandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the boxed position passed to obtainMessage in getView.
            int index = (int)msg.obj;
            final int size = mGoodInfoList.size();

            ++index;
            // Loads up to eight following entries and skips headers; a null listener just fills
            // the loader's cache.
            for (int i=0; i<8 && index < size; i++,index++) {
                Object object = mGoodInfoList.get(index);
                if(object instanceof GoodInfo) {
                    ImageLoader.getInstance().loadImage(ImageURLUtils.imageUrlFilter(mContext, ((GoodInfo) object).goods_image), mImageLoaderOptions, null);
                }
            }
        }
    };

    /**
     * Call when the host goes away so a pending preload message does not run afterwards.
     */
    public void onDestory(){
        mPreLoadImagehandler.removeMessages(0);
    }

    /**
     * Caches the row's child views so rebinding needs no view lookups.
     */
    public class ViewBinder {
        public View goodClassLayout;
        public View goodInfoLayout;
        public View loseLayout;
        public TextView name;
        public TextView className;
        public ImageView image;
        public TextView saleNum;
        public TextView price;
        public TextView oldPrice;
        public TextView noStore;
        public TextView buyNum;
        public ImageView addCart;
        public ImageView loseCart;
        public GoodInfo goodInfo;
        public View goodInfoDivider;
    }

    /**
     * Empty or null text shows no toast.
     */
    private void showToast(String toast){
        if(!TextUtils.isEmpty(toast))
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * actionCount is the number of units added or removed, and is 0 when an add is refused.
     */
    public interface OnAddOrLoseClickListener {

        public void onAddClick(View view, GoodInfo goodInfo,int actionCount);

        public void onLoseClick(View view, GoodInfo goodInfo,int actionCount);
    }
}
