/*
 * Keeps a local overlay of downloaded articles on top of the bundled catalog and refreshes it in
 * rounds. run loads state.json, reads a version file to find a newer content manifest, and
 * downloads the changed articles, either from pack files or one by one from the site. It then
 * scans listing pages for ids it has not seen. Each stored article becomes a gzip JSON file plus
 * an entry in the state's "docs" object. overlay later reads the same state to add categories,
 * drop removed ids and point catalog items at stored files, while runAsync runs a round on a
 * worker thread behind a shared flag.
 */
package com.tortato.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Incremental content updates.
 *
 * Polls a remote version file for a content manifest, merges the new and
 * changed articles it lists into an on-disk overlay store, and scans the
 * site's listing pages (as listed in the bundled catalog) for articles that
 * are not yet known.
 *
 * Overlay files live under filesDir/sync and are merged into the catalog by
 * {@link #overlay}.
 */
final class ContentSync {

    static final String SITE = "https://m.chapel.example";
    static final String FILE_PREFIX = "sync:";
    /**
     * Six hours, 21,600,000 ms; a round that is not forced returns at once if lastRun is more
     * recent than this.
     */
    static final long MIN_INTERVAL = 6L * 60 * 60 * 1000;
    /**
     * Twenty-four hours, 86,400,000 ms, between listing scans unless the round is forced.
     */
    static final long SCAN_INTERVAL = 24L * 60 * 60 * 1000;
    /**
     * Caps article pages fetched by the listing scan in one round; failed fetches also count
     * against it.
     */
    static final int MAX_SCAN_NEW_PER_RUN = 10;
    /**
     * Caps per-article site fetches in the manifest phase; articles served from packs do not use
     * this budget.
     */
    static final int MAX_SITE_FETCH_PER_RUN = 30;
    /**
     * Is false only when the build fingerprint is exactly "robolectric"; being non-final, it can
     * also be reassigned at runtime.
     */
    static boolean autoEnabled = !"robolectric".equals(android.os.Build.FINGERPRINT);

    /**
     * Shared by every runAsync call: set when a round starts and cleared in its finally block.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /** Text fetcher. */
    interface Http { String get(String url) throws Exception; }

    /**
     * added and updated count stored articles new to or already in the catalog, removed counts
     * manifest removals of known ids, and manifest is the version stored after the round.
     */
    static final class Result {
        int added, updated, removed, manifest;
        String error;
        /**
         * Ignores manifest and error, so a round that only records a new version does not trigger
         * a reload.
         */
        boolean changed() { return added + updated + removed > 0; }
    }

    private ContentSync() {}

    // ---------- overlay store (state.json + *.jsonz) ----------

    static File dir(Context ctx) {
        // Creates the directory on every call so callers can write into it directly.
        File d = new File(ctx.getFilesDir(), "sync");
        d.mkdirs();
        return d;
    }

    static JSONObject loadState(Context ctx) {
        File f = new File(dir(ctx), "state.json");
        try {
            // A missing or unparsable file yields an empty object, so run then treats lastRun,
            // lastScan and manifest as 0.
            if (f.exists())
                return new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
        } catch (Exception ignored) {}
        return new JSONObject();
    }

    static void saveState(Context ctx, JSONObject s) throws Exception {
        // Writes to a temp file and renames it over state.json, so an interrupted write leaves the
        // previous state intact; a failed rename throws.
        File tmp = new File(dir(ctx), "state.json.tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(s.toString().getBytes("UTF-8"));
        }
        if (!tmp.renameTo(new File(dir(ctx), "state.json")))
            throw new Exception("rename failed");
    }

    // ---------- article files ----------

    static OfflineStore.Doc readDoc(Context ctx, String file) throws Exception {
        // Strips the prefix by length, e.g. "sync:a42.jsonz" gives "a42.jsonz".
        String name = file.substring(FILE_PREFIX.length());
        // The manifest is remote data; never let it escape the sync dir.
        if (name.contains("/") || name.contains(".."))
            throw new Exception("bad path");
        try (InputStream raw = new GZIPInputStream(new FileInputStream(new File(dir(ctx), name)))) {
            JSONObject b = new JSONObject(new String(readAll(raw), "UTF-8"));
            List<String> paras = new ArrayList<>();
            JSONArray ps = b.optJSONArray("paragraphs");
            if (ps != null) {
                for (int i = 0; i < ps.length(); i++) {
                    // Paragraphs are trimmed and blank ones dropped; a missing array yields an
                    // empty list.
                    String t = ps.optString(i, "").trim();
                    if (!t.isEmpty()) paras.add(t);
                }
            }
            // Absent fields become empty strings through optString.
            return new OfflineStore.Doc(b.optString("id"), b.optString("title"),
                    b.optString("author"), paras);
        }
    }

    /**
     * Stores an article as a<aid>.jsonz (e.g. aid 42 gives a42.jsonz via a42.jsonz.tmp), with id
     * "a42" and a null author saved as "", using the same temp-and-rename step as saveState.
     */
    static void writeDoc(Context ctx, int aid, String title, String author,
                         List<String> paragraphs) throws Exception {
        JSONObject b = new JSONObject();
        b.put("id", "a" + aid);
        b.put("title", title);
        b.put("author", author == null ? "" : author);
        JSONArray ps = new JSONArray();
        for (String p : paragraphs) ps.put(p);
        b.put("paragraphs", ps);
        File out = new File(dir(ctx), "a" + aid + ".jsonz");
        File tmp = new File(dir(ctx), out.getName() + ".tmp");
        try (GZIPOutputStream o = new GZIPOutputStream(new FileOutputStream(tmp))) {
            o.write(b.toString().getBytes("UTF-8"));
        }
        if (!tmp.renameTo(out))
            throw new Exception("rename failed");
    }

    // ---------- overlay application ----------

    /**
     * Apply the overlay to a freshly built catalog (categories + articles):
     * new categories are inserted, tombstoned articles dropped, updated
     * articles pointed at their synced files and new ones appended
     * (de-duplicated by aid).
     */
    static void overlay(Context ctx, List<OfflineStore.Cat> cats) throws Exception {
        // Works in three passes: add categories, strip removed ids and collect known items, then
        // attach synced docs, so new articles can land in manifest categories and never revive
        // removed ids.
        JSONObject s = loadState(ctx);
        Map<String, OfflineStore.Cat> byId = new HashMap<>();
        for (OfflineStore.Cat c : cats) byId.put(c.id, c);

        JSONArray cols = s.optJSONArray("cols");
        if (cols != null) {
            for (int i = 0; i < cols.length(); i++) {
                JSONObject c = cols.getJSONObject(i);
                String id = c.optString("id");
                // Skips empty ids and ids already present, so bundled categories win and a
                // repeated id in cols is added once.
                if (id.isEmpty() || byId.containsKey(id)) continue;
                OfflineStore.Cat nc = new OfflineStore.Cat(
                        id, c.optString("title", id), c.optString("subtitle", ""),
                        new ArrayList<OfflineStore.Item>());
                // Defaults are parent "more" and descending order.
                nc.parent = c.optString("parent", "more");
                nc.order = c.optString("order", "desc");
                cats.add(nc);
                byId.put(id, nc);
                // A link entry is added only if the parent exists, which includes a category added
                // earlier in the same cols array.
                OfflineStore.Cat p = byId.get(nc.parent);
                if (p != null)
                    p.items.add(new OfflineStore.Item(
                            "cat-" + id, nc.title, "", "cat", null, nc.subtitle, id, 0));
            }
        }

        Set<Integer> removed = new HashSet<>();
        JSONArray rs = s.optJSONArray("removed");
        // Non-numeric entries become 0, which matches nothing because only items with aid > 0 are
        // removed.
        if (rs != null) for (int i = 0; i < rs.length(); i++) removed.add(rs.optInt(i));
        Map<Integer, OfflineStore.Item> known = new HashMap<>();
        for (OfflineStore.Cat c : cats) {
            if (!removed.isEmpty())
                c.items.removeIf(x -> x.aid > 0 && removed.contains(x.aid));
            for (OfflineStore.Item x : c.items)
                if (x.aid > 0) known.put(x.aid, x);
        }

        JSONObject docs = s.optJSONObject("docs");
        Set<OfflineStore.Cat> touched = new HashSet<>();
        if (docs != null) {
            Iterator<String> keys = docs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int aid;
                // Keys that are not integers are ignored.
                try { aid = Integer.parseInt(key); } catch (NumberFormatException e) { continue; }
                if (removed.contains(aid)) continue;
                JSONObject meta = docs.getJSONObject(key);
                String file = FILE_PREFIX + "a" + aid + ".jsonz";
                // An entry whose file is absent is skipped, leaving the catalog item as it was.
                if (!new File(dir(ctx), "a" + aid + ".jsonz").exists()) continue;
                OfflineStore.Item x = known.get(aid);
                if (x != null) {                      // content updated in place
                    x.file = file;
                    // The hash keeps its old value when missing, and the title changes only when
                    // the entry has a non-empty one.
                    x.h = meta.optString("h", x.h);
                    String t = meta.optString("title", "");
                    if (!t.isEmpty()) x.title = t;
                } else {
                    // A missing or unknown col sends the article to the "other" category.
                    OfflineStore.Cat c = byId.get(meta.optString("col", ""));
                    if (c == null) c = otherCat(cats, byId);
                    // New items get id "a"+aid, type "doc" and a subtitle built from the category
                    // title.
                    OfflineStore.Item ni = new OfflineStore.Item(
                            "a" + aid, meta.optString("title"), meta.optString("author", ""),
                            "doc", file, "联网补充 · " + c.title, null, 0);
                    ni.aid = aid;
                    ni.h = meta.optString("h", "");
                    c.items.add(ni);
                    known.put(aid, ni);
                    touched.add(c);
                }
            }
        }
        // Re-sort the categories that received new articles.
        for (OfflineStore.Cat c : touched) sortArticles(c);
    }

    /**
     * Creates the "other" category at most once per overlay call by registering it in byId, and
     * links it under "more" when that exists.
     */
    private static OfflineStore.Cat otherCat(List<OfflineStore.Cat> cats,
                                             Map<String, OfflineStore.Cat> byId) {
        OfflineStore.Cat other = byId.get("other");
        if (other != null) return other;
        other = new OfflineStore.Cat("other", "其它文章", "联网补充的文章",
                new ArrayList<OfflineStore.Item>());
        other.parent = "more";
        cats.add(other);
        byId.put("other", other);
        OfflineStore.Cat more = byId.get("more");
        if (more != null)
            more.items.add(new OfflineStore.Item("cat-other", other.title, "", "cat",
                    null, other.subtitle, "other", 0));
        return other;
    }

    /**
     * Sub-categories first, then articles by aid in the category's order,
     * then entries without an aid.
     */
    static void sortArticles(OfflineStore.Cat c) {
        // Partitioning keeps the original relative order within sub-categories and non-article
        // entries, e.g. descending aids 3, 9, 5 become 9, 5, 3.
        List<OfflineStore.Item> subs = new ArrayList<>(), docs = new ArrayList<>(),
                rest = new ArrayList<>();
        for (OfflineStore.Item x : c.items)
            (x.isCat() ? subs : x.aid > 0 ? docs : rest).add(x);
        // Any order other than "asc", including a missing one, sorts descending.
        boolean asc = "asc".equals(c.order);
        docs.sort((a, b) -> asc ? Integer.compare(a.aid, b.aid) : Integer.compare(b.aid, a.aid));
        c.items.clear();
        c.items.addAll(subs);
        c.items.addAll(docs);
        c.items.addAll(rest);
    }

    // ---------- network ----------

    /** Origins we are willing to fetch from, however dirty the manifest is. */
    static boolean allowedUrl(String url) {
        try {
            // Malformed or null URLs fail here and return false through the catch.
            java.net.URL u = new java.net.URL(url);
            String h = u.getHost().toLowerCase();
            // Only https is accepted, and only the exact hosts or subdomains ending in
            // ".chapel.example". A host that ends in the same letters without the dot does
            // not match.
            return "https".equals(u.getProtocol())
                    && (h.equals("f.cdn.zhuolaoshi.cn") || h.equals("chapel.example")
                        || h.endsWith(".chapel.example"));
        } catch (Exception e) { return false; }
    }

    /**
     * Takes the first "manifest-<digits>.json" in the URL, e.g. ".../manifest-17.json" gives 17;
     * null or no match gives 0.
     */
    static int versionOf(String url) {
        Matcher m = java.util.regex.Pattern.compile("manifest-(\\d+)\\.json")
                .matcher(url == null ? "" : url);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Runs one sync round on a background thread, reloads {@link OfflineStore}
     * when anything changed and posts the result to the main thread.
     * Does nothing while a round is already running.
     */
    static void runAsync(Context ctx, boolean force, java.util.function.Consumer<Result> done) {
        // The application context is used so the worker thread holds no shorter-lived context.
        Context app = ctx.getApplicationContext();
        // A second call during a round returns without running and never calls done.
        if (!running.compareAndSet(false, true))
            return;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Result r;
            try {
                r = run(app, defaultHttp(), force, System.currentTimeMillis());
            } catch (Throwable e) {
                r = new Result();
                r.error = String.valueOf(e.getMessage());
            } finally {
                // The flag is cleared before the reload and the callback, so another round may
                // start while they run.
                running.set(false);
            }
            // Reloads on the worker thread; if run threw, r is a fresh Result and no reload
            // happens.
            if (r.changed())
                OfflineStore.get(app).reload();
            if (done != null) {
                Result fr = r;
                // The callback always runs on the main looper.
                main.post(() -> done.accept(fr));
            }
        }, "content-sync").start();
    }

    /**
     * One synchronous update round: remote manifest, then a scan of the
     * site's listing pages.
     */
    static Result run(Context ctx, Http http, boolean force, long now) throws Exception {
        // The manifest and scan phases each catch their own exceptions, so one failing does not
        // stop the other; failures outside them, such as saveState, propagate.
        Result r = new Result();
        JSONObject s = loadState(ctx);
        // For example, with lastRun 0 any now of at least 21,600,000 proceeds.
        if (!force && now - s.optLong("lastRun", 0) < MIN_INTERVAL)
            return r;
        // lastRun is set before any network use, so a failed round still starts a new interval.
        s.put("lastRun", now);

        OfflineStore store = OfflineStore.get(ctx);
        // Reloading first makes known include previously synced articles with their current
        // hashes.
        store.reload();
        Map<Integer, OfflineStore.Item> known = store.articles();
        // docs is the object held inside s; store mutates it and saveState writes it at the end.
        JSONObject docs = s.optJSONObject("docs");
        if (docs == null) { docs = new JSONObject(); s.put("docs", docs); }

        // ---- remote manifest ----
        try {
            // Hourly cache-busting parameter.
            String probe = UpdateChecker.VERSION_URL + "?t=" + (now / 3600000);
            String cm = "";
            // A null reply leaves cm empty, which gives version 0 and a disallowed URL, so nothing
            // updates.
            String vt = http.get(probe);
            if (vt != null)
                cm = new JSONObject(vt).optString("contentManifest", "");
            int version = versionOf(cm);
            // Requires an allowed URL and a version strictly above the stored one, e.g. stored 16
            // and manifest-17 updates.
            boolean update = allowedUrl(cm) && version > s.optInt("manifest", 0);
            if (update) {
                JSONObject man = new JSONObject(http.get(cm));
                String base = man.optString("base", cm.substring(0, cm.lastIndexOf('/') + 1));
                // These arrays replace the previous ones entirely rather than merging.
                if (man.has("cols")) s.put("cols", man.getJSONArray("cols"));
                if (man.has("removed")) s.put("removed", man.getJSONArray("removed"));
                JSONArray rm = man.optJSONArray("removed");
                if (rm != null) {
                    // Only removals of ids present in the catalog are counted.
                    for (int i = 0; i < rm.length(); i++)
                        if (known.containsKey(rm.optInt(i))) r.removed++;
                }
                JSONArray arts = man.optJSONArray("articles");
                // Packed articles are grouped so each pack downloads once;
                // the rest are fetched from the site one at a time.
                Map<String, List<JSONObject>> packed = new LinkedHashMap<>();
                List<JSONObject> direct = new ArrayList<>();
                if (arts != null) {
                    for (int i = 0; i < arts.length(); i++) {
                        JSONObject m = arts.getJSONObject(i);
                        int aid = m.optInt("id");
                        String h = m.optString("h", "");
                        OfflineStore.Item have = known.get(aid);
                        // Skips non-positive ids and articles whose hash equals the catalog
                        // item's.
                        if (aid <= 0 || (have != null && h.equals(have.h)))
                            continue;           // already current
                        String p = m.optString("p", "");
                        if (!p.isEmpty())
                            packed.computeIfAbsent(p, k -> new ArrayList<>()).add(m);
                        else
                            direct.add(m);
                    }
                }
                int directBudget = MAX_SITE_FETCH_PER_RUN;
                for (Map.Entry<String, List<JSONObject>> g : packed.entrySet()) {
                    String pack = g.getKey();
                    if (!pack.startsWith("https://")) pack = base + pack;
                    Map<Integer, JSONObject> bodies = new HashMap<>();
                    try {
                        // A disallowed or failed pack leaves bodies empty, so every article of the
                        // group moves to the direct list.
                        if (!allowedUrl(pack)) throw new Exception("pack host");
                        JSONArray d = new JSONObject(http.get(pack)).getJSONArray("docs");
                        for (int i = 0; i < d.length(); i++) {
                            JSONObject b = d.getJSONObject(i);
                            // Bodies are keyed by their "aid" field and matched to the manifest
                            // "id".
                            bodies.put(b.optInt("aid"), b);
                        }
                    } catch (Exception e) { /* whole pack failed: direct fallback */ }
                    for (JSONObject m : g.getValue()) {
                        JSONObject b = bodies.get(m.optInt("id"));
                        if (b != null) {
                            List<String> paras = new ArrayList<>();
                            JSONArray ps = b.optJSONArray("paragraphs");
                            if (ps != null)
                                for (int i = 0; i < ps.length(); i++) paras.add(ps.optString(i));
                            // The column comes from the manifest "c" with the body's col as
                            // fallback; the title comes from the body with the manifest "t" as
                            // fallback.
                            store(ctx, docs, known, r, m.optInt("id"), m.optString("c",
                                    b.optString("col")), b.optString("title", m.optString("t")),
                                    b.optString("author", ""), m.optString("h"), paras);
                        } else
                            direct.add(m);
                    }
                }
                boolean complete = true;
                for (JSONObject m : direct) {
                    // Over budget: stop here and keep the manifest version for the next round.
                    if (directBudget <= 0) {
                        complete = false;
                        break;
                    }
                    directBudget--;
                    int aid = m.optInt("id");
                    String col = m.optString("c");
                    SiteExtract.Article a = null;
                    try {
                        // The page address is built from the column and aid.
                        String u = SITE + "/" + col + "/aritcle" + aid + ".html";
                        a = SiteExtract.parseArticle(http.get(u));
                    } catch (Exception e) { /* retried next round */ }
                    // Any failure keeps the old version, so the next round re-reads the manifest;
                    // articles stored this round then match by hash after the reload and are
                    // skipped.
                    if (a == null) {
                        complete = false;
                        continue;
                    }
                    store(ctx, docs, known, r, aid, col, m.optString("t", a.title),
                            a.author, m.optString("h"), a.paragraphs);
                }
                // The version is saved only when every direct article was fetched within budget.
                if (complete)
                    s.put("manifest", version);
            }
        } catch (Exception e) {
            r.error = "manifest: " + e.getMessage();
        }

        // ---- listing scan ----
        // Compare each listing page with the current catalog and only fetch
        // entries never seen before.  Ids that yield no usable article are
        // recorded in 'rejected' so later rounds skip them; a failed fetch is not.
        try {
            if (force || now - s.optLong("lastScan", 0) >= SCAN_INTERVAL) {
                // The bundled catalog supplies the columns to scan and the ids never to fetch.
                JSONObject catalog = new JSONObject(readAsset(ctx, OfflineStore.ROOT + "catalog.json"));
                JSONArray scan = catalog.optJSONArray("scan");
                // banned joins skipIds, rejected ids and manifest removals.
                Set<Integer> banned = new HashSet<>();
                JSONArray bs = catalog.optJSONArray("skipIds");
                if (bs != null)
                    for (int i = 0; i < bs.length(); i++) banned.add(bs.optInt(i));
                JSONArray rejected = s.optJSONArray("rejected");
                // rejected lives inside s, so new entries persist with the state.
                if (rejected == null) { rejected = new JSONArray(); s.put("rejected", rejected); }
                for (int i = 0; i < rejected.length(); i++) banned.add(rejected.optInt(i));
                JSONArray rs = s.optJSONArray("removed");
                if (rs != null)
                    for (int i = 0; i < rs.length(); i++) banned.add(rs.optInt(i));
                int fetched = 0;
                if (scan != null)
                collect: for (int si = 0; si < scan.length() && fetched < MAX_SCAN_NEW_PER_RUN; si++) {
                    String col = scan.optString(si);
                    Map<Integer, String> page;
                    try {
                        // A listing page that fails to load or parse is skipped for this round.
                        page = SiteExtract.parseList(http.get(SITE + "/" + col + "/"), col);
                    } catch (Exception e) {
                        continue;
                    }
                    for (Map.Entry<Integer, String> e2 : page.entrySet()) {
                        int aid = e2.getKey();
                        // Skips ids already in the catalog, banned, or already stored in docs.
                        if (known.containsKey(aid) || banned.contains(aid)
                                || docs.has(String.valueOf(aid)))
                            continue;
                        // Leaves both loops once the per-round cap is reached.
                        if (fetched >= MAX_SCAN_NEW_PER_RUN)
                            break collect;
                        // Counted before fetching, so failed fetches also use up the cap.
                        fetched++;
                        SiteExtract.Article a = null;
                        try {
                            String u = SITE + "/" + col + "/aritcle" + aid + ".html";
                            a = SiteExtract.parseArticle(http.get(u));
                        } catch (Exception ex) { continue; /* retried next scan */ }
                        // Articles with fewer than 60 characters of text are rejected.
                        int chars = 0;
                        if (a != null)
                            for (String p : a.paragraphs)
                                chars += p.length();
                        // For example, paragraphs of 20, 25 and 14 characters total 59 and are
                        // rejected; accepted articles are stored with hash "site".
                        if (a != null && chars >= 60)
                            store(ctx, docs, known, r, aid, col, a.title, a.author, "site", a.paragraphs);
                        else {
                            rejected.put(aid);
                            banned.add(aid);
                        }
                    }
                }
                // lastScan is set only when the scan finishes without throwing; individual listing
                // and article failures do not throw.
                s.put("lastScan", now);
            }
        } catch (Exception e) {
            // An earlier manifest error takes precedence over a scan error.
            if (r.error == null) r.error = "scan: " + e.getMessage();
        }

        r.manifest = s.optInt("manifest", 0);
        // Saving sits outside both try blocks, so a write failure propagates to the caller.
        saveState(ctx, s);
        return r;
    }

    /**
     * Writes the file before adding its metadata, so a failed write records nothing; non-positive
     * ids and empty paragraph lists are ignored.
     */
    private static void store(Context ctx, JSONObject docs, Map<Integer, OfflineStore.Item> known,
                              Result r, int aid, String col, String title, String author,
                              String h, List<String> paragraphs) throws Exception {
        if (aid <= 0 || paragraphs == null || paragraphs.isEmpty())
            return;
        writeDoc(ctx, aid, title, author, paragraphs);
        JSONObject m = new JSONObject();
        m.put("col", col);
        m.put("title", title);
        m.put("author", author == null ? "" : author);
        m.put("h", h == null ? "" : h);
        docs.put(String.valueOf(aid), m);
        // Counts by catalog membership: known ids count as updated, others as added.
        if (known.containsKey(aid)) r.updated++;
        else r.added++;
    }

    /**
     * Uses 60 s connect and 90 s read timeouts, throws on any status other than 200, and aborts
     * once the body exceeds 12 MiB (12,582,912 bytes) before decoding it as UTF-8.
     */
    static Http defaultHttp() {
        return url -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(60000);
                c.setReadTimeout(90000);
                c.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android) SampleReaderApp/" + BuildConfig.VERSION_NAME + " ContentSync");
                if (c.getResponseCode() != 200)
                    throw new Exception("HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[16384];
                    for (int n; (n = in.read(b)) > 0;) {
                        buf.write(b, 0, n);
                        if (buf.size() > 12 * 1024 * 1024)
                            throw new Exception("too big");
                    }
                    return buf.toString("UTF-8");
                }
            } finally {
                // The connection is released in every case, including errors.
                if (c != null) c.disconnect();
            }
        };
    }

    /**
     * Reads an asset fully as UTF-8 text.
     */
    private static String readAsset(Context ctx, String name) throws Exception {
        try (InputStream in = ctx.getAssets().open(name)) {
            return new String(readAll(in), "UTF-8");
        }
    }

    /**
     * Closes the stream it is given and returns every byte up to end of stream.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = s.read(b)) >= 0;) buf.write(b, 0, n);
            return buf.toByteArray();
        }
    }
}
