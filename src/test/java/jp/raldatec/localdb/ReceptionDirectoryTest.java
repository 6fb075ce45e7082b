package jp.raldatec.localdb;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dranorel.asynctask.ResultListener;
import jp.raldatec.management.AsyncTaskUtils;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.renvenor.CloudStub;

/**
 * The reception directory: departments and staff synced from the cloud stub (its
 * reception_data.json: Sales / General Affairs, 山田 太郎, 佐藤 花子, John Smith, with katakana readings), and the staff
 * searches the kiosk offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceptionDirectoryTest {
    private CloudStub mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStub();
        final boolean[] done = {false};
        AsyncTaskUtils.Contact.syncCloudContactsAsync(new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                done[0] = true;
            }

            @Override
            public void onResultsFail(Exception error) {
                done[0] = true;
            }
        }, RuntimeEnvironment.getApplication(), false);
        CloudStub.waitFor(() -> done[0]);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void syncStoresDepartmentsAndStaff() {
        List<DepartmentInfo> departments = ReceptionDBUtils.getDepartmentInfoList(0);
        assertEquals(2, departments.size());
        assertEquals("Sales", departments.get(0).getName());
        assertEquals(3, ReceptionDBUtils.getStaffInfoList().size());
        List<StaffInfo> sales = ReceptionDBUtils.getDepartmentStaffInfoList("10");
        assertEquals(1, sales.size());
        assertEquals("201", sales.get(0).getExtensionNum());
    }

    /** Initial-letter search: staff fall under the kana row of their reading's first letter. */
    @Test
    public void staffByKanaInitial() {
        int ya = ReceptionDBUtils.getKeyIndex("ヤ");
        List<StaffInfo> staff = ReceptionDBUtils.getStaffInfoListWithKeyIndex(ya);
        assertEquals(1, staff.size());
        assertEquals("201", staff.get(0).getExtensionNum());
        // Readings outside the kana rows and A-Z go to the last row (others).
        assertEquals(ReceptionDBUtils.getKeyIndex("1"), ReceptionDBUtils.getKeyIndex("@"));
        assertEquals(ReceptionDBUtils.getKeyIndex("j"), ReceptionDBUtils.getKeyIndex("s"));
    }

    @Test
    public void keywordSearchMatchesReading() {
        List<StaffInfo> staff = ReceptionDBUtils.getStaffInfoList("サトウ");
        assertEquals(1, staff.size());
        assertEquals("301", staff.get(0).getExtensionNum());
    }
}
