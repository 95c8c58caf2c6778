package com.tortato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Shared set-up: fresh app singletons per test, the site stand-in, and the page's part in a WebView. */
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[] {Reader.class, OfflineStore.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // FileProvider keeps each authority's roots across tests, and every test has its own data dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SiteStub.install();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void offline() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> T startNext(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    static WebActivity openWeb(String url) {
        return start(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("url", url));
    }

    static WebView webView(WebActivity a) { return a.findViewById(R.id.webview); }

    static ShadowWebView page(WebActivity a) { return shadowOf(webView(a)); }

    static WebViewClient client(WebActivity a) { return page(a).getWebViewClient(); }

    /** The page at url loads and finishes; the page's article check answers isArticle. */
    static void loadPage(WebActivity a, String url, boolean isArticle) {
        webView(a).loadUrl(url);
        client(a).onPageStarted(webView(a), url, null);
        client(a).onPageFinished(webView(a), url);
        answerScript(a, "articleContent", String.valueOf(isArticle));
    }

    /** Answers the last script the app ran in the page, after checking it is the expected one. */
    static void answerScript(WebActivity a, String mustContain, String result) {
        org.junit.Assert.assertTrue(page(a).getLastEvaluatedJavascript(),
                page(a).getLastEvaluatedJavascript().contains(mustContain));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        Host.idle();
    }

    /** A script's string result, as evaluateJavascript hands it back (JSON-quoted). */
    static String jsString(String s) { return JSONObject.quote(s); }

    /** The bridge token, read from the hook script the app injects into the page. */
    static String bridgeToken(WebActivity a) {
        page(a).getWebChromeClient().onProgressChanged(webView(a), 50);
        Matcher m = Pattern.compile("\\}\\)\\(\"([^\"]+)\"\\)$").matcher(page(a).getLastEvaluatedJavascript());
        org.junit.Assert.assertTrue(m.find());
        return m.group(1);
    }

    static WebActivity.Bridge bridge(WebActivity a) {
        return (WebActivity.Bridge) page(a).getJavascriptInterface("NCApp");
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
