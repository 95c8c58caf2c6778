package com.tortato.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java parsing of the site's article and chapter-list pages. Only the body inside
 * {@code <div class="articleContent">} is extracted, generically, as a list of paragraphs.
 */
final class SiteExtract {
    private SiteExtract() {}

    static final class Article {
        final String title;
        final String author;   // may be ""
        final String date;     // may be ""
        final List<String> paragraphs;

        Article(String title, String author, String date, List<String> paragraphs) {
            this.title = title;
            this.author = author;
            this.date = date;
            this.paragraphs = paragraphs;
        }
    }

    private static final Pattern H1 = Pattern.compile("<h1[^>]*>([\\s\\S]*?)</h1>", Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTHOR = Pattern.compile("作者:([^&<]*)");
    private static final Pattern DATE = Pattern.compile("发表时间:([0-9/ :]+)");

    // Whole non-speakable blocks to drop *with their content*: HTML comments and the
    // invisible/interactive wrappers.
    private static final Pattern DROP_BLOCKS = Pattern.compile(
            "<!--[\\s\\S]*?-->|<(script|style|details|noscript|iframe|button|form|nav|select|"
            + "textarea|svg|audio|video|template)\\b[\\s\\S]*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE);
    // Structural block boundaries that start/end a paragraph.
    private static final Pattern BLOCK_TAG = Pattern.compile(
            "</?(p|div|h[1-6]|li|blockquote|tr|br|section|ul|ol|table|pre|hr|dd|dt|figure|figcaption|article|center)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE);
    // Any remaining (inline) tag <span>, <strong>, <i>, <a> …
    private static final Pattern ANY_TAG = Pattern.compile("<[^>]+>");
    // Lines that consist only of chapter/page navigation words.
    private static final Pattern NAV = Pattern.compile(
            "^(‹?上一章|目录|下一章›?|‹|›|上一篇|下一篇|上一节|下一节|返回目录|回到目录)+$");

    static Article parseArticle(String html) {
        if (html == null) return null;
        // Narrow to the main content area so the title, author and date are not taken from page
        // chrome above it; if the marker is absent, the whole page is searched.
        int scope = html.indexOf("id=\"main_content\"");
        if (scope >= 0) html = html.substring(scope);

        Matcher hm = H1.matcher(html);
        if (!hm.find()) return null;
        String title = unescape(ANY_TAG.matcher(hm.group(1)).replaceAll("")).trim();

        Matcher am = AUTHOR.matcher(html);
        String author = am.find() ? am.group(1).trim() : "";
        Matcher dm = DATE.matcher(html);
        String date = dm.find() ? dm.group(1).trim() : "";

        // Without the article body container the page is not treated as an article, even if a
        // title was found.
        int open = html.indexOf("class=\"articleContent\"");
        if (open < 0) return null;
        int bodyStart = html.indexOf('>', open) + 1;
        // Cut the body at the earliest trailing site block marker found.
        int bodyEnd = html.length();
        // The earliest marker wins. Searching starts at bodyStart, so a marker that appears before
        // the body cannot cut it.
        for (String m : new String[]{"<div class=\"mosy\"", "<div class=\"moxy\"", "class=\"artcomment", "<div class=\"g_footer"}) {
            int p = html.indexOf(m, bodyStart);
            if (p > 0 && p < bodyEnd) bodyEnd = p;
        }
        String body = html.substring(bodyStart, bodyEnd);

        // Stage 1: drop whole non-speakable blocks (comments, script, <details>, …).
        body = DROP_BLOCKS.matcher(body).replaceAll("");
        // Stage 2: block boundaries -> line breaks, drop remaining (inline) tags.
        body = BLOCK_TAG.matcher(body).replaceAll("\n");
        // This runs after block tags become newlines, so that inline tags vanish without merging
        // adjacent paragraphs.
        body = ANY_TAG.matcher(body).replaceAll("");

        List<String> paras = new ArrayList<>();
        for (String line : body.split("\n")) {
            // Entities are decoded only after tags are removed, so an escaped "&lt;b&gt;" stays as
            // visible text.
            String t = unescape(line).replace('\u00A0', ' ').replaceAll("[ \\t\\r]+", " ").trim();
            if (t.isEmpty()) continue;
            // Whitespace is removed for matching only, so "上一章 目录 下一章" still matches NAV. The
            // stored paragraph keeps its single spaces.
            String bare = t.replaceAll("\\s+", "");     // normalized token for matching
            if (bare.equals("▶") || bare.equals("朗读本页")
                    || bare.equals("分享好消息") || NAV.matcher(bare).matches()) continue;
            // Only adjacent repeats are dropped. The same line appearing again later is kept.
            if (paras.isEmpty() || !paras.get(paras.size() - 1).equals(t)) paras.add(t); // skip consecutive duplicates
        }
        // An empty title or body yields null, the same as a page without the expected markers.
        if (title.isEmpty() || paras.isEmpty()) return null;
        return new Article(title, author, date, paras);
    }

    // <a href="/book/aritcle04.html" ... title="...">
    private static final Pattern LIST_LINK = Pattern.compile(
            "<a\\s+href=\"/([A-Za-z0-9_\\-]+)/aritcle(\\d+)\\.html\"[^>]*title=\"([^\"]*)\"");

    /**
     * Map of chapter number -> anchor title, parsed from the list_article page.
     *
     * If {@code bookDir} is non-null, only anchors in the requested book are counted.
     */
    static Map<Integer, String> parseList(String html, String bookDir) {
        Map<Integer, String> out = new LinkedHashMap<>();
        if (html == null) return out;
        int scope = html.indexOf("id=\"list_article\"");
        if (scope >= 0) html = html.substring(scope);
        // Drop the paging block.
        int page = html.indexOf("class='page_css'");
        String main = page > 0 ? html.substring(0, page) : html;

        Matcher m = LIST_LINK.matcher(main);
        while (m.find()) {
            // The directory comparison ignores case; a null bookDir accepts every book.
            if (bookDir != null && !bookDir.equalsIgnoreCase(m.group(1))) continue;
            // A repeated chapter number overwrites the title but keeps its first position in the
            // order. A number too large for an int, such as 99999999999, is skipped.
            try { out.put(Integer.parseInt(m.group(2)), unescape(m.group(3)).trim()); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '&') {
                int semi = s.indexOf(';', i);
                // An entity name may be at most 9 characters; an "&" with no ";" close after it is
                // kept literally.
                if (semi > i && semi - i <= 10) {
                    String ent = s.substring(i + 1, semi);
                    String rep = null;
                    switch (ent) {
                        case "nbsp": rep = " "; break;
                        case "amp": rep = "&"; break;
                        case "lt": rep = "<"; break;
                        case "gt": rep = ">"; break;
                        case "quot": rep = "\""; break;
                        case "apos":
                        case "#39": rep = "'"; break;
                        case "lsquo": rep = "\u2018"; break;
                        case "rsquo": rep = "\u2019"; break;
                        case "ldquo": rep = "\u201C"; break;
                        case "rdquo": rep = "\u201D"; break;
                        case "hellip": rep = "…"; break;
                        case "middot": rep = "·"; break;
                        case "mdash": rep = "—"; break;
                        default:
                            // A malformed number, such as "&#;", or an invalid code point, such as
                            // "&#x110000;", throws here; the entity text is then kept unchanged.
                            try {
                                if (ent.startsWith("#x") || ent.startsWith("#X"))
                                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                                else if (ent.startsWith("#"))
                                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                            } catch (Exception ignore) {}
                    }
                    if (rep != null) { out.append(rep); i = semi + 1; continue; }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
