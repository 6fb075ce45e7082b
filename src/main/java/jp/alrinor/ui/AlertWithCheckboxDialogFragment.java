/*
 * Alert dialog that adds one checkbox and keeps its state in the PARAMS bundle under IS_CHECKED,
 * so Callbacks receive the current state with every click or cancel.
 */
package jp.alrinor.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

/**
 *  チェックボックス付きダイアログ
 */
public class AlertWithCheckboxDialogFragment extends AlertDialogFragment {
    private static final String CHECKBOX_MSG = "checkbox_msg";
    public static final String IS_CHECKED = "checkbox_value";
    public static final int CHECKBOX = -10;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        CheckBox checkBox = new CheckBox(getActivity());

        if (arguments.containsKey(CHECKBOX_MSG)) {
            checkBox.setText(arguments.getString(CHECKBOX_MSG));
        }

        if (arguments.containsKey(IS_CHECKED)) {
            checkBox.setChecked(arguments.getBoolean(IS_CHECKED));
        } else {
            // When no initial state was given, PARAMS is created if it is missing and seeded with
            // false, so receivers always find an IS_CHECKED value.
            Bundle paramBundle = getArguments().getBundle(PARAMS) != null  ? getArguments().getBundle(PARAMS) :new Bundle();
            paramBundle.putBoolean(IS_CHECKED,false);
            getArguments().putBundle(PARAMS,paramBundle);
        }

        // Each toggle writes the new state back into PARAMS; the parent's listeners read PARAMS at
        // click time and so see the latest value.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Bundle bundle = getArguments().getBundle(PARAMS);
                bundle.putBoolean(IS_CHECKED, buttonView.isChecked());
                getArguments().putBundle(PARAMS, bundle);
            }
        });

        // The checkbox has to be on the builder before super.onCreateDialog calls create(); a
        // LAYOUT_ID argument would replace it there.
        builder.setView(checkBox);
        return super.onCreateDialog(savedInstanceState);
    }

    public static class Builder extends AlertDialogFragment.Builder {

        private String checkbox_msg = null;

        /**
         * Returns nothing, so it cannot be chained with the other setters.
         */
        public void setCheckboxMessage(String message) {
            checkbox_msg = message;
        }

        @Override
        public DialogFragment create() {
            AlertWithCheckboxDialogFragment fragment = new AlertWithCheckboxDialogFragment();
            // setParameters writes the shared arguments first, then the checkbox label is added to
            // that same bundle.
            setParameters(fragment);
            if (checkbox_msg != null) {
                Bundle bundle = fragment.getArguments();
                bundle.putString(CHECKBOX_MSG, checkbox_msg);
                fragment.setArguments(bundle);
            }
            return fragment;
        }
    }
}
