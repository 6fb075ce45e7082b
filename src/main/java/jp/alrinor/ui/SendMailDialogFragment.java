/*
 * Shows a list of addresses taken from the "items" argument and opens a mail composer for the one
 * tapped. The click callback is installed just before the parent class builds the dialog.
 */
package jp.alrinor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.dranorel.DranoRelApp;

public class SendMailDialogFragment extends AlertDialogFragment {
    public static class Builder extends AlertDialogFragment.Builder {
        @Override
        public DialogFragment create() {
            SendMailDialogFragment fragment = new SendMailDialogFragment();
            setParameters(fragment);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = getArguments().getStringArray("items");

        mCallbacks = new Callbacks() {
            @Override
            public void onDialogClicked(String className, Bundle args, int which, boolean isChecked) {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                    return;
                // which is the tapped item's index. The negative button and any other out-of-range
                // value start nothing.
                if (which >= 0 && which < items.length) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + items[which]));
                    // The composer opens only if some app handles mailto, so no activity start
                    // fails for lack of a receiver.
                    if (DranoRelApp.existsIntentReceiver(intent))
                        startActivity(intent);
                }
            }

            @Override
            public void onDialogCancelled(String className, Bundle args) {
            }
        };
        return super.onCreateDialog(savedInstanceState);
    }
}
