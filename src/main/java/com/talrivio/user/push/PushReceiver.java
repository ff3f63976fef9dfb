/*
 * Handles broadcasts from the push SDK's PushManager, chosen by the bundle's integer "action". The
 * payload branch sends a feedback receipt, decodes the bytes to text and passes them to
 * processPushMsg. That method maps the JSON to a PushMsg and picks a target screen from its
 * action. The screen is wrapped in a PendingIntent and posted by showNotify. The client-id branch
 * saves the id into key-value storage under "clientid". Unknown broadcast actions and unknown
 * message actions do nothing.
 */
package com.talrivio.user.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.talrivio.user.MainActivity;
import com.talrivio.user.R;
import com.talrivio.user.activity.H5Activity;
import com.talrivio.user.activity.OrderDetailActivity;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;

import org.json.JSONObject;

/**
 * 接收个推 SDK 传递过来的消息，透传消息解析后以通知栏形式展示。
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * Every notification uses this one id, so a new push replaces the previous one instead of
     * stacking.
     */
    private final static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {
            case 10001: {
                // 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
                if (payload != null) {
                    // Decoded with the platform default charset.
                    String data = new String(payload);
                    processPushMsg(context, data);
                    Log.d("GetuiSdkDemo", "Got Payload:" + data);
                }
                break;
            }
            case 10002:
                // 获取ClientID(CID)，保存到本地存储
                String cid = bundle.getString("clientid");
                // Stored under "clientid", overwriting any earlier value.
                IKvStorage kvstorage = (IKvStorage) KvFactory.createInterface(context);
                kvstorage.putString("clientid", cid);
                break;
        }
    }


    private void processPushMsg(Context context, String data) {
        if (data == null) {
            return;
        }

        try {
            Gson gson = new Gson();
            // Gson returns null when the data holds no JSON value, hence the check below. A JSON
            // syntax error throws and lands in the catch.
            PushMsg msg = gson.fromJson(data, PushMsg.class);

            if (msg == null) {
                return;
            }

            switch (msg.action) {
                case 1:
                    // go to detail of order
                    JSONObject object = new JSONObject(msg.param);
                    String sn = object.optString("sn");

                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("order_sn", sn);
                    // FLAG_UPDATE_CURRENT swaps in this intent's extras if a matching
                    // PendingIntent already exists, so an older order notification cannot open a
                    // stale order.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    showNotify(context, msg.title, msg.msg, pendingIntent);
                    break;

                case 2:
                    // show html
                    JSONObject jo = new JSONObject(msg.param);
                    String title = jo.optString("title");
                    String url = jo.optString("url");

                    Intent intent2 = new Intent(context, H5Activity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra("title", title);
                    intent2.putExtra("url", url);
                    PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                    showNotify(context, msg.title, msg.msg, pendingIntent2);
                    break;

                case 3:
                    // 跳转到第一页
                    Intent intent3 = new Intent(context, MainActivity.class);
                    intent3.putExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_PUSH);
                    intent3.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_MAIN);
                    // Flags 0 reuses any matching PendingIntent as it is; its extras are
                    // constants, so nothing changes.
                    PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 0, intent3, 0);

                    showNotify(context, msg.title, msg.msg, pendingIntent3);
                    break;
            }

        } catch (Exception e) {
            // Any failure, such as param not being a JSON object, only prints the trace and shows
            // no notification.
            e.printStackTrace();
        }
    }
    
    private void showNotify(Context context, String title, String msg, PendingIntent contentIntent) {
        Notification notification = new Notification();
        notification.icon = R.drawable.push;
        notification.tickerText = "芝麻到家有新消息!";
        notification.when = System.currentTimeMillis();
        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, msg);
        notification.number = 1;
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // 给用户提示
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
