/*
 * Follows the home's QR code menu item through to the drawn code. Each test starts from cleared
 * settings with debug logging and the DorleRia tab off. This test sets a manual QR text and
 * enables the QRCODE tab, then builds the home, clicks the bottom-menu item tagged QRCODE and
 * builds the ShowFragmentActivity that the click asked for. The image in that activity is decoded
 * with ZXing and must give back the configured text exactly. The home controller is kept in a
 * field so tearDown can destroy it and halt the engine even when an assertion fails.
 */
package jp.dranorel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.dranorel.activity.ShowFragmentActivity;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.LaunchApp;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.DranoRel;

@RunWith(RobolectricTestRunner.class)
public class ShowQRFragmentTest {
    /**
     * Null until a test builds the home; tearDown checks for that.
     */
    private ActivityController<DranoRel> mHome;

    @Before
    public void setUp() throws Exception {
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        MotSettings.getSharedPreferences().edit().clear()
                .putBoolean("outputDebugLog", false)
                .putBoolean("showDorleRiaTab", false)
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        EngineTestSupport.haltEngine();
    }

    /**
     * The home's QRCODE item opens ShowFragmentActivity, whose ShowQRFragment draws the QR code
     * of the manually configured text.
     */
    @Test
    public void qrcodeItemShowsQrOfConfiguredData() throws Exception {
        MotSettings.QRCode.setType(MotSettings.QRCode.Type.MANUAL);
        MotSettings.QRCode.setTargetString("https://example.test/staff/42");
        MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.QRCODE, true);
        mHome = Robolectric.buildActivity(DranoRel.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BottomMenu menu = (BottomMenu) mHome.get().findViewById(R.id.bottom_menu);
        // The home's own start may queue activities, so they are cleared; the QR item's click is
        // then the next one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        View qrItem = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Items are matched by their tag; if more than one child carried the QRCODE tag, the
            // last one would win.
            if (menu.getChildAt(i).getTag() == FunctionMenu.QRCODE) qrItem = menu.getChildAt(i);
        }
        assertNotNull(qrItem);
        qrItem.performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowFragmentActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ShowFragmentActivity> show =
                Robolectric.buildActivity(ShowFragmentActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShowFragmentActivity activity = show.get();
        TextView title = activity.findViewById(R.id.tvTitle);
        assertEquals(activity.getString(R.string.bottom_menu_qrcode_title), title.getText().toString());

        ImageView image = activity.findViewById(R.id.ivQRCode);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bitmap's ARGB pixels are turned into luminance and binarized so that ZXing's QR
        // reader can decode them.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals("https://example.test/staff/42", decoded);
        // The viewer activity is torn down here; tearDown handles only the home.
        show.pause().stop().destroy();
    }
}
