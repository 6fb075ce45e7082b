package jp.dranorel.management;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DLCenterUtilsTest {

    /**
     * The log upload's access key "k": the letters KEYCHARS, each followed by one digit of
     * 30000000 - today (yyyymmdd), the digits read from the last one back.
     */
    @Test
    public void accessKeyEncodesTodaysDate() {
        Map<String, String> options = DLCenterUtils.getOptions();
        String key = options.get("k");
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);

        assertEquals(15, key.length());
        StringBuilder letters = new StringBuilder();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            (i % 2 == 0 ? letters : digits).append(key.charAt(i));
        }
        assertEquals("KEYCHARS", letters.toString());
        assertEquals(30000000 - today, Integer.parseInt(digits.reverse().toString()));
        assertEquals(android.os.Build.VERSION.RELEASE.replace('.', '_'), options.get("o"));
    }
}
