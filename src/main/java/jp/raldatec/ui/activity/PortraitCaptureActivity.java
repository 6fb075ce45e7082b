/*
 * Barcode capture screen that sets the back-to-top timer each time it starts, but only on the
 * reception package type; the nested subclass reuses this for landscape.
 */
package jp.raldatec.ui.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

import jp.dranorel.PackageUtils;
import jp.raldatec.management.ReceptionAlarmUtils;

public class PortraitCaptureActivity extends CaptureActivity {

    @Override
    protected void onStart() {
        super.onStart();

        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
            ReceptionAlarmUtils.setBackToTopTimer();
        }
    }

    public static class LandscapeCaptureActivity extends PortraitCaptureActivity {}

}
