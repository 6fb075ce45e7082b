/*
 * Checks that resource ids fixed by number still point at the resources the code expects. Every
 * field of the SDK's R.string must resolve to a non-empty string with its own name. The raw
 * silence file must open with more than 44 bytes. The home header id must equal the number
 * onHeaderClick compares.
 */
package jp.dranorel.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ids that code fixes by number (res/values/public.xml): the given com.rennotia.blueparrottsdk.R,
 * and the header id that MotSettings.onHeaderClick compares with 2131296312.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {

    @Test
    public void fixedIdsNameTheResourcesTheirCodeMeans() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int strings = 0;
        for (Field f : com.rennotia.blueparrottsdk.R.string.class.getFields()) {
            int id = f.getInt(null);
            // Mapping the id back to its entry name catches an id that shifted onto another
            // resource.
            assertEquals(f.getName(), ctx.getResources().getResourceEntryName(id));
            assertFalse(f.getName(), ctx.getString(id).isEmpty());
            strings++;
        }
        // A count of exactly 19 also fails if a string is added or dropped.
        assertEquals(19, strings);

        int raw = com.rennotia.blueparrottsdk.R.raw.silence750msmed;
        assertEquals("silence750msmed", ctx.getResources().getResourceEntryName(raw));
        try (InputStream in = ctx.getResources().openRawResource(raw)) {
            assertTrue(in.available() > 44);
        }

        assertEquals(2131296312, R.id.pref_header_home);
    }
}
