/*
 * Serves a WebView from local copies of a website so pages open offline and quickly: intercept
 * sends each http(s) request for the site's hosts first to page snapshots, then to book pages
 * built from OfflineStore, then to a cached-asset table, and returns null so the network handles
 * anything missed. Two JSON tables, pages by path and assets by URL, come from a bundled index
 * asset overlaid by a writable index file, and decoded bytes are kept in a shared memory map. Book
 * URLs are mapped through a slug table and a bundled book map onto OfflineStore sections, which
 * are used both to build HTML pages and to extract paragraphs for listening. Snapshot pages found
 * by path are rewritten as strings to adjust the header menu and quick-link row, using fragments
 * saved from fresh pages. One background thread refetches stale pages, writes them to disk and the
 * index, and refreshes those saved fragments.
 */
package com.tortato.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地网站快照缓存 + 离线服务。
 *
 * <p>把打包进 APK 的网站页面快照（assets/offline/web/）按 URL 路径提供给 WebView ——
 * 命中则直接由本地返回，未命中的页面走网络兜底。
 * 离线书籍由 {@link OfflineStore} 读取并在此合成 HTML；此类另负责页面快照 + 静态资源（gzip 资源由 loadAsset 自动解压）。
 */
final class SiteCache {

    // 打包快照在 assets 中的根目录
    static final String ASSET_ROOT = "offline/web/";
    /**
     * hasFooterMarker needs this marker as well as FOOTER_MARKER before a cached page counts as
     * having the current footer; if either is missing, intercept schedules a refresh instead of a
     * periodic revalidation.
     */
    static final String COZE_BOOT_MARKER = "nc-app-coze-m-v1";
    /**
     * fixQuickRow inserts this after the last link of the quick-link row when the row has no
     * element with this id and the page is not in the active state; its id value is FOOTER_MARKER.
     */
    static final String FOOTER_ASSISTANT_LINK = "<a href=\"https://www.chapel.example/\" id=\"nc-footer-assistant\" title=\"打开瑞学助手\" style=\"color:#f0c86a;text-decoration:underline;text-underline-offset:3px;font-weight:bold;\">瑞学助手</a>";
    /**
     * hasFooterMarker searches for this, and it is removed from row fragments before cleanFragment
     * checks them.
     */
    static final String FOOTER_MARKER = "nc-footer-assistant";
    /**
     * Start anchor for quickRowRange, required prefix of an accepted quick-row snapshot, and one
     * of the two alternatives P_QSEP captures before a separator run.
     */
    static final String QUICK_LINKS_LABEL = "<b>快速链接</b>";
    /**
     * The single space that normalizeQuickSeparators puts between adjacent links, and that
     * fixQuickRow puts before each link it inserts.
     */
    static final String QUICK_SEP = " ";
    /** 后台重验快照页的最短间隔（毫秒）。 */
    static final long REVALIDATE_AFTER_MS = 21600000L;
    /**
     * Replaces the icon span of the cloned menu item in fixNav.
     */
    static final String RUI_BIBLE_MENU_ICON = "<span class=\"menuicon iconfont\"><img src=\"https://sc.zhuolaoshi.cn/sc/mobi_menuicon/big/15.png\" style=\"width:24px;height:24px;\" onerror=\"this.style.display='none'\" /></span>";
    /**
     * Target href of the menu item that fixNav adds and the quick link that fixQuickRow adds.
     */
    static final String RUI_BIBLE_URL = "https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/";

    /**
     * Application context only; get() always passes getApplicationContext, and this context gives
     * access to assets, the files dir and connectivity.
     */
    private final Context app;

    /** url 路径（如 /webgb/index.html）→ { local 文件名 或 f 打包文件, n 字节数 }。 */
    private JSONObject pages = new JSONObject();
    /** 完整资源 URL → { local 或 f, ct }。 */
    private JSONObject assets = new JSONObject();
    /** 键（page:/a: 前缀）→ 解码后字节缓存。 */
    private final Map<String, byte[]> mem = new ConcurrentHashMap<>();

    /** 最近一次主文档是否由本地返回，及其 URL。 */
    volatile String lastCachedMainUrl;
    /**
     * intercept writes these only for main-frame requests: true plus the URL when a snapshot or
     * book page answered, false plus null when the request went to the network.
     */
    volatile boolean lastMainFromCache;

    /**
     * Guarded by the class lock through get().
     */
    private static SiteCache instance;

    /**
     * Returns the shared instance, building a new one that rereads the indexes when none exists or
     * when the caller's application context differs from the one it holds.
     */
    static synchronized SiteCache get(Context ctx) {
        Context a = ctx.getApplicationContext();
        if (instance == null || instance.app != a) instance = new SiteCache(a);
        return instance;
    }

    private SiteCache(Context app) {
        this.app = app;
        // The indexes are read synchronously here, so the first get() call pays for decoding and
        // parsing the bundled index.
        reloadIndex();
    }

    /**
     * （重新）加载索引：先读打包自带的 index.jsonz，再叠加已下载页面的 index.json
     * （{@code filesDir/webcache/index.json}，含后续更新同步写入的新页面）。
     */
    void reloadIndex() {
        // Any exception ends the load silently; if the bundled index fails to parse, the file
        // overlay is skipped too and the previous tables stay.
        try {
            JSONObject idx = readJsonzAsset(ASSET_ROOT + "index.jsonz");
            // Null means the bundled asset could not be opened; the existing tables are then kept
            // rather than cleared.
            if (idx != null) {
                pages = idx.optJSONObject("pages");
                if (pages == null) pages = new JSONObject();
                assets = idx.optJSONObject("assets");
                if (assets == null) assets = new JSONObject();
            }
            // 叠加已下载页面（更新同步新增/更新的页面）
            File fileIdx = new File(dir(), "index.json");
            // Entries here replace bundled ones key by key, so a page written by saveUpdatedPage
            // wins over its packaged copy at the same path.
            if (fileIdx.exists()) {
                JSONObject fi = new JSONObject(new String(readAll(new FileInputStream(fileIdx)), "UTF-8"));
                merge(pages, fi.optJSONObject("pages"));
                merge(assets, fi.optJSONObject("assets"));
            }
        } catch (Exception ignored) {}
    }

    /** 把 src 的键值逐个覆盖到 dst。 */
    private static void merge(JSONObject dst, JSONObject src) {
        // The overwrite is shallow: a src entry replaces the whole dst entry, so a bundled {f, n}
        // record is swapped for a {local, n, src} one rather than combined with it.
        if (src == null) return;
        for (Iterator<String> it = src.keys(); it.hasNext();) {
            String k = it.next();
            try { dst.put(k, src.get(k)); } catch (Exception ignored) {}
        }
    }

    /**
     * Creates webcache under the files dir on each call if it is missing; cached page files,
     * index.json, the fragment file and the rv_ markers all live here.
     */
    File dir() {
        File d = new File(app.getFilesDir(), "webcache");
        d.mkdirs();
        return d;
    }

    /**
     * Tries the normalized path and its slash-toggled twin, so "/webgb/" matches an index key
     * "/webgb" and the reverse; loadPage uses the same rule.
     */
    synchronized boolean hasPage(String path) {
        String p = normPath(path);
        return pages.has(p) || pages.has(p.endsWith("/") ? p.substring(0, p.length() - 1) : p + "/");
    }

    int pageCount() { return pages.length(); }

    // ── 路径规范化 ───────────────────────────────────────────
    /** 把请求 URL（或路径）规范化为索引键：完整 URL 只取路径，保证以 / 开头。 */
    static String normPath(String urlOrPath) {
        // Null or empty input becomes the root key.
        if (urlOrPath == null || urlOrPath.isEmpty()) return "/";
        String p = urlOrPath;
        try {
            if (p.startsWith("http://") || p.startsWith("https://")) {
                Uri u = Uri.parse(p);
                p = u.getPath();
                if (p == null || p.isEmpty()) p = "/";
            }
        } catch (Exception ignored) {}
        // Relative input such as "webgb/index.html" gains a leading slash; the loop that follows
        // collapses repeated slashes, turning the example above into "/webgb/index.html".
        if (!p.startsWith("/")) p = "/" + p;
        while (p.contains("//")) p = p.replace("//", "/");
        return p;
    }

