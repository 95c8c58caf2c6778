/*
 * Start screen that wires each home button to its destination: web pages in WebActivity, the
 * bookmarks list, and the offline catalog in read or listen mode. onCreate also offers a manual
 * update check and warms the site cache. It runs an automatic update check only on a fresh start
 * while a network is connected. onResume asks Site.checkLogin for the login state every time and
 * switches the login button between the login page and the member page, with matching status text.
 */
package com.tortato.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {

    /**
     * Its label and click target are replaced in onResume once the login state is known.
     */
    private TextView loginBtn;
    private TextView loginState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Each of these passes false, so WebActivity gets EXTRA_COZE set to false.
        bind(R.id.btn_explore, "https://m.chapel.example/explore/", false);
        bind(R.id.btn_works, "https://m.chapel.example/swedenborg/aritcle341.html", false);
        bind(R.id.btn_sermons, "https://m.chapel.example/sermons/", false);
        bind(R.id.btn_life, "https://m.chapel.example/churchlife/", false);
        bind(R.id.btn_jiejing_books, "https://m.chapel.example/jiejingshuji/", false);
        bind(R.id.btn_rui_bible, "https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/", false);
        findViewById(R.id.btn_assistant).setOnClickListener(v -> openAssistant());

        loginBtn = findViewById(R.id.btn_login);
        loginState = findViewById(R.id.login_state);
        // 默认（还没检测完）走登录页；检测到已登录后在 onResume 切成会员中心
        loginBtn.setOnClickListener(v -> open(Site.LOGIN, false));

        // 书签（本机记录）
        findViewById(R.id.btn_bookmarks).setOnClickListener(v ->
                startActivity(new Intent(this, BookmarksActivity.class)));

        // 离线阅读 / 离线收听（不用联网、不用登录）
        findViewById(R.id.btn_offline_read).setOnClickListener(v -> openOffline(false));
        findViewById(R.id.btn_offline_listen).setOnClickListener(v -> openOffline(true));

        // 检查更新按钮：手动检查
        TextView btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setText("当前版本 " + BuildConfig.VERSION_NAME + " · 检查新版本");
        // The manual check passes true; the automatic one below passes false.
        btnUpdate.setOnClickListener(v -> UpdateChecker.maybeCheck(this, true));

        // 首次创建且联网时自动检查新版本
        if (savedInstanceState == null && isOnline()) {
            UpdateChecker.maybeCheck(this, false);
        }

        // 预热站点缓存；失败不影响正常使用。
        try { SiteCache.get(this).warm(); } catch (Exception ignore) { }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 后台检测登录态，更新按钮语义
        String ua;
        try {
            // The app marker and version are appended to the default WebView user agent; if that
            // lookup throws, null is passed on.
            ua = WebSettings.getDefaultUserAgent(this) + " ChapelReaderApp/" + BuildConfig.VERSION_NAME;
        } catch (Exception e) {
            ua = null;
        }
        Site.checkLogin(ua, state -> {
            if (state == Site.LoginState.LOGGED_IN) {
                loginBtn.setText("会员中心（已登录）");
                loginBtn.setOnClickListener(v -> open(Site.MEMBER, false));
                loginState.setText("您已登录，可以使用朗读功能");
            } else {
                loginBtn.setText("登录 / 注册");
                loginBtn.setOnClickListener(v -> open(Site.LOGIN, false));
                // Any state other than logged in or logged out clears the status line.
                loginState.setText(state == Site.LoginState.LOGGED_OUT ? "网站文章朗读需登录；离线阅读/收听不用登录" : "");
            }
        });
    }

    private void bind(int viewId, final String url, final boolean coze) {
        View v = findViewById(viewId);
        v.setOnClickListener(view -> open(url, coze));
    }

    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or no active network counts as offline.
            NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            // A failure while checking counts as online, so the automatic update check still runs.
            return true;
        }
    }

    /** 打开助手入口页面（带 assistant 标记）。 */
    private void openAssistant() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, Site.ASSISTANT_URL);
        intent.putExtra(WebActivity.EXTRA_ASSISTANT, true);
        startActivity(intent);
    }

    private void openOffline(boolean listen) {
        Intent intent = new Intent(this, OfflineCatalogActivity.class);
        intent.putExtra(OfflineCatalogActivity.EXTRA_LISTEN, listen);
        startActivity(intent);
    }

    private void open(String url, boolean needsCoze) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        intent.putExtra(WebActivity.EXTRA_COZE, needsCoze);
        startActivity(intent);
    }
}
