package jp.dranorel.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code reads the app theme through R.styleable.CustomTheme, mostly by bare index
 * (getString(2), getColor(322, 0) ...). These tests check that the theme that
 * GlobalParam.getThemeId() names ("Blue" + "Theme" for this package type) answers each index with
 * what its callers expect.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomThemeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Looked up by name the way GlobalParam.getThemeId() does. */
    private int themeId(String name) {
        return ctx.getResources().getIdentifier(name + "Theme", "style", ctx.getPackageName());
    }

    @Test
    public void bareIndexesHoldWhatTheCallersRead() {
        TypedArray a = ctx.obtainStyledAttributes(themeId("Blue"), R.styleable.CustomTheme);
        try {
            // dialog titles / "%s settings" use 2, the chat tab 126, the cloud screens 127
            assertEquals("DranoRel", a.getString(2));
            assertEquals("DorleRia", a.getString(126));
            assertEquals("MiveRo", a.getString(127));
            // dialog icon, read by getResourceId and getDrawable
            assertEquals(R.drawable.ct_app_icon, a.getResourceId(216, 0));
            assertEquals(a.getResourceId(216, 0),
                    a.getResourceId(R.styleable.CustomTheme_dial_icon, -1));
            // contact tab label is a string reference, its icon a drawable
            assertEquals("History", ctx.getString(a.getResourceId(137, 0)));
            assertEquals(R.drawable.ct_tab_icon_history, a.getResourceId(143, 0));
            // call history colours and text sizes
            assertEquals(0xFF, Color.alpha(a.getColor(322, 0)));
            assertNotEquals(a.getColor(322, 0), a.getColor(323, 0));
            assertTrue(a.getDimension(310, 0) > a.getDimension(309, 0));
            // park keys 382..393 and the reservation menu titles 474..486
            assertEquals(R.drawable.ct_parkkey_0, a.getResourceId(382, 0));
            assertEquals(R.drawable.ct_parkkey_pound, a.getResourceId(393, 0));
            assertEquals(R.drawable.ct_parkkey_0,
                    a.getResourceId(R.styleable.CustomTheme_parkkey_0_bg, 0));
            assertEquals("Attendance", ctx.getString(a.getResourceId(474, 0)));
            assertEquals("Unlock", ctx.getString(a.getResourceId(486, 0)));
            // settings list background and the tenant domain / STUN entry argument
            assertEquals(Color.WHITE, a.getColor(491, 0));
            assertEquals("dranorel.local", a.getString(405));
            assertEquals(3, a.getInt(R.styleable.CustomTheme_rsvchk_button_column_num, 0));
        } finally {
            a.recycle();
        }
    }

    /**
     * An attr of CustomTheme that another values file declares (with a format) before
     * attrs_customtheme.xml gets a lower id, and aapt then moves it to the front of the styleable,
     * shifting every bare index after it.
     */
    @Test
    public void everyAttrSitsAtItsPlaceInTheDeclaration() throws Exception {
        String xml = new String(Files.readAllBytes(
                Paths.get("src/main/res/values/attrs_customtheme.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<attr name=\"(\\w+)\"").matcher(xml);
        int i = 0;
        while (m.find()) {
            assertEquals("index " + i, m.group(1),
                    ctx.getResources().getResourceEntryName(R.styleable.CustomTheme[i]));
            i++;
        }
        assertEquals(R.styleable.CustomTheme.length, i);
    }

    @Test
    public void everyThemeTheCodeUsesGivesEveryCustomThemeAttr() {
        int[] themes = {themeId("Blue"), themeId("SmartMenu"), R.style.AppTheme,
                R.style.Theme_Transparent, R.style.PreferenceActivityTheme};
        for (int theme : themes) {
            assertNotEquals(0, theme);
            TypedArray a = ctx.obtainStyledAttributes(theme, R.styleable.CustomTheme);
            try {
                for (int i = 0; i < R.styleable.CustomTheme.length; i++) {
                    String name = ctx.getResources().getResourceEntryName(R.styleable.CustomTheme[i]);
                    if (!name.startsWith("customTheme_spare_")) {
                        assertTrue(ctx.getResources().getResourceEntryName(theme) + " lacks " + i
                                + " " + name, a.hasValue(i));
                    }
                }
            } finally {
                a.recycle();
            }
        }
    }
}
