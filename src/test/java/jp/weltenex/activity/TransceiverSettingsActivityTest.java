package jp.weltenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.dranorel.preference.MotSettings;
import jp.weltenex.TransceiverUtils;
import jp.weltenex.TransceiverUtils.UnmuteActionMode;
import jp.weltenex.fragment.IntercomOptionSettingsFragment;
import jp.weltenex.fragment.SettingsMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class TransceiverSettingsActivityTest {

    /**
     * The talk button works as hold-to-talk until the intercom option switches it to tap-to-switch;
     * a stored mode that is no mode falls back to hold.
     */
    @Test
    public void intercomOptionSwitchesPttMode() {
        TransceiverSettingsActivity activity = Robolectric.buildActivity(TransceiverSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(UnmuteActionMode.HOLD, TransceiverUtils.getUnmuteActionMode());

        find(activity, SettingsMenuFragment.class).findPreference("intercomCallSettings").performClick();
        ShadowLooper.idleMainLooper();
        ListPreference mode = find(activity, IntercomOptionSettingsFragment.class).findPreference("transceiver_unmuteActionMode");
        assertTrue(mode.callChangeListener("1"));
        mode.setValue("1");
        assertEquals(UnmuteActionMode.TOGGLE, TransceiverUtils.getUnmuteActionMode());
        assertEquals("Tap to switch", MotSettings.Phone.Transceiver.getUnmuteActionModeName());

        MotSettings.getSharedPreferences().edit().putString("transceiver_unmuteActionMode", "7").commit();
        assertEquals(UnmuteActionMode.HOLD, TransceiverUtils.getUnmuteActionMode());
    }

    private static <T extends PreferenceFragmentCompat> T find(TransceiverSettingsActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
