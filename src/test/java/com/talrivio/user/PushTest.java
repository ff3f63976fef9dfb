/*
 * Drives the app's push receiver, its app-refresh receiver and the home screen's forced-update
 * check under Robolectric, then reads the results back from shadows of the notification manager,
 * started intents, toasts and dialogs. Each test starts the stub server in setUp, and
 * resetStandIns clears three pieces of static state afterwards so no test sees another's
 * leftovers. push builds a broadcast, sends it and idles the main looper, so the receiver has
 * already run when the caller asserts. notified builds on push: it clears all notifications,
 * pushes one payload and unwraps the intent that notification id 1 would open.
 */
package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.talrivio.server.StubServer;
import com.talrivio.user.activity.H5Activity;
import com.talrivio.user.activity.IndexActivity;
import com.talrivio.user.activity.OrderDetailActivity;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.ProfileController;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Push messages, WeChat registration, forced update. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The one application every broadcast, system service and shadow here comes from, so the
     * receivers the app registers see what push sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestServer.start();
    }

    @After
    public void resetStandIns() throws Exception {
        // These settings are static and outlive a test, so each one is reset here rather than left
        // for the next test to inherit.
        MobclickAgent.setConfigParam("updateversioncodes", null);
        UmengUpdateAgent.setDefault();
        // The registered id is a private static of WXAPIFactory, reached by reflection; if it were
        // not nulled, the refresh test could pass on an id an earlier test left behind.
        java.lang.reflect.Field id = WXAPIFactory.class.getDeclaredField("sRegisteredAppId");
        id.setAccessible(true);
        id.set(null, null);
    }

    /** The broadcast the Getui service sends to the app's receiver. */
    private void push(int action, String key, Object value) {
        // The int extra "action" tells the receiver how to read the rest of the intent.
        Intent intent = new Intent("com.igexin.sdk.action.talrivio").putExtra("action", action);
        // A String value goes in as a plain extra, which is the client-id case. Anything else is
        // cast to byte[] and sent with task and message ids, as a payload message is. A value of
        // any other type would throw ClassCastException.
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else {
            intent.putExtra(key, (byte[]) value).putExtra("taskid", "t1").putExtra("messageid", "m1");
        }
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, so the looper is idled to run the receiver before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pushes a payload; answers the intent its notification opens, or null with none posted. */
    private Intent notified(String payload) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the notification read back is the one this payload posted, and a
        // null really means nothing was posted.
        nm.cancelAll();
        push(10001, "payload", payload.getBytes());
        // Only id 1 is read, so every payload is expected to post under that same id, replacing
        // the one before it.
        Notification n = shadowOf(nm).getNotification(1);
        if (n == null) {
            return null;
        }
        assertEquals("T", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("M", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The PendingIntent is unwrapped to its saved intent, so callers can check the target
        // activity and extras without launching anything.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void payloadsNotifyAndOpenTheirPageAndTheClientIdIsSent() {
        // The param field is itself a JSON string nested inside the payload, which is why its
        // quotes are escaped twice.
        Intent order = notified("{\"title\":\"T\",\"action\":1,\"param\":\"{\\\"sn\\\":\\\"SN1\\\"}\",\"msg\":\"M\"}");
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("SN1", order.getStringExtra("order_sn"));
        // A second order push with another sn must carry SN2, which shows the notification's
        // extras are not reused from the first push.
        Intent order2 = notified("{\"title\":\"T\",\"action\":1,\"param\":\"{\\\"sn\\\":\\\"SN2\\\"}\",\"msg\":\"M\"}");
        assertEquals("SN2", order2.getStringExtra("order_sn"));
        Intent h5 = notified("{\"title\":\"T\",\"action\":2,\"param\":\"{\\\"title\\\":\\\"Sale\\\",\\\"url\\\":\\\"http://127.0.0.1/s\\\"}\",\"msg\":\"M\"}");
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        assertEquals("Sale", h5.getStringExtra("title"));
        assertEquals("http://127.0.0.1/s", h5.getStringExtra("url"));
        Intent home = notified("{\"title\":\"T\",\"action\":3,\"param\":\"\",\"msg\":\"M\"}");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(MainActivity.INTENT_VALUE_STARTIDX_MAIN, home.getIntExtra(MainActivity.INTENT_KEY_STARTIDX, -1));
        // A body that is not JSON posts nothing, so notified answers null.
        assertNull(notified("not a push message"));

        // start is called again only to get the server handle, because setUp does not keep it.
        StubServer server = TestServer.start();
        // nanoTime makes the id unique on every run, so a device record left from an earlier run
        // cannot satisfy the wait below.
        String cid = "cid" + System.nanoTime();
        push(10002, "clientid", cid);
        // The receiver must already have stored the id where ProfileController reads it, and the
        // looper idle in push makes that synchronous.
        assertEquals(cid, new ProfileController(app, null).getClientId());
        // Opening the splash triggers the device upload, so the wait polls until the server's
        // record for this device holds the new client_id.
        Robolectric.buildActivity(IndexActivity.class).setup();
        TestServer.waitFor(() -> {
            Map<String, String> d = server.device(Utils.getUniqueCode(app));
            return d != null && cid.equals(d.get("client_id"));
        });
    }

    @Test
    public void weChatRegistersTheAppOnItsBroadcast() {
        // The bare refresh broadcast, with no extras, is all it takes for the app id to be
        // registered.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.getRegisteredAppId());
    }

    @Test
    public void homeForcesTheUpdateWhenTheOnlineConfigListsThisVersion() {
        TestServer.start();
        // The value is a space-separated list of version codes. This one lacks the app's own code,
        // so MainActivity must show no dialog.
        MobclickAgent.setConfigParam("updateversioncodes", "2 30");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MobclickAgent.setConfigParam("updateversioncodes", "30 1"); // the manifest's versionCode
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button must not get the user out: it toasts that the update is forced,
        // closes this dialog and shows a new one in its place, and the final assertion checks that
        // by identity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("强制更新，不能取消", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
