/*
 * Robolectric tests that the reception home screen arms an alarm for the standby screen and that
 * the screen saver shows picked images in turn or plays a stored video. The first test takes the
 * standby intent from the scheduled alarm's pending intent and opens the screen with it. The
 * second picks two generated PNGs through the settings screen's picker result, then opens the
 * saver intent and advances the main looper clock to watch the image change. All activities share
 * one main looper, so each is driven down to destroy before its test ends.
 */
package jp.raldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import jp.dranorel.preference.PreferenceHomeActivity;
import jp.dranorel.sipua.R;
import jp.raldatec.preference.PreferenceUtils;

/** The back-to-top timer of the reception kiosk brings up the standby screen. */
@RunWith(RobolectricTestRunner.class)
public class StandbyScreenTest {

    /**
     * Runs before every test, so preferences one test sets, such as the saver mode and images, are
     * not seen through a cache by the next.
     */
    @Before
    public void forgetCachedPreferences() throws Exception {
        jp.dranorel.sipua.EngineTestSupport.forgetCachedPreferences();
    }

    @Test
    public void backToTopTimerOpensStandbyScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceptionHomeActivity.class);
        // setup() drives the activity through create, start and resume; idling then runs what
        // those steps posted, including the alarm scheduling.
        ActivityController<ReceptionHomeActivity> home = Robolectric.buildActivity(ReceptionHomeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // the start's daily log rotation is armed too
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Several alarms can be pending, so the loop keeps the last one whose saved intent targets
        // a class ending in StandbyScreenActivity.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("StandbyScreenActivity")) alarm = a;
        }
        assertNotNull(alarm);
        Intent standby = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StandbyScreenActivity.class.getName(), standby.getComponent().getClassName());
        // The trigger time must lie ahead of the wall clock and within the back-to-top delay, read
        // as seconds: a 60 s delay allows at most 60000 ms.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 0 && delay <= PreferenceUtils.getBackToTopDelay() * 1000L);

        // The screen is built from the exact intent the alarm would fire, so its extras are what
        // the real trigger would deliver.
        ActivityController<StandbyScreenActivity> screen = Robolectric.buildActivity(StandbyScreenActivity.class, standby).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tcClock).getVisibility());

        // Closed again: their clocks would keep running on the shared main looper.
        screen.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    /**
     * Writes an 8x8 bitmap filled with one colour as a PNG in the app's files directory and
     * returns its absolute path; PNG is lossless, so the quality argument has no effect.
     */
    private static String png(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** The screen saver shows the images picked in the settings in turn, or plays the stored video. */
    @Test
    public void screenSaverCyclesImagesOrPlaysVideo() throws Exception {
        // The screen saver only runs while the device has a screen-off timeout.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // Image mode is chosen before the settings open, so the saver later reads it.
        PreferenceUtils.setScreenSaverMode(PreferenceUtils.ScreenSaverMode.IMAGES);
        // The images are picked in the reception settings (the system photo picker) and stored as copies.
        ActivityController<PreferenceHomeActivity> settings = Robolectric.buildActivity(PreferenceHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceHomeActivity.class)).setup();
        // the reception package type's settings menu (this build's type shows none)
        settings.get().changeFragment(jp.raldatec.preference.ReceptionPreferenceMenuFragment.newInstance(), true);
        // Idling commits the fragment change, so findFragmentById can find the menu fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.contentFragmentField))
                .findPreference("prefs_screenSaver_images").performClick();
        // The click starts the picker for a result; the test takes that request and answers it
        // itself.
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        // Both files go in one ClipData, the shape a multi-item pick returns: the first via
        // newRawUri, the second added as a further item.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(new File(png("saver1.png", Color.RED))));
        picked.addItem(new ClipData.Item(Uri.fromFile(new File(png("saver2.png", Color.BLUE)))));
        Intent result = new Intent();
        result.setClipData(picked);
        // The result is delivered as RESULT_OK and the looper idled, so the activity's result
        // handling runs before the count is checked.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PreferenceUtils.getScreenSaverImages().size());
        settings.pause().stop().destroy();

        // getScreenSaverIntent is what opens the saver here, unlike the alarm intent of the other
        // test.
        ActivityController<StandbyScreenActivity> saver = Robolectric.buildActivity(StandbyScreenActivity.class,
                StandbyScreenActivity.getScreenSaverIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View image = saver.get().findViewById(R.id.ivFullScreenImg);
        // The image is drawn as the view's foreground, so the current drawable is compared by
        // identity.
        Drawable first = image.getForeground();
        assertNotNull(first);
        // Advances the main looper clock by the change delay, read as seconds, so the scheduled
        // swap runs and a different drawable object is in place.
        ShadowLooper.idleMainLooper(PreferenceUtils.getScreenSaverChangeImgDelay(), TimeUnit.SECONDS);
        assertNotSame(first, image.getForeground());
        saver.pause().stop().destroy();

        // An empty file is enough: the video view's shadow only records the path it was given.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saver.mp4");
        new FileOutputStream(video).close();
        PreferenceUtils.setScreenSaverVideo(video.getAbsolutePath());
        PreferenceUtils.setScreenSaverMode(PreferenceUtils.ScreenSaverMode.VIDEO);
        // No idle is needed here; the checks read visibility and the path set during setup.
        saver = Robolectric.buildActivity(StandbyScreenActivity.class, StandbyScreenActivity.getScreenSaverIntent()).setup();
        android.widget.VideoView player = saver.get().findViewById(R.id.vvFullScreenVideo);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, saver.get().findViewById(R.id.ivFullScreenImg).getVisibility());
        assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
        saver.pause().stop().destroy();
    }
}
