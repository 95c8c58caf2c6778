package com.tortato.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity implements Reader.Listener {

    private WebView web;
    private ProgressBar progress;
    private TextView loadingPill, titleView, fontBtn, readBtn, speedBtn, pauseBtn;
    private View readBar;
    private View errorView;
    private TextView errorTitle, errorMsg;
    private SharedPreferences prefs;

    private Reader reader;
    private SiteCache siteCache;
    private String ua;
    private String lastCommittedUrl;
    private String lastFinishedUrl;
    private String lastPosUrl;
    private int lastPosY;
    private boolean assistEntry = false;
    private boolean cozeEntry = false;
    private boolean cozePending = false;
    private boolean isArticle = false;
    private boolean bookListenFallback = false;
    private boolean errorShown = false;
    private boolean finishedLoading = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureBridgeToken();
        setContentView(R.layout.activity_web);
        prefs = getSharedPreferences("ui", MODE_PRIVATE);
        siteCache = SiteCache.get(this);
        siteCache.warm();
        web = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);
        loadingPill = findViewById(R.id.loading_pill);
        readBtn = findViewById(R.id.btn_read);
        titleView = findViewById(R.id.title);
        fontBtn = findViewById(R.id.btn_font);
        readBar = findViewById(R.id.read_bar);
        pauseBtn = findViewById(R.id.btn_pause);
        speedBtn = findViewById(R.id.btn_speed);
        errorView = findViewById(R.id.error_view);
        errorTitle = findViewById(R.id.error_title);
        errorMsg = findViewById(R.id.error_msg);

        findViewById(R.id.btn_home).setOnClickListener(v -> goHome());
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_err_home).setOnClickListener(v -> goHome());
        findViewById(R.id.btn_retry).setOnClickListener(v -> retry());
        readBtn.setOnClickListener(v -> onReadTapped(-1));
        fontBtn.setOnClickListener(v -> cycleFont());
        pauseBtn.setOnClickListener(v -> {
            // Any state other than PLAYING counts as paused here, so a tap then calls resume().
            if (reader.state() == Reader.State.PLAYING) reader.pause(); else reader.resume();
        });
        findViewById(R.id.btn_stop).setOnClickListener(v -> reader.stop());
        speedBtn.setOnClickListener(v -> { reader.cycleRate(); updateReadUi(); });
        findViewById(R.id.btn_voice).setOnClickListener(v -> showVoiceDialog());
        findViewById(R.id.btn_share).setOnClickListener(v -> shareCurrentPage());
        findViewById(R.id.btn_bookmark).setOnClickListener(v -> addOrOpenBookmark());

        // ── WebView setup ────────────────────────────────────
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Media may autoplay without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Plain-http subresources on https pages are blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A null user agent becomes "" so the marker can still be appended.
        ua = (s.getUserAgentString() == null ? "" : s.getUserAgentString());
        // The check keeps the app marker from being appended twice.
        if (!ua.contains("TortaToApp/")) ua += " TortaToApp/1.14.16";
        s.setUserAgentString(ua);

        applyFont();

        // Pages loaded in this WebView reach Bridge methods as window.NCApp.
        web.addJavascriptInterface(new Bridge(), "NCApp");

        web.setOnLongClickListener(v -> onWebLongClick());

        // Downloads from a trusted page: save them only when they are shareable images.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            // Downloads are ignored unless the current page is trusted. Even then, only data:image
            // URLs or allowed image sources are saved.
            if (!trustedUrl(pageUrl())) return;
            if (url != null && (url.startsWith("data:image/") || ShareImage.isAllowedSrc(url)))
                saveShareSrc(url, null);
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                try {
                    // Null means the cache has no answer. Any exception from the cache falls
                    // through to the normal network load.
                    WebResourceResponse r = siteCache.intercept(req);
                    if (r != null) return r;
                } catch (Exception ignored) {}
                return super.shouldInterceptRequest(view, req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String scheme = u.getScheme();
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    // Non-web schemes go to other apps. True is returned even when no app handles
                    // them, so the WebView never tries to load them.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
                    return true;
                }
                // Subframes load normally; top-level navigations are handled here.
                // A tap on the assistant home URL cancels the navigation and opens
                // the assistant inside the current page instead.
                if (request.isForMainFrame()) {
                    boolean redirect = false;
                    // If isRedirect() throws, the request is treated as not a redirect. Redirects
                    // to the assistant URL load as ordinary pages; only direct taps open the
                    // in-page assistant.
                    try { redirect = request.isRedirect(); } catch (Throwable ignored) {}
                    if (!redirect && isAssistantHomeUrl(u.toString())) {
                        // Any tap navigation already queued is dropped, so it cannot fire after
                        // the assistant opens.
                        cancelPendingTapNav();
                        // Click the page's footer assistant button when it is ready,
                        // otherwise call the chat bot directly.
                        view.evaluateJavascript(
                            "(function(){try{"
                            + "var fa=document.getElementById('nc-footer-assistant');"
                            + "if(fa&&window.__ncAppFootOpen){fa.click();return;}"
                            + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                            + "window.__ncCoze.showChatBot();}"
                            + "}catch(e){}})()", null);
                        return true;
                    }
                    // The spinner is shown before a delayed navigation so there is feedback during
                    // the delay.
                    showLoading();
                    String target = u.toString();
                    // The outgoing page is persisted here, before the load may be postponed,
                    // because the delayed path returns early.
                    persistLeaving(view.getUrl());
                    if (shouldDelayTapNav(request, view.getUrl())) {
                        scheduleTapNav(view, target);
                        return true;
                    }
                }
                // False lets the WebView load the URL itself, including all subframe requests.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Commit the outgoing page.
                String from = lastCommittedUrl != null ? lastCommittedUrl : lastFinishedUrl;
                // The outgoing URL comes from the last started load, else the last finished one.
                // Nothing is persisted when sameUrl reports the same page.
                if (from != null && !sameUrl(from, url)) persistLeaving(from);
                lastCommittedUrl = url;
                // New document: reset the remembered scroll position
                if (!sameUrl(lastPosUrl, url)) { lastPosUrl = url; lastPosY = 0; }
                showLoading();
                // Armed on every start; onPageFinished and onReceivedError cancel it.
                armLoadWatchdog();
                // Per-page flags are reset at each start. The read UI stays hidden until
                // onPageFinished re-evaluates the page.
                isArticle = false;
                bookListenFallback = false;
                finishedLoading = false;
                errorShown = false;
                errorView.setVisibility(View.GONE);
                // Stop reading aloud when leaving the page being read.
                if (reader.state() != Reader.State.IDLE && reader.url() != null
                        && !sameUrl(reader.url(), url)) {
                    reader.stop();
                }
                updateReadUi();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource errors are ignored. Only the first main-frame error of a load is
                // shown, until onPageStarted clears errorShown.
                if (!req.isForMainFrame()) return;
                if (errorShown) return;
                cancelLoadWatchdog();
                hideLoading();
                showNetworkError(req.getUrl().toString());
                updateReadUi();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                cancelLoadWatchdog();
                hideLoading();
                finishedLoading = true;
                CookieManager.getInstance().flush();
                // Before this return, the watchdog, spinner, finishedLoading and the cookie flush
                // are already handled, so error pages still end in a consistent state.
                if (errorShown) return;
                // On RUI pages, hide the page's own read-aloud controls; the app's
                // reader takes their place.
                if (isRuiContent(url)) {
                    // The style id guards against a second injection when this runs again on the
                    // same document.
                    view.evaluateJavascript("(function(){if(document.getElementById('nc-rui-native'))return;"
                        + "var s=document.createElement('style');s.id='nc-rui-native';"
                        + "s.textContent='#rui-inline-tools [data-tts],#rui-inline-tools .rt-tts-prefs,"
                        + "#rui-read-status,#rui-read-tip{display:none!important}';"
                        + "document.head.appendChild(s);})()", null);
                }
                injectPageChrome(view);
                // Remember the last page we were on (used to open on it next time)
                lastFinishedUrl = url;
                if (url != null && url.contains("tortato.com")) {
                    // Only pages on the site's own domain are remembered. The fragment is dropped
                    // first, so ".../a.html#p3" is stored as ".../a.html" and then passed through
                    // stripLiveFlag.
                    prefs.edit().putString("last_path", SiteCache.stripLiveFlag(url.split("#")[0])).apply();
                }
                // Is this an article page (body text, not a list of links)?
                final String urlF = url;
                // An article needs more than 30 non-space characters, and its link text must be
                // under half of them. With 100 characters, 49 in links gives 98 < 100, an article;
                // 50 in links gives 100, not one.
                view.evaluateJavascript(
                    "(function(){if(document.getElementById('ncs-works-hub'))return false;"
                    + "var c=document.querySelector('.articleContent');if(!c)return false;"
                    + "var t=(c.innerText||'').replace(/\\s/g,'');if(t.length<=30)return false;"
                    // links must not make up half of the text
                    + "var as=c.querySelectorAll('a[href]'),lt=0;"
                    + "for(var i=0;i<as.length;i++)lt+=(as[i].innerText||'').replace(/\\s/g,'').length;"
                    + "return lt*2<t.length;})()",
                    v -> {
                        // RUI pages always count as articles; other pages that are not
                        // articles may still offer book listening.
                        isArticle = isRuiContent(urlF) || "true".equals(v);
                        bookListenFallback = false;
                        if (!isArticle) {
                            // Book listening is only looked up for pages that failed the article
                            // test. When it resolves, the read button can still be offered.
                            SiteCache.BookListen b = siteCache != null
                                ? siteCache.resolveBookListen(urlF) : null;
                            bookListenFallback = b != null;
                        }
                        updateReadUi();
                        if (isArticle) {
                            // Collect the paragraphs to read and mark each source block
                            // with data-ncr = its paragraph index.
                            view.evaluateJavascript(isRuiContent(urlF)
                                ? "(function(){var c=document.querySelector('#main,main');"
                                  + "var P=[];if(!c)return JSON.stringify({t:document.title,p:P});"
                                  + "var sel='.verse-list .body,.verse-hero,p,h2,h3,h4,h5,h6,li,blockquote,dd,dt';"
                                  + "var L=c.querySelectorAll(sel);"
                                  // innermost matching blocks only, outside page chrome
                                  + "for(var i=0;i<L.length;i++){var e=L[i];"
                                  + "if(e.querySelector(sel)||"
                                  + "e.closest('script,style,nav,button,select,.crumb,.draft-note,.verse-strip,.nav-prev-next,.rui-share-bar,.rui-share-actions,.rui-share-preview,.coverage-empty-note,.muted,.ncs-noread,#rui-inline-tools,#rui-tools'))continue;"
                                  + "if(!e.closest('.card.step,.verse-hero,.verse-list'))continue;"
                                  + "var n=e.cloneNode(true);"
                                  + "n.querySelectorAll('.meta,.badge,script,style,button,select').forEach(function(x){x.remove();});"
                                  + "var t=(n.textContent||'').replace(/\\s+/g,' ').trim();"
                                  + "if(!t)continue;e.setAttribute('data-ncr',String(P.length));P.push(t);}"
                                  + "return JSON.stringify({t:document.title,p:P,m:true});})()"
                                : "(function(){var c=document.querySelector('.articleContent');"
                                  + "if(!c)return JSON.stringify({t:'',p:[]});"
                                  // a works hub is a list of works, not an article
                                  + "if(document.getElementById('ncs-works-hub'))return JSON.stringify({t:'',p:[]});"
                                  // elements never read aloud
                                  + "var EX='script,style,noscript,input,button,select,textarea,iframe,form,.ncs-noread,#ncs-slot,#ncsr-bar,#ncsr-float,#nc-fs,#ncsw';"
                                  // lines made only of navigation words
                                  + "var NAV=/^(?:[\\u2039\\u203a\\u00ab\\u00bb<>\\s]|上一节|下一节|上一章|下一章|上一篇|下一篇|返回目录|回到目录|目录|返回)+$/;"
                                  // clear marks and play icons from an earlier pass
                                  + "var old=document.querySelectorAll('[data-ncr]');"
                                  + "for(var i=0;i<old.length;i++)old[i].removeAttribute('data-ncr');"
                                  + "var oi=document.querySelectorAll('.ncapp-play');"
                                  + "for(var i=0;i<oi.length;i++)oi[i].parentNode.removeChild(oi[i]);"
                                  + "function clean(t){return (t||'').replace(/[\\s\\u00a0\\u3000]+/g,' ').trim();}"
                                  + "function inl(e){var d=getComputedStyle(e).display;"
                                  + "return d==='inline'||d==='inline-block'||d==='contents'||d==='ruby';}"
                                  // nearest block-level ancestor of a text node
                                  + "function blockOf(n){var e=n.parentElement;"
                                  + "while(e&&e!==c){if(!inl(e))return e;e=e.parentElement;}return c;}"
                                  // blocks that are links, or dominated by links, are not body text
                                  + "function linkOnly(e){if(!e||e.nodeType!==1)return true;"
                                  + "var tag=e.tagName.toUpperCase();"
                                  + "if(tag==='A'&&e.hasAttribute('href'))return true;"
                                  + "var as=e.querySelectorAll('a[href]');if(!as.length)return false;"
                                  + "if(tag==='LI'||tag==='TD'||tag==='TH')return true;"
                                  + "var tx=clean(e.innerText||''),lt=0;"
                                  + "for(var i=0;i<as.length;i++)lt+=clean(as[i].innerText||'').length;"
                                  + "return lt*2>=tx.length;}"
                                  // group visible text nodes by their block
                                  + "var G=[],cur=null,"
                                  + "tw=document.createTreeWalker(c,NodeFilter.SHOW_TEXT,null),n;"
                                  + "while((n=tw.nextNode())){var v=n.nodeValue;"
                                  + "if(!v||!/\\S/.test(v))continue;"
                                  + "var pe=n.parentElement;"
                                  + "if(!pe||pe.closest(EX)||!pe.getClientRects().length)continue;"
                                  + "var b=blockOf(n);"
                                  + "if(b.closest&&b.closest(EX))continue;"
                                  + "if(linkOnly(b))continue;"
                                  + "if(cur&&cur.b===b)cur.t+=v;else{cur={b:b,t:v};G.push(cur);}}"
                                  + "var h=document.querySelector('#main_content h1, .box_css_content h1');"
                                  + "var title=h?clean(h.innerText):document.title;"
                                  // a block may hold several paragraphs, so indexes are appended
                                  + "var P=[];function mark(e,i){var o=e.getAttribute('data-ncr');"
                                  + "e.setAttribute('data-ncr',o?o+' '+i:String(i));}"
                                  + "for(var i=0;i<G.length;i++){"
                                  + "var tx=clean(G[i].t);"
                                  + "if(!tx||NAV.test(tx)||tx.length<2)continue;"
                                  + "mark(G[i].b,P.length);P.push(tx);}"
                                  + "return JSON.stringify({t:title,p:P,m:true});})()",
                                null);
                        }
                        // Offer to continue from the saved reading position.
                        maybePromptReadPosition(urlF);
                    });
                // Assistant entry: start the open retries once the first page is up.
                if (cozePending) { cozePending = false; startCozeOpenRetries(); }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // Progress of 100 or more hides the spinner; any lower value shows it again.
                if (p >= 100) hideLoading(); else showLoading();
                // Page chrome is injected on every progress step above 30 and again at finish, so
                // injectPageChrome must tolerate repeated calls.
                if (p > 30) injectPageChrome(view);
            }
        });

        reader = Reader.get(this);
        reader.addListener(this);

        // Open the launch URL, else the last page we were on, else the home page.
        String startUrl = getIntent().getStringExtra("url");
        // An untrusted launch URL is dropped and the start page is chosen as if none had been
        // given.
        if (startUrl != null && !trustedUrl(startUrl)) startUrl = null;
        if (startUrl == null) {
            startUrl = prefs.getString("last_path", null);
            // A saved path is reused only if it is https; anything else falls back to the home
            // page.
            if (startUrl == null || !startUrl.startsWith("https://")) startUrl = "https://m.tortato.com/";
        }

        assistEntry = getIntent().getBooleanExtra("assistant", false);
        cozeEntry = getIntent().getBooleanExtra("coze", false);
        // Pending is consumed by the first onPageFinished that gets past the error check. The
        // offline branches below clear it, so no open retries start without a network.
        cozePending = cozeEntry || assistEntry; // start the open retries once page 1 is up
        if (assistEntry) {
            titleView.setText("瑞学助手");
            // Offline: explain up front that the assistant needs the network.
            if (!isOnline()) {
                cozePending = false;
                BigDialog.show(this,
                        "瑞学助手需要联网",
                        "现在没有网络，暂时打不开瑞学助手。\n请连上网络后再点一次。",
                        new BigDialog.Btn("知道了", true, null));
            }
        }
        if (cozeEntry) {
            titleView.setText("瑞学助手");
            if (!isOnline()) {
                // No network: the assistant can't open.
                cozePending = false;
                BigDialog.show(this,
                        "瑞学助手需要联网",
                        "现在没有网络，暂时打不开瑞学助手。\n您仍可浏览已下载的页面，也能朗读。",
                        new BigDialog.Btn("知道了", true, null));
            } else {
                // Online: show the assistant in landscape with a desktop user agent.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                WebSettings ws = web.getSettings();
                ws.setUseWideViewPort(true);
                ws.setLoadWithOverviewMode(true);
                ws.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 TortaToApp/1.14.16");
                // The field is kept identical to the string set on the settings, so later uses of
                // ua match what the WebView sends.
                ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 TortaToApp/1.14.16";
            }
        }

        // When state is restored, the back stack is restored too, and startUrl is not loaded.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(startUrl);
        }

        // When online: check for app updates and sync content in the background.
        if (isOnline()) {
            // Update checks and content sync start only when online at creation, and the sync
            // result is ignored.
            UpdateChecker.maybeCheck(this, false);
            ContentSync.runAsync(this, false, r -> {});
        }
    }

}