    // ── 请求拦截 ─────────────────────────────────────────────
    /** 是否本站主机（页面走快照缓存层）。 */
    static boolean isSiteHost(String host) {
        // The comparison is case-insensitive, and only the three listed names count; other
        // subdomains are not site hosts.
        if (host == null) return false;
        host = host.toLowerCase();
        return host.equals("m.chapel.example") || host.equals("www.chapel.example")
            || host.equals("chapel.example");
    }

    /** 接受离线资源的主机（本站 + CDN）。 */
    static boolean isCacheableAssetHost(String host) {
        // The site hosts plus three CDN hosts; intercept answers CDN-host requests only from the
        // asset table, never from page snapshots.
        if (host == null) return false;
        host = host.toLowerCase();
        return isSiteHost(host) || host.equals("f.cdn.zhuolaoshi.cn")
            || host.equals("cdn.zhuolaoshi.cn") || host.equals("sc.zhuolaoshi.cn");
    }

    // ── 离线书籍关联（站点目录段 ↔ 本地书籍 id）─────────────
    /** 站点目录段 → 本地书籍 id（works 条目）。 */
    static final Map<String, String> BOOK_SLUGS = new HashMap<>();
    static {
        // Slug-to-book-id pairs; "zhupian" and "xinjiaoyi" both map to "lord", so both site
        // sections resolve to the same local book.
        String[][] m = {
            {"tiantangdeaomi", "ac"}, {"tiantangdiyiyu", "hh"},
            {"zhengxinjidujiao", "tcr"}, {"tianming", "dp"}, {"shengaishengzhi", "dlw"},
            {"zhupian", "lord"}, {"shengjingpian", "ss"}, {"shenghuopian", "life"},
            {"xinyangpian", "f"}, {"hunyinzhiai", "cl"}, {"jiemishilu", "ar"},
            {"quanshishilu", "ae"}, {"lingjiejianwenlu", "sd"}, {"baima", "wh"},
            {"lunshengyan", "dv"}, {"jiaoyigangyao", "be"}, {"yuzhouxingqiu", "eu"},
            {"zuihoudeshenpan", "lj"}, {"zuihoudeshenpanxu", "clj"},
            {"linghunyushenti", "isb"},
            {"ruixueyaoyi", "com"}, {"xinjiaoyi", "lord"}
        };
        for (String[] t : m) BOOK_SLUGS.put(t[0], t[1]);
    }

    /**
     * Per-slug metadata: book title, landing article id, and the ordered chapter list with aid,
     * title, lo and hi.
     */
    private JSONObject bookMeta;                      // { slug: { title, landing, chapters[] } }
    /**
     * Keyed "slug:aid"; kind is "landing" or "chapter", and for a chapter lo..hi is its range of
     * section numbers.
     */
    private JSONObject bookAidIndex;                  // { "slug:aid": { kind, lo, hi, title } }

    private synchronized void ensureBookMap() {
        // The map is loaded at most once; a second caller waits for it. On a missing or bad asset,
        // the empty objects stay and it is never reread.
        if (bookAidIndex != null) return;
        // Both fields are assigned before reading, so callers never see null after this returns,
        // even when the asset is missing.
        bookAidIndex = new JSONObject();
        bookMeta = new JSONObject();
        try {
            JSONObject map = readJsonzAsset(ASSET_ROOT + "book_map.jsonz");
            if (map == null) return;
            JSONObject books = map.optJSONObject("books");
            if (books != null) bookMeta = books;
            JSONObject ai = map.optJSONObject("aidIndex");
            if (ai != null) bookAidIndex = ai;
        } catch (Exception ignored) {}
    }

    /** 离线书「听书」描述：对应的本地书与节范围。 */
    static final class BookListen {
        /**
         * Matched against item ids in OfflineStore's "works" category.
         */
        final String bookId;   // works 条目 id
        final String slug;
        final String title;    // 《书名》
        /** "chapter"=分享单章；"hub"=书目总览；"landing"=某书入口/目录聚合页。 */
        final String kind;
        /**
         * Used only for kind "chapter"; landing and hub descriptors carry 0,0, and wholeBook()
         * tells consumers to read the entire book.
         */
        final int lo, hi;       // 章对应的本地节 n 范围

        BookListen(String bookId, String slug, String title, String kind, int lo, int hi) {
            this.bookId = bookId; this.slug = slug; this.title = title;
            this.kind = kind; this.lo = lo; this.hi = hi;
        }
        /**
         * Every kind other than "chapter", including an unknown one, counts as a whole book.
         */
        boolean isChapter() { return "chapter".equals(kind); }
        boolean wholeBook() { return !isChapter(); }
    }

    /**
     * 若当前文章页对应已内置的离线书，返回听书描述；
     * /slug/aritcleN.html 按 aid 索引定为“单章”或“整书”；/slug/、/slug/list_N.html 为“整书”。
     */
    BookListen resolveBookListen(String path) {
        // Decision order: the slug must be in BOOK_SLUGS; an article URL is then looked up in the
        // aid index, landing before chapter, with the metadata landing id as a fallback; other
        // URLs count only as the slug folder or a list_N page.
        String p = normPath(path);
        // The first path segment, lowercased, is the slug; "/Tianming/aritcle12.html" gives
        // "tianming".
        String slug = p.length() > 1 ? p.substring(1).split("/")[0].toLowerCase() : "";
        String bid = BOOK_SLUGS.get(slug);
        if (bid == null) return null;
        ensureBookMap();
        JSONObject meta = bookMeta != null ? bookMeta.optJSONObject(slug) : null;
        // Falls back to the book id as the title when the metadata has none.
        String title = meta != null && meta.optString("title", null) != null
            ? meta.optString("title") : bid;
        int landing = meta != null ? meta.optInt("landing", 0) : 0;
        java.util.regex.Matcher chM = java.util.regex.Pattern
            .compile("/aritcle(\\d+)\\.html$").matcher(p);
        if (chM.find()) {
            // The digits after "aritcle" are the aid, used as the "slug:aid" key.
            int aid = Integer.parseInt(chM.group(1));
            JSONObject ai = bookAidIndex != null ? bookAidIndex.optJSONObject(slug + ":" + aid) : null;
            // 目录/集合页：整书听书，不按章名读
            if (ai != null && "landing".equals(ai.optString("kind")))
                return new BookListen(bid, slug, prettyBookTitle(title), "landing", 0, 0);
            // 分章页：只读本章（lo..hi），避免误听全书
            if (ai != null && "chapter".equals(ai.optString("kind"))) {
                // hi defaults to lo, so an entry with only lo=7 describes the single section 7.
                int lo = ai.optInt("lo", 1), hi = ai.optInt("hi", lo);
                // Example: stored title "T" and chapter title "C" give "《T》· C"; brackets already
                // on the stored title are stripped first so they are not doubled.
                String base = title.replaceAll("^《|》$", "");
                String ct = ai.optString("title", "");
                String full = (ct.isEmpty() ? "《" + base + "》" : "《" + base + "》· " + ct);
                return new BookListen(bid, slug, full, "chapter", lo, hi);
            }
            // 未知 aid：仅当即书名总览页才整书
            if (landing > 0 && aid == landing)
                return new BookListen(bid, slug, prettyBookTitle(title), "landing", 0, 0);
            // An aid with no index entry that is not the landing id yields no descriptor.
            return null;
        }
        // 非分章 URL：/slug/、/slug/list_N.html 为整书
        if (p.equals("/" + slug) || p.equals("/" + slug + "/")
            || p.matches("/" + java.util.regex.Pattern.quote(slug) + "/list_\\d+\\.html")) {
            // Matches "/slug", "/slug/" and "/slug/list_3.html"; the slug is quoted so the regex
            // takes it literally.
            return new BookListen(bid, slug, prettyBookTitle(title), "hub", 0, 0);
        }
        return null;
    }

    /**
     * Removes one leading 《 and one trailing 》 before wrapping, so "《T》" and "T" both become
     * "《T》"; null or empty gives "".
     */
    private static String prettyBookTitle(String bookTitle) {
        if (bookTitle == null || bookTitle.isEmpty()) return "";
        return "《" + bookTitle.replaceAll("^《|》$", "") + "》";
    }

