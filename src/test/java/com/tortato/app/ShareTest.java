/*
 * Exercises sharing from an article page: the share button asks the page for card data through
 * evaluated scripts, and the bridge methods share or save a card image, each call carrying the
 * token the page was given. The shared result is read from the chooser Intent's EXTRA_INTENT, and
 * a save shows up as a toast. A call with any other token must produce neither.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

    static final String ARTICLE = ReadAloudTest.ARTICLE;

    /**
     * Builds a real 40×30 PNG as a data URL, so it passes ShareImage's decode check;
     * ShareImageTest reuses it.
     */
    static String pngDataUrl() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    static WebActivity article() {
        WebActivity a = openWeb(ARTICLE);
        loadPage(a, ARTICLE, true);
        return a;
    }

    @Test
    public void pageWithoutACardSharesTextAndLink() {
        WebActivity a = article();
        Host.tap(a.getWindow().getDecorView(), "分享");
        // Answers the two scripts in order: first the card's title, description and URL, then a
        // preview result saying the page has no usable card image.
        answerScript(a, "__ncShareCard", jsString("{\"title\":\"安息的意义\",\"desc\":\"停下来\",\"url\":\"" + ARTICLE + "\"}"));
        answerScript(a, "rui-share-preview", jsString("{\"ok\":false,\"error\":\"本页没有可用的分享卡图片\"}"));
        assertTrue(Host.dialogTexts().contains("本页没有可用的分享卡图片，只能分享文字和链接。"));
        // Text-only sharing sends the title, description and URL joined by newlines.
        Host.tap(Host.dialog(), "只分享文字和链接");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("安息的意义\n停下来\n" + ARTICLE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareCardImageGoesToTheChooserAndToTheGallery() {
        WebActivity a = article();
        String token = bridgeToken(a);
        // "s1" is the page's request id; on success the app calls __ncShareDone with that id and
        // true, as checked below.
        bridge(a).shareImage(pngDataUrl(), "安息的意义", "停下来", ARTICLE, token, "s1");
        // The image is handled off the main thread, so the test waits for the chooser to start.
        assertTrue(Host.await(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content URI from the app's FileProvider under share/.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.tortato.app.files/share/"));
        assertTrue(page(a).getLastEvaluatedJavascript().contains("__ncShareDone(\"s1\",true,"));

        bridge(a).saveShareImage(pngDataUrl(), "卡片.png", token);
        // This await is not asserted; the assertEquals after it fails if the toast never appears.
        Host.await(() -> "分享卡已保存到相册（图片/礼拜堂）".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("分享卡已保存到相册（图片/礼拜堂）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeCallsWithAWrongTokenDoNothing() {
        WebActivity a = article();
        bridgeToken(a);
        // Both calls carry a token the page was never given; the await below only gives background
        // work time to run before checking that no chooser and no toast appeared.
        bridge(a).share("安息的意义", "停下来", ARTICLE, "not-the-token");
        bridge(a).saveShareImage(pngDataUrl(), "卡片.png", "not-the-token");
        Host.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
