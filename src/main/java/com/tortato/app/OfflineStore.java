/*
 * Loads the bundled offline library from assets under offline/ as a list of categories. Each
 * category holds items that point to a single article, a sectioned book or a child category, and
 * article and book files are parsed only when asked for. A single instance created by get runs
 * reload once. reload parses catalog.json into a new list, lets ContentSync.overlay add synced
 * entries to that list, and only then swaps it into the volatile cats field. Lookups walk
 * whichever list is current. File names starting with ContentSync.FILE_PREFIX are looked up in the
 * sync directory; other names are read as asset paths under ROOT.
 */
package com.tortato.app;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线书库：打包在 assets/offline/ 的目录（catalog.json）、单篇文章与分节原文书，
 * 再叠加联网补充的文章（{@link ContentSync#overlay}）。
 */
final class OfflineStore {

    /**
     * Every asset the store opens is prefixed with this, so names in catalog.json and item files
     * are relative to offline/.
     */
    static final String ROOT = "offline/";

    /** 一个栏目。parent 非空的是子栏目，只经上级栏目里的链接条目打开。 */
    static final class Cat {
        final String id, title, subtitle;
        final List<Item> items;
        /**
         * Null or empty means a top-level category; categories() filters on exactly these two
         * cases.
         */
        String parent;
        /**
         * Taken from the catalog's order key, defaulting to desc. The sorting test shows desc puts
         * higher aids first and asc puts lower aids first.
         */
        String order = "desc";

        Cat(String id, String title, String subtitle, List<Item> items) {
            this.id = id; this.title = title; this.subtitle = subtitle; this.items = items;
        }
    }

    /** 栏目里的一条：文章（doc）、分节原文书（book）或子栏目链接（cat，refId 为子栏目 id）。 */
    static final class Item {
        /**
         * refId only matters for kind cat, where it names the child category that totalDocs
         * follows.
         */
        final String id, author, kind, subtitle, refId;
        String title, file;
        String h = "";
        /**
         * 0 is optInt's default when aid is absent and means no article number; articles() skips
         * every item whose aid is not above 0.
         */
        int aid;

        Item(String id, String title, String author, String kind, String file,
             String subtitle, String refId, int aid) {
            this.id = id; this.title = title; this.author = author; this.kind = kind;
            this.file = file; this.subtitle = subtitle; this.refId = refId; this.aid = aid;
        }

        /**
         * kind is compared from the constant's side, so a null kind is simply not cat; reload
         * defaults a missing kind to doc.
         */
        boolean isCat() { return "cat".equals(kind); }
        boolean isBook() { return "book".equals(kind); }
    }

    /** 单篇文章。 */
    static final class Doc {
        final String id, title, author;
        final List<String> paragraphs;

        Doc(String id, String title, String author, List<String> paragraphs) {
            this.id = id; this.title = title; this.author = author; this.paragraphs = paragraphs;
        }
    }

    /** 分节原文书。 */
    static final class Book {
        final String id, title, author;
        final List<Section> sections = new ArrayList<>();
        private final String unit;
        /**
         * Filled only by loadBook, one entry per section in the same order, so an index into
         * sections also indexes texts.
         */
        private final List<String> texts = new ArrayList<>();

        Book(String id, String title, String author, String unit) {
            this.id = id; this.title = title; this.author = author; this.unit = unit;
        }

        /** 节的量词：“节”，或书里写的（如“段”）。 */
        String unit() { return unit; }
    }

    /**
     * One table-of-contents entry: the section number n, an optional label, and a preview of at
     * most 30 non-whitespace characters.
     */
    static final class Section {
        final int n;
        final String label, preview;

        Section(int n, String label, String preview) {
            this.n = n; this.label = label; this.preview = preview;
        }

        String name(String unit) {
            // Example: n 3, unit 节 and an empty label give 第3节; a non-empty label is appended
            // after one space.
            return "第" + n + unit + (label.isEmpty() ? "" : " " + label);
        }
    }

    /**
     * Created and first loaded under the class lock in get.
     */
    private static OfflineStore instance;

    private final Context app;
    /** 整体替换，不原地修改：reload 在同步线程里跑，界面同时在读。 */
    private volatile List<Cat> cats = new ArrayList<>();

    /**
     * Synchronized so two first callers cannot build two stores; only the application context is
     * kept, so no activity is held.
     */
    static synchronized OfflineStore get(Context ctx) {
        if (instance == null) {
            instance = new OfflineStore(ctx.getApplicationContext());
            // The first load happens inside the lock, so even the first caller gets a filled
            // store.
            instance.reload();
        }
        return instance;
    }

    private OfflineStore(Context app) { this.app = app; }

    /** 从打包目录重建，再叠加联网补充的文章。 */
    void reload() {
        // Built separately and assigned only at the end, so readers of cats see either the old
        // list or the finished new one.
        List<Cat> fresh = new ArrayList<>();
        try {
            // getJSONArray throws if categories is missing; the catch then publishes an empty
            // list.
            JSONArray arr = new JSONObject(readAsset("catalog.json")).getJSONArray("categories");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.getJSONObject(i);
                List<Item> items = new ArrayList<>();
                JSONArray its = c.optJSONArray("items");
                // A category without an items array gets an empty item list.
                if (its != null) for (int k = 0; k < its.length(); k++) {
                    JSONObject o = its.getJSONObject(k);
                    // A missing id throws and ends the loop, keeping only the categories parsed
                    // before it. file and refId default to null, while the other strings default
                    // to empty.
                    items.add(new Item(o.getString("id"), o.optString("title"), o.optString("author"),
                            o.optString("kind", "doc"), o.optString("file", null),
                            o.optString("subtitle"), o.optString("refId", null), o.optInt("aid")));
                }
                Cat cat = new Cat(c.getString("id"), c.optString("title"), c.optString("subtitle"), items);
                cat.parent = c.optString("parent", null);
                cat.order = c.optString("order", "desc");
                fresh.add(cat);
            }
            // The overlay edits the same list before it is published. If it throws, the catch
            // still publishes whatever fresh holds at that point.
            ContentSync.overlay(app, fresh);
        } catch (Exception ignored) {
            // 目录损坏或叠加失败：用已经读到的部分
        }
        cats = fresh;
    }

    /** 总目录上的栏目（不含子栏目），按目录顺序。 */
    List<Cat> categories() {
        List<Cat> out = new ArrayList<>();
        // optString returns null for an absent parent and empty for a blank one, so both count as
        // top level.
        for (Cat c : cats) if (c.parent == null || c.parent.isEmpty()) out.add(c);
        return out;
    }

    Cat category(String id) {
        if (id == null) return null;
        // Linear scan; a null id or no match returns null.
        for (Cat c : cats) if (id.equals(c.id)) return c;
        return null;
    }

    /** 栏目下的文章和书的总数，含各级子栏目。 */
    int totalDocs(Cat cat) {
        // The seen set stops a category reached twice, or a loop of cat links, from being counted
        // again or recursing forever.
        return totalDocs(cat, new HashSet<>());
    }

    private int totalDocs(Cat cat, Set<String> seen) {
        // Set.add returns false for a repeated id, so each category counts at most once; a
        // dangling refId gives null and counts 0.
        if (cat == null || !seen.add(cat.id)) return 0;
        int n = 0;
        // Example: a doc, a book, and a link to a child holding two docs give 1 + 1 + 2 = 4.
        for (Item it : cat.items) n += it.isCat() ? totalDocs(category(it.refId), seen) : 1;
        return n;
    }

    /** 条目的文件存在时返回它，否则 null。 */
    String resolveFile(Item item) {
        String f = item.file;
        if (f == null || f.isEmpty()) return null;
        if (f.startsWith(ContentSync.FILE_PREFIX)) {
            // Sync files are checked on disk under ContentSync.dir after the prefix is removed.
            return new File(ContentSync.dir(app), f.substring(ContentSync.FILE_PREFIX.length())).exists() ? f : null;
        }
        // Assets have no exists check, so the asset is opened and closed; any failure to open
        // means absent.
        try (InputStream in = app.getAssets().open(ROOT + f)) {
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** aid → 条目（有 aid 的全部条目）。 */
    Map<Integer, Item> articles() {
        Map<Integer, Item> out = new HashMap<>();
        // If two items share an aid, the one later in catalog order owns the map entry.
        for (Cat c : cats) for (Item it : c.items) if (it.aid > 0) out.put(it.aid, it);
        return out;
    }

    Doc loadDoc(String file) throws Exception {
        // Synced articles are parsed by ContentSync. Asset articles must have paragraphs and an
        // id, while title and author are optional.
        if (file.startsWith(ContentSync.FILE_PREFIX)) return ContentSync.readDoc(app, file);
        JSONObject o = new JSONObject(readAsset(file));
        List<String> paras = new ArrayList<>();
        JSONArray ps = o.getJSONArray("paragraphs");
        for (int i = 0; i < ps.length(); i++) paras.add(ps.getString(i));
        return new Doc(o.getString("id"), o.optString("title"), o.optString("author"),
                paras);
    }

    Book loadBook(String file) throws Exception {
        JSONObject o = new JSONObject(readAsset(file));
        // Books are always read from assets; a missing unit defaults to 节.
        Book b = new Book(o.getString("id"), o.optString("title"), o.optString("author"),
                o.optString("unit", "节"));
        JSONArray ss = o.getJSONArray("sections");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.getJSONObject(i);
            String text = s.optString("text");
            // All whitespace is stripped, then the first 30 characters are kept, or fewer for
            // short text; an empty text gives an empty preview.
            String flat = text.replaceAll("\\s+", "");
            b.sections.add(new Section(s.getInt("n"), s.optString("label"),
                    flat.substring(0, Math.min(30, flat.length()))));
            b.texts.add(text);
        }
        return b;
    }

    /** 第 index 节（sections 下标）的原文，段间空一行。 */
    String sectionText(Book book, int index) {
        // index is a list position, not the section's n; an index out of range throws.
        return book.texts.get(index);
    }

    private String readAsset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(ROOT + name)) {
            // Bytes from SiteCache.readAll are decoded as UTF-8.
            return new String(SiteCache.readAll(in), "UTF-8");
        }
    }
}
