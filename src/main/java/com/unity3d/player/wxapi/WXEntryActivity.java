/*
 * Receives WeChat's answers to the app's requests. onCreate passes its Intent to the SDK, which
 * calls back onReq or onResp on this activity, and then finishes at once. A successful SendAuth
 * answer has its code traded for tokens at the access_token endpoint, through NetworkUtil on a
 * background thread. The JSON reply comes back on a main-looper Handler and goes to the
 * controller's getTokenData. Any other answer is dropped.
 */
package com.unity3d.player.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wechat.delegate.NetworkUtil;
import com.wechat.delegate.WeChatController;

/** WeChat answers the app's requests here; a granted sign-in's code is traded for tokens. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeChatController.wxAppID, false).handleIntent(getIntent(), this);
        // Finishing right away means this entry activity never stays on screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or denied sign-ins carry no usable code, and share answers are not
        // SendAuth.Resp, so both end here with no request.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    WeChatController.wxAppID, WeChatController.wxAppSecret, ((SendAuth.Resp) resp).code);
            // The Handler is bound to the main looper, so getTokenData runs on the main thread and
            // not on NetworkUtil's thread. The message code 1 is not looked at by this callback.
            NetworkUtil.sendWxAPI(new Handler(Looper.getMainLooper(), msg -> {
                WeChatController.WeChatController().getTokenData(msg.getData());
                return true;
            }), url, 1);
        }
    }
}
