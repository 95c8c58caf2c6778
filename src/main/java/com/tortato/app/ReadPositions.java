/*
 * Stores a scroll offset per page in a private SharedPreferences file. The key is the normalized
 * URL, so anchors and the live flag do not split one page into several entries. kindOf sorts a URL
 * into offline, rui, works or page by its prefix, host and first path segment. shouldPrompt
 * decides whether offering to resume reading is worthwhile.
 */
package com.tortato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * 阅读位置：按规范化地址记住页面的滚动位置（只存在本机）。
 *
 * <p>地址分四类（见 {@link Bookmarks#kindLabel}）：offline 离线、rui 瑞读、works 著作、page 页面。</p>
 */
final class ReadPositions {

    /** 存过的位置至少这么靠下才值得问；当前位置离它不到这么远也不问。 */
    static final int PROMPT_MIN_PX = 400;
    private static final String PREFS = "read_positions";

    private ReadPositions() { }

    static String kindOf(String url) {
        if (url == null) return "page";
        String u = url.trim();
        // Checked before Uri parsing, since offline: addresses have no host.
        if (u.startsWith("offline:")) return "offline";
        Uri uri = Uri.parse(u);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Only one specific CDN host with /app/rui-bible/ in its path counts as rui.
        if ("f.cdn.zhuolaoshi.cn".equals(host) && path.contains("/app/rui-bible/")) return "rui";
        if (SiteCache.isSiteHost(host)) {
            List<String> seg = uri.getPathSegments();
            String first = seg.isEmpty() ? "" : seg.get(0).toLowerCase(Locale.ROOT);
            // On a site host, the lowercased first path segment must be a known book slug or the
            // one fixed segment to count as works.
            if (SiteCache.BOOK_SLUGS.containsKey(first) || "swedenborg".equals(first)) return "works";
        }
        return "page";
    }

    /** 去重键：去空白；http(s) 去掉 #锚点 和 nclive=1；offline: 保留 #节。 */
    static String normalize(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) {
            int hash = u.indexOf('#');
            // Only http(s) addresses lose the fragment; offline: keeps #n because it selects the
            // section.
            if (hash >= 0) u = u.substring(0, hash);
            u = SiteCache.stripLiveFlag(u);
        }
        return u;
    }

    static int getScroll(Context ctx, String url) {
        String key = normalize(url);
        // A null or blank URL normalizes to empty; reads then return 0 and writes are skipped.
        if (key.isEmpty()) return 0;
        return prefs(ctx).getInt(key, 0);
    }

    static void saveScroll(Context ctx, String url, int y) {
        String key = normalize(url);
        if (key.isEmpty()) return;
        // Negative offsets are stored as 0.
        prefs(ctx).edit().putInt(key, Math.max(0, y)).apply();
    }

    static void clearScroll(Context ctx, String url) {
        String key = normalize(url);
        if (key.isEmpty()) return;
        prefs(ctx).edit().remove(key).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 存的位置够靠下，且当前还没看到那里，才问“从上次阅读的位置继续？”。 */
    static boolean shouldPrompt(int saved, int nowY) {
        // Example: saved 1000 and now 500 gives 500 < 600, so it prompts; now 700 does not prompt;
        // a saved value of 300 never prompts.
        return saved >= PROMPT_MIN_PX && nowY < saved - PROMPT_MIN_PX;
    }
}
