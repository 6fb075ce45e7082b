/*
 * Confirms and sends an entrance unlock: newInstance packs the entrance into fragment arguments,
 * show() guards against duplicates, and the OK button hands the extension, call mode and host
 * listener to the static unlock(), which gets the account asynchronously and dials prefix plus
 * extension either as a behind call or as a direct call on that account's index. Only a dial
 * reported as successful reaches the listener; every failure ends in a toast.
 */
package jp.dranorel.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.smartentrance.EntranceData;

/**
 * Asks whether to unlock one entrance and, when confirmed, dials the entrance's unlock code
 * (MotSettings.EntranceUnlock prefix + the entrance's extension) from the account that the
 * entrance-unlock settings choose. With behindCall the code goes out as a behind call, which keeps
 * a running call and shows no call screen; otherwise it is an ordinary outgoing call placed directly
 * on that account (MotCallDialog's direct call), which the call screen ends by itself (an
 * entrance-unlock number). The host (parent fragment or activity) hears of a sent unlock through
 * OnEntranceUnlockListener.
 */
public class EntranceUnlockDialog extends DialogFragment {
    private static final String TAG = "EntranceUnlockDialog";
    private static final String ARG_NAME = "name";
    private static final String ARG_EXTNUM = "extNum";
    private static final String ARG_BEHIND_CALL = "behindCall";

    public interface OnEntranceUnlockListener {
        void onEntranceUnlocked();
    }

    /**
     * Only name, extension and call mode are kept, in the arguments Bundle, so a recreated dialog
     * still has them without holding the EntranceData.
     */
    public static EntranceUnlockDialog newInstance(EntranceData data, boolean behindCall) {
        EntranceUnlockDialog dialog = new EntranceUnlockDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, data.getName());
        args.putString(ARG_EXTNUM, data.getExtNum());
        args.putBoolean(ARG_BEHIND_CALL, behindCall);
        dialog.setArguments(args);
        return dialog;
    }

    public void show(FragmentManager manager) {
        // A dialog with the same tag already in the manager, or a manager whose state is saved
        // (where committing the show would throw), makes this a no-op.
        if (manager.findFragmentByTag(TAG) != null || manager.isStateSaved()) {
            return;
        }
        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String name = getArguments().getString(ARG_NAME);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.smartentrance_dlg_ttl_unlock)
                .setMessage(getString(R.string.smartentrance_dlg_msg_unlock, name))
                .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is looked up at the click, not when the dialog is created,
                        // so the parent fragment or activity present at that moment gets the
                        // result.
                        unlock(getActivity(), getArguments().getString(ARG_EXTNUM),
                                getArguments().getBoolean(ARG_BEHIND_CALL), findListener());
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null)
                .create();
    }

    private OnEntranceUnlockListener findListener() {
        // A parent fragment that listens wins over the activity; with neither, null is returned
        // and a successful unlock goes unreported.
        if (getParentFragment() instanceof OnEntranceUnlockListener) {
            return (OnEntranceUnlockListener) getParentFragment();
        }
        if (getActivity() instanceof OnEntranceUnlockListener) {
            return (OnEntranceUnlockListener) getActivity();
        }
        return null;
    }

    private static void unlock(final Activity activity, String extNum, final boolean behindCall,
                               final OnEntranceUnlockListener listener) {
        // For example a prefix of "9" and extension "201" dial "9201".
        final String number = MotSettings.EntranceUnlock.getPrefix() + extNum;
        MotSettings.EntranceUnlock.execFromUnlockUa(activity, new ResultListener<UserAgent>() {
            @Override
            public void onResultsSucceded(UserAgent ua) {
                // A null agent stops here with the no-account toast and no call.
                if (ua == null) {
                    DranoRelApp.showCustomToast(R.string.noaccount, Toast.LENGTH_LONG);
                    return;
                }
                if (behindCall) {
                    CallUtils.behindCallAsync(number, ua, new ResultListener<Boolean>() {
                        @Override
                        public void onResultsSucceded(Boolean success) {
                            // Only Boolean.TRUE counts; false or a null result is reported as a
                            // failed unlock.
                            if (Boolean.TRUE.equals(success)) {
                                notifyUnlocked(listener);
                            } else {
                                DranoRelApp.showCustomToast(R.string.smartentrance_msg_unlock_failed, Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void onResultsFail(Exception e) {
                            DranoRelApp.showCustomToast(R.string.smartentrance_msg_unlock_failed, Toast.LENGTH_LONG);
                        }
                    }, activity, true);
                } else if (CallUtils.callTo(activity, number, null, accountIndex(ua)) == 0) {
                    // callTo returning 0 is taken as success; any other value shows the failure
                    // toast.
                    notifyUnlocked(listener);
                } else {
                    DranoRelApp.showCustomToast(R.string.smartentrance_msg_unlock_failed, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                DranoRelApp.showCustomToast(R.string.smartentrance_msg_unlock_failed, Toast.LENGTH_LONG);
            }
        });
    }

    /** The engine's account index of ua (MotCallDialog's direct call takes the index). */
    private static int accountIndex(UserAgent ua) {
        // Matches by reference over the engine's LINES slots; a missing engine or an agent not
        // found gives -1, which is still passed to callTo.
        SipdroidEngine engine = Receiver.engine();
        for (int i = 0; engine != null && i < SipdroidEngine.LINES; i++) {
            if (engine.getUserAgent(i) == ua) {
                return i;
            }
        }
        return -1;
    }

    private static void notifyUnlocked(OnEntranceUnlockListener listener) {
        // Null-safe, since findListener may find no host listener.
        if (listener != null) {
            listener.onEntranceUnlocked();
        }
    }
}
