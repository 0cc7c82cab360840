package com.wechat.delegate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

import standin.WeChatStandIn;

/** Does Unity's part under Robolectric, as a game's scripts would, with the stand-ins from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String APP_ID = "wx0123456789abcdef", APP_SECRET = "0123456789abcdef0123456789abcdef";
    static final String NICKNAME = "微信玩家", HEAD = "https://example.com/head.png";

    @Test
    public void run() throws Exception {
        WeChatStandIn weChat = new WeChatStandIn(APP_ID, APP_SECRET, NICKNAME, HEAD);
        // NetworkUtil.sendWxAPI reads this property on each call and swaps WeChat's API host for
        // the local http server, so it must be set before any request is made.
        System.setProperty("wechat.api", weChat.url());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        WeChatController wx = WeChatController.WeChatController();
        wx.registerToWX(APP_ID, APP_SECRET);
        System.out.println("isWXAppInstalled() = " + wx.isWXAppInstalled());
        System.out.println("isHaveUnionID() = " + wx.isHaveUnionID());
        wx.shareIamge();
        // Each call to sent() takes one Intent off Robolectric's queue, so the calls must follow
        // the order in which the plug-in started activities.
        Intent share = sent();
        WXMediaMessage image = new SendMessageToWX.Req(share.getExtras()).message;
        System.out.println("shareIamge() sent " + share + ": " + image.mediaObject.getClass().getSimpleName()
                + ", thumbnail of " + image.thumbData.length + " bytes");
        wx.sendAuthRequest();
        Intent request = sent();
        SendAuth.Req auth = new SendAuth.Req(request.getExtras());
        System.out.println("sendAuthRequest() sent " + request + ": scope " + auth.scope + ", state " + auth.state);

        weChat.answer(game, request, BaseResp.ErrCode.ERR_OK);
        Robolectric.buildActivity(WXEntryActivity.class, sent()).create();
        // The sign-in result arrives asynchronously: first a network thread, then a main-looper
        // message. So this waits for the first "Unity" log entry instead of reading it at once.
        System.out.println("sign-in: Unity got " + awaitUnity(1));
        wx.checkToken();
        // checkToken's outcome is expected as the second Unity message, after the sign-in's.
        System.out.println("checkToken(): Unity got " + awaitUnity(2));
        weChat.stop();
    }

    /** The next Intent started, as Robolectric records it. */
    static Intent sent() {
        // Gives null when no started Intent is left on the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until found gives a value, for up to millis; gives that value, or null. */
    static <T> T await(long millis, Callable<T> found) throws Exception {
        // The deadline is checked before each round, and each round sleeps 20 ms. With millis 0,
        // found is never called and the result is null; await(1000, () -> null) keeps idling the
        // looper for about a second.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the main looper's queued messages, such as the one the network thread posts to
            // the main-looper Handler, so their callbacks have run before found is checked.
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The n-th message that Unity got, waiting up to 10 s; null if none came. */
    static String awaitUnity(final int n) throws Exception {
        return await(10000, () -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            // n counts from 1. For example, with n = 2 and only one entry logged, this gives null
            // and the polling goes on.
            return logs.size() >= n ? logs.get(n - 1).msg : null;
        });
    }
}
