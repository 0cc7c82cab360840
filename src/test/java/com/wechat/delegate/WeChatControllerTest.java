package com.wechat.delegate;

import static com.wechat.delegate.Example.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.WeChatStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeChatControllerTest {
    private WeChatStandIn weChat;
    private Activity game;
    /**
     * The tests expect the controller to keep openId, accessToken, refreshToken and unionId under
     * these keys in this private preferences file.
     */
    private SharedPreferences cache;
    private WeChatController wx;

    @Before
    public void setUp() throws Exception {
        weChat = new WeChatStandIn(APP_ID, APP_SECRET, NICKNAME, HEAD);
        System.setProperty("wechat.api", weChat.url());
        UnityPlayer.currentActivity = game = Robolectric.buildActivity(Activity.class).setup().get();
        cache = game.getSharedPreferences("WeChat", 0);
        wx = WeChatController.WeChatController();
        wx.registerToWX(APP_ID, APP_SECRET); // renews the static tokens from this test's empty cache
    }

    @After
    public void tearDown() {
        // Each test starts its own server on a new port, so each one is stopped here.
        weChat.stop();
    }

    /** WeChat answers a sign-in request with errCode, through WXEntryActivity. */
    private void answer(Intent request, int errCode) {
        weChat.answer(game, request, errCode);
        Robolectric.buildActivity(WXEntryActivity.class, sent()).create();
    }

    /**
     * "WeChatManager.LoginSuccess: " is 13 + 1 + 12 + 2 = 28 characters, so substring(28) leaves
     * only the JSON. If no message came, message is null and startsWith throws instead of the
     * assert failing.
     */
    private JSONObject loginSuccess(int n) throws Exception {
        String message = awaitUnity(n);
        assertTrue(message, message.startsWith("WeChatManager.LoginSuccess: "));
        return new JSONObject(message.substring(28));
    }

    @Test
    public void shareIamgeSendsTheDrawableToAChatWithA150Thumbnail() {
        wx.shareIamge();
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The full image is only checked for being non-empty, while the thumbnail is decoded to
        // check that it is exactly 150 by 150.
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    @Test
    public void isWXAppInstalledFollowsThePackage() {
        // Robolectric's package manager knows no com.tencent.mm until the test installs it, so the
        // same call is expected to flip from false to true.
        assertFalse(wx.isWXAppInstalled());
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        shadowOf(game.getPackageManager()).installPackage(weChatApp);
        assertTrue(wx.isWXAppInstalled());
    }

    @Test
    public void registerToWXRestoresCachedTokensAndUnionId() {
        // apply() updates the in-memory preferences at once, so the registerToWX just below
        // already sees these values.
        cache.edit().putString("openId", "o").putString("accessToken", "a").putString("refreshToken", "r")
                .putString("unionId", "u").apply();
        wx.registerToWX(APP_ID, APP_SECRET);
        assertEquals("o", WeChatController.openId);
        assertEquals("a", WeChatController.accessToken);
        assertEquals("r", WeChatController.refreshToken);
        assertTrue(wx.isHaveUnionID());
        // An empty unionId and a missing one are both expected to count as having no union id.
        cache.edit().putString("unionId", "").apply();
        wx.registerToWX(APP_ID, APP_SECRET);
        assertFalse(wx.isHaveUnionID());
        cache.edit().remove("unionId").apply();
        wx.registerToWX(APP_ID, APP_SECRET);
        assertFalse(wx.isHaveUnionID());
    }

    @Test
    public void signInEndsInLoginSuccessAndCachesTheTokens() throws Exception {
        wx.sendAuthRequest();
        Intent request = sent();
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("planegame", req.state);
        answer(request, BaseResp.ErrCode.ERR_OK);
        JSONObject login = loginSuccess(1);
        assertEquals(NICKNAME, login.getString("name"));
        assertEquals(HEAD, login.getString("headImageUrl"));
        assertEquals(cache.getString("unionId", null), login.getString("unionId"));
        assertEquals(cache.getString("openId", null), login.getString("openId"));
        assertNotNull(cache.getString("accessToken", null));
        assertNotNull(cache.getString("refreshToken", null));
        // An app not bound to an open platform account gets no unionid.
        Bundle noUnionId = new Bundle();
        // This Bundle copies NetworkUtil's layout, the raw reply under "result", so that
        // getTokenData can be fed directly on the main thread without the network.
        noUnionId.putString("result", new JSONObject().put("openid", WeChatController.openId)
                .put("access_token", WeChatController.accessToken).put("refresh_token", "r").put("scope", "s").toString());
        wx.getTokenData(noUnionId);
        assertEquals("", loginSuccess(2).getString("unionId"));
        assertEquals("", cache.getString("unionId", null));
    }

    @Test
    public void checkTokenRefreshesAStaleAccessToken() throws Exception {
        wx.sendAuthRequest();
        answer(sent(), BaseResp.ErrCode.ERR_OK);
        loginSuccess(1);
        WeChatController.accessToken = "stale";
        wx.checkToken();
        assertEquals(NICKNAME, loginSuccess(2).getString("name"));
        assertNotEquals("stale", WeChatController.accessToken);
        assertEquals(WeChatController.accessToken, cache.getString("accessToken", null));
    }

    @Test
    public void checkTokenSignsInAgainWhenTheRefreshIsRefused() throws Exception {
        WeChatController.openId = "o";
        WeChatController.accessToken = "stale";
        WeChatController.refreshToken = "refused";
        wx.checkToken();
        // The new request is only started after network round trips, so sent() is polled until it
        // gives an Intent.
        Intent request = await(10000, Example::sent);
        assertEquals("planegame", new SendAuth.Req(request.getExtras()).state);
    }

    @Test
    public void failedSignInsSaveAndSendNothing() throws Exception {
        wx.sendAuthRequest();
        answer(sent(), BaseResp.ErrCode.ERR_USER_CANCEL);
        // Had WXEntryActivity asked for tokens without a code, getTokenData would log the refusal.
        await(1000, () -> null);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WeChatController")) {
            // item.msg is only the failure message; the assert is that no WeChatController log
            // entry has ERROR level.
            assertNotEquals(item.msg, Log.ERROR, item.type);
        }
        assertNull(cache.getString("accessToken", null));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
