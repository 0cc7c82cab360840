package com.wechat.delegate;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * GETs url on a background thread and sends its body to handler as message what, under "result".
     * The system property wechat.api, where set, stands in place of WeChat's API host.
     */
    public static void sendWxAPI(Handler handler, String url, int what) {
        String api = System.getProperty("wechat.api");
        new Thread(() -> {
            String target = api == null ? url : url.replace("https://api.weixin.qq.com", api);
            try (InputStream in = new URL(target).openStream()) {
                Bundle data = new Bundle();
                // No charset is named: byte for char, as HTTP reads such a body.
                data.putString("result", new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next());
                Message msg = handler.obtainMessage(what);
                msg.setData(data);
                handler.sendMessage(msg);
            } catch (Exception e) {
                Log.e(TAG, "request failed", e);
            }
        }).start();
    }
}
