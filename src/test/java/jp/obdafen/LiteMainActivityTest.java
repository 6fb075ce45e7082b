package jp.obdafen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.brariro.utils.HotelDBUtils;
import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;
import jp.obdafen.data.HotelContact;

@RunWith(RobolectricTestRunner.class)
public class LiteMainActivityTest {
    private StubServer server;

    @After
    public void stopHotelCloud() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The lite home, started by intent with a stored login, checks it against the hotel cloud and
     * refreshes the hotel directory from it; the directory's search box filters the contacts by
     * kana the cloud gives in half-width katakana, by name in any case, and the title counts what
     * is shown.
     */
    @Test
    public void directorySearch_filtersByWidenedKanaAndName() throws Exception {
        server = new StubServer("hotel", "HOTEL_PORT");
        server.takeHttps("www.tenant-cloud.example", -1);
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.ObdaFen.PREF_CLIENT_CODE, "H100")
                .putString(MotSettings.ObdaFen.PREF_LOGIN_ID, "front")
                .putString(MotSettings.ObdaFen.PREF_LOGIN_PWD, "pass1")
                .commit();
        MotSettings.ObdaFen.setLoginSuccess(true);
        StubServer.connectWifi();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiteMainActivity.class);
        LiteMainActivity activity = Robolectric.buildActivity(LiteMainActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (HotelDBUtils.getHotelContacts().size() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        activity.onMenuSelected(AppFunctionMenu.LiteMenu.CONTACTS);
        ShadowLooper.idleMainLooper();
        assertEquals("All contacts (4)", activity.getTitle().toString());

        EditText search = activity.findViewById(R.id.searchText);
        search.setText("ルームサービス");
        waitForTitle(activity, "Search results (1)");
        assertEquals("Search results (1)", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.contactList);
        assertEquals("102", lastContact(list).getTelNumber());

        search.setText("");
        waitForTitle(activity, "All contacts (4)");
        assertEquals("All contacts (4)", activity.getTitle().toString());

        search.setText("spa");
        waitForTitle(activity, "Search results (1)");
        assertEquals("203", lastContact(list).getTelNumber());
    }

    private static HotelContact lastContact(ListView list) {
        Object item = list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        return (HotelContact) item;
    }

    private static void waitForTitle(LiteMainActivity activity, String title) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!title.equals(activity.getTitle().toString()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
