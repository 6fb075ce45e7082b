/*
 * Runs the call-log content provider under Robolectric and checks that it trims the table by age.
 * 601 rows go in through a ContentResolver, and the query afterwards must find only the 500
 * newest.
 */
package jp.dranorel.sipua.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotProviderTest {

    /**
     * The call log keeps at most 500 entries: once 600 are stored, the next insert drops the
     * oldest so that 500 remain, the newest ones.
     */
    @Test
    public void callLogIsTrimmedTo500Newest() {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The loop makes 601 inserts, one more than the 600 the doc names. Row i gets DATE 1000 *
        // i, so dates run from 1000 to 601000 and each is unique, which lets the surviving rows be
        // told apart by date.
        for (int i = 1; i <= 601; i++) {
            ContentValues values = new ContentValues();
            values.put(DBOpenHelper.CallLog.NUMBER, "20" + i);
            values.put(DBOpenHelper.CallLog.TYPE, 2);
            values.put(DBOpenHelper.CallLog.DATE, 1000L * i);
            values.put(DBOpenHelper.CallLog.DURATION, 0L);
            values.put(DBOpenHelper.CallLog.NEW, 1);
            resolver.insert(MotProvider.CONTENT_URI_IPCALL_LOG, values);
        }
        try (Cursor c = resolver.query(MotProvider.CONTENT_URI_IPCALL_LOG,
                new String[] {DBOpenHelper.CallLog.DATE}, null, null, null)) {
            // No sort order is passed, so the provider's default order applies. The checks expect
            // newest first: the first row is 601000 (i = 601) and the last is 102000 (i = 102), so
            // rows 1 to 101 were dropped and 601 - 101 = 500 remain.
            assertEquals(500, c.getCount());
            c.moveToFirst();
            assertEquals(601000L, c.getLong(0));
            c.moveToLast();
            assertEquals(102000L, c.getLong(0));
        }
    }
}
