/*
 * Keeps bookmarks in one JSON file in the app's private files directory, newest first, capped at
 * MAX entries. Every change reads the whole file with list, edits the list in memory and saves it
 * through write, which writes a temporary file and renames it over the old one. add, rename and
 * remove are synchronized on the class, so two edits within one process do not overwrite each
 * other. URLs are compared in their ReadPositions.normalize form, so adding a known address
 * renames the existing entry instead of creating a second one.
 */
package com.tortato.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书签。
 *
 * <p>只用 App 私有存储的文件保存，仅本机可见，存在 filesDir/bookmarks-v1.json。</p>
 *
 * <p>先写临时文件再改名落盘；按规范化 URL 去重；上限 300 条，超出丢最久。</p>
 */
final class Bookmarks {

    private Bookmarks() { }

    /** 一条书签。 */
    static final class Item {
        final String id;
        final String name;
        final String url;
        /**
         * kindLabel maps this to a display label; unknown values show as the generic page label.
         */
        final String kind;   // 复用 ReadPositions.kindOf
        final long added;    // epoch millis

        Item(String id, String name, String url, String kind, long added) {
            this.id = id; this.name = name; this.url = url; this.kind = kind; this.added = added;
        }
    }

    /**
     * Enforced only in add, which drops entries from the end of the newest-first list, that is,
     * the oldest ones.
     */
    static final int MAX = 300;
    static final String FILE = "bookmarks-v1.json";

    static File file(Context ctx) { return new File(ctx.getFilesDir(), FILE); }

