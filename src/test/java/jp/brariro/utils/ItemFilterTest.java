package jp.brariro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemFilterTest {

    /**
     * Half-width katakana widen with their voiced and semi-voiced marks folded in; half-width
     * letters and digits widen one to one; everything else stays.
     */
    @Test
    public void halfWidthToFullWidth() {
        assertEquals("ガパヴ・アン", ItemFilter.hankakuKatakanaToZenkakuKatakana("ｶﾞﾊﾟｳﾞ･ｱﾝ"));
        assertEquals("ｎｏ．Ｚ", ItemFilter.hankakuAlphabetToZenkakuAlphabet("no．Z"));
        assertEquals("０９-", ItemFilter.hankakuNumberToZenkakuNumber("09-"));
    }
}
