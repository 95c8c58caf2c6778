package com.tortato.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements Reader.Listener {

    private String bridgeToken;
    private WebView web;
    private Reader reader;
    private ProgressBar progress;
    private TextView loadingPill;
    private View errorView;
    private TextView errorMsg;
    private TextView errorTitle;
    private String failedUrl;
    private Runnable pendingRendered;
    private Consumer<ShareImage.Payload> shareCardConsumer;
    /**
     * Timers, retries and JS callbacks all run on the main looper, so the flags they share are
     * touched from one thread.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    private final Runnable loadWatchdog = this::onLoadTimedOut;
    private final Runnable slowTipRunnable = this::showSlowTip;
    private boolean assistEntry = false;
    private boolean errorShown = false;
    private boolean finishedLoading = false;

    private Runnable pendingTapRun;
    private String pendingTapNav;
    /**
     * If hasGesture or isRedirect throws, the request counts as a user gesture that is not a
     * redirect.
     */
    private static boolean shouldDelayTapNav(WebResourceRequest r, String pending) {
        boolean g = true;
        try { g = r.hasGesture(); } catch (Throwable ignored) {}
        boolean rd = false;
        try { rd = r.isRedirect(); } catch (Throwable ignored) {}
        return shouldDelayTapNav(r.isForMainFrame(), g, rd, r.getMethod(),
                r.getUrl().toString(), pending);
    }

    /**
     * For example, "a/b#x" becomes "a/b". A URL without '#' is returned unchanged.
     */
    private static String stripHash(String u) {
        int i = u.indexOf('#');
        return i < 0 ? u : u.substring(0, i);
    }

    /**
     * Tap navigations wait 160 ms before loading. A second request for the same URL inside that
     * window is ignored, and a different URL replaces the queued one.
     */
    private void scheduleTapNav(final WebView view, final String to) {
        if (to.equals(pendingTapNav)) return;
        cancelPendingTapNav();
        pendingTapNav = to;
        // The origin URL is read when the tap is scheduled, not when the delayed load runs, so the
        // Referer and persistLeaving see the page the tap came from.
        final String from = view.getUrl();
        pendingTapRun = () -> {
            // Both fields are cleared before loading, so onBackPressed no longer treats this tap
            // as pending once it has started.
            pendingTapRun = null;
            pendingTapNav = null;
            // Captured `view` is checked against the current `web`, so a tap queued on a replaced
            // or torn-down WebView never loads, and nothing loads once the activity is finishing.
            if (isFinishing() || web == null || view != web) return;
            persistLeaving(from);
            Map<String, String> hdr = new HashMap<>();
            // Referer is sent only when the origin is http or https; any other scheme, or a null
            // URL, loads with no extra headers.
            if (from != null
                    && (from.startsWith("http://") || from.startsWith("https://"))) {
                hdr.put("Referer", from);
            }
            view.loadUrl(to, hdr);
        };
        loadHandler.postDelayed(pendingTapRun, 160);
    }

    private void cancelPendingTapNav() {
        if (pendingTapRun != null) loadHandler.removeCallbacks(pendingTapRun);
        pendingTapRun = null;
        pendingTapNav = null;
    }

    private void showLoading() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            // Progress is seeded at 8 so the bar is visibly non-empty before the first progress
            // update.
            if (progress.getProgress() == 0) progress.setProgress(8);
        }
        if (loadingPill != null) {
            loadingPill.setText("正在打开…");
            loadingPill.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (progress != null) progress.setVisibility(View.GONE);
        if (loadingPill != null) loadingPill.setVisibility(View.GONE);
    }

    /**
     * The slow tip only rewrites the pill while it is visible and the load has neither finished
     * nor failed.
     */
    private void showSlowTip() {
        if (!finishedLoading && !errorShown
                && loadingPill != null && loadingPill.getVisibility() == View.VISIBLE) {
            loadingPill.setText("网站较慢，请稍候");
        }
    }

    /**
     * Existing timers are cancelled first so repeated arming never stacks them. The slow-load tip
     * fires at 8 s and the timeout at 60 s.
     */
    private void armLoadWatchdog() {
        cancelLoadWatchdog();
        loadHandler.postDelayed(slowTipRunnable, 8000L);
        loadHandler.postDelayed(loadWatchdog, 60000L);
    }

    private void cancelLoadWatchdog() {
        loadHandler.removeCallbacks(loadWatchdog);
        loadHandler.removeCallbacks(slowTipRunnable);
    }

    /**
     * Retry target order: the current page, then the last failed URL, then the portal root.
     */
    private void onLoadTimedOut() {
        if (finishedLoading || errorShown) return;
        String target = pageUrl();
        if (target == null) target = failedUrl != null ? failedUrl : "https://m.portal.example/";
        hideLoading();
        try { web.stopLoading(); } catch (Exception ignored) {}
        showTimeoutError(target);
        updateReadUi();
    }

    private void showNetworkError(String url) {
        errorShown = true;
        finishedLoading = false;
        failedUrl = url;
        if (errorTitle != null) errorTitle.setText("网络连接不上");
        if (errorMsg != null) {
            errorMsg.setText("请检查手机是否已连上网络\n（无线网 Wi-Fi 或 手机流量）\n然后点下面的「重试」");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void showTimeoutError(String url) {
        errorShown = true;
        finishedLoading = false;
        failedUrl = url;
        if (errorTitle != null) errorTitle.setText("打开太久了");
        if (errorMsg != null) {
            errorMsg.setText("网站现在比较慢，请再试一次。\n点「重试」继续等待打开。\n也可以先回到首页。");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void retry() {
        cancelLoadWatchdog();
        errorView.setVisibility(View.GONE);
        errorShown = false;
        // The failed URL comes before the current page, because after a failure the WebView may be
        // showing something other than the target.
        String u = failedUrl != null ? failedUrl : pageUrl();
        if (u == null) u = "https://m.portal.example/";
        persistLeaving(pageUrl());
        showLoading();
        web.loadUrl(u);
    }

    private static final int COZE_OPEN_MAX_TRIES = 40;
    private static final int COZE_OPEN_STEP_MS = 500;
    private int cozeOpenAttempt = 0;
    private boolean cozeOpenFinished = false;
    private final Runnable cozeOpenTick = this::cozeOpenTick;

    private void startCozeOpenRetries() {
        cozeOpenFinished = false;
        cozeOpenAttempt = 0;
        // Removing any queued tick first keeps two retry chains from running side by side.
        loadHandler.removeCallbacks(cozeOpenTick);
        loadHandler.post(cozeOpenTick);
    }

    private void cozeOpenTick() {
        if (cozeOpenFinished || web == null || errorShown) return;
        if (cozeOpenAttempt >= COZE_OPEN_MAX_TRIES) {
            showCozeOpenFailed();
            return;
        }
        cozeOpenAttempt++;
        // The attempt number is copied for the callback, because startCozeOpenRetries can reset
        // the shared counter while an evaluation is still pending.
        final int n = cozeOpenAttempt;
        String js = assistEntry
                ? "(function(){try{if(typeof window.ncOpenAsst==='function'){window.ncOpenAsst();return 'ok';}"
                + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                + "window.__ncCoze.showChatBot();return 'ok';}"
                + "return 'wait';}catch(e){return 'wait';}})()"
                : "(function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                + "window.__ncCoze.showChatBot();return 'ok';}"
                + "var b=document.getElementById('nc-yd');if(b){b.click();return 'click';}"
                + "return 'wait';}catch(e){return 'wait';}})()";
        // The next tick is posted only from this callback, so each chain has at most one script
        // evaluation in flight. 40 tries at 500 ms give roughly 20 seconds before failure.
        web.evaluateJavascript(js, v -> {
            if (cozeOpenFinished) return;
            // The script result arrives JSON-encoded, so quotes are stripped. A null result
            // becomes empty and counts as "wait".
            String s = v == null ? "" : v.replace("\"", "");
            if (s.contains("ok") || s.contains("click")) {
                cozeOpenFinished = true;
                loadHandler.removeCallbacks(cozeOpenTick);
            } else if (n >= COZE_OPEN_MAX_TRIES) {
                showCozeOpenFailed();
            } else {
                loadHandler.postDelayed(cozeOpenTick, COZE_OPEN_STEP_MS);
            }
        });
    }

    /**
     * The cozeOpenFinished guard makes sure the failure dialog appears once, whether the tick
     * limit or a callback reaches it first.
     */
    private void showCozeOpenFailed() {
        if (cozeOpenFinished) return;
        cozeOpenFinished = true;
        loadHandler.removeCallbacks(cozeOpenTick);
        if (web == null) {
            BigDialog.show(this, "瑞学助手未能自动打开",
                    "请返回首页后横屏再试，或点页面上的浮动书本按钮。",
                    new BigDialog.Btn("知道了", true, null));
            return;
        }
        if (assistEntry) {
            BigDialog.show(this, "瑞学助手暂时打不开",
                    "网页还没准备好。\n请稍等片刻，点页面最下方的「瑞学助手」再试一次；\n仍不行请返回首页重试。",
                    new BigDialog.Btn("知道了", true, null));
            return;
        }
        // Outside the assistant entry, the dialog appends this page probe so the user can
        // screenshot viewport size, host and which open hooks exist.
        String probe = "(function(){try{return JSON.stringify({iw:window.innerWidth|0,h:window.innerHeight|0,"
                + "host:String(location.hostname||''),hasCoze:!!(window.__ncCoze&&window.__ncCoze.showChatBot),"
                + "hasFloat:!!document.getElementById('nc-yd')});}catch(e){return JSON.stringify({err:String(e)});}})()";
        web.evaluateJavascript(probe, p -> {
            String body = "未能打开对话窗。\n请确认已横屏；若有浮动书本按钮请点它。\n仍不行请返回首页重试。"
                    + "\n\n诊断（可截图发给我们）：\n" + (p == null ? "" : p.replace("\"", ""));
            BigDialog.show(this, "瑞学助手未能自动打开", body,
                    new BigDialog.Btn("知道了", true, null));
        });
    }

    private void goHome() {
        reader.stop();
        errorView.setVisibility(View.GONE);
        errorShown = false;
        Intent i = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity instead of stacking a new
        // one. This activity then finishes.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back order: cancel a queued tap, then stop reading this page, then step back from an
        // error page, then go back in WebView history, and only then leave the activity.
        if (pendingTapRun != null) {
            cancelPendingTapNav();
            hideLoading();
            return;
        }
        if (readingThisPage()) {
            reader.stop();
            return;
        }
        persistLeaving(pageUrl());
        if (errorView.getVisibility() == View.VISIBLE && web.canGoBack()) {
            errorView.setVisibility(View.GONE);
            web.goBack();
            return;
        }
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onResume() { super.onResume(); updateReadUi(); }

    private void toastFail(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }

    private void showShareChoices(ShareImage.Payload payload,
                                  String title, String desc, String url) {
        ArrayList<BigDialog.Btn> btns = new ArrayList<>();
        // The image actions are offered only when a payload exists. Text-and-link sharing and
        // cancel are always offered.
        if (payload != null) {
            btns.add(new BigDialog.Btn("保存分享卡到相册", true,
                    () -> savePayload(payload)));
            btns.add(new BigDialog.Btn("用图片分享", true,
                    () -> sharePayload(payload, title, desc, url)));
        }
        btns.add(new BigDialog.Btn("只分享文字和链接", false,
                () -> shareText(title, desc, url)));
        btns.add(new BigDialog.Btn("取消", false, null));
        String msg = payload != null
                ? "将保存或分享当前这一张分享卡。失败时不会改成只发文字却提示成功。"
                : "本页没有可用的分享卡图片，只能分享文字和链接。";
        BigDialog.show(this, "分享", msg, btns.toArray(new BigDialog.Btn[0]));
    }

    /**
     * `cons` gets null on every failure path. Otherwise the JS prefers a visible preview image,
     * then page-side rendering, then a remote image from the page's share-card data.
     */
    private void collectShareImage(final Consumer<ShareImage.Payload> cons) {
        if (web == null) {
            cons.accept(null);
            return;
        }
        String js =
                "(function(){"
                + "function ok(o){return JSON.stringify(o);}"
                + "function fail(m){return ok({ok:false,error:m});}"
                + "var box=document.querySelector('.rui-share-preview');"
                + "if(box){var hidden=box.hidden||box.getAttribute('hidden')!=null"
                + "||(box.style&&box.style.display==='none');"
                + "var img=box.querySelector('img');var src=img&&(img.currentSrc||img.src)||'';"
                + "if(!hidden&&src){var a=box.querySelector('a[download]');"
                + "return ok({ok:true,kind:'preview',src:src,filename:(a&&a.download)||''});}}"
                + "if(window.RuiShareCard&&typeof window.RuiShareCard.renderShareCard==='function')"
                + "return ok({ok:true,kind:'need-render'});"
                + "var c=null;try{c=window.ncShareCardCompute?window.ncShareCardCompute():window.ncShareCard;}catch(e){}"
                + "c=c||{};"
                + "if(c.image)return ok({ok:true,kind:'remote',src:c.image,title:c.title||'',"
                + "desc:c.desc||'',url:c.url||location.href.split('#')[0]});"
                + "return fail('本页没有可用的分享卡图片');})()";
        web.evaluateJavascript(js, raw -> {
            try {
                // Any parse error falls through to the null result after the catch.
                JSONObject o = new JSONObject(decodeJsString(raw));
                if (!o.optBoolean("ok", false)) {
                    cons.accept(null);
                    return;
                }
                String kind = o.optString("kind", "");
                if ("preview".equals(kind) || "remote".equals(kind)) {
                    loadShareSrc(o.optString("src"), o.optString("filename", null), cons);
                    return;
                }
                // On this path `cons` is not called here. It is kept in shareCardConsumer, and the
                // page replies through NCApp.onShareCardReady along with the bridge token.
                if ("need-render".equals(kind)) {
                    pendingRendered = () -> {};
                    // save callback for onShareCardReady
                    final Consumer<ShareImage.Payload>[] holder =
                            new Consumer[]{cons};
                    pendingRendered = () -> {};
                    shareCardConsumer = holder[0];
                    // The token is embedded with JSONObject.quote, so it is a valid JS string
                    // literal, or empty when there is no token. c and v fall back to 0 when
                    // missing or not numeric.
                    String call = "(function(tok){"
                            + "function send(o){try{NCApp.onShareCardReady(JSON.stringify(o),tok);}catch(e){}}"
                            + "if(!window.RuiShareCard||typeof RuiShareCard.renderShareCard!=='function')"
                            + "{send({ok:false,error:'本页没有生成分享卡的功能'});return;}"
                            + "var u;try{u=new URL(location.href);}catch(e){u=null;}"
                            + "var book=u&&u.searchParams.get('book')||'';"
                            + "var c=u&&parseInt(u.searchParams.get('c')||'0',10)||0;"
                            + "var v=u&&parseInt(u.searchParams.get('v')||'0',10)||0;"
                            + "var quote='';var refZh='';var card=document.querySelector('.rui-share-bar')?document.querySelector('.rui-share-bar').closest('.card'):null;"
                            + "if(!card){var ql=document.querySelector('.quote-line');if(ql)card=ql.closest('.card');}"
                            + "if(card){var q=card.querySelector('.quote-line,.share-copy');if(q)quote=(q.textContent||'').replace(/\\s+/g,' ').trim();}"
                            + "var rz=document.querySelector('.ref-zh');if(rz)refZh=(rz.textContent||'').replace(/\\s+/g,' ').trim();"
                            + "var vh=document.querySelector('.verse-hero');var verseText=vh?(vh.textContent||'').replace(/\\s+/g,' ').trim():'';"
                            + "if(!quote&&verseText)quote=verseText;"
                            + "if(!book&&!quote){send({ok:false,error:'当前没有可生成的分享卡内容'});return;}"
                            + "RuiShareCard.renderShareCard({quote:quote,refZh:refZh,verseText:verseText,"
                            + "book:book,c:c,v:v,aspect:'4:3'})"
                            + ".then(function(out){"
                            + "var data=out&&(out.dataUrl||out.dataURL)||'';"
                            + "if(!data){send({ok:false,error:'分享卡没有返回图片'});return;}"
                            + "send({ok:true,dataUrl:data,filename:out.filename||'',mime:out.mime||'',"
                            + "title:document.title,url:location.href.split('#')[0]});"
                            + "})"
                            + ".catch(function(e){"
                            + "send({ok:false,error:'分享卡生成失败：'+(e&&e.message||'未知错误')});"
                            + "});"
                            + "})(" + JSONObject.quote(bridgeToken != null ? bridgeToken : "")
                            + ")";
                    web.evaluateJavascript(call, null);
                    return;
                }
            } catch (Exception ignored) {}
            cons.accept(null);
        });
    }

}
