package com.tortato.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java TTS text filtering for the whole-page reader. Goal: TTS reads article
 * *content* but not navigation widgets or parenthetical cross-references like "(参 AC7节)".
 *
 * Detection is deliberately CONSERVATIVE: a parenthetical is dropped only when it is
 * essentially a self-contained citation (an optional lead-in + book/number reference and
 * nothing else) and carries a lead-in word or a section suffix.
 */
final class TtsFilter {
    private TtsFilter() {}

    private static final String NUM  = "\\d+(?:[-–—~～至到]\\d+)?";
    private static final String LIST = NUM + "(?:\\s*(?:[，,、]|及|和|与|以及|and)\\s*" + NUM + ")*";
    // A book / work name is EITHER bracketed ("《…》") OR a short capitalised abbreviation.
    private static final String BOOK = "(?:《[^》()（）]{1,20}》|[A-Z][A-Za-z.]{0,6}\\s?)";
    // Optional book, optional 第, a number list, then an optional suffix such as 节 / 条 /
    // "的末尾" / "注释".
    private static final String ITEM = "(?:" + BOOK + "\\s*)?(?:第\\s*)?" + LIST +
            "\\s*(?:节|段|條|条|號|号|nn?\\.)?" +
            "(?:的?(?:末尾|结尾|开头|注释?))?";
    // Citation lead-in words.
    private static final String PRE  =
            "(?:又参|另参|参看|参见|参阅|参照|请参|参|见|另见|比较|see also|see|cf\\.?|nn?\\.)\\s*";
    private static final String SEP  = "\\s*(?:[，,、]|及|和|与|以及|and)\\s*";

    // A paragraph that is ONLY navigation chrome ("上一节" / "目录" / "下一节").
    private static final Pattern NAV = Pattern.compile(
            "^(?:上一节|下一节|上一章|下一章|上一篇|下一篇|返回目录|回到目录|目录|返回|[‹›«»<>])+$");

    // Whole text is one citation: optional lead-in + optional position word + ITEM,
    // followed by further ";"-separated items.
    private static final Pattern BODY = Pattern.compile(
            "^\\s*(?:" + PRE + ")?" +
            "(?:(?:上文|下文|前文|前面|后面|以上|以下)\\s*)?" +
            ITEM +
            "(?:\\s*[；;]\\s*(?:" + PRE + ")?" + ITEM + ")*" +
            "\\s*$",
            Pattern.CASE_INSENSITIVE);

    // Parenthetical contents: "(…)" / "（…）" anywhere inside a paragraph.
    private static final Pattern PAREN = Pattern.compile("[（(]([^（）()]{1,400})[）)]");

    // A reference marker: a lead-in word at the start, or a section suffix at the end.
    private static final Pattern HAS_PRE = Pattern.compile(
            "^\\s*(又参|另参|参|见|另见|比较|请参|see|cf|nn?\\.)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HAS_SUF = Pattern.compile(
            "(节|段|條|条|nn?\\.)\\s*(的?(末尾|结尾|开头|注释?))?\\s*$");

    // Speakable text = a CJK ideograph or an ASCII alphanumeric.
    private static final Pattern SPEAKABLE = Pattern.compile("[\\u4e00-\\u9fffA-Za-z0-9]");

    static boolean isNav(String text) {
        if (text == null) return false;
        String t = text.replaceAll("[\\s\\u00a0\\u3000]+", "");
        return !t.isEmpty() && NAV.matcher(t).matches();
    }

    /** True if this text is essentially a bare cross-reference, never running prose. */
    static boolean isPureRef(String text) {
        if (text.matches("(?s).*[:：章篇].*") || !text.matches("(?s).*\\d.*")) return false;
        Matcher m = BODY.matcher(text);
        if (!m.matches()) return false;
        boolean hasPre = HAS_PRE.matcher(text).find();
        if (!hasPre && text.matches("^\\s*第.*")) return false;   // "第…" without a lead-in is kept
        return hasPre || HAS_SUF.matcher(text).find();
    }

    /** Remove citation parentheticals in-place, preserving running prose. */
    static String stripRefs(String text) {
        Matcher m = PAREN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, isPureRef(m.group(1)) ? "\u0000" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("[ \\t]*\u0000[ \\t]*", "").replaceAll("\\s{2,}", " ");
    }

    /** Full pipeline for one paragraph: drop nav, strip refs, drop text with nothing speakable. */
    static String filter(String text, boolean skipNav, boolean skipRefs) {
        if (text == null) return "";
        if (skipNav && isNav(text)) return "";
        if (skipRefs) text = stripRefs(text);
        return SPEAKABLE.matcher(text).find() ? text : "";
    }
}
