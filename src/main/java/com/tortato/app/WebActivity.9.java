package com.tortato.app;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.function.Consumer;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements Reader.Listener {

    private String bridgeToken;
    private WebView web;
    private Reader reader;
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one field so onDestroy can remove exactly the instance that was posted; a fresh
     * method reference would not match in removeCallbacks.
     */
    private final Runnable cozeOpenTick = this::cozeOpenTick;

    private boolean assistEntry = false;
    private boolean cozeEntry = false;
    private boolean errorShown = false;

    private void addOrOpenBookmark() {
        String cur = pageUrl();
        if (cur == null || errorShown) {
            startActivity(new Intent(this, BookmarksActivity.class));
            return;
        }
        String title = web.getTitle();
        BigDialog.prompt(this, "添加书签", "书签只保存在本机，不需要登录，也不会同步到网上。",
                title == null || title.trim().isEmpty() ? Bookmarks.defaultName(cur) : title,
                "保存书签", name -> {
                    Bookmarks.add(this, name, cur);
                    Toast.makeText(this, "已保存到我的书签", Toast.LENGTH_SHORT).show();
                });
    }

    private boolean onWebLongClick() {
        WebView.HitTestResult hit = web == null ? null : web.getHitTestResult();
        if (hit == null) return false;
        int type = hit.getType();
        if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String src = hit.getExtra();
        if (src == null || src.isEmpty()) return false;
        // 只认分享卡预览里的那张图
        String js = "(function(src){src=String(src||'');var box=document.querySelector('.rui-share-preview');"
                + "if(box){var img=box.querySelector('img');if(img&&((img.currentSrc||'')===src||(img.src||'')===src))return 'rui';}"
                + "return '';})('" + src.replace("\\", "\\\\").replace("'", "\\'") + "')";
        web.evaluateJavascript(js, jsRaw -> {
            if ("rui".equals(decodeJsString(jsRaw))) onShareCardLongPress(src);
        });
        // Always returns false, so the WebView's own long-press handling still runs; the
        // share-card dialog follows later from the async script result. Before the script is
        // built, backslashes are doubled first and quotes escaped second; the other order would
        // double the backslash just added before each quote.
        return false;
    }

    private void maybePromptReadPosition(String url) {
        if (url == null || assistEntry || cozeEntry) return;
        String k = ReadPositions.kindOf(url);
        if (!"works".equals(k) && !"rui".equals(k)) return;
        int saved = ReadPositions.getScroll(this, url);
        if (!ReadPositions.shouldPrompt(saved, 0)) return;
        if (scrollPromptedFor != null && sameUrl(scrollPromptedFor, url)) return;
        // 按页面当前的滚动位置再判一次是否需要提示
        web.evaluateJavascript(
                "(function(){return String(window.pageYOffset||window.scrollY||document.documentElement.scrollTop||0);})()",
                raw -> {
                    int nowY = 0;
                    // The offset can be fractional, so it is parsed as a float and truncated, for
                    // example "1234.5" gives 1234. Anything unparsable counts as the top, 0.
                    try { nowY = (int) Float.parseFloat(decodeJsString(raw)); } catch (Exception e) { nowY = 0; }
                    // The callback is asynchronous, so both checks are repeated with the live
                    // scroll offset. A reader already past the saved position is not asked, and a
                    // second callback for the same page cannot open a second dialog.
                    if (!ReadPositions.shouldPrompt(saved, nowY)) return;
                    if (scrollPromptedFor != null && sameUrl(scrollPromptedFor, url)) return;
                    scrollPromptedFor = url;
                    BigDialog.show(this, "从上次阅读的位置继续？", "上次看到本页较下面的位置。进入时不会自动开始朗读。",
                            new BigDialog.Btn("继续阅读", true, () ->
                                    web.evaluateJavascript("window.scrollTo(0," + saved + ")", null)),
                            new BigDialog.Btn("从头看", false, () -> {
                                ReadPositions.clearScroll(this, url);
                                web.evaluateJavascript("window.scrollTo(0,0)", null);
                            }));
                });
    }

    private void saveReadPosition() {
        if (web == null) return;
        String url = pageUrl();
        if (url == null) return;
        String k = ReadPositions.kindOf(url);
        if (!"works".equals(k) && !"rui".equals(k)) return;
        web.evaluateJavascript(
                "(function(){return String(window.pageYOffset||window.scrollY||document.documentElement.scrollTop||0);})()",
                raw -> {
                    // The page may have changed before the script answered; the offset is saved
                    // only if the same URL is still showing, never under another page.
                    if (!sameUrl(url, pageUrl())) return;
                    int y = 0;
                    try { y = (int) Float.parseFloat(decodeJsString(raw)); } catch (Exception e) { y = 0; }
                    ReadPositions.saveScroll(this, url, y);
                });
    }

    private Consumer<ShareImage.Payload> shareCardConsumer;

    void acceptRenderedShareCard(String resultJson) {
        // Cleared before use, so each pending request gets at most one callback and any later
        // result with no consumer is ignored.
        Consumer<ShareImage.Payload> cb = shareCardConsumer;
        shareCardConsumer = null;
        if (cb == null) return;
        try {
            JSONObject r = new JSONObject(resultJson);
            if (!r.optBoolean("ok", false)) {
                toastFail(r.optString("error", "分享卡生成失败，未改为只发文字。"));
                cb.accept(null);
                return;
            }
            String dataUrl = r.optString("dataUrl", "");
            String filename = r.optString("filename", "");
            if (dataUrl.isEmpty() || !dataUrl.startsWith("data:image/")
                    || ShareImage.dataUrlExceedsPriorLimits(dataUrl)) {
                toastFail("分享卡图片无法解码或过大，未改为只发文字。");
                cb.accept(null);
                return;
            }
            loadShareSrc(dataUrl, filename.isEmpty() ? null : filename, cb);
        } catch (Exception e) {
            toastFail("分享卡结果无效，未改为只发文字。");
            cb.accept(null);
        }
    }

    // 同一时间只处理一张分享卡图片
    private void loadShareSrc(String src, String filename, Consumer<ShareImage.Payload> cb) {
        if (src == null || src.isEmpty()) { cb.accept(null); return; }
        if (imageJobRunning) {
            toastFail("正在处理上一张分享卡，请稍后再试。未改为只发文字。");
            cb.accept(null);
            return;
        }
        // Released only inside the wrapper, so every path of loadShareSrcUnlocked must call its
        // callback exactly once, or all later share cards are refused.
        imageJobRunning = true;
        loadShareSrcUnlocked(src, filename, p -> {
            imageJobRunning = false;
            cb.accept(p);
        });
    }

    private boolean imageJobRunning = false;

    private void loadShareSrcUnlocked(String src, String filename, Consumer<ShareImage.Payload> cb) {
        if (src == null || src.isEmpty()) { cb.accept(null); return; }
        if (src.startsWith("blob:")) {
            // 从显示中的预览 <img> 画到 canvas 导出，结果经 NCApp.onShareCardReady 回传
            String js = "(function(s,tok){" +
                    "var img=document.querySelector('.rui-share-preview img');" +
                    "function send(u){NCApp.onShareCardReady(JSON.stringify(u?{ok:true,dataUrl:u}:{ok:false,error:'无法把当前分享卡转成图片'}),tok);}" +
                    "if(img&&((img.currentSrc||img.src)===s||!s)){try{var c=document.createElement('canvas');c.width=img.naturalWidth||img.width;c.height=img.naturalHeight||img.height;if(c.width>8192||c.height>8192){send('');return;}c.getContext('2d').drawImage(img,0,0);send(c.toDataURL('image/png'));return;}catch(e){}" +
                    "if((img.currentSrc||img.src||'').indexOf('data:image/')===0){send(img.currentSrc||img.src);return;}}" +
                    "if(String(s).indexOf('data:image/')===0){send(s);return;}send('');})(" +
                    JSONObject.quote(src) + "," + JSONObject.quote(bridgeToken == null ? "" : bridgeToken) + ")";
            // Held until acceptRenderedShareCard runs; the evaluateJavascript return value is not
            // used for this.
            shareCardConsumer = cb;
            web.evaluateJavascript(js, null);
            return;
        }
        if (src.startsWith("data:image/")) {
            // Decoding runs off the UI thread. An OutOfMemoryError is turned into a null payload,
            // and the callback is always delivered back on the UI thread.
            new Thread(() -> {
                ShareImage.Payload p = null;
                try { p = ShareImage.decodeDataUrl(src); }
                catch (OutOfMemoryError e) {}
                if (p != null && filename != null && !filename.trim().isEmpty()) {
                    p = new ShareImage.Payload(p.bytes, p.mime, ShareImage.sanitizeName(filename));
                }
                ShareImage.Payload out = p;
                runOnUiThread(() -> {
                    if (out == null) toastFail("当前分享卡图片无法使用或过大，未改为只发文字。");
                    cb.accept(out);
                });
            }).start();
            return;
        }
        // Only sources other than blob: and data:image/ reach this check; a rejected address is
        // never downloaded.
        if (!ShareImage.isAllowedSrc(src)) {
            toastFail("该图片地址不在本站或瑞读分享卡范围内，未下载，也未改为只发文字。");
            cb.accept(null);
            return;
        }
        new Thread(() -> {
            try {
                ShareImage.Payload p = ShareImage.fetchHttps(src);
                if (filename != null && !filename.trim().isEmpty()) {
                    p = new ShareImage.Payload(p.bytes, p.mime, ShareImage.sanitizeName(filename));
                }
                ShareImage.Payload out = p;
                runOnUiThread(() -> cb.accept(out));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    toastFail("分享卡图片获取失败：" + ShareImage.safeMsg(e) + "。未改为只发文字。");
                    cb.accept(null);
                });
            }
        }).start();
    }

    void handleShareImageSrc(String src, String title, String extra, String url, boolean saveToGallery, String token) {
        loadShareSrc(src, null, p -> {
            if (p == null) {
                settleShare(token, false, "没有可分享的分享卡图片，未改为只发文字。");
                return;
            }
            if (saveToGallery) savePayload(p);
            else sharePayload(p, title, extra, url, token);
        });
    }

    void saveShareSrc(String src, String filename) {
        loadShareSrc(src, filename, p -> { if (p != null) savePayload(p); });
    }

    void onShareCardLongPress(String src) {
        if (src == null || src.isEmpty()) {
            toastFail("当前没有可保存的分享卡图片");
            return;
        }
        loadShareSrc(src, null, p -> {
            if (p == null) return;
            BigDialog.show(this, "分享卡", "长按的是当前这一张分享卡。",
                    new BigDialog.Btn("保存到相册", true, () -> savePayload(p)),
                    new BigDialog.Btn("用图片分享", true, () -> sharePayload(p, web.getTitle(), "", pageUrl())),
                    new BigDialog.Btn("取消", false, null));
        });
    }

    void savePayload(ShareImage.Payload p) {
        if (p == null) {
            toastFail("没有可保存的分享卡图片");
            return;
        }
        // Android 10 以下写相册需要存储权限，授权后在 onRequestPermissionsResult 里重试
        if (Build.VERSION.SDK_INT < 29 &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only one save can wait for permission; a newer request replaces the older payload.
            pendingSave = p;
            // The request code must match the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11415);
            return;
        }
        ShareImage.Result r = ShareImage.saveToGallery(this, p);
        if (r.ok) Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
        else toastFail(r.message);
    }

    void sharePayload(ShareImage.Payload p, String title, String extra, String url) {
        sharePayload(p, title, extra, url, null);
    }

    private ShareImage.Payload pendingSave = null;

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11415) {
            ShareImage.Payload p = pendingSave;
            pendingSave = null;
            if (p == null) return;
            // An empty grantResults, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) savePayload(p);
            else toastFail("没有存储权限，分享卡未保存。");
        }
    }

    void sharePayload(ShareImage.Payload p, String title, String extra, String url, String token) {
        if (p == null) {
            toastFail("没有可分享的分享卡图片，未改为只发文字。");
            settleShare(token, false, "没有可分享的分享卡图片，未改为只发文字。");
            return;
        }
        ShareImage.Result r = ShareImage.shareViaChooser(this, p, title, shareBody(title, extra, url));
        if (r.ok) Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show();
        else toastFail(r.message);
        // The page is told the outcome on failure as well as success. Calls without a token, such
        // as the long-press share, notify nothing.
        settleShare(token, r.ok, r.message);
    }

    // 把分享结果告诉页面（window.__ncShareDone）
    void settleShare(String token, boolean ok, String message) {
        // Also a no-op after onDestroy has cleared web.
        if (token == null || token.isEmpty() || web == null) return;
        String js = "(function(){try{if(window.__ncShareDone)window.__ncShareDone(" +
                JSONObject.quote(token) + "," + ok + "," +
                JSONObject.quote(message == null ? "" : message) + ");}catch(e){}})()";
        web.evaluateJavascript(js, null);
    }

    void applyReportedScroll(int y, String sourceUrl, String frameOrigin) {
        if (!authorizedBridge(frameOrigin)) return;
        if (sourceUrl == null || sourceUrl.isEmpty() || !trustedUrl(sourceUrl)) return;
        String origin = originUrl();
        // origin 为空或 about:blank 时直接记下；否则只接受与 origin 同一页的进度
        if (origin != null && !origin.isEmpty() && !"about:blank".equals(origin) && !sameUrl(sourceUrl, origin)) return;
        rememberScroll(sourceUrl, y);
    }

    void rememberScroll(String url, int y) {
        if (url == null) return;
        lastPosUrl = url;
        // Negative offsets are stored as 0.
        lastPosY = Math.max(0, y);
    }

    void persistLeaving(String currentUrl) {
        if (currentUrl == null || currentUrl.isEmpty()) return;
        int y = 0;
        // The last offset reported by the page wins. The WebView's own scrollY is used only when
        // nothing has been reported yet. A report for a different page saves nothing.
        if (sameUrl(currentUrl, lastPosUrl)) y = lastPosY;
        else if (lastPosUrl == null && web != null && sameUrl(currentUrl, web.getUrl()))
            y = Math.max(0, web.getScrollY());
        else return;
        ReadPositions.saveScroll(this, currentUrl, y);
    }

    private String lastPosUrl = null;
    private int lastPosY = 0;
    private String scrollPromptedFor = null; // 已为哪页提示过，免得一页追问两遍

    @Override
    protected void onPause() {
        super.onPause();
        saveReadPosition();
        // Writes cookies to storage now, so a login survives if the process is killed while
        // paused.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView back/forward history with the activity state.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Queued callbacks are removed before the WebView is destroyed, so none can run against a
        // destroyed view.
        cancelPendingTapNav();
        cancelLoadWatchdog();
        loadHandler.removeCallbacks(cozeOpenTick);
        reader.removeListener(this);
        // Reading stops only when the activity is really finishing and the reader is on this page,
        // so a configuration change does not interrupt it.
        if (isFinishing() && readingThisPage()) reader.stop();
        if (web != null) {
            web.destroy();
            // Set to null so the null checks in the other methods return early after destruction.
            web = null;
        }
        super.onDestroy();
    }
}