    /**
     * 抽取本地书籍对应节的纯文本段落（含节标题），供原生离线听书。
     * @param b BookListen（由 resolveBookListen 给出）
     * @return 按节顺序的段落列表；找不到书时为空
     */
    List<String> bookListenParagraphs(BookListen b) {
        // Every failure, from a missing category to a bad section, returns the list built so far,
        // which may be empty.
        List<String> out = new ArrayList<>();
        if (b == null) return out;
        try {
            OfflineStore os = OfflineStore.get(app);
            OfflineStore.Cat cat = os.category("works");
            OfflineStore.Item foundItem = null;
            // Linear scan of the works items for the first id equal to the descriptor's book id.
            if (cat != null) for (OfflineStore.Item it : cat.items)
                if (b.bookId.equals(it.id)) { foundItem = it; break; }
            if (foundItem == null || foundItem.file == null) return out;
            OfflineStore.Book book = os.loadBook(foundItem.file);
            int lo, hi;
            // For landing and hub kinds, the range runs from the n of the first section to the n
            // of the last, in list order; sections numbered 1..40 give lo=1, hi=40.
            if (b.wholeBook()) {
                if (book.sections.isEmpty()) return out;
                lo = book.sections.get(0).n;
                hi = book.sections.get(book.sections.size() - 1).n;
            } else {
                lo = b.lo; hi = b.hi;
            }
            // Section numbers missing from the book are skipped, so gaps in numbering only cost a
            // lookup.
            for (int n = lo; n <= hi; n++) {
                int idx = indexOfSection(book, n);
                if (idx < 0) continue;
                String sTitle = book.sections.get(idx).label;
                // Headings are included for whole books and multi-section chapters; a chapter with
                // lo=hi=7 yields only the body paragraphs of section 7.
                if (sTitle != null && !sTitle.isEmpty() && (b.wholeBook() || lo != hi))
                    out.add(sTitle);
                appendSectionParas(out, os.sectionText(book, idx));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 把离线正文按换行拆成段落，仅过滤空行。 */
    static void appendSectionParas(List<String> out, String raw) {
        if (raw == null || raw.isEmpty()) return;
        // Turning \r into \n makes "\r\n" produce an empty line, which the trim check then drops.
        String norm = raw.replace('\r', '\n');
        for (String line : norm.split("\n")) {
            // No-break and ideographic spaces become plain spaces so trim removes them at the
            // ends; a line made only of them is dropped.
            String t = line.replace('\u00a0', ' ').replace('\u3000', ' ').trim();
            if (!t.isEmpty()) out.add(t);
        }
    }

    /**
     * 把离线书籍请求（如 /slug/aritcleN.html、/slug/list_N.html、/slug/）
     * 构造成 HTML 响应，供 intercept 直接返回。
     */
    WebResourceResponse tryBook(String path) {
        // Any exception in the body below returns null, so intercept moves on to the asset layer.
        String p = normPath(path);
        String slug = p.length() > 1 ? p.substring(1).split("/")[0].toLowerCase() : "";
        String bid = BOOK_SLUGS.get(slug);
        if (bid == null) return null;
        ensureBookMap();
        try {
            OfflineStore os = OfflineStore.get(app);
            OfflineStore.Cat cat = os.category("works");
            OfflineStore.Item foundItem = null;
            if (cat != null) for (OfflineStore.Item it : cat.items)
                if (bid.equals(it.id)) { foundItem = it; break; }
            if (foundItem == null || foundItem.file == null) return null;
            OfflineStore.Book book = os.loadBook(foundItem.file);
            // bookMeta is non-null after ensureBookMap, but the slug may have no entry in it.
            JSONObject meta = bookMeta.optJSONObject(slug);
            int landing = meta != null ? meta.optInt("landing", 0) : 0;
            // The metadata title is wrapped in 《》 as stored, unlike resolveBookListen, which
            // strips existing brackets; without metadata the book's own title is used.
            String title = meta != null && meta.optString("title", null) != null
                ? "《" + meta.optString("title") + "》" : book.title;

            // 分章 URL：/slug/aritcleN.html
            java.util.regex.Matcher chM = java.util.regex.Pattern
                .compile("/aritcle(\\d+)\\.html$").matcher(p);
            if (chM.find()) {
                int aid = Integer.parseInt(chM.group(1));
                JSONObject ai = bookAidIndex.optJSONObject(slug + ":" + aid);
                if (ai != null && "landing".equals(ai.optString("kind"))) {
                    // landing 页：本地聚合目录
                    return htmlResponse(buildChapterTocHtml(slug, title, book.author, meta).getBytes("UTF-8"));
                }
                if (ai != null && "chapter".equals(ai.optString("kind"))) {
                    int lo = ai.optInt("lo", 1), hi = ai.optInt("hi", lo);
                    // A chapter entry with a non-positive lo or hi is declined, leaving the
                    // request to later layers.
                    if (lo <= 0 || hi <= 0) return null;
                    // Falls back to the book title when the chapter entry has no title.
                    String cTitle = ai.optString("title", title);
                    String body = buildSectionRangeBody(os, book, lo, hi);
                    String prev = null, next = null;
                    if (meta != null) {
                        JSONArray chs = meta.optJSONArray("chapters");
                        // Prev and next come from this aid's position in the metadata chapter
                        // order, not from numeric aid order; the first and last chapters each get
                        // one null link.
                        if (chs != null) for (int i = 0; i < chs.length(); i++) {
                            if (chs.getJSONObject(i).optInt("aid") == aid) {
                                if (i > 0) prev = "/" + slug + "/aritcle" + chs.getJSONObject(i-1).optInt("aid") + ".html";
                                if (i + 1 < chs.length()) next = "/" + slug + "/aritcle" + chs.getJSONObject(i+1).optInt("aid") + ".html";
                                break;
                            }
                        }
                    }
                    // The contents link points at the landing article when one is known, otherwise
                    // at the slug folder, which tryBook itself answers.
                    String listHref = landing > 0 ? "/" + slug + "/aritcle" + landing + ".html" : "/" + slug + "/";
                    return htmlResponse(wrapSiteArticle(cTitle, book.author, body, prev, listHref, next).getBytes("UTF-8"));
                }
                // An index entry of any other kind is not rendered locally.
                if (ai != null) return null;
                // When the metadata lists chapters, an aid missing from the index is treated as
                // unknown; only books without a chapter list reach the section-number mapping
                // below.
                if (meta != null && meta.optJSONArray("chapters") != null
                    && meta.optJSONArray("chapters").length() > 0) return null;
                // Here the aid is read as a section number: "/slug/aritcle12.html" shows the
                // section whose n is 12.
                int idx = indexOfSection(book, aid);
                if (idx < 0) return null;
                String body = os.sectionText(book, idx);
                // The page title is the book title plus the section's display name.
                String cTitle = title + " · " + book.sections.get(idx).name(book.unit());
                StringBuilder html = new StringBuilder();
                // One escaped paragraph per non-blank trimmed line, as in buildSectionRangeBody
                // but without a heading.
                for (String line : body.split("\n")) {
                    String t = line.trim();
                    if (!t.isEmpty()) html.append("<p>").append(esc(t)).append("</p>\n");
                }
                // Neighbour links use the n of adjacent sections in list order.
                String prev = idx > 0 ? "/" + slug + "/aritcle" + book.sections.get(idx-1).n + ".html" : null;
                String next = idx + 1 < book.sections.size() ? "/" + slug + "/aritcle" + book.sections.get(idx+1).n + ".html" : null;
                String list = landing > 0 ? "/" + slug + "/aritcle" + landing + ".html" : "/" + slug + "/";
                return htmlResponse(wrapSiteArticle(cTitle, book.author, html.toString(), prev, list, next).getBytes("UTF-8"));
            }

            // 非分章 URL：有 landing 页快照则直接返回，否则显示该书全部章节目录
            if (landing > 0) {
                // A bundled or synced landing snapshot is returned as is, without applyLiveChrome.
                byte[] lp = loadPage("/" + slug + "/aritcle" + landing + ".html");
                if (lp != null) return htmlResponse(lp);
            }
            // Without a landing snapshot, folder and list_N URLs get the generated chapter table.
            return htmlResponse(buildChapterTocHtml(slug, title, book.author, meta).getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** 在已解析的 book 中按 section.n 查下标。 */
    private static int indexOfSection(OfflineStore.Book book, int n) {
        // Linear search that returns the first match or -1; callers treat -1 as skip or decline.
        for (int i = 0; i < book.sections.size(); i++)
            if (book.sections.get(i).n == n) return i;
        return -1;
    }

    /** 拼接 lo..hi（含端点）多节正文 HTML，供分章页使用。 */
    private String buildSectionRangeBody(OfflineStore os, OfflineStore.Book book,
                                         int lo, int hi) throws Exception {
        StringBuilder html = new StringBuilder();
        // Each section found gets an escaped heading and then one paragraph per non-blank trimmed
        // line; if no number in the range is present, the body is empty.
        for (int n = lo; n <= hi; n++) {
            int idx = indexOfSection(book, n);
            if (idx < 0) continue;
            String body = os.sectionText(book, idx);
            String name = book.sections.get(idx).name(book.unit());
            html.append("<h3 style=\"color:#5a2e1e;margin:1.2em 0 .5em\">")
                .append(esc(name)).append("</h3>\n");
            for (String line : body.split("\n")) {
                String t = line.trim();
                if (!t.isEmpty()) html.append("<p>").append(esc(t)).append("</p>\n");
            }
        }
        return html.toString();
    }

    /** 本地章节目录（各章第几节），供 landing 页返回。 */
    private String buildChapterTocHtml(String slug, String title, String author, JSONObject meta) {
        StringBuilder html = new StringBuilder();
        // Chapters with no object at their index are skipped; the rest become links in metadata
        // order.
        html.append("<p style=\"color:#555\">目录</p>\n<ul style=\"list-style:none;padding:0;margin:0\">\n");
        if (meta != null) {
            JSONArray chs = meta.optJSONArray("chapters");
            if (chs != null) for (int i = 0; i < chs.length(); i++) {
                JSONObject ch = chs.optJSONObject(i);
                if (ch == null) continue;
                html.append("<li style=\"padding:10px 4px;border-bottom:1px dashed #e6d8cc\">")
                    .append("<a href=\"/").append(slug).append("/aritcle").append(ch.optInt("aid"))
                    .append(".html\" style=\"color:#5a2e1e;text-decoration:none;font-weight:600\">")
                    .append(esc(ch.optString("title"))).append("</a>");
                // A missing lo gives 0 and hides the range; hi is shown only when it exceeds lo,
                // so lo=3, hi=5 renders 第3–5节 and lo=3, hi=3 renders 第3节.
                int lo = ch.optInt("lo"), hi = ch.optInt("hi");
                if (lo > 0) {
                    html.append(" <span style=\"color:#999;font-size:14px\">第").append(lo);
                    if (hi > lo) html.append("–").append(hi);
                    html.append("节</span>");
                }
                html.append("</li>\n");
            }
        }
        html.append("</ul>\n<p class=\"mosy\"><a href=\"/swedenborg/aritcle341.html\">著作汉译</a></p>");
        // The contents link and the trailing paragraph both point to the same fixed collection
        // page, and the table of contents has no prev or next link.
        return wrapSiteArticle(title + " · 目录", author, html.toString(), null, "/swedenborg/aritcle341.html", null);
    }

    private static String esc(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so entities made by the later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** 包裹为可在移动站内打开的文章页。 */
    private static String wrapSiteArticle(String title, String author, String contentHtml,
                                          String prevHref, String contentsHref, String nextHref) {
        // Builds a three-slot navigation bar; a missing link becomes a grey or empty span so the
        // flex layout keeps prev, contents and next in place.
        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"display:flex;justify-content:space-between;font-size:15px;")
          .append("border-bottom:1px solid #e6d8cc;padding:6px 2px;margin-bottom:10px\">");
        if (prevHref != null) sb.append("<a href=\"").append(prevHref).append("\" style=\"color:#9a3b26;text-decoration:none\">‹ 上一章</a>");
        else sb.append("<span style=\"color:#bbb\">‹ 上一章</span>");
        if (contentsHref != null) sb.append("<a href=\"").append(contentsHref).append("\" style=\"color:#9a3b26;text-decoration:none\">目录</a>");
        else sb.append("<span></span>");
        if (nextHref != null) sb.append("<a href=\"").append(nextHref).append("\" style=\"color:#9a3b26;text-decoration:none\">下一章 ›</a>");
        else sb.append("<span style=\"color:#bbb\">下一章 ›</span>");
        sb.append("</div>");
        StringBuilder html = new StringBuilder();
        // Title and author are escaped, but hrefs and contentHtml are inserted as given, so
        // callers pass bodies they have already escaped and paths they built themselves.
        html.append("<!DOCTYPE html><html><head><meta charset=utf-8>")
            .append("<meta name=viewport content=\"width=device-width,initial-scale=1\">")
            .append("<title>").append(esc(title)).append("</title>")
            .append("<link rel=stylesheet href=\"/mobile/css/common.css\">")
            .append("<link rel=stylesheet href=\"https://f.cdn.zhuolaoshi.cn/user/site00000/user_sys/mcss.css\">")
            .append("<style>.articleContent{font-size:18px;line-height:1.9;color:#2c2c2c;padding:8px 12px}")
            .append(".articleContent a,.articleContent a:link,.articleContent a:visited{font-size:18px!important;line-height:1.9!important}")
            .append("h1{font-size:22px;padding:12px;color:#5a2e1e}a{color:#1a3a6b}.breadcrumb{padding:8px 12px;font-size:14px;color:#666}")
            .append("</style></head><body>")
            .append("<div id=main_content>")
            .append("<div class=breadcrumb>当前位置：<a href=\"/\">首页</a> &gt; ")
            .append("<a href=\"/swedenborg/aritcle341.html\">著作汉译</a> &gt; ").append(esc(title)).append("</div>")
            .append("<h1>").append(esc(title)).append("</h1>")
            .append("<div class=article_show>作者:").append(esc(author != null ? author : "")).append("&nbsp;</div>")
            .append("<div class=articleContent>").append(sb).append(contentHtml).append("</div>")
            .append("<div class=mosy></div>")
            .append("</div></body></html>");
        return html.toString();
    }

    /**
     * 拦截 WebResourceRequest：
     * - 站页面：命中快照/离线书籍/资源缓存 → 本地返回，未命中 → null（放行网络）
     * - CDN 静态资源：未命中 → null（放行网络）
     * - 第三方域名：null（放行）
     */
    WebResourceResponse intercept(WebResourceRequest req) {
        // Only http and https requests are intercepted; every other scheme gets null.
        if (req == null) return null;
        Uri uri = req.getUrl();
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        String host = uri.getHost();
        // Main-frame status feeds lastMainFromCache and decides whether a snapshot hit also
        // schedules background work.
        boolean isMain = req.isForMainFrame();

        if (isSiteHost(host)) {
            // 登录/会员区放行真实网络（不缓存表单/令牌）
            String p = normPath(uri.getPath());
            // Only the first path segment is matched, lowercased: "/Login/x" is caught, "/a/login"
            // is not.
            String slug = p.length() > 1 ? p.substring(1).split("/")[0].toLowerCase() : "";
            if ("login".equals(slug) || "userreg".equals(slug) || "m".equals(slug)
                || "donate".equals(slug) || "webadmin".equals(slug) || "inc".equals(slug)) {
                if (isMain) { lastMainFromCache = false; lastCachedMainUrl = null; }
                return null; // 放行网络 → 真实登录/注册/管理页
            }
            // 带 nclive=1 参数的主页面整页放行真网
            if (isMain && isLiveFlag(uri)) {
                lastMainFromCache = false; lastCachedMainUrl = null;
                return null;
            }
            // Snapshots are checked before books, so a page saved for a book URL overrides the
            // generated book HTML.
            byte[] body = loadPage(p);
            if (body != null) {
                if (isMain) {
                    lastMainFromCache = true;
                    lastCachedMainUrl = uri.toString();
                    // 首屏用本地快照；无新版门头部标记则后台拉新页补丁，否则按周期后台重验。
                    if (!hasFooterMarker(body)) {
                        // The nclive=1 pair is removed so the background fetch asks for the
                        // ordinary page URL.
                        scheduleFooterRefresh(stripLiveFlag(uri.toString()), p);
                    } else {
                        scheduleRevalidate(stripLiveFlag(uri.toString()), p);
                    }
                }
                // Every snapshot response, main frame or not, goes through the header patch with
                // the stored menu fragments.
                return htmlResponse(applyLiveChrome(body));
            }
            // 离线书籍：由本地书库合成 HTML 返回
            WebResourceResponse offline = tryBook(p);
            if (offline != null) {
                if (isMain) { lastMainFromCache = true; lastCachedMainUrl = uri.toString(); }
                return offline;
            }
            // 兜底：资源缓存层
            byte[] asset = loadAsset(uri.toString());
            if (asset == null) asset = loadAsset(p);
            if (asset != null) return bytesResponse(asset, mimeGuess(p));
            if (isMain) { lastMainFromCache = false; lastCachedMainUrl = null; }
            return null; // 未命中 → 放行网络
        }
        if (isCacheableAssetHost(host)) {
            byte[] asset = loadAsset(uri.toString());
            // The second try drops everything from the first "?", matching index keys stored
            // without a query.
            if (asset == null) asset = loadAsset(uri.toString().split("\\?")[0]); // 去 query
            if (asset != null) return bytesResponse(asset, mimeGuess(uri.getPath()));
            // 未命中 → 放行网络
        }
        return null;
    }

    // ── 头部菜单微调：供联网覆盖层与离线缓存共用 ──
    private static final java.util.regex.Pattern P_QSEP =
        java.util.regex.Pattern.compile(
            "(</a>|" + QUICK_LINKS_LABEL + ")"
            + "(?:[\\s\\u3000|\\u00a0\\u2000-\\u200b\\u202f\\u205f\\ufeff·?？]|"
            + "&#63;|&#x0*3f;|&emsp;|&ensp;|&nbsp;|&thinsp;|&#160;|"
            + "&#8194;|&#8195;|&#8201;|&#12288;|&#x0*a0;|&#x0*200[0-9ab];|&#x0*3000;)*"
            + "(?=<a[\\s>])",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Finds the first video-channel link whose inner span and trailing text each hold a literal
     * "?", capturing the pieces around both so fixYoutubeQuestionMarks can put ▶ and › in their
     * places.
     */
    private static final java.util.regex.Pattern P_YT_Q =
        java.util.regex.Pattern.compile(
            "(<a [^>]*youtube\\.com/@sitehub[^>]*>\\s*<span[^>]*>)\\?(</span>\\s*"
            + "YouTube 示例中文频道\\s*)\\?(\\s*</a>)");
    /**
     * Group 1 is the first style attribute's value, used to copy an existing link's look.
     */
    private static final java.util.regex.Pattern P_STYLE =
        java.util.regex.Pattern.compile("style=\"([^\"]*)\"");
    /**
     * P_HREF and P_DATAID are used with replaceFirst on one cloned menu item, so only its first
     * href and data-id change.
     */
    private static final java.util.regex.Pattern P_HREF =
        java.util.regex.Pattern.compile("href=\"[^\"]*\"");
    private static final java.util.regex.Pattern P_DATAID =
        java.util.regex.Pattern.compile("data-id=\"[^\"]*\"");
    /**
     * Accepts both class orders; DOTALL lets the non-greedy body cross newlines, and it stops at
     * the first closing span.
     */
    private static final java.util.regex.Pattern P_ICON =
        java.util.regex.Pattern.compile(
            "<span class=\"(?:iconfont menuicon|menuicon iconfont)\"[^>]*>.*?</span>",
            java.util.regex.Pattern.DOTALL);
    private static final java.util.regex.Pattern P_TEXT =
        java.util.regex.Pattern.compile("<span class=['\"]text['\"]>[^<]*</span>");

    /**
     * P_QSEP matches a closing link tag or the quick-links label, then any run of spaces, pipes,
     * middle dots, question marks, zero-width or special spaces and their HTML entities, provided
     * another link follows; the run becomes QUICK_SEP. Example: "</a> | &nbsp;<a href" becomes
     * "</a> <a href", so separators are uniform in cached and live pages alike.
     */
    static String normalizeQuickSeparators(String html) {
        return P_QSEP.matcher(html).replaceAll("$1" + java.util.regex.Matcher.quoteReplacement(QUICK_SEP));
    }
    static String fixYoutubeQuestionMarks(String html) {
        // Only the first matching link changes; a page without the exact pattern is returned
        // unchanged.
        return P_YT_Q.matcher(html).replaceFirst("$1▶$2›$3");
    }
    static boolean hasAssistantId(String h) {
        // Accepts the id in double or single quotes only.
        return h != null && (h.contains("id=\"nc-footer-assistant\"") || h.contains("id='nc-footer-assistant'"));
    }
    /**
     * Returns the range from the first "<ul" after the nav-panel id to the start of the next
     * "</ul>", so the closing tag stays outside the slice; if any piece is missing it returns null
     * and the nav is left alone.
     */
    static int[] navRange(String html) {
        int np = html.indexOf("id=\"nav-panel\"");
        if (np < 0) np = html.indexOf("id='nav-panel'");
        if (np < 0) return null;
        int s = html.indexOf("<ul", np);
        if (s < 0) return null;
        int e = html.indexOf("</ul>", s);
        if (e < 0) return null;
        return new int[]{s, e};
    }
    /**
     * The range runs from the label itself to the next "</div>", exclusive; the label is inside
     * the slice, which is why a row snapshot must start with it.
     */
    static int[] quickRowRange(String html) {
        int q = html.indexOf(QUICK_LINKS_LABEL);
        if (q < 0) return null;
        int s = q;
        int e = html.indexOf("</div>", s);
        if (e < 0) return null;
        return new int[]{s, e};
    }
    private static boolean cleanFragment(String h) {
        // Rejects null, empty, or longer than 20000 characters, and, case-insensitively, any
        // fragment containing script or iframe tags, "token", or the loader keyword that also
        // appears in COZE_BOOT_MARKER.
        return !(h == null || h.isEmpty() || h.length() > 20000)
            && !h.toLowerCase().contains("<script") && !h.toLowerCase().contains("coze")
            && !h.toLowerCase().contains("token") && !h.toLowerCase().contains("<iframe");
    }
    static String applyLiveChrome(String html) {
        // Patches with no snapshots, so only the local rewrites apply.
        return applyLiveChrome(html, null, null);
    }
    // ── 纯函数头部补丁（离线缓存 = 联网覆盖层，同一只手术刀）──
    static String applyLiveChrome(String html, String snapNav, String snapRow) {
        if (html == null) return null;
        // The nav is patched first, and quickRowRange then searches the already patched text,
        // because the nav edit shifts every later offset.
        int[] nr = navRange(html);
        if (nr != null) {
            String nav = html.substring(nr[0], nr[1]);
            // The page is spliced only when the text changed, which avoids needless string copies.
            String fixed = fixNav(nav, snapNav);
            if (!fixed.equals(nav))
                html = html.substring(0, nr[0]) + fixed + html.substring(nr[1]);
        }
        int[] qr = quickRowRange(html);
        if (qr != null) {
            String row = html.substring(qr[0], qr[1]);
            // The page counts as active when it has the assistant id somewhere outside the quick
            // row; fixQuickRow then neither swaps in a snapshot nor adds another assistant link.
            boolean active = hasAssistantId(html) && !hasAssistantId(row);
            String fixed = fixQuickRow(row, snapRow, active);
            if (!fixed.equals(row))
                html = html.substring(0, qr[0]) + fixed + html.substring(qr[1]);
        }
        // Applied to the whole page last, after both splices.
        return fixYoutubeQuestionMarks(html);
    }
    static String fixNav(String navPart, String snapshot) {
        String nav = navPart;
        // The snapshot is used only when the live nav lacks the item and the snapshot is a clean
        // list that has it.
        if (!nav.contains("瑞读圣经")
            && snapshot != null
            && snapshot.startsWith("<ul")
            && snapshot.contains("瑞读圣经")
            && cleanFragment(snapshot)) {
            nav = snapshot;
        }
        // The label is renamed in both quote styles before the anchor search, so the search below
        // finds the renamed label either way.
        nav = nav.replace("<span class='text'>讲道资源</span>", "<span class='text'>解经讲道</span>");
        nav = nav.replace("<span class=\"text\">讲道资源</span>", "<span class=\"text\">解经讲道</span>");
        if (!nav.contains("瑞读圣经")) {
            // The existing item with the renamed label is cloned as the template for the new one;
            // if that item is absent, nothing is added.
            int anchor = nav.indexOf(">解经讲道</span>");
            if (anchor >= 0) {
                int liStart = nav.lastIndexOf("<li", anchor);
                int liEnd = nav.indexOf("</li>", anchor);
                if (liStart >= 0 && liEnd >= 0) {
                    liEnd += "</li>".length();
                    String item = nav.substring(liStart, liEnd);
                    // The clone gets data-id 15, the new href, data-ajax false unless some
                    // data-ajax attribute is present, the new icon and label, and loses its active
                    // class so it does not show as selected.
                    item = P_DATAID.matcher(item).replaceFirst("data-id=\"15\"");
                    item = P_HREF.matcher(item).replaceFirst(
                        java.util.regex.Matcher.quoteReplacement(
                            "href=\"" + RUI_BIBLE_URL + "\""));
                    if (!item.contains("data-ajax=")) {
                        // "<a " has no regex metacharacters, so replaceFirst targets the first
                        // literal anchor opening in the item.
                        item = item.replaceFirst("<a ", "<a data-ajax=\"false\" ");
                    }
                    item = P_ICON.matcher(item).replaceFirst(java.util.regex.Matcher.quoteReplacement(
                        RUI_BIBLE_MENU_ICON));
                    item = P_TEXT.matcher(item).replaceFirst(
                        "<span class='text'>瑞读圣经</span>");
                    item = item.replace(" ui-btn-active", "");
                    // 插在解经讲道条目之后，沿用原有的条目间空白，没有则换行。
                    int sep = nav.indexOf("<li", liEnd);
                    // Example: "</li>\n  <li" reuses "\n  " as the gap; if non-whitespace text
                    // lies between, or no later <li follows, a newline is used.
                    String gap = (sep > liEnd && nav.substring(liEnd, sep).trim().isEmpty())
                        ? nav.substring(liEnd, sep) : "\n";
                    nav = nav.substring(0, liEnd) + gap + item + nav.substring(liEnd);
                }
            }
        }
        return nav;
    }
    static String fixQuickRow(String rowPart, String snapshot, boolean cozeActive) {
        String row = rowPart;
        // The snapshot replaces the row when the row lacks the Bible item, or lacks the assistant
        // link while the page is not active, and only if the snapshot starts with the label, has
        // both, and passes cleanFragment, and the page is not active.
        if (!row.contains("瑞读圣经") || (!hasAssistantId(row) && !cozeActive)) {
            if (snapshot != null
                && snapshot.startsWith(QUICK_LINKS_LABEL)
                && snapshot.contains("瑞读圣经")
                && hasAssistantId(snapshot)
                && cleanFragment(snapshot.replace(FOOTER_MARKER, ""))
                && !cozeActive)
                row = snapshot;
        }
        // Renaming runs after any snapshot swap, so an old label from either source is updated.
        row = row.replace(">讲道资源</a>", ">解经讲道</a>");
        if (!row.contains("瑞读圣经")) {
            int anchor = row.indexOf(">著作汉译</a>");
            // Default style, used when there is no 著作汉译 link or it has no style attribute;
            // otherwise the new link copies that link's style.
            String aStyle = "color:#f0c86a;text-decoration:underline;text-underline-offset:3px;";
            if (anchor >= 0) {
                int aStart = row.lastIndexOf("<a ", anchor);
                if (aStart >= 0) {
                    // The tag runs from the last "<a " before the label to the label's ">", so its
                    // first style attribute belongs to that link.
                    String tag = row.substring(aStart, anchor);
                    java.util.regex.Matcher sm = P_STYLE.matcher(tag);
                    if (sm.find()) aStyle = sm.group(1);
                }
                anchor += ">著作汉译</a>".length();
            } else {
                int lastA = row.lastIndexOf("</a>");
                if (lastA >= 0) anchor = lastA + "</a>".length();
            }
            // anchor stays -1 when the row has no link, and nothing is inserted.
            if (anchor > 0) {
                String link = "<a href=\"" + RUI_BIBLE_URL + "\""
                    + " style=\"" + aStyle + "\">瑞读圣经</a>";
                row = row.substring(0, anchor) + QUICK_SEP + link + row.substring(anchor);
            }
        }
        // The assistant link goes after the last `</a>`, so a row with no links gets none.
        if (!hasAssistantId(row) && !cozeActive) {
            // Runs after the Bible-link insert, so the assistant link lands after whichever link
            // is now last, which may be the one just added.
            int lastA = row.lastIndexOf("</a>");
            if (lastA >= 0) {
                row = row.substring(0, lastA + "</a>".length())
                    + QUICK_SEP + FOOTER_ASSISTANT_LINK
                    + row.substring(lastA + "</a>".length());
            }
        }
        // Separators are normalized last, so both inserted links end up separated by QUICK_SEP
        // alone.
        return normalizeQuickSeparators(row);
    }

    /** 对缓存页字节应用头部补丁（使用已保存的菜单快照）；非 UTF-8 文本或无变化则原样返回。 */
    byte[] applyLiveChrome(byte[] page) {
        // loadSnapshot brings in the saved fragments; any error, even a Throwable, returns the
        // original bytes.
        if (page == null) return null;
        try {
            loadSnapshot();
            String html = new String(page, "UTF-8");
            String fixed = applyLiveChrome(html, snapNav, snapRow);
            // Bytes are re-encoded only when the patch changed something, so an unchanged page
            // keeps its exact bytes.
            if (!fixed.equals(html)) page = fixed.getBytes("UTF-8");
        } catch (Throwable ignored) {}
        return page;
    }

    /**
     * Saved fragments; null when none was saved or the saved one failed its check.
     */
    private volatile String snapNav;
    private volatile String snapRow;
    /**
     * Set before reading, so a missing or unreadable file is not retried; later fragments come in
     * through captureLiveChrome.
     */
    private volatile boolean snapLoaded;

    private void loadSnapshot() {
        if (snapLoaded) return;
        snapLoaded = true;
        try {
            File f = new File(dir(), LIVE_CHROME_FILE);
            if (!f.exists()) return;
            JSONObject o = new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
            String nav = o.optString("nav", null);
            String row = o.optString("row", null);
            // Fragments are checked again with cleanFragment on load; a fragment that fails the
            // check is ignored.
            if (nav != null && cleanFragment(nav)) snapNav = nav;
            if (row != null && cleanFragment(row.replace(FOOTER_MARKER, "")))
                snapRow = row;
        } catch (Exception ignored) {}
    }

    /** 从新鲜页面 HTML 抓取干净 nav/行，持久化快照 —— 离线也用真菜单。 */
    void captureLiveChrome(byte[] page) {
        if (page == null) return;
        try {
            // Takes the same nav and quick-row slices the patcher edits and keeps each only if it
            // already has the Bible item and passes the checks; the row must also carry the
            // assistant id.
            String html = new String(page, "UTF-8");
            int[] nr = navRange(html);
            int[] qr = quickRowRange(html);
            // A page with no nav panel saves nothing, even when its quick row is usable.
            if (nr == null) return;
            String nav = nr == null ? null : html.substring(nr[0], nr[1])
                .replace(" ui-btn-active", ""); // 点状态污染不写进快照
            String row = qr == null ? null : html.substring(qr[0], qr[1]);
            if (nav != null && (!nav.contains("瑞读圣经") || !cleanFragment(nav))) nav = null;
            if (row != null && (!row.contains("瑞读圣经") || !hasAssistantId(row)
                || !cleanFragment(row.replace(FOOTER_MARKER, "")))) row = null;
            if (nav == null && row == null) return;
            // Existing fragments are loaded first, so a side missing from this page keeps its
            // previous value in the file instead of being written as null.
            loadSnapshot();
            JSONObject o = new JSONObject();
            o.put("nav", nav != null ? nav : (snapNav == null ? JSONObject.NULL : snapNav));
            o.put("row", row != null ? row : (snapRow == null ? JSONObject.NULL : snapRow));
            // ts is the capture time in epoch milliseconds; loadSnapshot does not read it.
            o.put("ts", System.currentTimeMillis());
            File f = new File(dir(), LIVE_CHROME_FILE);
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(o.toString().getBytes("UTF-8"));
            }
            // Memory is updated only after the file write succeeds, so a failed write leaves the
            // old fragments in use.
            if (nav != null) snapNav = nav;
            if (row != null) snapRow = row;
        } catch (Exception ignored) {}
    }

    // ── 联网覆盖层：只改头部两块，不碰正文 ──
    /** 活菜单标记参数：带 nclive=1 的主页面直连网络。 */
    static final String LIVE_PARAM = "nclive";
    /**
     * Fragment file in webcache, read by loadSnapshot and rewritten whole by captureLiveChrome.
     */
    static final String LIVE_CHROME_FILE = "live_chrome.json";

    static boolean isLiveFlag(Uri u) {
        if (u == null) return false;
        try {
            // Compares raw encoded pairs, so only the exact text "nclive=1" counts; "nclive=true"
            // or an encoded variant does not.
            String q = u.getEncodedQuery();
            if (q == null || q.isEmpty()) return false;
            for (String pair : q.split("&"))
                if (pair.equals(LIVE_PARAM + "=1")) return true;
        } catch (Exception ignored) {}
        return false;
    }

    static String stripLiveFlag(String url) {
        if (url == null) return null;
        // The fragment is set aside first so a "?" inside it is not taken as the start of the
        // query.
        int hash = url.indexOf('#');
        String frag = hash >= 0 ? url.substring(hash) : "";
        String base = hash >= 0 ? url.substring(0, hash) : url;
        int q = base.indexOf('?');
        // With no query there is nothing to strip.
        if (q < 0) return url;
        StringBuilder qs = new StringBuilder();
        // Example: ".../a?nclive=1&x=2#top" becomes ".../a?x=2#top", and ".../a?nclive=1" becomes
        // ".../a"; empty pairs from "&&" are dropped too.
        for (String pair : base.substring(q + 1).split("&"))
            if (!pair.isEmpty() && !pair.equals(LIVE_PARAM + "=1"))
                qs.append(qs.length() == 0 ? "" : "&").append(pair);
        return base.substring(0, q) + (qs.length() == 0 ? "" : "?" + qs) + frag;
    }

    /** 已尝试过刷新门头部的路径（每条路径只试一次；离线时撤回可重试）。 */
    private final java.util.Set<String> footerTried
        = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * One daemon thread named site-cache runs warm, refresh and revalidation tasks one at a time
     * in submission order; as a daemon it does not block JVM exit.
     */
    private final java.util.concurrent.ExecutorService bg =
        java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "site-cache");
            t.setDaemon(true);
            return t;
        });
    /** 同步重拉过期门头部页面的超时（毫秒）。 */
    static final int STALE_FOOTER_TIMEOUT_MS = 8000;

    /** 后台拉取新页覆盖到 webcache，并更新菜单快照。 */
    void scheduleFooterRefresh(final String urlWithoutLive, final String path) {
        // Does nothing while auto-sync is off; footerTried, shared with refetchStaleFooter, lets a
        // path be queued again only after an offline attempt has removed it.
        if (!ContentSync.autoEnabled) return;
        if (!footerTried.add(path)) return;
        bg.execute(() -> {
            // net is read once into a local, so the task uses a single implementation even if the
            // field is swapped meanwhile.
            Net n = net;
            try {
                // Offline, or with no network implementation, the path is removed from footerTried
                // so a later visit can try again.
                if (n == null || !n.online(app)) { footerTried.remove(path); return; }
                byte[] fresh = n.fetch(urlWithoutLive, NET_TIMEOUT_MS);
                // A short or non-HTML body leaves the path marked as tried, so this route does not
                // fetch it again.
                if (!looksLikeHtml(fresh)) return;
                saveUpdatedPage(path, fresh);
                captureLiveChrome(fresh);     // 新鲜菜单写快照
                // rv_ plus the hex hash of the path names a marker file whose modification time
                // scheduleRevalidate reads; touching it here delays the next revalidation by
                // REVALIDATE_AFTER_MS.
                File f = new File(dir(), "rv_" + Integer.toHexString(path.hashCode()));
                if (!f.exists()) f.createNewFile();
                f.setLastModified(System.currentTimeMillis());
            } catch (Exception ignored) {}
        });
    }
    /** 页面是否已含新版门头部（助手链接 + coze 启动标记）。 */
    static boolean hasFooterMarker(byte[] page) {
        if (page == null) return false;
        try {
            String s = new String(page, "UTF-8");
            // Both markers must appear in the decoded page.
            return s.contains(FOOTER_MARKER) && s.contains(COZE_BOOT_MARKER);
        } catch (Exception e) { return false; }
    }
    /** 粗判是否为完整 HTML 页（超过 500 字节且开头含 <html）。 */
    static boolean looksLikeHtml(byte[] fresh) {
        // Bodies of 500 bytes or fewer are rejected; only the first 400 bytes are decoded and
        // checked, case-insensitively, for "<html", so a page with a long preamble before that tag
        // fails.
        if (fresh == null || fresh.length <= 500) return false;
        try {
            return new String(fresh, 0, Math.min(400, fresh.length), "UTF-8")
                .toLowerCase().contains("<html");
        } catch (Exception e) { return false; }
    }

    /** 联网时同步重拉页面并写盘；成功返回新页，否则 null。 */
    byte[] refetchStaleFooter(final String url, final String path) {
        Net n = net;
        // footerTried is shared with scheduleFooterRefresh, so a path already tried there gets no
        // synchronous refetch; every failure returns null.
        if (n == null || !footerTried.add(path)) return null;
        // When offline, the path is released for a later attempt, as in scheduleFooterRefresh.
        if (!n.online(app)) { footerTried.remove(path); return null; }
        try {
            // Runs on the calling thread with separate 8-second connect and read timeouts; unlike
            // the background refresh, it does not update the saved menu fragments.
            byte[] fresh = n.fetch(url, STALE_FOOTER_TIMEOUT_MS);
            if (!looksLikeHtml(fresh)) return null;
            saveUpdatedPage(path, fresh); // 顺带写盘 → 下次用快照更新版
            File f = new File(dir(), "rv_" + Integer.toHexString(path.hashCode()));
            if (!f.exists()) f.createNewFile();
            f.setLastModified(System.currentTimeMillis());
            return fresh;
        } catch (Exception e) { return null; }
    }

    /** 快照页距上次重验超过 REVALIDATE_AFTER_MS 时后台重拉并覆盖。 */
    private void scheduleRevalidate(final String url, final String path) {
        // Unlike the footer refresh, this calls the static fetch directly rather than going
        // through net.
        if (!ContentSync.autoEnabled) return;
        bg.execute(() -> {
            try {
                File f = new File(dir(), "rv_" + Integer.toHexString(path.hashCode()));
                long now = System.currentTimeMillis();
                // Example: a marker touched 2 hours ago is inside the 6-hour gap, so nothing is
                // fetched; a missing marker leads straight to a fetch.
                if (f.exists() && now - f.lastModified() < REVALIDATE_AFTER_MS) return;
                byte[] fresh = fetch(url, NET_TIMEOUT_MS);
                // Accepts a body over 500 bytes with "<html" in its first 200 bytes, matched
                // case-sensitively.
                if (fresh != null && fresh.length > 500
                    && new String(fresh, 0, Math.min(200, fresh.length), "UTF-8").contains("<html")) {
                    saveUpdatedPage(path, fresh);
                    captureLiveChrome(fresh);
                    f.setLastModified(now);
                    if (!f.exists()) f.createNewFile();
                }
            } catch (Exception ignored) {}
        });
    }

    /** 写入更新后的页面：磁盘文件 + 内存 + 索引（内存与 webcache/index.json），下次离线命中。 */
    synchronized void saveUpdatedPage(String path, byte[] fresh) throws Exception {
        // The path is normalized so this key has the same form as in loadPage and the index.
        String k = normPath(path);
        // The file name is "p_" plus the hex hashCode of the key; "/" hashes to 47, giving
        // "p_2f.html", and rewriting the same path overwrites the same file.
        File pf = new File(dir(), "p_" + Integer.toHexString(k.hashCode()) + ".html");
        try (FileOutputStream fo = new FileOutputStream(pf)) { fo.write(fresh); }
        // Memory, the in-memory index and the disk index are updated under the same lock that
        // loadPage takes, so a reader sees either the old page or the new one.
        mem.put("page:" + k, fresh);
        JSONObject entry = new JSONObject();
        entry.put("local", pf.getName());
        entry.put("n", fresh.length);
        entry.put("src", "sync");
        // This entry replaces any bundled one for the key, so loadPage now reads the local file.
        pages.put(k, entry);
        JSONObject fi = new JSONObject();
        File idxFile = new File(dir(), "index.json");
        // The disk index is reread and extended so assets and pages saved earlier survive; an
        // unreadable index is replaced by one holding just this page.
        if (idxFile.exists()) {
            try { fi = new JSONObject(new String(readAll(new FileInputStream(idxFile)), "UTF-8")); }
            catch (Exception ignored) {}
        }
        JSONObject fp = fi.optJSONObject("pages");
        if (fp == null) fp = new JSONObject();
        fp.put(k, entry);
        fi.put("pages", fp);
        try (FileOutputStream fo = new FileOutputStream(idxFile)) {
            fo.write(fi.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Lookup order is memory, the exact key, then the slash-toggled key; within an entry a
     * downloaded "local" file is preferred and the bundled "f" asset is the fallback. Results are
     * kept in mem under "page:" plus the normalized path, with no eviction.
     */
    synchronized byte[] loadPage(String path) {
        String k = normPath(path);
        String cacheKey = "page:" + k;
        byte[] hit = mem.get(cacheKey);
        if (hit != null) return hit;
        try {
            JSONObject ent = pages.optJSONObject(k);
            if (ent == null && k.endsWith("/")) ent = pages.optJSONObject(k.substring(0, k.length() - 1));
            if (ent == null && !k.endsWith("/")) ent = pages.optJSONObject(k + "/");
            if (ent == null) return null;
            if (ent.has("local")) { // 已下载页面（同步更新）
                File f = new File(dir(), ent.getString("local"));
                // If the local file is gone, the bundled "f" copy is tried when the entry has one.
                if (f.exists()) {
                    byte[] b = readAll(new FileInputStream(f));
                    mem.put(cacheKey, b);
                    return b;
                }
            }
            if (ent.has("f")) { // 打包页面（assets）
                byte[] b = readGzipAsset(ASSET_ROOT + ent.getString("f"));
                if (b != null) { mem.put(cacheKey, b); return b; }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Keys are tried in order: the URL as given, the URL without its query, then the URL with the
     * Site.BASE prefix removed; mem stores results under "a:" plus the URL exactly as passed, so
     * query variants get separate entries.
     */
    byte[] loadAsset(String url) {
        if (url == null) return null;
        byte[] hit = mem.get("a:" + url);
        if (hit != null) return hit;
        try {
            JSONObject ent = assets.optJSONObject(url);
            if (ent == null) ent = assets.optJSONObject(url.split("\\?")[0]);
            if (ent == null && url.startsWith(Site.BASE)) {
                ent = assets.optJSONObject(url.substring(Site.BASE.length()));
            }
            if (ent == null) return null;
            if (ent.has("local")) {
                File f = new File(dir(), ent.getString("local"));
                if (f.exists()) {
                    byte[] b = readAll(new FileInputStream(f));
                    mem.put("a:" + url, b);
                    return b;
                }
            }
            if (ent.has("f")) {
                // 打包资源：gzip 时由 readGzipAsset 自动解压，否则原样返回
                byte[] b = readGzipAsset(ASSET_ROOT + ent.getString("f"));
                if (b != null) { mem.put("a:" + url, b); return b; }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ── 响应构造 ─────────────────────────────────────────────
    private WebResourceResponse htmlResponse(byte[] body) {
        // Every HTML response carries a wildcard CORS header, a 60-second cache lifetime and a
        // UTF-8 declaration.
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "max-age=60");
        return new WebResourceResponse("text/html", "utf-8", 200, "OK", h,
            new ByteArrayInputStream(body));
    }

    private WebResourceResponse bytesResponse(byte[] body, String mime) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        String enc = null;
        // An encoding is set only for text, JavaScript and JSON types; images and octet-stream get
        // null.
        if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json"))
            enc = "utf-8";
        return new WebResourceResponse(mime, enc, 200, "OK", h, new ByteArrayInputStream(body));
    }

    /**
     * The extension match is case-insensitive: "/a/B.PNG" gives image/png, a path ending in "/" is
     * HTML, and anything unlisted is octet-stream.
     */
    static String mimeGuess(String path) {
        if (path == null) return "application/octet-stream";
        String p = path.toLowerCase();
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".html") || p.endsWith("/")) return "text/html";
        return "application/octet-stream";
    }

    // ── IO ───────────────────────────────────────────────────
    private JSONObject readJsonzAsset(String assetPath) throws Exception {
        // Parsing goes through readGzipAsset, so a plain, uncompressed JSON asset also parses.
        byte[] gz = readGzipAsset(assetPath);
        if (gz == null) return null;
        return new JSONObject(new String(gz, "UTF-8"));
    }

    /** gzip 数据解压；非 gzip 或解压失败则原样返回。 */
    static byte[] ungzipOrRaw(byte[] data) {
        if (data == null || data.length < 2) return data;
        // Checks the two gzip magic bytes 0x1f 0x8b; anything else, or a stream that fails to
        // inflate, is returned unchanged.
        if ((data[0] & 255) != 31 || (data[1] & 255) != 139) return data;
        try {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            return data;
        }
    }

    private byte[] readGzipAsset(String assetPath) {
        // A corrupt gzip still returns the raw bytes through ungzipOrRaw; only an asset that fails
        // to open or read reaches the catch.
        try (InputStream in = app.getAssets().open(assetPath)) {
            return ungzipOrRaw(readAll(in));
        } catch (Exception e) {
            // .gz 缺失时，回退读去掉 .gz 后缀的同名资源
            if (assetPath.endsWith(".gz")) {
                // The fallback applies only to names ending ".gz"; any other missing asset gives
                // null.
                String raw = assetPath.substring(0, assetPath.length() - 3);
                try (InputStream in = app.getAssets().open(raw)) {
                    return ungzipOrRaw(readAll(in));
                } catch (Exception ignored) {}
            }
            return null;
        }
    }

    /** 预热：在后台线程把首屏要用的首页快照和已保存的菜单快照读进内存；失败不报。 */
    void warm() {
        // Runs on the same single thread as refresh and revalidation, so it waits behind any task
        // already submitted.
        bg.execute(() -> {
            try {
                // Fills mem with the home-page snapshot.
                loadPage("/");
                loadSnapshot();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Reads in 8 KB chunks until read returns 0 or -1, then closes the stream itself, so callers
     * passing a stream need not close it.
     */
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
        in.close();
        return bo.toByteArray();
    }

    /** 联网 GET：状态 200 时返回响应体，否则 null。 */
    static final int NET_TIMEOUT_MS = 12000;
    /**
     * A plain GET that follows redirects and sends an app-specific User-Agent; the timeout applies
     * separately to connecting and reading, so a slow server can take up to twice as long. Any
     * status other than 200, or any exception, returns null, and the connection is disconnected in
     * every case.
     */
    static byte[] fetch(String url, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 ExampleApp/" + BuildConfig.VERSION_NAME);
            if (c.getResponseCode() != 200) return null;
            return readAll(c.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 网络访问抽象（真网 / 无网）。 */
    interface Net {
        /**
         * Returns the body, or null on failure; REAL_NET and NO_NET are the implementations
         * defined here.
         */
        byte[] fetch(String url, int timeoutMs);
        boolean online(Context ctx);
    }

    /** 真网：HTTP 请求 + 系统连通性。 */
    static final Net REAL_NET = new Net() {
        @Override public byte[] fetch(String url, int timeoutMs) {
            return SiteCache.fetch(url, timeoutMs);
        }
        // Uses the connected state of the active network; a missing service or any exception
        // counts as offline.
        @Override public boolean online(Context ctx) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            } catch (Exception e) { return false; }
        }
    };

    /** 无网：全部按离线处理。 */
    static final Net NO_NET = new Net() {
        // fetch returns null and online is false, so footer refreshes release their path and
        // return at once.
        @Override public byte[] fetch(String url, int timeoutMs) { return null; }
        @Override public boolean online(Context ctx) { return false; }
    };

    /** 当前生效的网络实现（自动同步关闭时为无网）。 */
    static volatile Net net = !ContentSync.autoEnabled ? NO_NET : REAL_NET;
}
