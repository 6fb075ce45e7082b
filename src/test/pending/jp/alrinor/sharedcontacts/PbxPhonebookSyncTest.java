package jp.alrinor.sharedcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.alrinor.AlriNor;
import jp.alrinor.StubServer;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.sipua.provider.MotProvider;

/**
 * The PBX phonebook sync (what AlriNorIntentService runs for SYNC_PBX_CONTACTS) reads the PBX's
 * CSV by its phonebook type: column order and character code differ between the SAXA (EUC-JP,
 * with short and one-touch numbers) and CTI (UTF-8) types; rows without a dialable number are
 * skipped, quoted fields keep their commas; the Shared tab then lists the synced contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxPhonebookSyncTest {

    private static final String ENTRIES = "{\"type\":\"%s\",\"entries\":["
            + "{\"id\":\"1\",\"name\":\"山田 太郎\",\"phonetic\":\"ﾔﾏﾀﾞ ﾀﾛｳ\",\"phone\":\"03-1234-5678\",\"short\":\"10\",\"onetouch\":\"1\"},"
            + "{\"id\":\"2\",\"name\":\"Sales, 2F\",\"phonetic\":\"\",\"phone\":\"201\",\"short\":\"\",\"onetouch\":\"\"},"
            + "{\"id\":\"3\",\"name\":\"Nobody\",\"phonetic\":\"\",\"phone\":\"none\"}]}";

    private static SharedContactData byName(List<SharedContactData> list, String name) {
        for (SharedContactData d : list) {
            if (name.equals(d.getDisplayName())) return d;
        }
        throw new AssertionError(name + " not synced: " + list.size() + " rows");
    }

    @Test
    public void phonebookIsReadByType() throws Exception {
        Robolectric.setupContentProvider(MotProvider.class, "jp.dranorel.sipua.provider.MotProvider");
        try (StubServer pbx = new StubServer("pbxweb", "PBXWEB_PORT")) {
            pbx.post("/stub/phonebook", "application/json", String.format(ENTRIES, "saxa"));
            assertNull(PbxUtility.syncContactList(pbx.url("/cgi-bin/phonebook2.cgi?mode=3&cid=0000&uid=200&type=saxa")));
            List<SharedContactData> list = MotDBUtils.getSharedContactList((String) null, null);
            assertEquals(2, list.size());
            SharedContactData yamada = byName(list, "山田 太郎");
            assertEquals("0312345678", yamada.getPhoneNum(0));
            assertEquals("10", yamada.getShortNum(0));
            assertEquals("1", yamada.getOnetouchNum(0));
            assertEquals("201", byName(list, "Sales, 2F").getPhoneNum(0));

            pbx.post("/stub/phonebook", "application/json", String.format(ENTRIES, "cti"));
            assertNull(PbxUtility.syncContactList(pbx.url("/cgi-bin/phonebook2.cgi?mode=3&cid=0000&uid=200&type=cti")));
            list = MotDBUtils.getSharedContactList((String) null, null);
            assertEquals(2, list.size());
            yamada = byName(list, "山田 太郎");
            assertEquals("0312345678", yamada.getPhoneNum(0));
            assertNull(yamada.getShortNum(0));
        }

        // the Shared tab lists what was synced
        AlriNor a = Robolectric.buildActivity(AlriNor.class,
                new Intent(Intent.ACTION_VIEW).setType(AlriNor.TAB_ID_SHARED_CONTACTS)).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ListView list = a.findViewById(jp.dranorel.R.id.contactList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            names.add(((TextView) v.findViewById(jp.dranorel.R.id.dispName)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("山田 太郎"));
        assertTrue(names.toString(), names.contains("Sales, 2F"));
    }
}
