/*
 * Exercises reading a web page aloud: WebActivity's read button asks the page for its paragraphs
 * through evaluated JavaScript, the test answers with a JSON object of title and paragraphs, and
 * the shared Reader speaks them through Robolectric's TextToSpeech shadow. Further tests cover the
 * reading bar, the foreground notification service, the login dialog shown to logged-out users,
 * book chapters read from the offline copy, and the voice dialog. readyPage fixes the order the
 * setup needs: a Chinese voice before the page opens, and the engine reported ready before the
 * page finishes loading.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.CookieManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest extends AppTest {

    static final String ARTICLE = "https://m.chapel.example/sermons/aritcle204.html";
    /**
     * The reply shape the page script returns: "t" is the title and "p" the paragraphs in reading
     * order.
     */
    static final String PARAS = "{\"t\":\"安息的意义\",\"p\":[\"第一段。\",\"第二段。\",\"第三段。\"]}";

    static WebActivity readyPage(String url, boolean isArticle) {
        Host.chineseVoice();
        WebActivity a = openWeb(url);
        Host.ttsReady();
        loadPage(a, url, isArticle);
        return a;
    }

    static List<String> spoken() {
        // Texts handed to the most recently created TextToSpeech, oldest first.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static String lastSpoken() { return spoken().get(spoken().size() - 1); }

    static WebActivity readingArticle() {
        // The member cookie marks the user as logged in; without it the read button shows the
        // login dialog instead, as loggedOutReaderMeetsTheLoginGate checks.
        CookieManager.getInstance().setCookie("https://m.chapel.example", "member=1");
        WebActivity a = readyPage(ARTICLE, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_read).getVisibility());
        a.findViewById(R.id.btn_read).performClick();
        // Waits until the script that walks the page's text nodes (it contains createTreeWalker)
        // has been evaluated with a callback attached.
        assertTrue(Host.await(() -> page(a).getLastEvaluatedJavascriptCallback() != null
                && page(a).getLastEvaluatedJavascript().contains("createTreeWalker")));
        // no idling from here: the host's engine would speak every queued paragraph at once
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue(jsString(PARAS));
        return a;
    }

    @Test
    public void articleIsReadAloudAndTheBarControlsIt() {
        WebActivity a = readingArticle();
        Reader r = Reader.get(app());
        assertEquals(Reader.State.PLAYING, r.state());
        // Reading starts at paragraph 0, and a hint dialog explains that tapping a paragraph
        // continues from there.
        assertEquals("第一段。", lastSpoken());
        assertTrue(Host.dialogTexts().startsWith("点哪一段，就从哪一段接着读"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.read_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_read).getVisibility());

        // A paragraph tap through the bridge, carrying the page's token, jumps to index 2 and
        // speaks it; the Reader then evaluates a script in the page that takes the index as its
        // argument.
        bridge(a).tapPara(2, false, bridgeToken(a));
        assertEquals(2, r.current());
        assertEquals("第三段。", lastSpoken());
        assertTrue(page(a).getLastEvaluatedJavascript().startsWith("(function(i){"));

        // The pause button toggles between PAUSED and PLAYING, and its label names the action it
        // will take next.
        a.findViewById(R.id.btn_pause).performClick();
        assertEquals(Reader.State.PAUSED, r.state());
        assertEquals("▶ 继续", WebActivityTest.text(a, R.id.btn_pause));
        a.findViewById(R.id.btn_pause).performClick();
        assertEquals(Reader.State.PLAYING, r.state());
        // One tap moves the speed up one step; the button shows its caption and the new level on
        // two lines.
        a.findViewById(R.id.btn_speed).performClick();
        assertEquals("速度\n快", WebActivityTest.text(a, R.id.btn_speed));
        // Stop returns the Reader to IDLE and hides the reading bar.
        a.findViewById(R.id.btn_stop).performClick();
        assertEquals(Reader.State.IDLE, r.state());
        assertEquals(View.GONE, a.findViewById(R.id.read_bar).getVisibility());
    }

    @Test
    public void readingRunsAForegroundNotificationUntilStopped() {
        readingArticle();
        // Starting to read starts ReadAloudService.
        assertEquals(ReadAloudService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Reader r = Reader.get(app());
        r.pause(); // the service's start runs the looper, where the host's engine would finish
        // The service is built by hand and sent a start command so its foreground notification can
        // be inspected.
        ReadAloudService svc = Robolectric.buildService(ReadAloudService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("安息的意义", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the current paragraph over the total, counted from 1, followed
        // by the playback state.
        assertEquals("1/3 段 · 已暂停", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        r.resume();
        // After resume the notification posted under NOTIFICATION_ID carries the playing state.
        n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(ReadAloudService.NOTIFICATION_ID);
        assertEquals("1/3 段 · 正在朗读", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // stop() also stops the service.
        r.stop();
        assertEquals(ReadAloudService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void loggedOutReaderMeetsTheLoginGate() {
        WebActivity a = readyPage(ARTICLE, true);
        a.findViewById(R.id.btn_read).performClick();
        // Without the member cookie the read button opens a login dialog; "去登录" loads the site's
        // login page and nothing is read.
        assertTrue(Host.await(() -> Host.dialogTexts().startsWith("登录后即可收听")));
        Host.tap(Host.dialog(), "去登录");
        assertEquals("https://m.chapel.example/login/", page(a).getLastLoadedUrl());
        assertEquals(Reader.State.IDLE, Reader.get(app()).state());
    }

    @Test
    public void bookChapterPageIsReadFromTheOfflineBook() {
        // The page is loaded with isArticle false, yet the read button still shows because this
        // chapter's text comes from the offline book.
        WebActivity a = readyPage("https://m.chapel.example/tiantangdeaomi/aritcle101.html", false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_read).getVisibility());
        a.findViewById(R.id.btn_read).performClick();
        Reader r = Reader.get(app());
        // The chapter yields six spoken items, with the section titles at indexes 0 and 3, so the
        // first section's text comes between them.
        assertTrue(Host.await(() -> spoken().size() == 6));
        assertEquals("《天堂的奥秘》· 第一章 起初与光", r.title());
        assertEquals("起初", spoken().get(0));
        assertEquals("光", spoken().get(3));
    }

    @Test
    public void voiceDialogChangesPitchAndSkipping() {
        WebActivity a = readyPage(ARTICLE, true);
        a.findViewById(R.id.btn_voice).performClick();
        // With only one Chinese voice installed, the dialog says so instead of offering a choice;
        // the bright pitch is index 2.
        assertTrue(Host.dialogTexts().startsWith("选择声音\n您的手机现在只有一种中文声音"));
        Host.tap(Host.dialog(), "音调：清亮");
        assertEquals(2, Reader.get(app()).pitchIndex());
        a.findViewById(R.id.btn_voice).performClick();
        // The ✓ marks an option that is on; tapping it turns navigation skipping off and leaves
        // reference skipping on.
        Host.tap(Host.dialog(), "✓ 朗读时跳过导航按钮");
        assertEquals(false, Reader.get(app()).skipNav());
        assertEquals(true, Reader.get(app()).skipRefs());
    }
}
