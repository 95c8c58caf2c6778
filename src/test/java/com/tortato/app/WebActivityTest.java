/*
 * Robolectric tests that drive WebActivity through its WebView client, back key, buttons and
 * dialogs, then check which URL it loads, what the loading pill and error view show, and how the
 * assistant page is opened. Each test opens an activity through AppTest helpers, feeds it client
 * callbacks or page script answers by hand, and moves the main looper's clock with advance so that
 * timed work runs at a known moment. The timings asserted here are part of what a change to
 * WebActivity must keep: the slow tip at 8 s, the timeout at 60 s, a tap load within 200 ms and
 * assistant retries every 500 ms.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AppTest {

    static final String SERMONS = "https://m.chapel.example/sermons/";
    static final String WORKS = "https://m.chapel.example/swedenborg/aritcle341.html";

    /**
     * Runs every task posted to the main looper that falls due within ms of clock time, so
     * WebActivity's delayed steps fire exactly when a test moves time forward.
     */
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Reads an intercepted response fully as UTF-8 text; the try-with-resources closes the stream
     * that getData returned.
     */
    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = r.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }

    @Test
    public void startsOnATrustedUrlElseOnTheHomePage() {
        // The second and third cases show that both a foreign host and plain http fall back to the
        // site home page.
        assertEquals(SERMONS, page(openWeb(SERMONS)).getLastLoadedUrl());
        assertEquals("https://m.chapel.example/", page(openWeb("https://other.example/sermons/")).getLastLoadedUrl());
        assertEquals("https://m.chapel.example/", page(openWeb("http://m.chapel.example/sermons/")).getLastLoadedUrl());
    }

    @Test
    public void recreatedActivityComesBackOnItsPage() {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class,
                new Intent(app(), WebActivity.class).putExtra("url", SERMONS)).setup();
        // History is pushed straight onto the shadow WebView, so after recreate the activity must
        // show the newest entry, WORKS, and not the intent's SERMONS.
        shadowOf(webView(c.get())).pushEntryToHistory(SERMONS);
        shadowOf(webView(c.get())).pushEntryToHistory(WORKS);
        c.recreate();
        assertEquals(WORKS, webView(c.get()).getUrl());
    }

    @Test
    public void slowLoadTipThenTimeoutPage() {
        WebActivity a = openWeb(SERMONS);
        // The pill changes only once onPageStarted has run; with no onPageFinished, the tip
        // changes at 8 s and the error view replaces the page at 8 + 52 = 60 s.
        client(a).onPageStarted(webView(a), SERMONS, null);
        assertEquals("正在打开…", text(a, R.id.loading_pill));
        advance(8_000);
        assertEquals("网站较慢，请稍候", text(a, R.id.loading_pill));
        advance(52_000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_view).getVisibility());
        assertEquals("打开太久了", text(a, R.id.error_title));
    }

    @Test
    public void networkErrorPageRetriesTheFailedUrlAndBackLeavesIt() {
        WebActivity a = openWeb(SERMONS);
        WebResourceError offline = new WebResourceError() {
            // -2 is the value of WebViewClient.ERROR_HOST_LOOKUP, the code that yields the network
            // error title checked below.
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client(a).onPageStarted(webView(a), SERMONS, null);
        client(a).onReceivedError(webView(a), request(SERMONS, true, false), offline);
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_view).getVisibility());
        assertEquals("网络连接不上", text(a, R.id.error_title));
        // The read button stays hidden while the error page shows.
        assertEquals(View.GONE, a.findViewById(R.id.btn_read).getVisibility());

        // Loading about:blank first gives the retry check its meaning: after the tap, the last
        // loaded URL must be the failed SERMONS again.
        webView(a).loadUrl("about:blank");
        Host.tap(a.getWindow().getDecorView(), "重试");
        assertEquals(View.GONE, a.findViewById(R.id.error_view).getVisibility());
        assertEquals(SERMONS, page(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_pill).getVisibility());

        client(a).onReceivedError(webView(a), request(SERMONS, true, false), offline);
        // With a second error showing and history available, back calls goBack once and hides the
        // error view instead of finishing.
        page(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, page(a).getGoBackInvocations());
        assertEquals(View.GONE, a.findViewById(R.id.error_view).getVisibility());
        // the earlier page comes back from history and finishes without a new start
        client(a).onPageFinished(webView(a), SERMONS);
        // The read button appears once the page's script answers true to the articleContent probe.
        answerScript(a, "articleContent", "true");
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_read).getVisibility());
    }

    @Test
    public void tapNavigationIsDelayedAndBackCancelsItThenGoesBackThenLeaves() {
        WebActivity a = openWeb(SERMONS);
        String next = "https://m.chapel.example/sermons/aritcle201.html";
        // Returning true means WebActivity takes the tap over itself; the load happens within 200
        // ms and sends the current page as Referer.
        assertTrue(client(a).shouldOverrideUrlLoading(webView(a), request(next, true, true)));
        advance(200);
        assertEquals(next, page(a).getLastLoadedUrl());
        assertEquals(SERMONS, page(a).getLastAdditionalHttpHeaders().get("Referer"));

        String third = "https://m.chapel.example/sermons/aritcle202.html";
        assertTrue(client(a).shouldOverrideUrlLoading(webView(a), request(third, true, true)));
        // Back during the pending delay cancels the third navigation, so even after 500 ms the
        // last load is still next.
        a.onBackPressed();
        advance(500);
        assertEquals(next, page(a).getLastLoadedUrl());

        // After that, back steps through history while canGoBack is true and finishes the activity
        // once it is false.
        page(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, page(a).getGoBackInvocations());
        page(a).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeButtonReturnsToTheExistingHome() {
        WebActivity a = openWeb(SERMONS);
        Host.tap(a.getWindow().getDecorView(), "首页");
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings back the HomeActivity already in the task rather than stacking a new
        // one, and WebActivity finishes itself.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineTheHomePageComesFromTheSnapshotWithLiveHeaderPatches() throws Exception {
        // With no network and no url extra, the home page is answered from a stored copy; the
        // checks show it still carries the header and footer links, such as the footer assistant
        // and the CDN reading link.
        offline();
        WebActivity a = start(WebActivity.class, new Intent(app(), WebActivity.class));
        assertEquals("https://m.chapel.example/", page(a).getLastLoadedUrl());
        String home = body(client(a).shouldInterceptRequest(webView(a),
                request("https://m.chapel.example/", true, false)));
        assertTrue(home.contains("<span class='text'>瑞读圣经</span>"));
        assertTrue(home.contains("<span class='text'>解经讲道</span>"));
        assertTrue(home.contains("id=\"nc-footer-assistant\""));
        assertTrue(home.contains(">著作汉译</a> <a href=\"https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/\""));

        // A chapter page is answered offline too, and the last check shows it holds only that
        // chapter's text.
        String chapter = body(client(a).shouldInterceptRequest(webView(a),
                request("https://m.chapel.example/tiantangdeaomi/aritcle101.html", true, false)));
        assertTrue(chapter.contains("第一章 起初与光"));
        assertTrue(chapter.contains("第1节 起初") && chapter.contains("神说要有光"));
        assertFalse(chapter.contains("穹苍"));

        // A null answer leaves the login page to the WebView's own loading.
        assertNull(client(a).shouldInterceptRequest(webView(a),
                request("https://m.chapel.example/login/", true, false)));
    }

    @Test
    public void fontButtonCyclesThreeSizes() {
        WebActivity a = openWeb(SERMONS);
        // Each tap moves the text zoom through 100 → 125 → 150 → 100 and shows the size name in
        // the title, which clears after 3 s.
        int[] zooms = {125, 150, 100};
        String[] names = {"大字", "特大字", "标准字"};
        for (int i = 0; i < 3; i++) {
            Host.tap(a.getWindow().getDecorView(), "字号");
            assertEquals(zooms[i], webView(a).getSettings().getTextZoom());
            assertEquals(names[i], text(a, R.id.title));
        }
        advance(3_000);
        assertEquals("", text(a, R.id.title));
        assertEquals(100, webView(openWeb(SERMONS)).getSettings().getTextZoom());
    }

    @Test
    public void worksPageOffersTheSavedReadingPositionAndSavesTheNewOne() {
        // With 1200 saved for WORKS, the page asks whether to resume once it reports pageYOffset
        // 0, and accepting scrolls to 1200.
        ReadPositions.saveScroll(app(), WORKS, 1200);
        WebActivity a = openWeb(WORKS);
        loadPage(a, WORKS, false);
        answerScript(a, "pageYOffset", jsString("0"));
        assertTrue(Host.dialogTexts().startsWith("从上次阅读的位置继续？"));
        Host.tap(Host.dialog(), "继续阅读");
        assertEquals("window.scrollTo(0,1200)", page(a).getLastEvaluatedJavascript());

        // The bridge reports 900 with the activity's token; the next onPageStarted stores it, so
        // the saved value becomes 900.
        bridge(a).reportScroll(900, WORKS, bridgeToken(a));
        client(a).onPageStarted(webView(a), SERMONS, null);
        assertEquals(900, ReadPositions.getScroll(app(), WORKS));
    }

    @Test
    public void assistantOfflineExplainsAndStartsNoRetries() {
        // Offline, opening the assistant shows an explaining dialog, and 2 s after the load no
        // ncOpenAsst script has been evaluated.
        offline();
        WebActivity a = start(WebActivity.class, new Intent(app(), WebActivity.class)
                .putExtra("url", Site.ASSISTANT_URL).putExtra("assistant", true));
        assertTrue(Host.dialogTexts().startsWith("瑞学助手需要联网"));
        loadPage(a, Site.ASSISTANT_URL, false);
        advance(2_000);
        assertFalse(page(a).getLastEvaluatedJavascript().contains("ncOpenAsst"));
    }

    @Test
    public void assistantOpenIsRetriedEvery500msUntilThePageAnswersOk() {
        WebActivity a = start(WebActivity.class, new Intent(app(), WebActivity.class)
                .putExtra("url", Site.ASSISTANT_URL).putExtra("assistant", true));
        assertEquals("瑞学助手", text(a, R.id.title));
        loadPage(a, Site.ASSISTANT_URL, false);
        // Each retry evaluates a script with a new callback, so callback identity counts the
        // retries: the same at 400 ms, a new one at 500 ms, and unchanged for 2 s after an ok
        // answer.
        ValueCallback<String> first = page(a).getLastEvaluatedJavascriptCallback();
        answerScript(a, "ncOpenAsst", jsString("wait"));
        advance(400);
        assertSame(first, page(a).getLastEvaluatedJavascriptCallback());
        advance(100);
        assertNotSame(first, page(a).getLastEvaluatedJavascriptCallback());
        answerScript(a, "ncOpenAsst", jsString("ok"));
        ValueCallback<String> last = page(a).getLastEvaluatedJavascriptCallback();
        advance(2_000);
        assertSame(last, page(a).getLastEvaluatedJavascriptCallback());
        assertFalse(Host.dialogTexts().contains("瑞学助手"));
    }

    @Test
    public void assistantGivesUpOnceAfter40Waits() {
        WebActivity a = start(WebActivity.class, new Intent(app(), WebActivity.class)
                .putExtra("url", Site.ASSISTANT_URL).putExtra("assistant", true));
        loadPage(a, Site.ASSISTANT_URL, false);
        // After forty wait answers 500 ms apart and 5 s more, the failure dialog must have been
        // shown exactly once, not once per later tick.
        for (int i = 0; i < 40; i++) {
            answerScript(a, "ncOpenAsst", jsString("wait"));
            advance(500);
        }
        advance(5_000);
        long failed = ShadowDialog.getShownDialogs().stream()
                .filter(d -> Host.texts(d.getWindow().getDecorView()).startsWith("瑞学助手暂时打不开")).count();
        assertEquals(1, failed);
    }

    @Test
    public void tapOnTheSiteHomeOpensTheAssistantInThePage() {
        WebActivity a = openWeb(SERMONS);
        // A tap to the bare site home is taken over: the activity asks the page to open its footer
        // assistant instead of loading the URL, and 500 ms later the last loaded URL is still
        // SERMONS.
        assertTrue(client(a).shouldOverrideUrlLoading(webView(a), request("https://www.chapel.example/", true, true)));
        assertTrue(page(a).getLastEvaluatedJavascript().contains("nc-footer-assistant"));
        advance(500);
        assertEquals(SERMONS, page(a).getLastLoadedUrl());
    }
}
