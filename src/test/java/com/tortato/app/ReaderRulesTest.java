/*
 * Checks Reader's pure rules: sentence splitting that ignores punctuation inside full-width
 * brackets, cut points and chunks that keep a bracketed part whole, the stall timeout, migration
 * of the old integer rate preference, and voice labelling.
 */
package com.tortato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest extends AppTest {

    @Test
    public void sentencesSplitOutsideBracketsAndChunksKeepThemWhole() {
        // A sentence ends after 。, ！ or a newline, but not inside （）, and the end mark stays with
        // its sentence.
        assertArrayEquals(new String[] {"甲。", "乙（丙。丁）！", "戊\n", "己"},
                Reader.splitOutsideParens("甲。乙（丙。丁）！戊\n己"));
        assertEquals(5, Reader.safeCut("甲乙丙丁戊己", 5));
        // A cut at 4 would fall inside the brackets, so it moves past the closing bracket to 7.
        assertEquals(7, Reader.safeCut("甲乙（丙丁戊）己庚", 4));
        // If the bracket does not close within reach, the cut moves back to just before it (2);
        // with the bracket at index 0 there is nothing before it, so the plain limit 4 is used.
        assertEquals(2, Reader.safeCut("甲乙（" + "丙".repeat(300), 4));
        assertEquals(4, Reader.safeCut("（" + "丙".repeat(300), 4));

        assertEquals(Arrays.asList("一二三。四五六。", "七八九。"), Reader.chunk("一二三。四五六。七八九。", 8));
        // Text with no sentence end is cut hard at the limit: 25 characters with limit 10 give 10,
        // 10 and 5.
        assertEquals(Arrays.asList("甲".repeat(10), "甲".repeat(10), "甲".repeat(5)), Reader.chunk("甲".repeat(25), 10));
        assertEquals(Arrays.asList("甲乙（丙丁戊）", "己庚"), Reader.chunk("甲乙（丙丁戊）己庚", 4));
        // Text of only whitespace, including a no-break space, gives no chunks.
        assertTrue(Reader.chunk(" \u00a0\t ", 10).isEmpty());
    }

    @Test
    public void stallDelayFollowsLengthAndRateWithSlackAndCap() {
        // Pinned values: 100 characters give 59,444 ms at rate 0.9 and 55,000 ms at rate 0, and
        // 1500 characters at rate 0.5 hit the 900,000 ms cap.
        assertEquals(59_444L, Reader.stallDelayMs(100, 0.9f));
        assertEquals(55_000L, Reader.stallDelayMs(100, 0f));
        assertEquals(900_000L, Reader.stallDelayMs(1500, 0.5f));
    }

    @Test
    public void legacyRateIsMigratedOnceAndTheRateCyclesAround() {
        SharedPreferences p = app().getSharedPreferences("reader", Context.MODE_PRIVATE);
        // The old integer "rate" 0 maps to index 2 and is written once as the float "rate_value"
        // 0.7.
        p.edit().putInt("rate", 0).apply();
        Reader r = Reader.get(app());
        assertEquals(2, r.rateIndex());
        assertEquals(0.7f, p.getFloat("rate_value", 0f), 0f);
        r.cycleRate();
        r.cycleRate();
        // Cycling steps the index up and wraps from 4 back to 0.
        assertEquals(4, r.rateIndex());
        r.cycleRate();
        assertEquals(0, r.rateIndex());
        // Without "rate_value" the legacy integer is used again; 7 is out of range and gives index
        // 3.
        p.edit().remove("rate_value").putInt("rate", 7).apply();
        assertEquals(3, r.rateIndex());
    }

    @Test
    public void voicesAreLabelledByGenderWithChineseOrdinals() {
        // Names containing "female" or "male" become 女声 or 男声, numbered from the second of each
        // on; other names become 声音 numbered from one.
        List<Reader.VoiceItem> v = Reader.labelVoices(Arrays.asList(
                "cmn-female-a", "cmn-female-b", "cmn-male-a", "cmn-x", "cmn-y"));
        StringBuilder sb = new StringBuilder();
        for (Reader.VoiceItem i : v) sb.append(i.label).append(' ');
        assertEquals("女声 女声二 男声 声音一 声音二 ", sb.toString());
        assertEquals("cmn-male-a", v.get(2).name);
    }
}
