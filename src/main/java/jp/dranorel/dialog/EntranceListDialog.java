/*
 * Builds a pick list of the configured entrances, those with an extension, and on a tap opens the
 * unlock confirmation for the picked entrance as a behind call.
 */
package jp.dranorel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.smartentrance.EntranceData;

/**
 * Lists the entrances set up in the entrance-unlock settings (slots with an extension) for the
 * in-call screens; a tap asks to unlock that entrance (EntranceUnlockDialog, as a behind call so the
 * running call stays).
 */
public class EntranceListDialog extends DialogFragment {

    public static EntranceListDialog newInstance() {
        return new EntranceListDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<EntranceData> entrances = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Slots run from 1 to MAX_DOOR_COUNT inclusive; a slot with no data or an empty extension
        // is skipped from both lists, so entrances and names stay index for index.
        for (int i = 1; i <= MotSettings.EntranceUnlock.MAX_DOOR_COUNT; i++) {
            EntranceData data = MotSettings.EntranceUnlock.getEntranceData(i);
            if (data != null && !TextUtils.isEmpty(data.getExtNum())) {
                entrances.add(data);
                names.add(data.getName());
            }
        }
        // With no configured entrance the list is empty and only Cancel remains.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.smartentrance_dlg_ttl_unlock)
                .setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, and the parallel lists turn it into the
                        // matching entrance; the confirmation is shown in the parent fragment
                        // manager, where its own show() drops a second copy.
                        EntranceUnlockDialog.newInstance(entrances.get(which), true).show(getParentFragmentManager());
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null)
                .create();
    }
}
