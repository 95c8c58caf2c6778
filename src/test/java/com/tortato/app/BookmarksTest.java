/*
 * Robolectric tests for bookmarks. They save one from a web page, then list, open, rename and
 * delete it. They save an offline book section and reopen it at that section. They also check that
 * the store deduplicates by normalized URL, trims and limits names, and keeps only the newest
 * entries.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends AppTest {

    /**
     * Uses the same article URL as the read-aloud tests.
     */
    static final String ARTICLE = ReadAloudTest.ARTICLE;

    /**
     * Depth-first search for the first EditText in a view tree, used to find the text field inside
     * a prompt dialog.
     */
    static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = input(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Types into the dialog's field, then taps the button whose label is ok.
     */
    static void promptAnswer(String text, String ok) {
        input(Host.dialog()).setText(text);
        Host.tap(Host.dialog(), ok);
    }

    @Test
    public void pageBookmarkIsListedOpenedRenamedAndDeleted() {
        // The #p3 anchor lets the later open check show that the anchor was stripped when saving.
        WebActivity web = openWeb(ARTICLE + "#p3");
        Host.tap(web.getWindow().getDecorView(), "书签");
        promptAnswer("安息", "保存书签");

        BookmarksActivity list = start(BookmarksActivity.class, new Intent(app(), BookmarksActivity.class));
        View screen = list.getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains("共 1 条。\n页面\n安息\n"));
        Host.tap(screen, "打开");
        // The bookmark opens the URL without the anchor.
        assertEquals(ARTICLE, shadowOf(list).getNextStartedActivity().getStringExtra("url"));

        Host.tap(screen, "改名");
        // Leading and trailing spaces check that rename trims the name.
        promptAnswer("  安息的意义  ", "保存");
        assertTrue(Host.texts(screen).contains("\n安息的意义\n"));
        Host.tap(screen, "改名");
        // A blank name must show a toast and leave the stored name unchanged.
        promptAnswer("   ", "保存");
        assertEquals("请填写名称", ShadowToast.getTextOfLatestToast());
        assertEquals("安息的意义", Bookmarks.list(app()).get(0).name);

        Host.tap(screen, "删除");
        Host.tap(Host.dialog(), "删除");
        assertTrue(Host.texts(screen).contains("还没有书签。"));
        assertTrue(Bookmarks.list(app()).isEmpty());
    }

    @Test
    public void offlineSectionBookmarkOpensThatSection() {
        OfflineReaderActivity reader = start(OfflineReaderActivity.class, new Intent(app(), OfflineReaderActivity.class)
                .putExtra("file", "works/ac.json").putExtra("section", 2));
        Host.tap(reader.getWindow().getDecorView(), "书签");
        Host.tap(Host.dialog(), "保存书签");
        Bookmarks.Item it = Bookmarks.list(app()).get(0);
        // An offline bookmark stores the section as a fragment on an offline: URL; opening it
        // splits that back into the file and section extras.
        assertEquals("offline:works/ac.json#2", it.url);
        assertEquals("离线", Bookmarks.kindLabel(it.kind));

        BookmarksActivity list = start(BookmarksActivity.class, new Intent(app(), BookmarksActivity.class));
        Host.tap(list.getWindow().getDecorView(), "打开");
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(OfflineReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("works/ac.json", open.getStringExtra("file"));
        assertEquals(2, open.getIntExtra("section", -1));
    }

    @Test
    public void storeDedupesByNormalizedUrlAndKeepsTheNewest300() {
        // With ?nclive=1 and an anchor this normalizes to the plain URL, so the second add updates
        // the same entry instead of adding one.
        Bookmarks.Item first = Bookmarks.add(app(), "旧名", ARTICLE + "?nclive=1#top");
        Bookmarks.Item again = Bookmarks.add(app(), "新名", ARTICLE);
        assertEquals(first.id, again.id);
        assertEquals(1, Bookmarks.list(app()).size());
        assertEquals("新名", Bookmarks.list(app()).get(0).name);
        assertEquals(ARTICLE, Bookmarks.list(app()).get(0).url);
        // A blank URL is refused with null.
        assertNull(Bookmarks.add(app(), "x", "  "));
        assertFalse(Bookmarks.rename(app(), first.id, " "));
        assertFalse(Bookmarks.rename(app(), "no-such-id", "名"));
        assertTrue(Bookmarks.rename(app(), first.id, "长".repeat(100)));
        // A 100-character name is cut to 80.
        assertEquals(80, Bookmarks.list(app()).get(0).name.length());

        // 300 newer adds push the first entry out, showing a cap of 300 with the newest first; a
        // null name falls back to the URL's last path segment.
        for (int i = 0; i < 300; i++) Bookmarks.add(app(), null, "https://m.chapel.example/explore/aritcle" + i + ".html");
        assertEquals(300, Bookmarks.list(app()).size());
        assertFalse(Bookmarks.containsUrl(app(), ARTICLE));
        assertEquals("aritcle299.html", Bookmarks.list(app()).get(0).name);
    }
}
