/*
 * Drives the offline library screens under Robolectric: the catalog opens category lists, a list
 * opens either a book's section index or a reader, and the reader is checked for titles, previous
 * and next section buttons, the font and voice dialogs and the saved-scroll prompt. The static
 * helpers build each activity from an Intent carrying the extras the screens read, and startNext
 * is called after each tap to get the screen that tap opened. Listen-mode tests prepare a Chinese
 * voice and a ready engine around the first Reader.get(app()) call, then read url, title, state
 * and pitch back from that Reader.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfflineLibraryTest extends AppTest {

    /**
     * Returns the window's decor view, the root handed to Host.texts and Host.tap so they search
     * the whole screen.
     */
    static View screen(android.app.Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Opens the catalog with EXTRA_LISTEN set; true switches it into listen mode, which shows its
     * own top title.
     */
    static OfflineCatalogActivity catalog(boolean listen) {
        return start(OfflineCatalogActivity.class, new Intent(app(), OfflineCatalogActivity.class)
                .putExtra(OfflineCatalogActivity.EXTRA_LISTEN, listen));
    }

    /**
     * Opens a reader directly with the raw "file", "section" and "listen" extras; the
     * single-article test passes section -1.
     */
    static OfflineReaderActivity reader(String file, int section, boolean listen) {
        return start(OfflineReaderActivity.class, new Intent(app(), OfflineReaderActivity.class)
                .putExtra("file", file).putExtra("section", section).putExtra("listen", listen));
    }

    @Test
    public void catalogToCategoryToArticle() {
        OfflineCatalogActivity cat = catalog(false);
        // The screen text is matched as one newline-joined block, so the heading, the hint and the
        // three categories with their bracketed counts must appear in exactly this order.
        assertTrue(Host.texts(screen(cat)).contains("离线阅读\n离线阅读：网站打不开时也能读，点文章内的「朗读」可听\n"
                + "著作汉译\n原文书，分节阅读（1）\n解经讲道\n讲道文章（2）\n更多栏目\n按栏目分类（1）\n"));
        Host.tap(screen(cat), "更多栏目");
        OfflineListActivity more = startNext(cat, OfflineListActivity.class);
        assertTrue(Host.texts(screen(more)).contains("教会生活  ›\n聚会与团契 · 共 1 篇\n"));

        // The catalog's own view is tapped again; under Robolectric it still handles clicks after
        // a list was started from it.
        Host.tap(screen(cat), "解经讲道");
        OfflineListActivity list = startNext(cat, OfflineListActivity.class);
        Host.tap(screen(list), "爱是恒久忍耐");
        OfflineReaderActivity doc = startNext(list, OfflineReaderActivity.class);
        assertTrue(Host.texts(screen(doc)).contains("爱是恒久忍耐\n礼拜堂讲台\n\n爱是恒久忍耐，又有恩慈。"));
        // A single article has no sections, so the previous and next bar is hidden.
        assertEquals(View.GONE, doc.findViewById(R.id.nav_bar).getVisibility());
    }

    @Test
    public void bookSectionIndexToSectionReaderWithPrevAndNext() {
        OfflineCatalogActivity cat = catalog(false);
        Host.tap(screen(cat), "著作汉译");
        OfflineListActivity list = startNext(cat, OfflineListActivity.class);
        Host.tap(screen(list), "天堂的奥秘（选读）");
        OfflineBookActivity book = startNext(list, OfflineBookActivity.class);
        // The book index offers to start from the first section, then lists each section title
        // followed by its opening line.
        assertTrue(Host.texts(screen(book)).contains("📖 从第1节 起初开始读\n点下面某一节打开\n第1节 起初\n起初神创造天地。"));
        Host.tap(screen(book), "第2节 光");
        OfflineReaderActivity r = startNext(book, OfflineReaderActivity.class);
        // The reader title joins the book title and the section title with " · ".
        assertEquals("天堂的奥秘（选读） · 第2节 光", WebActivityTest.text(r, R.id.top_title));
        assertEquals("◀ 上一节", WebActivityTest.text(r, R.id.btn_prev));
        Host.tap(screen(r), "下一节 ▶");
        assertEquals("天堂的奥秘（选读） · 第3节 穹苍", WebActivityTest.text(r, R.id.top_title));
        Host.tap(screen(r), "下一节 ▶");
        // Two Next taps from section 2 reach the last section, where the button keeps only its
        // arrow and is disabled; the Previous tap below then shows the section before it again.
        assertEquals("▶", WebActivityTest.text(r, R.id.btn_next));
        assertEquals(false, r.findViewById(R.id.btn_next).isEnabled());
        Host.tap(screen(r), "◀ 上一节");
        assertTrue(Host.texts(screen(r)).contains("神又造了穹苍"));
    }

    @Test
    public void listenModeStartsReadingAloudWithAChineseVoice() {
        // Order matters: the voice is installed before Reader.get creates the reader, and the
        // engine is reported ready afterwards, so listen mode can speak as soon as the reader page
        // opens.
        Host.chineseVoice();
        Reader.get(app());
        Host.ttsReady();
        OfflineCatalogActivity cat = catalog(true);
        assertEquals("离线收听", WebActivityTest.text(cat, R.id.top_title));
        Host.tap(screen(cat), "解经讲道");
        OfflineListActivity list = startNext(cat, OfflineListActivity.class);
        Host.tap(screen(list), "光与生命");
        startNext(list, OfflineReaderActivity.class);
        // Listen mode hands the page to the Reader under an "offline:" URL built from the article
        // id, with the article title as its title.
        assertEquals("offline:a202", Reader.get(app()).url());
        assertEquals("光与生命", Reader.get(app()).title());
    }

    @Test
    public void recreatedListenPageKeepsItsSectionAndDoesNotStartReadingAgain() {
        Host.chineseVoice();
        Reader.get(app());
        Host.ttsReady();
        // An ActivityController is used instead of start so recreate() can rebuild the same
        // activity; with no section extra the book opens at its first section, and Next moves it
        // to section 2.
        ActivityController<OfflineReaderActivity> c = Robolectric.buildActivity(OfflineReaderActivity.class,
                new Intent(app(), OfflineReaderActivity.class).putExtra("file", "works/ac.json").putExtra("listen", true)).setup();
        c.get().findViewById(R.id.btn_next).performClick();
        // Pausing first makes the check meaningful: if the rebuilt page started reading again, the
        // state would be PLAYING instead of PAUSED.
        Reader.get(app()).pause();
        c.recreate();
        assertEquals("天堂的奥秘（选读） · 第2节 光", WebActivityTest.text(c.get(), R.id.top_title));
        assertEquals(Reader.State.PAUSED, Reader.get(app()).state());
    }

    @Test
    public void readerFontAndVoiceDialog() {
        Host.chineseVoice();
        Reader.get(app());
        Host.ttsReady();
        OfflineReaderActivity r = reader("docs/a201.json", -1, false);
        Host.tap(screen(r), "字号");
        // The font dialog lists the largest size first.
        assertEquals("特大字", Host.dialogTexts().split("\n")[0]);
        r.findViewById(R.id.btn_voice).performClick();
        assertTrue(Host.dialogTexts().startsWith("选择声音\n女声\n"));
        // The low pitch option maps to pitch index 0.
        Host.tap(Host.dialog(), "音调 · 低沉");
        assertEquals(0, Reader.get(app()).pitchIndex());
    }

    @Test
    public void savedPositionIsOfferedAgainAndFromTheTopClearsIt() {
        // Offline scroll positions are keyed as "offline:" + file + "#" + section.
        String key = "offline:works/ac.json#0";
        ReadPositions.saveScroll(app(), key, 500);
        OfflineReaderActivity r = reader("works/ac.json", 0, false);
        // Idling lets the resume prompt appear; 500 is far enough down for
        // ReadPositions.shouldPrompt to offer it.
        Host.idle();
        assertTrue(Host.dialogTexts().startsWith("从上次阅读的位置继续？"));
        Host.tap(Host.dialog(), "从头看");
        // "From the top" resets the stored position to 0.
        assertEquals(0, ReadPositions.getScroll(app(), key));

        ReadPositions.saveScroll(app(), key, 500);
        r = reader("works/ac.json", 0, false);
        Host.idle();
        ScrollView scroll = r.findViewById(R.id.scroll);
        Host.tap(Host.dialog(), "继续阅读");
        // "Continue" scrolls the page down and leaves the stored 500 unchanged.
        assertTrue(scroll.getScrollY() > 0);
        assertEquals(500, ReadPositions.getScroll(app(), key));
    }
}
