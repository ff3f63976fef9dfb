/*
 * Declares search support: location history and chosen city kept on the device through the passed
 * Context, plus asynchronous city, live-area and goods-search requests that report through
 * ManagerCallback.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComInterface;
import com.talrivio.user.model.CityInfo;
import com.talrivio.user.model.LiveAreaInfo;

import java.util.List;

public interface SearchManager extends ComInterface {
    List<LiveAreaInfo> getLocationHistory(Context context);

    boolean setLocationHistory(Context context, List<LiveAreaInfo> liveAreaInfos);
    
    boolean saveCityInfo(Context context,CityInfo cityInfo);

    CityInfo getCityInfo(Context context);
    
    void clearLocationHistory(Context context);

    /**
     * Each request method returns whether the task was scheduled; results arrive later on the
     * callback.
     */
    boolean getCityList(ManagerCallback callBack);

    boolean getLiveAreaList(ManagerCallback callBack, String name, String city_id);

    boolean getSearchGoodsList(ManagerCallback callBack, String search, String region_id, String live_area_id, String store_id, int page);
}
