/*
 * Offers, in a dialog, to open the announcement page in WebviewActivity. show() skips a duplicate
 * or a state-saved manager and clears the CheckAnnounceManager flag before adding the fragment.
 * The positive button calls the static showAnnouncePage, which works without the dialog too: it
 * records the viewing time, broadcasts that the announcement was checked, then starts the web view
 * from the application context.
 */
package jp.dranorel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.management.CheckAnnounceManager;
import jp.dranorel.preference.MotSettings;

/**
 * Tells that a new announcement was found (CheckAnnounceManager) and offers to open the
 * announcement page. It is shown at most once per run.
 */
public class ShowNewAnnounceDialog extends DialogFragment {
    private static final String TAG = "ShowNewAnnounceDialog";

    public static ShowNewAnnounceDialog newInstance() {
        return new ShowNewAnnounceDialog();
    }

    public void show(FragmentManager manager) {
        // A fragment already under this tag means the dialog is up. After state is saved,
        // committing the fragment would throw, so nothing is shown.
        if (manager.findFragmentByTag(TAG) != null || manager.isStateSaved()) {
            return;
        }
        // 次回以降は表示しない
        CheckAnnounceManager.setShowNewAnnounceDialog(false);
        // The flag is cleared only after both guards pass, so a skipped attempt leaves the dialog
        // available for a later show().
        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_ttl_new_announce)
                .setMessage(R.string.dlg_msg_new_announce)
                .setPositiveButton(R.string.dlg_btn_show_announce, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAnnouncePage();
                    }
                })
                .setNegativeButton(R.string.cmd_close, null)
                .create();
    }

    /** お知らせページを開き、閲覧時間を記録してNewマークを消す */
    public static void showAnnouncePage() {
        Context context = DranoRelApp.getInstance();
        // The time is stored and the broadcast sent before the activity starts, so a failure to
        // start it still counts the announcement as seen.
        MotSettings.AnnounceInfo.setCheckAnnouncePageTime(System.currentTimeMillis());
        LocalBroadcastReceiver.sendNewAnnounceCheckedIntent(false);

        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(WebviewActivity.EXTRA_URL, MotSettings.AnnounceInfo.getAnnouncePageUrl());
        intent.putExtra(WebviewActivity.EXTRA_TITLE, context.getString(R.string.dlg_ttl_new_announce));
        // Needed because the application context is not an Activity, and starting an activity from
        // it requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
