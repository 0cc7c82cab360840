// Stand-in for WeChat, a sign-in service that is not rebuilt here: its API server answers the
// plug-in's /sns/ requests on 127.0.0.1 for one app and one player, and its app's part answers a
// sign-in request as WeChat's app does, by starting the app's wxapi.WXEntryActivity.
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WeChatStandIn {
    private final String appId, secret, nickname, headImgUrl, openId = fresh(), unionId = fresh();
    private final Set<String> codes = new HashSet<>(), refreshTokens = new HashSet<>();
    private String accessToken;
    private final HttpServer server;

    public WeChatStandIn(String appId, String secret, String nickname, String headImgUrl) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.nickname = nickname;
        this.headImgUrl = headImgUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/", this::handle);
        server.start();
    }

    /** The value for the plug-in's setting wechat.api. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** WeChat's app: answers the SendAuth request in the Intent with errCode, and a fresh code when 0. */
    public synchronized void answer(Context app, Intent request, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = new SendAuth.Req(request.getExtras()).state;
        if (errCode == 0) {
            codes.add(resp.code = fresh());
        }
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        resp.toBundle(args.bundle = new Bundle());
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(app, args);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        boolean current = accessToken != null && accessToken.equals(q.get("access_token")) && openId.equals(q.get("openid"));
        Map<String, Object> out = new HashMap<>();
        switch (exchange.getRequestURI().getPath()) {
            case "/sns/oauth2/access_token":
                if (appId.equals(q.get("appid")) && secret.equals(q.get("secret")) && codes.remove(q.get("code"))) {
                    String refreshToken = fresh();
                    refreshTokens.add(refreshToken);
                    // This stub always returns unionid. The test file itself notes that an app not
                    // bound to an open platform account gets none.
                    tokens(out, refreshToken).put("unionid", unionId);
                } else {
                    // Error answers here hold only errcode, without the errmsg WeChat's API sends
                    // with it.
                    out.put("errcode", 40029);
                }
                break;
            case "/sns/oauth2/refresh_token":
                if (appId.equals(q.get("appid")) && refreshTokens.contains(q.get("refresh_token"))) {
                    tokens(out, q.get("refresh_token"));
                } else {
                    out.put("errcode", 40030);
                }
                break;
            case "/sns/userinfo":
                if (current) {
                    // WeChat's real userinfo reply also carries openid and further profile fields;
                    // this stub returns only these two.
                    out.put("nickname", nickname);
                    out.put("headimgurl", headImgUrl);
                } else {
                    out.put("errcode", 42001);
                }
                break;
            default:
                out.put("errcode", current ? 0 : 42001);
        }
        byte[] body = new JSONObject(out).toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Map<String, Object> tokens(Map<String, Object> out, String refreshToken) {
        // WeChat's token replies also include expires_in, which this stub leaves out. Each new
        // token also replaces the single one the stub accepts.
        out.put("access_token", accessToken = fresh());
        out.put("refresh_token", refreshToken);
        out.put("openid", openId);
        out.put("scope", "snsapi_userinfo");
        return out;
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
