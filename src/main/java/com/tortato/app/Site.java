/*
 * Holds the site's fixed URLs and a background login check that reuses the WebView's cookie store.
 * checkLogin reads the cookies stored for BASE, then requests the member page on a new thread
 * without following redirects. It maps the reply to a LoginState and posts that result to the main
 * looper, so the callback runs on the UI thread.
 */
package com.tortato.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;

/** 站点常量、登录态（与 WebView 同 Cookie） */
final class Site {

    static final String BASE = "https://m.chapel.example";
    static final String HOME = BASE + "/";
    static final String MEMBER = BASE + "/m/";
    static final String LOGIN = BASE + "/login/";
    /** 会员注册页 */
    static final String REGISTER = BASE + "/userReg/";
    /** 对话助手页（带 nclive=1 参数） */
    static final String ASSISTANT_URL = HOME + "?nclive=1";
    /** 社区首页入口 */
    static final String COZE_ENTRY = "https://www.chapel.example/";

    /** 应用 UA 标记 */
    static final String UA_MARKER = " TortaToApp/" + BuildConfig.VERSION_NAME;

    /**
     * UNKNOWN covers network errors and replies that show neither state clearly.
     */
    enum LoginState { LOGGED_IN, LOGGED_OUT, UNKNOWN }

    interface Callback { void onResult(LoginState state); }

    /** 带 Cookie 请求 /m/（不跟随跳转）：200 → 已登录；3xx 跳到 login → 未登录；其余未知 */
    static void checkLogin(String userAgent, Callback cb) {
        // The handler is bound to the main looper, not the caller's, so checkLogin may be called
        // from any thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            LoginState state = LoginState.UNKNOWN;
            HttpURLConnection conn = null;
            try {
                String cookie = CookieManager.getInstance().getCookie(BASE);
                // With no cookie the user is reported logged out without any network request.
                if (cookie == null || cookie.trim().isEmpty()) {
                    state = LoginState.LOGGED_OUT;
                } else {
                    conn = (HttpURLConnection) new URL(MEMBER).openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.setRequestProperty("Cookie", cookie);
                    if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                    int code = conn.getResponseCode();
                    String loc = conn.getHeaderField("Location");
                    if (code >= 300 && code < 400) {
                        // A redirect whose Location mentions login means logged out; any other
                        // redirect, or a status that is neither 3xx nor 200, stays UNKNOWN.
                        state = (loc != null && loc.toLowerCase().contains("login"))
                            ? LoginState.LOGGED_OUT : LoginState.UNKNOWN;
                    } else if (code == 200) {
                        state = LoginState.LOGGED_IN;
                    }
                }
            } catch (Exception e) {
                state = LoginState.UNKNOWN;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // An effectively final copy is needed for capture by the posted lambda.
            final LoginState result = state;
            main.post(() -> cb.onResult(result));
        }).start();
    }

    private Site() {}
}