    /** 全部书签（新的在前）。 */
    static synchronized List<Item> list(Context ctx) {
        List<Item> out = new ArrayList<>();
        File f = file(ctx);
        if (!f.exists()) return out;
        try {
            byte[] data = readAll(f);
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray arr = root.optJSONArray("items");
            // Content without an items array yields an empty list.
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not objects or have no url are skipped; a missing id, name or
                // kind falls back to a new random id, the url itself and the kind derived from the
                // url, and a missing added time becomes 0.
                if (o == null) continue;
                String url = o.optString("url", "");
                if (url.isEmpty()) continue;
                out.add(new Item(o.optString("id", UUID.randomUUID().toString()),
                        o.optString("name", url), url,
                        o.optString("kind", ReadPositions.kindOf(url)),
                        o.optLong("added", 0L)));
            }
        } catch (Exception ignore) {
            // 文件损坏/被清空：视作空书签，不影响使用。
        }
        return out;
    }

    /** 添加书签（按规范化 URL 去重，已存在则原位更新名称）。返回条目；没能写入文件时返回 null。 */
    static synchronized Item add(Context ctx, String name, String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String key = ReadPositions.normalize(url);
        // Rejects URLs whose normalized form is empty.
        if (key.isEmpty()) return null;
        // A blank name falls back to defaultName of the normalized URL, and names longer than 80
        // characters keep only their first 80.
        String n = (name == null || name.trim().isEmpty()) ? defaultName(key) : name.trim();
        if (n.length() > 80) n = n.substring(0, 80);
        List<Item> all = list(ctx);
        for (Item it : all) {
            // On a match, id, url, kind and creation time are kept and only the name changes; the
            // entry keeps its place instead of moving to the front.
            if (key.equals(ReadPositions.normalize(it.url))) {
                Item nu = new Item(it.id, n, it.url, it.kind, it.added);
                replace(all, nu);
                return write(ctx, all) ? nu : null;
            }
        }
        // New entries store the normalized key as their url, not the caller's raw string.
        Item fresh = new Item(UUID.randomUUID().toString(), n, key,
                ReadPositions.kindOf(key), System.currentTimeMillis());
        all.add(0, fresh);
        while (all.size() > MAX) all.remove(all.size() - 1);
        return write(ctx, all) ? fresh : null;
    }

    /**
     * 修改书签名称。只覆写同 id 条目的 name 字段，不改 URL。
     *
     * @param id  书签 id
     * @param newName 新名称；trim 后非空、长度按 80 截断（与 {@link #add} 同口径）
     * @return 找到并改名、写入为 true；找不到 / 名称为空 / 写入失败 false
     */
    static synchronized boolean rename(Context ctx, String id, String newName) {
        if (id == null) return false;
        String n = newName == null ? "" : newName.trim();
        if (n.isEmpty()) return false;
        if (n.length() > 80) n = n.substring(0, 80);
        List<Item> all = list(ctx);
        boolean hit = false;
        for (int i = 0; i < all.size(); i++) {
            Item it = all.get(i);
            if (id.equals(it.id)) {
                // 只换 name；url / kind / added 原样保留
                all.set(i, new Item(it.id, n, it.url, it.kind, it.added));
                hit = true;
                break;
            }
        }
        return hit && write(ctx, all);
    }

    /** 按 id 删除。 */
    static synchronized boolean remove(Context ctx, String id) {
        if (id == null) return false;
        List<Item> all = list(ctx);
        boolean hit = false;
        // Walks backwards so a removal does not shift entries still to be checked; every entry
        // with this id is removed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (id.equals(all.get(i).id)) { all.remove(i); hit = true; }
        }
        return hit && write(ctx, all);
    }

    /** 当前 URL 是否已加入书签。 */
    static boolean containsUrl(Context ctx, String url) {
        String key = ReadPositions.normalize(url);
        if (key.isEmpty()) return false;
        // Reads and parses the whole file on each call.
        for (Item it : list(ctx)) if (key.equals(ReadPositions.normalize(it.url))) return true;
        return false;
    }

    /** 计算默认名称（无法推断时给一个笼统标题）。 */
    static String defaultName(String url) {
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Paths with the reader marker get a title built from book, c and v when all three are
            // present, such as book=John, c=3, v=16 giving the reader prefix plus "John 3:16";
            // otherwise the reader's fixed title is used.
            if (path != null && path.contains("rui-bible")) {
                String book = uri.getQueryParameter("book");
                String c = uri.getQueryParameter("c");
                String v = uri.getQueryParameter("v");
                if (book != null && c != null && v != null) {
                    return "瑞读 " + book + " " + c + ":" + v;
                }
                return "瑞读圣经";
            }
            // Otherwise the last path segment is used, so /works/b.html gives b.html; "/" or a
            // path ending in "/" falls through to the generic title.
            if (path != null && path.length() > 1) {
                String seg = path.substring(path.lastIndexOf('/') + 1);
                if (!seg.isEmpty()) return seg;
            }
        } catch (Exception ignore) { }
        return "书签";
    }

    /** 类型中文标签。 */
    static String kindLabel(String kind) {
        if ("rui".equals(kind)) return "瑞读";
        if ("works".equals(kind)) return "著作";
        if ("offline".equals(kind)) return "离线";
        return "页面";
    }

    // --------- 内部 ---------
    private static void replace(List<Item> all, Item nu) {
        // Does nothing when no entry has the same id.
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(nu.id)) { all.set(i, nu); return; }
    }

    /**
     * Returns false when nothing was saved. Data goes to a .tmp file first so a partial write never
     * overwrites the existing file.
     */
    private static boolean write(Context ctx, List<Item> all) {
        try {
            JSONArray arr = new JSONArray();
            for (Item it : all) {
                JSONObject o = new JSONObject();
                o.put("id", it.id); o.put("name", it.name); o.put("url", it.url);
                o.put("kind", it.kind); o.put("added", it.added);
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("v", 1); root.put("items", arr);
            File f = file(ctx);
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename cannot replace the existing file, the old file is deleted and the
            // rename tried once more; that second result is returned.
            if (!tmp.renameTo(f)) { //noinspection ResultOfMethodCallIgnored
                f.delete(); return tmp.renameTo(f);
            }
            return true;
        } catch (Exception ignore) { return false; }
    }

    private static byte[] readAll(File f) throws Exception {
        // Reads up to the file's length at this moment; if the stream ends early, the remaining
        // bytes stay zero.
        int len = (int) f.length();
        byte[] buf = new byte[len];
        try (FileInputStream fis = new FileInputStream(f)) {
            int n = 0; while (n < len) { int r = fis.read(buf, n, len - n); if (r < 0) break; n += r; }
        }
        return buf;
    }
}
