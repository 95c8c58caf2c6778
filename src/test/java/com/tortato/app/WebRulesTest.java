/*
 * Unit tests for WebActivity's static URL and share-text rules, run without starting an activity.
 * Most tests feed one rule a row of inputs that each differ from an accepted case in a single
 * detail, such as scheme, host, path prefix, method or query flag, so a failing assertion points
 * to the exact condition that a change broke.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {

    static final String PAGE = "https://m.chapel.example/sermons/aritcle201.html";

    @Test
    public void onlyHttpsOnTheSiteOrTheCdnPrefixIsTrusted() {
        // Host comparison ignores case, a lookalike host that begins with the site's name is
        // rejected, and on the CDN only the one app path prefix counts.
        assertTrue(WebActivity.trustedUrl(PAGE));
        assertTrue(WebActivity.trustedUrl("HTTPS://WWW.CHAPEL.EXAMPLE/"));
        assertTrue(WebActivity.trustedUrl("https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/"));
        assertFalse(WebActivity.trustedUrl("https://f.cdn.zhuolaoshi.cn/user/other/"));
        assertFalse(WebActivity.trustedUrl("http://m.chapel.example/"));
        assertFalse(WebActivity.trustedUrl("https://m.chapel.example.evil.com/"));
        assertFalse(WebActivity.trustedUrl(null));
    }

    @Test
    public void onlyPlainTapNavigationsToAnotherPageAreDelayed() {
        String from = "https://m.chapel.example/sermons/";
        // Only the first row is delayed; each later row changes one thing from it: a boolean flag,
        // the POST method, a tel: link, the nclive query, the bare site home, a /Login/ path, or a
        // move between fragments of the same page.
        assertTrue(WebActivity.shouldDelayTapNav(true, true, false, "GET", PAGE, from));
        assertFalse(WebActivity.shouldDelayTapNav(true, false, false, "GET", PAGE, from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, true, "GET", PAGE, from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, false, "POST", PAGE, from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, false, "GET", "tel:123", from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, false, "GET", PAGE + "?nclive=1", from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, false, "GET", "https://www.chapel.example/", from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, false, "GET", "https://m.chapel.example/Login/x", from));
        assertFalse(WebActivity.shouldDelayTapNav(true, true, false, "GET", from + "#top", from + "#p2"));
    }

    @Test
    public void assistantHomeIsTheBareSiteHomeWithoutTheLiveFlag() {
        // The scheme may be http or https and www is optional, but any path, nclive in the query
        // or fragment, or another scheme rules the URL out.
        assertTrue(WebActivity.isAssistantHomeUrl("https://www.chapel.example/"));
        assertTrue(WebActivity.isAssistantHomeUrl("http://chapel.example"));
        assertFalse(WebActivity.isAssistantHomeUrl("https://m.chapel.example/"));
        assertFalse(WebActivity.isAssistantHomeUrl("https://www.chapel.example/index"));
        assertFalse(WebActivity.isAssistantHomeUrl("https://www.chapel.example/?nclive=1"));
        assertFalse(WebActivity.isAssistantHomeUrl("https://www.chapel.example/#nclive=1"));
        assertFalse(WebActivity.isAssistantHomeUrl("ftp://www.chapel.example/"));
    }

    @Test
    public void shareTextHasTitleShortDescriptionAndLink() {
        // Per these asserts, a leading ▶ is dropped from the title, the description is trimmed and
        // left out when it equals the title, 130 characters are cut to 120 plus an ellipsis, a
        // null or empty link adds nothing, and a title that is only ▶ falls back to the site name.
        assertEquals("安息\n" + PAGE, WebActivity.shareBody("▶ 安息", "安息", PAGE));
        assertEquals("示例网站\n" + "长".repeat(120) + "…", WebActivity.shareBody("▶", "长".repeat(130), null));
        assertEquals("安息\n短", WebActivity.shareBody("安息", " 短 ", ""));
    }

    @Test
    public void ruiContentIsAVersePageOnTheCdnOverPlainHttps() {
        String rui = "https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/";
        // Chapter paths, verse paths and a verse.html query all count, while the bare prefix does
        // not, and an explicit :443 port or the http scheme rejects even the same location.
        assertTrue(WebActivity.isRuiContent(rui + "gen/1.html"));
        assertTrue(WebActivity.isRuiContent(rui + "gen/1/3.html"));
        assertTrue(WebActivity.isRuiContent(rui + "verse.html?book=gen&c=1&v=1"));
        assertFalse(WebActivity.isRuiContent(rui));
        assertFalse(WebActivity.isRuiContent(rui.replace(".cn/", ".cn:443/") + "gen/1.html"));
        assertFalse(WebActivity.isRuiContent(rui.replace("https", "http") + "gen/1.html"));
        assertFalse(WebActivity.isRuiContent(null));
    }
}
