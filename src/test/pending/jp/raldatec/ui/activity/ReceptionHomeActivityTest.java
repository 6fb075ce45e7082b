package jp.raldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.R;
import jp.raldatec.management.AsyncTaskUtils;
import jp.renvenor.CloudStub;

/**
 * The reception kiosk started by intent: the top menu, the extension menu, and the department
 * list from the directory synced from the cloud stub.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceptionHomeActivityTest {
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

    private static List<String> menuTitles(ReceptionHomeActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int id : new int[]{R.id.menuView1, R.id.menuView2, R.id.menuView3, R.id.menuView4}) {
            View v = activity.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                titles.add(String.valueOf(((TextView) v.findViewById(R.id.tvTitle)).getText()));
            }
        }
        return titles;
    }

    private static void names(View view, List<String> out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view.getId() == R.id.tvName && ((TextView) view).length() > 0) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
    }

    @Test
    public void menusLeadToDepartmentList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
        ReceptionHomeActivity activity = Robolectric.buildActivity(ReceptionHomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("General reception", "Deliveries", "Extension"), menuTitles(activity));

        activity.findViewById(R.id.menuView3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Call a person", "Search by name", "Department"), menuTitles(activity));

        activity.findViewById(R.id.menuView3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        names(activity.findViewById(R.id.tlTargetTbl), shown);
        assertEquals(Arrays.asList("Sales", "General Affairs"), shown);
    }
}
