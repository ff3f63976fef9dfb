package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.talrivio.server.StubServer;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.OrderManager;
import com.talrivio.user.logic.OrderManagerFactory;
import com.talrivio.user.logic.ProfileManager;
import com.talrivio.user.logic.ProfileManagerFactory;
import com.talrivio.user.logic.SearchManager;
import com.talrivio.user.logic.SearchManagerFactory;
import com.talrivio.user.model.CityInfo;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.model.ReceiverAddress;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layers under the screens (managers, tasks, scheduler) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    private static int sPhone = 0;

    private Context mContext;
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Runs a manager request and returns what reached its callback: the data or the exception. */
    private static Object call(Function<ManagerCallback, Boolean> request) throws Exception {
        final CompletableFuture<Object> result = new CompletableFuture<Object>();
        assertTrue(request.apply(new ManagerCallback() {
            @Override
            public void onSucc(Object obj) {
                result.complete(obj);
            }

            @Override
            public void onFail(Exception e) {
                result.complete(e);
            }
        }));
        return result.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void replyAndFailureReachTheCaller() throws Exception {
        SearchManager searchManager = (SearchManager) SearchManagerFactory.createInterFace(mContext);
        List<CityInfo> cities = (List<CityInfo>) call(cb -> searchManager.getCityList(cb));
        assertEquals("厦门", cities.get(0).city_name);

        String baseUrl = GlobalConstants.BASE_URL;
        GlobalConstants.BASE_URL = "http://127.0.0.1:1/";
        try {
            assertTrue(call(cb -> searchManager.getCityList(cb)) instanceof IOException);
        } finally {
            GlobalConstants.BASE_URL = baseUrl;
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loginTakesOnlyTheIssuedCaptchaOnce() throws Exception {
        ProfileManager profileManager = (ProfileManager) ProfileManagerFactory.createInterface(mContext);
        String mobile = "1390000" + String.format("%04d", ++sPhone);
        call(cb -> profileManager.requestAuthcode(cb, mobile));
        String code = mServer.captchaFor(mobile);

        ServerException wrong = (ServerException) call(cb -> profileManager.login(cb, mobile, "x" + code, ""));
        assertEquals(1002, wrong.getCode());
        assertEquals("验证码错误", wrong.getMsg());

        Pair<String, String> tokenAndUid = (Pair<String, String>) call(cb -> profileManager.login(cb, mobile, code, ""));
        assertFalse(tokenAndUid.first.isEmpty());
        assertFalse(tokenAndUid.second.isEmpty());
        assertTrue(call(cb -> profileManager.login(cb, mobile, code, "")) instanceof ServerException);
    }

    @Test
    public void ordersNeedTheTokenAndArePricedFromGoodsAndVoucher() throws Exception {
        OrderManager orderManager = (OrderManager) OrderManagerFactory.createInterFace(mContext);
        assertEquals(900, ((ServerException) call(cb -> orderManager.getOrderList(cb, 1))).getCode());

        ProfileManager profileManager = (ProfileManager) ProfileManagerFactory.createInterface(mContext);
        String mobile = "1391000" + String.format("%04d", ++sPhone);
        call(cb -> profileManager.requestAuthcode(cb, mobile));
        @SuppressWarnings("unchecked")
        Pair<String, String> login = (Pair<String, String>) call(
                cb -> profileManager.login(cb, mobile, mServer.captchaFor(mobile), ""));
        IKvStorage kv = (IKvStorage) KvFactory.createInterface(mContext);
        kv.putString("token", login.first);
        kv.commit();

        ReceiverAddress address = new ReceiverAddress();
        address.true_name = "王五";
        address.mob_phone = mobile;
        address.live_area_id = "1101";
        address.live_area_name = "软件园二期";
        address.address = "3号楼";
        String goods = "[{\"goods_id\":\"10101\",\"num\":2},{\"goods_id\":\"10105\",\"num\":1},{\"goods_id\":\"10104\",\"num\":1}]";
        // 99 goods + 1 box + 5 shipping, less the shop's 12 + 5 off, or less the voucher's 10
        OrderDetail withSubs = (OrderDetail) call(cb -> orderManager.postSubmitOrder(cb, "101", "明天 09:00-10:00", "",
                "", goods, "", address));
        assertEquals(88f, Float.parseFloat(withSubs.order_amount), 0.001f);
        OrderDetail withVoucher = (OrderDetail) call(cb -> orderManager.postSubmitOrder(cb, "101", "明天 09:00-10:00",
                "", "", goods, login.second + "-v2", address));
        assertEquals(95f, Float.parseFloat(withVoucher.order_amount), 0.001f);
        assertTrue(call(cb -> orderManager.postSubmitOrder(cb, "101", "明天 09:00-10:00", "", "", goods,
                login.second + "-v2", address)) instanceof ServerException);
    }
}
