package com.tortato.app;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity implements Reader.Listener {

    @SuppressWarnings("unused")
    final class Bridge {
        @JavascriptInterface
        public void share(String title, String text, String url, String origin){
            runOnUiThread(() -> {
                if (!authorizedBridge(origin)) return;
                shareText(title, text, url);
            });
        }

        @JavascriptInterface
        public void shareImage(String title, String text, String cardSrc,
                               String expectedOrigin, String readerId, String cardOrigin) {
            runOnUiThread(() -> {
                if (!authorizedBridge(readerId)) return;
                handleShareImageSrc(title, text, cardSrc, expectedOrigin, false, cardOrigin);
            });
        }

        @JavascriptInterface
        public void saveShareImage(String cardSrc, String origin, String readerId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(readerId)) return;
                saveShareSrc(cardSrc, origin);
            });
        }

        @JavascriptInterface
        public void shareCardLongPress(String cardSrc, String readerId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(readerId)) return;
                onShareCardLongPress(cardSrc);
            });
        }

        @JavascriptInterface
        public void shareImageFailed(String reason, String readerId, String shareId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(readerId)) return;
                String msg = reason != null && !reason.trim().isEmpty()
                        ? reason : "带图分享失败，未改为只发文字。";
                toastFail(msg);
                settleShare(shareId, false, msg);
            });
        }

        @JavascriptInterface
        public void onShareCardReady(String shareId, String readerId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(readerId)) return;
                acceptRenderedShareCard(shareId);
            });
        }

        @JavascriptInterface
        public void tapPara(int idx, boolean hasNote, String readerId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(readerId)) return;
                onParaTapped(idx, hasNote);
            });
        }

        public void share(String title, String text, String url) {
            runOnUiThread(() -> {
                if (!trustedForJavaHelper(url)) return;
                shareText(title, text, url);
            });
        }

        public void tapPara(int idx, boolean hasNote) {
            runOnUiThread(() -> {
                if (!trustedForJavaHelper(null)) return;
                onParaTapped(idx, hasNote);
            });
        }

        @JavascriptInterface
        public void reportScroll(int px, String pageUrl, String readerId) {
            runOnUiThread(() -> applyReportedScroll(px, pageUrl, readerId));
        }
    }
}
