/*
 * Tests SiteCache's HTML and path rules: inserting app entries into the site's live menu and
 * quick-link row, letting a saved menu replace a live one, removing the nclive query flag,
 * normalising paths, and mapping book page paths to what should be read from the offline book. The
 * chrome rule must be idempotent, and SiteCache.get hands back the same instance each time.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteCacheTest extends AppTest {

    /**
     * A site menu with two items; ROW below is a quick-link row with a stray "？" and &nbsp;·
     * separators.
     */
    static final String NAV = "<div id=\"nav-panel\"><ul>\n"
            + "<li data-id=\"3\"><a href=\"/sermons/\" class=\"ui-btn ui-btn-active\"><span class='text'>讲道资源</span></a></li>\n"
            + "<li data-id=\"4\"><a href=\"/life/\"><span class='text'>教会生活</span></a></li>\n</ul></div>";
    static final String ROW = "<div><b>快速链接</b> ？ <a href=\"/works/\" style=\"color:red\">著作汉译</a>&nbsp;·&nbsp;<a href=\"/x/\">其它</a></div>";

    @Test
    public void liveChromeAddsTheRuiEntriesAndTheAssistantOnce() {
        String out = SiteCache.applyLiveChrome(NAV + ROW);
        // The first menu item's text becomes 解经讲道, and a new item with data-id 15, opened without
        // ajax, is inserted right after it.
        assertTrue(out.contains("<span class='text'>解经讲道</span></a></li>\n<li data-id=\"15\"><a data-ajax=\"false\" "
                + "href=\"https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/\" class=\"ui-btn\">"
                + "<span class='text'>瑞读圣经</span></a></li>\n<li data-id=\"4\">"));
        // In the row, the "？" and the &nbsp;· separators become single spaces, a 瑞读圣经 link copying
        // the works link's red style follows that link, and an assistant link with id
        // nc-footer-assistant is appended.
        assertTrue(out.contains("<b>快速链接</b> <a href=\"/works/\" style=\"color:red\">著作汉译</a> "
                + "<a href=\"https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/\" style=\"color:red\">瑞读圣经</a> "
                + "<a href=\"/x/\">其它</a> <a href=\"https://www.chapel.example/\" id=\"nc-footer-assistant\""));
        // Running the rule again on its own output changes nothing.
        assertEquals(out, SiteCache.applyLiveChrome(out));

        String active = SiteCache.applyLiveChrome(NAV + ROW + "<a id=\"nc-footer-assistant\">瑞学助手</a>");
        // When the page already has the assistant link, no second one is added.
        assertEquals(1, active.split("nc-footer-assistant").length - 1);
    }

    @Test
    public void aCleanSavedMenuStandsInForALiveOneWithoutTheEntry() {
        String snap = "<ul><li><span class='text'>瑞读圣经</span></li></ul>";
        // A saved menu that has the 瑞读圣经 entry replaces a live one without it; a saved menu
        // containing a script element is refused and the live one kept.
        assertEquals(snap, SiteCache.fixNav("<ul><li>旧</li>", snap));
        assertEquals("<ul><li>旧</li>", SiteCache.fixNav("<ul><li>旧</li>", "<ul><script>x</script>瑞读圣经</ul>"));
    }

    @Test
    public void liveFlagAndPathsAreNormalised() {
        // Only an exact nclive=1 query parameter is removed, with its separator; a longer value or
        // the same text in the fragment is left alone, and null stays null.
        assertEquals("a?x=1#f", SiteCache.stripLiveFlag("a?x=1&nclive=1#f"));
        assertEquals("a", SiteCache.stripLiveFlag("a?nclive=1"));
        assertEquals("a?nclive=10", SiteCache.stripLiveFlag("a?nclive=10"));
        assertEquals("a#nclive=1", SiteCache.stripLiveFlag("a#nclive=1"));
        assertNull(SiteCache.stripLiveFlag(null));
        // normPath keeps only the path, collapsing repeated slashes and dropping the query; null
        // or an empty path gives "/", and a bare "x" gets a leading slash.
        assertEquals("/", SiteCache.normPath(null));
        assertEquals("/", SiteCache.normPath("https://m.chapel.example"));
        assertEquals("/a/b", SiteCache.normPath("https://m.chapel.example///a//b?q=1"));
        assertEquals("/x", SiteCache.normPath("x"));
    }

    @Test
    public void bookPagesResolveToAChapterOrTheWholeBook() {
        SiteCache c = SiteCache.get(app());
        // Chapter 2 of book "ac" covers sections 3 to 4, and its title names both book and
        // chapter.
        SiteCache.BookListen ch = c.resolveBookListen("https://m.chapel.example/tiantangdeaomi/aritcle102.html");
        assertEquals("chapter", ch.kind);
        assertEquals("ac", ch.bookId);
        assertEquals(3, ch.lo);
        assertEquals(4, ch.hi);
        assertEquals("《天堂的奥秘》· 第二章 穹苍与旱地", ch.title);
        // aritcle100 is the book's landing page and the bare directory its hub; listing pages read
        // the whole book, while unknown article numbers, other pages in the directory and other
        // directories give null.
        assertEquals("landing", c.resolveBookListen("/tiantangdeaomi/aritcle100.html").kind);
        assertEquals("hub", c.resolveBookListen("/tiantangdeaomi/").kind);
        assertTrue(c.resolveBookListen("/tiantangdeaomi/list_2.html").wholeBook());
        assertNull(c.resolveBookListen("/tiantangdeaomi/aritcle999.html"));
        assertNull(c.resolveBookListen("/tiantangdeaomi/other.html"));
        assertNull(c.resolveBookListen("/sermons/"));
        assertSame(c, SiteCache.get(app()));
    }
}
