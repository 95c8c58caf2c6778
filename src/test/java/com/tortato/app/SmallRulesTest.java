/*
 * Feeds sample keys, offsets and engine lists to the static helpers and pins their results; saved
 * scroll positions go through the app's real storage under Robolectric, so saving and reading back
 * are checked together.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ReadPositions and TtsEngines. */
@RunWith(RobolectricTestRunner.class)
public class SmallRulesTest extends AppTest {

    @Test
    public void readPositionKindsAndKeys() {
        // Kinds: "offline" for offline keys after trimming, "rui" for reading pages on the CDN,
        // "works" for book directories on either site host, and "page" for anything else,
        // including other hosts and null.
        assertEquals("offline", ReadPositions.kindOf(" offline:works/ac.json#2"));
        assertEquals("rui", ReadPositions.kindOf("https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/gen/1.html"));
        assertEquals("works", ReadPositions.kindOf("https://m.chapel.example/tiantangdeaomi/aritcle101.html"));
        assertEquals("works", ReadPositions.kindOf("https://www.chapel.example/swedenborg/aritcle341.html"));
        assertEquals("page", ReadPositions.kindOf("https://m.chapel.example/sermons/aritcle201.html"));
        assertEquals("page", ReadPositions.kindOf("https://other.example/tiantangdeaomi/"));
        assertEquals("page", ReadPositions.kindOf(null));

        // normalize trims, drops nclive and the fragment from web URLs, keeps the "#section" of
        // offline keys, and turns null into "".
        assertEquals("https://m.chapel.example/a.html?x=1", ReadPositions.normalize(" https://m.chapel.example/a.html?x=1&nclive=1#p3 "));
        assertEquals("offline:works/ac.json#2", ReadPositions.normalize("offline:works/ac.json#2"));
        assertEquals("", ReadPositions.normalize(null));

        // Positions are stored under the normalised key, so the #p1 and ?nclive=1 forms share one
        // entry.
        ReadPositions.saveScroll(app(), "https://m.chapel.example/a.html#p1", 700);
        assertEquals(700, ReadPositions.getScroll(app(), "https://m.chapel.example/a.html?nclive=1"));
        // A null key stores nothing and reads back as 0.
        ReadPositions.saveScroll(app(), null, 500);
        assertEquals(0, ReadPositions.getScroll(app(), null));
        ReadPositions.clearScroll(app(), "https://m.chapel.example/a.html");
        assertEquals(0, ReadPositions.getScroll(app(), "https://m.chapel.example/a.html"));
    }

    @Test
    public void promptOnlyForAPositionFarEnoughDownAndNotYetReached() {
        // A prompt needs a saved position of at least 400 that is more than 400 below the current
        // one: 1000 prompts at 599 (gap 401) but not at 600 (gap 400).
        assertFalse(ReadPositions.shouldPrompt(399, 0));
        assertTrue(ReadPositions.shouldPrompt(400, -1));
        assertTrue(ReadPositions.shouldPrompt(1000, 599));
        assertFalse(ReadPositions.shouldPrompt(1000, 600));
        assertFalse(ReadPositions.shouldPrompt(1000, 1200));
    }

    @Test
    public void enginePreferenceSavedThenDefaultThenAnyChinese() {
        // The two flags say whether the engine speaks Chinese and whether it is the system
        // default, as the results below show; b has a blank label.
        TtsEngines.Candidate a = new TtsEngines.Candidate("a", "甲", true, false);
        TtsEngines.Candidate b = new TtsEngines.Candidate("b", " ", true, true);
        TtsEngines.Candidate c = new TtsEngines.Candidate("c", "丙", false, false);
        List<TtsEngines.Candidate> all = Arrays.asList(c, a, b);
        // A saved engine wins if it speaks Chinese; a saved engine without Chinese falls back to
        // the default one, with no default the first Chinese engine is taken, and with no Chinese
        // engine the result is null.
        assertEquals("a", TtsEngines.pickPreferred(all, "a").packageName);
        assertEquals("b", TtsEngines.pickPreferred(all, "c").packageName);
        assertEquals("a", TtsEngines.pickPreferred(Arrays.asList(c, a), null).packageName);
        assertNull(TtsEngines.pickPreferred(Arrays.asList(c), "c"));
        // Filtering keeps the input order, and null gives an empty list.
        assertEquals(Arrays.asList(a, b), TtsEngines.chineseOnly(all));
        assertTrue(TtsEngines.chineseOnly(null).isEmpty());
        assertFalse(TtsEngines.anyChinese(Arrays.asList(c)));
        // A blank label is shown as the generic system engine name; no engine gives the
        // missing-Chinese message.
        assertTrue(TtsEngines.readyMessage(b).contains("系统语音引擎"));
        assertEquals(TtsEngines.missingChineseMessage(), TtsEngines.readyMessage(null));
    }
}
