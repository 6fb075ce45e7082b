/*
 * Writes a Config/config.csv into the app's storage directory and then builds the dial screen. The
 * test checks that the skin keys were applied to the views. The file must exist before the
 * activity is set up, because the assertions read the look that setup produced.
 */
package jp.garlerix.bmtclova;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jp.dranorel.FileUtils;
import jp.dranorel.R;

@RunWith(RobolectricTestRunner.class)
public class SkinConfigTest {

    /**
     * The dial app's screen takes its look from Config/config.csv: a colour background, the
     * number's text size and the home button's normal/pressed/disabled backgrounds; a line without
     * a value and a colour that doesn't parse change nothing.
     */
    @Test
    public void configCsvSkinsTheDialScreen() throws Exception {
        // External storage is marked as mounted before the storage path is built and written to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(FileUtils.getStorageDirPath("/Config"));
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "config.csv"))) {
            // Each line is a key followed by its values. The colour line with "notacolor" and the
            // valueless dialpadTelnumBg line are the bad cases; the keys around them must still
            // take effect.
            w.write("dialpadBodyBg,#112233\n"
                    + "dialpadTelnumTextSize,18\n"
                    + "dialpadTelnumTextColor,notacolor\n"
                    + "dialpadHomeBtnBgImg,bmtclova_btn_home,bmtclova_btn_home_active,bmtclova_btn_close\n"
                    + "dialpadTelnumBg\n");
        }
        ClovaDialActivity activity = Robolectric.buildActivity(ClovaDialActivity.class).setup().get();

        // "#112233" has no alpha, so it is expected with full alpha, as 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) activity.findViewById(R.id.rootView).getBackground()).getColor());
        TextView telnum = activity.findViewById(R.id.tvTelnum);
        // The size is in sp: 18 × scaledDensity pixels. At a scaled density of 2 that is 36 px,
        // with a 0.01 tolerance for float rounding.
        assertEquals(18f * activity.getResources().getDisplayMetrics().scaledDensity, telnum.getTextSize(), 0.01f);

        StateListDrawable homeBg = (StateListDrawable) activity.findViewById(R.id.btnBack).getBackground();
        // An empty state set selects the disabled entry. Enabled together with pressed selects the
        // pressed one.
        int disabled = homeBg.findStateDrawableIndex(new int[0]);
        int pressed = homeBg.findStateDrawableIndex(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed});
        assertEquals(0xFF8D6E63, colorOf(homeBg, disabled));
        assertEquals(0xFF263238, colorOf(homeBg, pressed));
    }

    /**
     * Assumes each state entry is a GradientDrawable with a colour set, and returns that colour's
     * default value.
     */
    private static int colorOf(StateListDrawable d, int index) {
        return ((GradientDrawable) d.getStateDrawable(index)).getColor().getDefaultColor();
    }
}
