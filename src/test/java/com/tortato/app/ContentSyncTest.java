/*
 * Tests for content sync. They cover a full asynchronous round against the installed test site,
 * laying saved sync state over the bundled catalog, and article sorting. They also cover the URL
 * allow-list and manifest version parsing, and how failed or partial rounds are reported and
 * retried.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest extends AppTest {

    static final String CDN = "https://f.cdn.zhuolaoshi.cn/user/site00000/app/";
    static final String SITE = "https://m.chapel.example/";

    /** A site whose pages are the given map; anything else fails like a 404. */
    static final class FakeSite implements ContentSync.Http {
        final Map<String, String> pages = new HashMap<>();
        final List<String> asked = new ArrayList<>();
        @Override public String get(String url) throws Exception {
            // The query is dropped so lookups and the asked list ignore any query string.
            String u = url.split("\\?")[0];
            asked.add(u);
            if (!pages.containsKey(u)) throw new Exception("HTTP 404");
            return pages.get(u);
        }
    }

    /**
     * Builds HTML in the shape the article scan reads: a main_content block with an h1 title, an
     * author line, and an articleContent block of paragraphs.
     */
    static String article(String title, String... paras) {
        StringBuilder sb = new StringBuilder("<div id=\"main_content\"><h1>" + title + "</h1>作者:讲台&nbsp;<div class=\"articleContent\">");
        for (String p : paras) sb.append("<p>").append(p).append("</p>");
        return sb.append("</div><div class=\"mosy\"></div></div>").toString();
    }

    static List<String> titles(String cat) {
        List<String> out = new ArrayList<>();
        for (OfflineStore.Item it : OfflineStore.get(app()).category(cat).items) out.add(it.title);
        return out;
    }

    @Test
    public void syncRoundBringsManifestAndScannedArticlesIntoTheCatalog() {
        ContentSync.Result[] out = {null};
        ContentSync.runAsync(app(), true, r -> out[0] = r);
        // The result arrives through a callback, so the test polls until it is set.
        assertTrue(Host.await(() -> out[0] != null));
        assertNull(out[0].error);
        assertEquals(3, out[0].added);
        // Three articles were added, and the manifest now recorded is version 3.
        assertEquals(3, out[0].manifest);

        OfflineListActivity list = start(OfflineListActivity.class, new Intent(app(), OfflineListActivity.class)
                .putExtra(OfflineListActivity.EXTRA_CAT, "sermons"));
        // Synced items come first with their subtitle line, followed by the bundled ones.
        assertTrue(Host.texts(list.getWindow().getDecorView()).contains("喜乐的心\n联网补充 · 解经讲道\n"
                + "安息的意义\n联网补充 · 解经讲道\n在小事上忠心\n联网补充 · 解经讲道\n光与生命\n爱是恒久忍耐\n"));
        Host.tap(list.getWindow().getDecorView(), "在小事上忠心");
        OfflineReaderActivity r = startNext(list, OfflineReaderActivity.class);
        assertTrue(Host.texts(r.getWindow().getDecorView()).contains("每天按时读经、祷告，就是小事上的忠心。"));
    }

    @Test
    public void overlayAddsColumnsDropsTombstonesUpdatesAndFilesStrays() throws Exception {
        ContentSync.writeDoc(app(), 202, "光与生命（修订）", "讲台", Arrays.asList("新的一段。"));
        ContentSync.writeDoc(app(), 206, "无处安放", "讲台", Arrays.asList("一段。"));
        // 206 names a column that does not exist, and 207 has no file written for it.
        JSONObject docs = new JSONObject()
                .put("202", new JSONObject().put("col", "sermons").put("title", "光与生命（修订）").put("h", "x"))
                .put("206", new JSONObject().put("col", "nowhere").put("title", "无处安放"))
                .put("207", new JSONObject().put("col", "sermons").put("title", "没有文件"));
        // The saved state adds a youth column, marks aid 201 as removed and lists the synced docs.
        ContentSync.saveState(app(), new JSONObject()
                .put("cols", new JSONArray().put(new JSONObject().put("id", "youth").put("title", "青年团契")))
                .put("removed", new JSONArray().put(201))
                .put("docs", docs));
        OfflineStore store = OfflineStore.get(app());
        // reload reads the saved state through the overlay.
        store.reload();

        // Only the revised 202 is left in sermons: 201 is removed and 207 is dropped for lacking a
        // file.
        assertEquals(Arrays.asList("光与生命（修订）"), titles("sermons"));
        assertEquals("sync:a202.jsonz", store.category("sermons").items.get(0).file);
        assertEquals(Arrays.asList("新的一段。"), store.loadDoc("sync:a202.jsonz").paragraphs);
        // The new column appears as a link inside more.
        assertEquals(Arrays.asList("教会生活", "青年团契", "其它文章"), titles("more"));
        // The doc whose column does not exist is filed under other.
        assertEquals(Arrays.asList("无处安放"), titles("other"));
        // The new column is a child, so the number of top-level categories stays at 3.
        assertEquals(3, store.categories().size());
    }

    @Test
    public void sortPutsSubCategoriesFirstThenAidsInTheCategoryOrder() {
        List<OfflineStore.Item> items = new ArrayList<>();
        OfflineStore.Cat c = new OfflineStore.Cat("c", "C", "", items);
        items.add(new OfflineStore.Item("n", "无号", "", "doc", "f", "", null, 0));
        items.add(new OfflineStore.Item("a5", "5", "", "doc", "f", "", null, 5));
        items.add(new OfflineStore.Item("s", "子", "", "cat", null, "", "sub", 0));
        items.add(new OfflineStore.Item("a9", "9", "", "doc", "f", "", null, 9));
        ContentSync.sortArticles(c);
        // Sub-category links come first, then aids in descending order by default, and the item
        // with aid 0 comes last.
        assertEquals("子 9 5 无号", titlesOf(items));
        c.order = "asc";
        ContentSync.sortArticles(c);
        // With asc, only the order of the numbered items flips.
        assertEquals("子 5 9 无号", titlesOf(items));
    }

    static String titlesOf(List<OfflineStore.Item> items) {
        StringBuilder sb = new StringBuilder();
        for (OfflineStore.Item it : items) sb.append(sb.length() > 0 ? " " : "").append(it.title);
        return sb.toString();
    }

    @Test
    public void onlyHttpsOnTheSiteAndCdnIsFetched() {
        assertTrue(ContentSync.allowedUrl(CDN + "manifest-3.json"));
        assertTrue(ContentSync.allowedUrl("https://chapel.example/a"));
        assertTrue(ContentSync.allowedUrl("https://m.chapel.example/a"));
        assertFalse(ContentSync.allowedUrl("http://m.chapel.example/a"));
        // A host that merely ends with the site name is rejected.
        assertFalse(ContentSync.allowedUrl("https://evilchapel.example/a"));
        // The site name used as a prefix of another domain is rejected.
        assertFalse(ContentSync.allowedUrl("https://m.chapel.example.evil.com/a"));
        assertFalse(ContentSync.allowedUrl("not a url"));
        // The number after manifest- is the version; a name without one, or null, gives 0.
        assertEquals(12, ContentSync.versionOf(CDN + "manifest-12.json"));
        assertEquals(0, ContentSync.versionOf(CDN + "manifest.json"));
        assertEquals(0, ContentSync.versionOf(null));
    }

    @Test
    public void roundErrorsAreReportedAndRetriedLater() throws Exception {
        FakeSite site = new FakeSite();
        long now = 10_000_000_000L;
        ContentSync.Result r = ContentSync.run(app(), site, false, now);
        // With no pages at all, the manifest step fails and its error is reported.
        assertTrue(r.error, r.error.startsWith("manifest: "));
        site.asked.clear();
        // An unforced run one second after a failure makes no request.
        assertFalse(ContentSync.run(app(), site, false, now + 1000).changed());
        assertTrue("an unforced round waits", site.asked.isEmpty());

        // A manifest URL outside the allowed hosts is never fetched.
        site.pages.put(CDN + "version.json", "{\"contentManifest\":\"https://evil.example/manifest-9.json\"}");
        assertEquals(0, ContentSync.run(app(), site, true, now).manifest);
        assertFalse(site.asked.contains("https://evil.example/manifest-9.json"));

        site.pages.put(CDN + "version.json", "{\"contentManifest\":\"" + CDN + "manifest-4.json\"}");
        // Article 211 has no page yet, so one of the two fails.
        site.pages.put(CDN + "manifest-4.json", "{\"articles\":[{\"id\":210,\"c\":\"sermons\",\"h\":\"a\"},"
                + "{\"id\":211,\"c\":\"sermons\",\"h\":\"b\",\"p\":\"gone.json\"}]}");
        site.pages.put(SITE + "sermons/aritcle210.html", article("第二一零篇", "正文一段。"));
        r = ContentSync.run(app(), site, true, now);
        assertEquals(1, r.added);
        assertEquals("an article still missing keeps the manifest for the next round", 0, r.manifest);
        site.pages.put(SITE + "sermons/aritcle211.html", article("第二一一篇", "正文。"));
        // Once 211 can be fetched, version 4 is recorded.
        assertEquals(4, ContentSync.run(app(), site, true, now).manifest);

        // A listing page is scanned for article links.
        site.pages.put(SITE + "sermons/", "<div id=\"list_article\"><a href=\"/sermons/aritcle212.html\" title=\"短\">短</a>"
                + "<a href=\"/sermons/aritcle213.html\" title=\"长\">长</a></div>");
        // The too-short article is recorded as rejected, while 213, still a 404, is left to retry.
        site.pages.put(SITE + "sermons/aritcle212.html", article("短", "太短了。"));
        ContentSync.run(app(), site, true, now);
        assertEquals("[212]", ContentSync.loadState(app()).getJSONArray("rejected").toString());
        site.asked.clear();
        site.pages.put(SITE + "sermons/aritcle213.html", article("长", "一段足够长的正文。".repeat(8)));
        assertEquals("a failed fetch is tried again", 1, ContentSync.run(app(), site, true, now).added);
        // A rejected article is not requested again.
        assertFalse(site.asked.contains(SITE + "sermons/aritcle212.html"));
    }
}
