package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.alrinor.AlriNor;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.LaunchApp;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;

@RunWith(RobolectricTestRunner.class)
public class BottomMenuTest {
    private ActivityController<DranoRel> mHome;

    @Before
    public void setUp() throws Exception {
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        // No debug-log consent and no chat-tab question on the home.
        MotSettings.getSharedPreferences().edit().clear()
                .putBoolean("outputDebugLog", false)
                .putBoolean("showDorleRiaTab", false)
                .commit();
    }

    private BottomMenu startHome() {
        mHome = Robolectric.buildActivity(DranoRel.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (BottomMenu) mHome.get().findViewById(R.id.bottom_menu);
    }

    /** The home and the engine it started are gone before the next test. */
    @After
    public void tearDown() throws Exception {
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        EngineTestSupport.haltEngine();
    }

    private static View item(BottomMenu menu, FunctionMenu function) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getTag() == function) {
                return menu.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The home's bottom menu: a tap on CONTACTS opens AlriNor on its contacts tab.
     */
    @Test
    public void tapOpensItsScreen() {
        // Contacts is off by default on this package (the home's tab opens it).
        MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CONTACTS, true);
        BottomMenu menu = startHome();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        item(menu, FunctionMenu.CONTACTS).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlriNor.class.getName(), next.getComponent().getClassName());
        assertEquals("vnd.android.cursor.dir/contact", next.getType());
    }

    /**
     * A show-tab setting turned off hides that item; the others stay.
     */
    @Test
    public void hiddenShowTabSettingHidesItsItem() {
        BottomMenu menu = startHome();
        assertNotNull(item(menu, FunctionMenu.CALL_REJECT));

        MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CALL_REJECT, false);
        menu.show(FunctionMenu.PHONE);

        assertNull(item(menu, FunctionMenu.CALL_REJECT));
        assertNotNull(item(menu, FunctionMenu.PHONE));
    }
}
