/*
 * Opens the Laevatein chooser for JPEG, PNG and GIF images and hands its result straight back to
 * the caller. The user picks between one image and a maximum that the caller gives. The caller's
 * request code string travels back in the result under EXTRA_REQUEST_CODE, so the caller can tell
 * which of its requests the pick answers. This activity shows no screen of its own.
 */
package jp.raldatec.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.laevatein.Laevatein;
import com.laevatein.MimeType;
import com.laevatein.internal.entity.ErrorViewResources;

import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;

public class MultiImagePickerActivity extends BaseActivity {
    /* Request codes */
    private static final int REQUEST_SELECT_IMAGES = 1;
    private static final int REQUEST_SHOW_PREVIEW = 2;

    /* Extras */
    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_REQUEST_CODE = "requestCode";

    /**
     * Caller-supplied tag read from the launch extras and copied into the result intent; it stays
     * null when the activity was started without extras.
     */
    private String mRequestCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        int maxCount = 1;
        if (extras != null) {
            // 最大数の取得
            maxCount = extras.getInt(EXTRA_MAX_COUNT);
            // A missing extra reads as 0, so a missing, zero or negative count falls back to one
            // image; for example, -3 becomes 1.
            if (maxCount <= 0) {
                maxCount = 1;
            }
            mRequestCode = extras.getString(EXTRA_REQUEST_CODE);
        }

        // On re-creation the chooser was already started and its result still comes back to this
        // activity, so it is not opened twice; the extras above are still read again, so
        // mRequestCode is restored.
        if (savedInstanceState != null) {
            return;
        }
        Laevatein.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                .count(1, maxCount)
                .bindEachImageWith(R.layout.cell_multi_image_picker,
                        R.id.ivImage, R.id.cbSelect, 4)
                .countOver(ErrorViewResources.ViewType.SNACKBAR, R.string.reception_msg_max_selection_count)
                .enableSelectedView(true)
                .openDrawer(false)
                .forResult(REQUEST_SELECT_IMAGES);
    }

    /**
     * 選択結果に要求コードを付けて呼び出し元へ返す
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_SELECT_IMAGES:
                // A cancel or any other non-OK result finishes without calling setResult, so the
                // caller sees the default canceled result.
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    break;
                }
                data.putExtra(MultiImagePickerActivity.EXTRA_REQUEST_CODE, mRequestCode);
                setResult(resultCode, data);
                finish();
                break;
        }
    }
}
