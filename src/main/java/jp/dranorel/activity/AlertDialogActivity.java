/*
 * Shows an alert dialog from anywhere in the app by starting a transparent activity that hosts an
 * AlertDialogFragment. Callers fill AlertDialogActivity.Builder, and its showDialog packs the
 * texts and an awake flag into intent extras. createDialog reads them back, optionally keeps the
 * screen awake and unlocks it, then shows the fragment. A button click or a cancel releases the
 * wake lock and finishes the activity, and onDestroy releases the lock as well.
 */
package jp.dranorel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import jp.alrinor.ui.AlertDialogFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class AlertDialogActivity extends BaseFragmentActivity implements AlertDialogFragment.Callbacks {

    /**
     * Builder.showDialog writes these keys and createDialog reads them, so both sides must keep
     * the same strings.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "messge";
    public static final String EXTRA_BUTTON_POSITIVE_TEXT = "btn_positive_text";
    public static final String EXTRA_BUTTON_NEGATIVE_TEXT = "btn_negative_text";
    public static final String EXTRA_BUTTON_NEUTRAL_TEXT = "btn_neutral_text";
    public static final String EXTRA_AWAKE = "awake";
    private DialogFragment mDialog = null;
    /**
     * One builder lives for the whole activity, so a title or button text set by an earlier intent
     * stays in effect when a later intent omits that extra.
     */
    private AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
    /**
     * Held only while an awake dialog is showing; released on click, cancel or destroy.
     */
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Transparent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity receives a new intent, the dialog is rebuilt from that intent's
        // extras.
        createDialog(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is created only the first time; after a stop and restart, the existing
        // fragment is kept rather than shown twice.
        if (mDialog == null) {
            createDialog(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    protected void createDialog(Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras there is nothing to show, so the activity closes at once.
        if (bundle == null) {
            finish();
            return;
        }
        CharSequence title = bundle.getCharSequence(EXTRA_TITLE);
        CharSequence message = bundle.getCharSequence(EXTRA_MESSAGE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title.toString());
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message.toString());
        }
        CharSequence positiveText = bundle.getCharSequence(EXTRA_BUTTON_POSITIVE_TEXT);
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveText(positiveText.toString());
        }
        CharSequence negativeText = bundle.getCharSequence(EXTRA_BUTTON_NEGATIVE_TEXT);
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeText(negativeText.toString());
        }
        CharSequence neutralText = bundle.getCharSequence(EXTRA_BUTTON_NEUTRAL_TEXT);
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralText(neutralText.toString());
        }
        if (bundle.getBoolean(EXTRA_AWAKE)) {
            // The wake lock is created once and reused. It is acquired when an intent asks for it
            // and it is not already held.
            if (mWakeLock == null) {
                String wakeTag = GlobalParam.APP_NAME + ":" + "AlertDialogActivity";
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE, wakeTag);
            }
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
            // unlockScreen runs for every awake intent, even when the lock was already held.
            unlockScreen();
        }
        // A dialog still on screen is dismissed before mDialog is replaced, so only one is shown
        // at a time.
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
        }
        mDialog = builder.create();
        mDialog.show(getSupportFragmentManager(), "AlertDialog");
    }

    /**
     * Any button ends the activity, and which button was pressed is not passed back to the caller.
     */
    @Override
    public void onDialogClicked(String id, Bundle args, int which, boolean checked) {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        finish();
    }

    @Override
    public void onDialogCancelled(String id, Bundle args) {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        finish();
    }

    /**
     * Collects dialog texts for callers that have no activity. The int setters resolve string
     * resources through the application instance at the time of the call.
     */
    public static class Builder {
        private CharSequence mTitle = null;
        private CharSequence mMessage = null;
        private CharSequence mPositiveText = null;
        private CharSequence mNegativeText = null;
        private CharSequence mNeutralText = null;
        private boolean mAwakeFlg = false;
        public Builder setTitle(int stringId) {
            return setTitle(DranoRelApp.getInstance().getText(stringId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int stringId) {
            return setMessage(DranoRelApp.getInstance().getText(stringId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveText(int stringId) {
            return setPositiveText(DranoRelApp.getInstance().getText(stringId));
        }

        public Builder setPositiveText(CharSequence text) {
            mPositiveText = text;
            return this;
        }

        public Builder setNegativeText(int stringId) {
            return setNegativeText(DranoRelApp.getInstance().getText(stringId));
        }

        public Builder setNegativeText(CharSequence text) {
            mNegativeText = text;
            return this;
        }

        public Builder setNeutralText(int stringId) {
            return setNeutralText(DranoRelApp.getInstance().getText(stringId));
        }

        public Builder setNeutralText(CharSequence text) {
            mNeutralText = text;
            return this;
        }

        public Builder setAwakeFlg(boolean flg) {
            mAwakeFlg = flg;
            return this;
        }

        /**
         * Title and message are sent whenever they are non-null, button texts only when non-empty,
         * and the awake flag always. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
         * started from the application context rather than from an activity.
         */
        public void showDialog() {
            Context context = DranoRelApp.getInstance();
            Intent intent = new Intent(context, AlertDialogActivity.class);
            if (mTitle != null) {
                intent.putExtra(EXTRA_TITLE, mTitle);
            }
            if (mMessage != null) {
                intent.putExtra(EXTRA_MESSAGE, mMessage);
            }
            if (!TextUtils.isEmpty(mPositiveText)) {
                intent.putExtra(EXTRA_BUTTON_POSITIVE_TEXT, mPositiveText);
            }
            if (!TextUtils.isEmpty(mNegativeText)) {
                intent.putExtra(EXTRA_BUTTON_NEGATIVE_TEXT, mNegativeText);
            }
            if (!TextUtils.isEmpty(mNeutralText)) {
                intent.putExtra(EXTRA_BUTTON_NEUTRAL_TEXT, mNeutralText);
            }
            intent.putExtra(EXTRA_AWAKE, mAwakeFlg);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
