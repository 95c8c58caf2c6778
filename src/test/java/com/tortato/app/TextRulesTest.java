/*
 * Feeds sample text and HTML to TtsFilter and SiteExtract and pins their output; no Android
 * runtime is involved, so the class runs as plain JUnit.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The pure-Java text rules: what is read aloud (TtsFilter) and what is taken from site pages (SiteExtract). */
public class TextRulesTest {

    @Test
    public void readAloudFilterDropsNavigationAndCitationsButKeepsProse() {
        // The flags are skip navigation and skip references; with the first on, a line of only
        // navigation words leaves nothing, and with it off the words stay.
        assertEquals("", TtsFilter.filter("上一节 目录 下一节", true, true));
        assertEquals("上一节", TtsFilter.filter("上一节", false, true));
        // A bracketed cross-reference, such as one starting with 参 or 见上文 and ending in a section
        // number, is dropped only when the second flag is on; ordinary bracketed text and
        // bracketed chapter or section numbers stay.
        assertEquals("爱是恒久忍耐。", TtsFilter.filter("爱是恒久忍耐（参 AC7节）。", true, true));
        assertEquals("爱是恒久忍耐（参 AC7节）。", TtsFilter.filter("爱是恒久忍耐（参 AC7节）。", true, false));
        assertEquals("他说（这是真的）。", TtsFilter.filter("他说（这是真的）。", true, true));
        assertEquals("见（第3章）。", TtsFilter.filter("见（第3章）。", true, true));
        assertEquals("如（第5节）。", TtsFilter.filter("如（第5节）。", true, true));
        assertEquals("如。", TtsFilter.filter("如（见上文12节）。", true, true));
        assertEquals("", TtsFilter.filter("（参 5节）", true, true));
        // Text left with only arrows and ellipses gives "", and so does null.
        assertEquals("", TtsFilter.filter("▶ …", true, true));
        assertEquals("", TtsFilter.filter(null, true, true));
    }

    @Test
    public void articleIsTakenFromTheMainContentOnly() {
        // The sample has a title and author outside main_content that must be ignored, escaped
        // entities, a script, a navigation line, a repeated paragraph, text split across inline
        // tags, a read-aloud button label and a footer block.
        String html = "<h1>站名</h1>作者:页头<div id=\"main_content\"><h1>标题 &amp; 副题</h1>"
                + "<div>作者:讲台&nbsp;发表时间:2026/12/01 10:00</div><div class=\"articleContent\">"
                + "<p>第一段 &lt;b&gt;</p><script>var x=1;</script><p>上一章 目录 下一章</p><p>第一段 &lt;b&gt;</p>"
                + "<p><span>第</span><b>二</b>段</p><p>朗读本页</p></div><div class=\"mosy\"><p>页脚</p></div></div>";
        SiteExtract.Article a = SiteExtract.parseArticle(html);
        assertEquals("标题 & 副题", a.title);
        assertEquals("讲台", a.author);
        assertEquals("2026/12/01 10:00", a.date);
        // Entities are decoded after tags are stripped, so "&lt;b&gt;" ends up as literal text;
        // the repeat, the navigation line, the button label and the footer are all dropped.
        assertEquals(Arrays.asList("第一段 <b>", "第二段"), a.paragraphs);
        // Without an articleContent block, or when it holds only navigation, the result is null.
        assertNull(SiteExtract.parseArticle("<div id=\"main_content\"><h1>标题</h1><p>正文</p></div>"));
        assertNull(SiteExtract.parseArticle("<div id=\"main_content\"><h1>标题</h1><div class=\"articleContent\"><p>目录</p></div>"));
    }

    @Test
    public void listingKeepsOneBookAndDropsThePagingBlock() {
        String html = "<div id=\"list_article\"><a href=\"/sermons/aritcle7.html\" title=\"七\">"
                + "<a href=\"/other/aritcle8.html\" title=\"八\"><a href=\"/Sermons/aritcle3.html\" title=\"三 &amp; 叁\">"
                + "<a href=\"/sermons/aritcle7.html\" title=\"七（新）\"><a href=\"/sermons/aritcle99999999999.html\" title=\"大\">"
                + "</div><div class='page_css'><a href=\"/sermons/aritcle9.html\" title=\"九\"></div>";
        Map<Integer, String> m = SiteExtract.parseList(html, "sermons");
        // Only links in the list block under the given directory are kept, matched
        // case-insensitively; a later duplicate id replaces the title in its first position, an id
        // too large for int is skipped, and the paging block is ignored.
        assertEquals("{7=七（新）, 3=三 & 叁}", m.toString());
        // A null directory accepts any directory, giving ids 7, 8 and 3.
        assertEquals(3, SiteExtract.parseList(html, null).size());
        // Malformed or out-of-range numeric entities are left as written, while valid ones are
        // decoded.
        assertEquals("&#;x &#x110000; ’", SiteExtract.unescape("&#;x &#x110000; &#8217;"));
    }
}
