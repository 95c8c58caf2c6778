/*
 * Tests the checks ShareImage applies before a card image is shared: which source URLs are
 * accepted, decoding a base64 data URL only when it declares an image and its bytes really decode
 * as one, a length limit on the data URL, and turning a suggested name into a file name that stays
 * inside the share folder.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {

    @Test
    public void onlySiteCdnCardsAndImageDataUrlsAreAllowed() {
        // Accepted: base64 PNG data URLs, https pages on the site (leading space trimmed) and the
        // app's own CDN folder; rejected: other CDN folders, non-base64 or GIF data URLs, blob
        // URLs, plain http and hosts that only begin with the site's name.
        assertTrue(ShareImage.isAllowedSrc("data:image/png;base64,AAAA"));
        assertTrue(ShareImage.isAllowedSrc(" https://m.chapel.example/card.png"));
        assertTrue(ShareImage.isAllowedSrc("https://f.cdn.zhuolaoshi.cn/user/site00000/app/card.png"));
        assertFalse(ShareImage.isAllowedSrc("https://f.cdn.zhuolaoshi.cn/user/other/card.png"));
        assertFalse(ShareImage.isAllowedSrc("data:image/png,AAAA"));
        assertFalse(ShareImage.isAllowedSrc("data:image/gif;base64,AAAA"));
        assertFalse(ShareImage.isAllowedSrc("blob:https://m.chapel.example/1"));
        assertFalse(ShareImage.isAllowedSrc("http://m.chapel.example/card.png"));
        assertFalse(ShareImage.isAllowedSrc("https://chapel.example.evil.com/card.png"));
    }

    @Test
    public void dataUrlsAreDecodedOnlyWhenTheyHoldARealImageWithinLimits() {
        ShareImage.Payload p = ShareImage.decodeDataUrl(ShareTest.pngDataUrl());
        assertEquals("image/png", p.mime);
        assertTrue(p.filename.endsWith(".png"));
        String text = Base64.encodeToString("这不是图片，只是一段足够长的文字内容而已。".getBytes(), Base64.NO_WRAP);
        assertNull(ShareImage.decodeDataUrl("data:image/png;base64," + text));
        // A PNG signature alone is not enough; the bytes must decode to an image.
        assertNull(ShareImage.decodeDataUrl("data:image/png;base64,iVBORw0KGgo="));
        assertNull(ShareImage.decodeDataUrl("data:text/plain;base64," + text));

        // An empty string counts as over the limit; 11,184,808 base64 characters pass and
        // 11,184,900 do not.
        assertTrue(ShareImage.dataUrlExceedsPriorLimits(""));
        assertFalse(ShareImage.dataUrlExceedsPriorLimits("data:image/png;base64,AAAA"));
        assertTrue(ShareImage.dataUrlExceedsPriorLimits("data:image/png;base64," + "A".repeat(11_184_900)));
        assertFalse(ShareImage.dataUrlExceedsPriorLimits("data:image/png;base64," + "A".repeat(11_184_808)));
    }

    @Test
    public void fileNamesStayInsideTheFolder() {
        // Slashes, backslashes and colons become underscores, a run of whitespace becomes one
        // space, and the ends are trimmed.
        assertEquals("a_b_c_d e.png", ShareImage.sanitizeName(" a/b\\c:d \t e.png "));
        // A blank name falls back to a default prefix, a number and ".png".
        assertTrue(ShareImage.sanitizeName("   ").matches("晨光分享卡-\\d+\\.png"));
        // Long names are cut to 80 characters.
        assertEquals(80, ShareImage.sanitizeName("名".repeat(100)).length());
    }
}
