package jp.alrinor.callhistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.alrinor.AlriNor;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * The History tab of AlriNor (opened by the call-log type, as the home's TELHISTORY does) splits
 * MotProvider's call log over its four pages: incoming, outgoing, missed (missed, rejected,
 * blocked) and all.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTabsTest {

    private static void addCall(AlriNor a, String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, 75);
        a.getContentResolver().insert(MotProvider.CONTENT_URI_IPCALL_LOG, v);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsShowTheirCallTypes() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        Intent intent = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/calls");
        ActivityController<AlriNor> c = Robolectric.buildActivity(AlriNor.class, intent).setup();
        AlriNor a = c.get();
        long now = System.currentTimeMillis();
        addCall(a, "0311110001", CallLog.Calls.INCOMING_TYPE, now - 4000);
        addCall(a, "0311110002", CallLog.Calls.OUTGOING_TYPE, now - 3000);
        addCall(a, "0311110003", CallLog.Calls.MISSED_TYPE, now - 2000);
        addCall(a, "0311110004", CallLog.Calls.REJECTED_TYPE, now - 1000);
        c.pause().stop().restart().start().resume();
        settle();

        ViewGroup tabs = a.findViewById(jp.dranorel.R.id.toggleMenu);
        TextView title = a.findViewById(jp.dranorel.R.id.content).findViewById(com.amalgam.R.id.title);
        String[] expected = {"(1)", "(1)", "(2)", "(4)"};
        int page = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (!(tab instanceof android.widget.ToggleButton)) continue;
            tab.setEnabled(true);
            ((android.widget.ToggleButton) tab).setChecked(true);
            settle();
            assertEquals(title.getText().toString(), true, title.getText().toString().endsWith(expected[page]));
            page++;
        }
        assertEquals(4, page);
    }
}
