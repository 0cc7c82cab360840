/*
 * Runs a WeChat login and image-share flow for a Unity game through the WeChat open SDK and the
 * WeChat HTTP API. registerToWX must run first: it loads saved tokens, creates the handler and
 * registers the app. Login then goes from sendAuthRequest, to getTokenData with the token reply,
 * to checkToken. From there MyHandler chains requests by message tag: 2 validates the token, 3
 * refreshes it, and 4 fetches the user's info. The static token fields are shared by the instance
 * methods and the static handler, and the user's info is finally sent to Unity as JSON.
 */
package com.wechat.delegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatController {
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * These static token fields are read and written both by instance methods and by the static
     * MyHandler. registerToWX fills them from preferences, and getTokenData or a successful
     * refresh overwrites them.
     */
    public static String openId;
    public static String accessToken;
    public static String refreshToken;
    public static String scope;
    public static String unionId;


    private IWXAPI api;

    private static final String TAG = "WeChatController";

    // 缩略图像素大小
    private static final int THUMB_SIZE = 150;

    /**
     * Private preferences file "WeChat". It stays null until registerToWX runs, so saveToken fails
     * before that call.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Receives the HTTP results that NetworkUtil posts with what-tags 2, 3 and 4. It is created in
     * registerToWX.
     */
    private MyHandler handler;

    private Bitmap bitmap;

    public static WeChatController controller;

    /**
     * Lazily creates the one shared instance. MyHandler reaches this instance's handler and
     * methods through it, so it must be the same instance on which registerToWX was called.
     */
    public static WeChatController WeChatController() {
        if (controller == null) {
            controller = new WeChatController();
        }
        return controller;
    }


    /**
     * 向微信注册
     * @param wxAppID
     * @param wxAppSecret
     */
    public void registerToWX(String wxAppID, String wxAppSecret) {
        Log.i(TAG, "RegisterToWX");

        sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences("WeChat", Context.MODE_PRIVATE);
        // Handler() without a Looper binds to the Looper of the thread calling registerToWX and
        // throws if that thread has none.
        handler = new MyHandler();
        openId = sharedPreferences.getString("openId",null);
        accessToken = sharedPreferences.getString("accessToken",null);
        refreshToken = sharedPreferences.getString("refreshToken",null);
        unionId = sharedPreferences.getString("unionId",null);

        this.wxAppID = wxAppID;
        this.wxAppSecret = wxAppSecret;
        // The third argument false disables signature checking in the SDK factory. Every api call
        // in this class depends on this assignment.
        api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, wxAppID, false);

        api.registerApp(wxAppID);
    }

    /**
     * 请求授权
     */
    public void sendAuthRequest() {
        Log.i(TAG, "SendAuthRequest");
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo is the scope the userinfo request in case 4 needs. The state string is
        // sent back unchanged with the authorization reply.
        req.scope = "snsapi_userinfo";
        req.state = "planegame";
        api.sendReq(req);
    }


    public void shareIamge() {
        Bitmap bmp = BitmapFactory.decodeResource(UnityPlayer.currentActivity.getResources(), R.drawable.share);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Scales to a fixed 150x150, ignoring the aspect ratio. The source bitmap is recycled only
        // after both the image object and the thumbnail have been built from it.
        Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbnail , true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // WXSceneSession sends the image to a chat rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * 判断是否安装微信
     *
     * @return true 安装，false 未安装
     */
    public boolean isWXAppInstalled() {
        Log.i(TAG, "IsWXAppInstalled");
        return api.isWXAppInstalled();
    }


    public boolean isHaveUnionID(){
        Log.i(TAG, "isHaveUnionID");
        // optString in getTokenData stores "" when unionid is absent, so the empty check matters
        // as much as the null check.
        return (unionId != null && !unionId.isEmpty());
    }

    /***
     * 解析微信接口返回的token等数据
     * @param result
     */
    @SuppressWarnings("deprecation")
	public void getTokenData(Bundle result) {
        try {
            // The Bundle's "result" entry must hold the token JSON text. A missing entry or
            // malformed JSON ends in the catch block, with nothing saved and no check made.
            JSONObject tokenJson = new JSONObject(result.getString("result"));

            openId = tokenJson.getString("openid");
            accessToken = tokenJson.getString("access_token");
            refreshToken = tokenJson.getString("refresh_token");
            scope = tokenJson.getString("scope");
            // getString throws if a key above is missing. Fields assigned before the missing one
            // keep their new values but are neither saved nor checked.
            unionId = tokenJson.optString("unionid");

            //save
            saveToken();

            //verify token
            checkToken();

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    public static String wxAppID;
    public static String wxAppSecret;
    /**
     * verify access_token
     * 判断token是否失效
     */
    public void checkToken(){
        Log.i(TAG, "checkToken");

        // Fields loaded as null from preferences skip validation entirely, so no request is made
        // and no handler message follows.
        if (accessToken != null && openId != null) {
           String url = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s",accessToken,openId);
            NetworkUtil.sendWxAPI(handler, url, 2);
        }
    }

    public void saveToken(){
        Log.i(TAG, "saveToken");

        // Each put uses its own editor and asynchronous apply. scope is never persisted and
        // reloads as null.
        sharedPreferences.edit().putString("openId",openId).apply();
        sharedPreferences.edit().putString("accessToken",accessToken).apply();
        sharedPreferences.edit().putString("refreshToken",refreshToken).apply();
        sharedPreferences.edit().putString("unionId",unionId).apply();
    }

    @SuppressWarnings("deprecation")
	private static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int tag = msg.what;
            Bundle data = msg.getData();
            Log.i(TAG, "handleMessage tag = " + tag);
            switch (tag) {
                // 刷新token的结果
                case 3:
                    try {
                        JSONObject jsonObject = new JSONObject(data.getString("result"));
                        Log.i(TAG, "handleMessage errcode = " + jsonObject.isNull("errcode"));
                        // A refresh reply without errcode (or with a JSON null) counts as success.
                        // Otherwise the user must authorize again.
                        if (jsonObject.isNull("errcode")) {

                            openId = jsonObject.getString("openid");
                            accessToken = jsonObject.getString("access_token");
                            refreshToken = jsonObject.getString("refresh_token");
                            // The token is saved before the userinfo request, so a later
                            // registerToWX starts from the refreshed token.
                            WeChatController().saveToken();

                            String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
                            NetworkUtil.sendWxAPI(WeChatController().handler,url,4);
                        }else {
                            WeChatController().sendAuthRequest();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                // 校验token的结果
                case 2:
                    try {
                        JSONObject jsonObject = new JSONObject(data.getString("result"));
                        // getInt throws when errcode is absent, and the catch then only logs,
                        // ending the chain. Example: errcode 0 leads to userinfo (tag 4), while
                        // any other value leads to a refresh (tag 3).
                        int errcode = jsonObject.getInt("errcode");
                        Log.i(TAG, "handleMessage errcode = " + errcode);
                        if (errcode == 0) {
                            String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken,openId);
                            NetworkUtil.sendWxAPI(WeChatController().handler,url,4);
                        }else {
                            // The refresh uses the current static refreshToken and the wxAppID set
                            // in registerToWX.
                            String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", wxAppID,refreshToken);
                            NetworkUtil.sendWxAPI(WeChatController().handler,url,3);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                // 用户信息
                case 4:
                    try {
                        JSONObject jsonObject = new JSONObject(data.getString("result"));

                        String codeType = guessEncoding(jsonObject.getString("nickname"));
                        // The nickname is re-encoded with the first charset that round-trips it,
                        // and the bytes are then decoded as UTF-8. If no charset matches, guessEncoding
                        // returns an empty string.
                        byte[] bytes = jsonObject.getString("nickname").getBytes(codeType);

                        String nickName = new String (bytes,"utf-8");
                        JSONObject unityResponse = new JSONObject();
                        unityResponse.put("name",nickName);
                        // unionId is the static value from preferences or getTokenData. The
                        // refresh path does not update it.
                        unityResponse.put("unionId",unionId);
                        unityResponse.put("headImageUrl",jsonObject.getString("headimgurl"));
                        unityResponse.put("openId",openId);
                        // Sends the JSON string to the Unity object WeChatManager, method
                        // LoginSuccess, e.g. {"name":…,"unionId":…,"headImageUrl":…,"openId":…}.
                        UnityPlayer.UnitySendMessage("WeChatManager","LoginSuccess", unityResponse.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }catch (UnsupportedEncodingException e){
                        Log.e(TAG, e.getMessage());
                    }
                    break;
            }
        }
    }

    // 猜测字符串的编码，找不到时返回空串
    private static String guessEncoding(String str) {
        // Charsets are tried in this fixed order, and the first one whose encode-then-decode
        // reproduces str wins. Example: "abc" round-trips through GB2312, so GB2312 is returned,
        // and its ASCII bytes decode as UTF-8 to "abc" again.
        String[] encodes = new String[] { "GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP" };
        for (int i = 0; i < encodes.length; i++) {
            try {
                if (str.equals(new String(str.getBytes(encodes[i]), encodes[i]))) {
                    return encodes[i];
                }
            } catch (Exception ex) {
                // 不支持的编码，尝试下一个
            }
        }

        return "";
    }

    private String buildTransaction(final String type) {
        // Makes a per-request id such as "img" followed by the current time in milliseconds. A
        // null type gives the millisecond count alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
