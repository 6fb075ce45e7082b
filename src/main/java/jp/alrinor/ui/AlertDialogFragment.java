/*
 * Shows a configurable alert dialog whose icon, title, message, buttons, item list and custom view
 * all travel as fragment arguments, so the dialog can be rebuilt from them after the fragment is
 * recreated. The nested Builder collects settings and writes only the set ones into an arguments
 * Bundle. onAttach picks the callback receiver and makes an AlertDialog.Builder, and
 * onCreateDialog later reads the arguments back into that builder. Clicks and cancellation go to
 * Callbacks with the fragment tag and the caller's PARAMS bundle, read at the moment of the event.
 * It also hands permission checks to the hosting activity and shows a toast after a denied
 * request.
 */
package jp.alrinor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.sipua.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Argument keys come in pairs: the *_ID key holds a resource id and the plain key holds a
     * string, and in both Builder and onCreateDialog the id wins when both are present.
     */
    protected static final String ICON = "icon";
    protected static final String TITLE_ID = "title_id";
    protected static final String TITLE = "title";
    protected static final String MESSAGE_ID = "message_id";
    protected static final String MESSAGE = "message";
    protected static final String POSITIVE_TEXT_ID = "positive_text_id";
    protected static final String POSITIVE_TEXT = "positive_text";
    protected static final String NEGATIVE_TEXT_ID = "negative_text_id";
    protected static final String NEGATIVE_TEXT = "negative_text";
    protected static final String NEUTRAL_TEXT_ID = "neutral_text_id";
    protected static final String NEUTRAL_TEXT = "neutral_text";
    protected static final String ITEMS_ID = "items_id";
    protected static final String ITEMS = "items";
    protected static final String SINGLE_CHECKED_ITEM = "checked_item";
    protected static final String MULTI_CHECKED_ITEMS = "multi_checked_items";
    protected static final String LAYOUT_ID = "layout_id";
    /**
     * Holds the dialog created by this instance.
     */
    private AlertDialog sDialog = null;

    /**
     * Receiver for dialog events: which is the DialogInterface button constant or the item index,
     * and isChecked carries a value only for multi-choice items, being false for every other
     * click.
     */
    public interface Callbacks {
        void onDialogCancelled(String tag, Bundle param);
        void onDialogClicked(String tag, Bundle param, int which, boolean isChecked);
    }

    /**
     * Created anew in onAttach and filled in onCreateDialog, also by subclasses before they call
     * super, so it must not be used before the fragment is attached.
     */
    protected AlertDialog.Builder builder;
    /**
     * Key of the caller's own Bundle, handed to every callback as it stands at event time; it is
     * null when no params were set.
     */
    protected static final String PARAMS = "params";
    protected Callbacks mCallbacks;

    /**
     * Maps a permission request code to the string resource shown as a toast when that request is
     * denied; a missing code reads as 0, which shows nothing.
     */
    private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The target fragment takes precedence over the activity; if neither implements Callbacks,
        // mCallbacks stays unset and events are not reported.
        if (getTargetFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getTargetFragment();
        } else if (getActivity() instanceof Callbacks) {
            mCallbacks = (Callbacks) getActivity();
        }

        builder = createDialogBuilder(context);
    }

    /**
     * Hook for subclasses to supply a differently configured builder; it is called once per
     * attach.
     */
    protected AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Looks for an instance already added under the same tag, so the tag must only be used by
        // AlertDialogFragment types for the cast to hold. If that dialog is still showing, the
        // subclass hook runs first and then it is dismissed, so only the new dialog remains
        // visible for the tag.
        AlertDialogFragment fragment = (AlertDialogFragment) manager.findFragmentByTag(tag);
        if (fragment != null) {
            AlertDialog dialog = fragment.getDialog();
            if (dialog != null && dialog.isShowing()) {
                fragment.onDismissExclusiveDialog();
                fragment.dismiss();
            }
        }
        super.show(manager, tag);
    }
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Both listeners fetch PARAMS from the arguments at click time instead of capturing it
        // now, so later changes to that bundle, such as the checkbox subclass makes, reach the
        // callback.
        final DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (mCallbacks != null) {
                    mCallbacks.onDialogClicked(getTag(), getArguments().getBundle(PARAMS), which, isChecked);
                }
            }
        };

        // Shared by the three buttons, plain item lists and single-choice lists; which is a
        // negative BUTTON_* constant for buttons or the zero-based item index for lists.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallbacks != null) {
                    mCallbacks.onDialogClicked(getTag(), getArguments().getBundle(PARAMS), which, false);
                }
            }
        };

        Bundle arguments = getArguments();

        // Without an explicit icon, the icon is read from an attribute of the CustomTheme
        // styleable in the activity's theme; getResourceId returns 0 when the theme does not
        // define it.
        if (arguments.containsKey(ICON)) {
            builder.setIcon(arguments.getInt(ICON));
        } else {
            TypedArray ta = getActivity().obtainStyledAttributes(null, R.styleable.CustomTheme);
            int iconId = ta.getResourceId(216, 0); // デフォルトアイコン
            ta.recycle();
            builder.setIcon(iconId);
        }

        if (arguments.containsKey(TITLE_ID)) {
            builder.setTitle(arguments.getInt(TITLE_ID));
        } else if (arguments.containsKey(TITLE)) {
            builder.setTitle(arguments.getString(TITLE));
        }

        if (arguments.containsKey(MESSAGE_ID)) {
            builder.setMessage(arguments.getInt(MESSAGE_ID));
        } else if (arguments.containsKey(MESSAGE)) {
            builder.setMessage(arguments.getString(MESSAGE));
        }

        // A button is added only when its text was given, and all of them share clickListener,
        // which tells them apart by which.
        if (arguments.containsKey(POSITIVE_TEXT_ID)) {
            builder.setPositiveButton(arguments.getInt(POSITIVE_TEXT_ID), clickListener);
        } else if (arguments.containsKey(POSITIVE_TEXT)) {
            builder.setPositiveButton(arguments.getString(POSITIVE_TEXT), clickListener);
        }
        if (arguments.containsKey(NEGATIVE_TEXT_ID)) {
            builder.setNegativeButton(arguments.getInt(NEGATIVE_TEXT_ID), clickListener);
        } else if (arguments.containsKey(NEGATIVE_TEXT)) {
            builder.setNegativeButton(arguments.getString(NEGATIVE_TEXT), clickListener);
        }
        if (arguments.containsKey(NEUTRAL_TEXT_ID)) {
            builder.setNeutralButton(arguments.getInt(NEUTRAL_TEXT_ID), clickListener);
        } else if (arguments.containsKey(NEUTRAL_TEXT)) {
            builder.setNeutralButton(arguments.getString(NEUTRAL_TEXT), clickListener);
        }
        // Only one list style is applied, in this order: multi-choice, single-choice, resource
        // list, string list. Both choice modes take their labels from ITEMS, so they need a string
        // array, not a resource id.
        if (arguments.containsKey(MULTI_CHECKED_ITEMS)) {
            builder.setMultiChoiceItems(arguments.getStringArray(ITEMS),
                    arguments.getBooleanArray(MULTI_CHECKED_ITEMS), multiChoiceListener);
        } else if (arguments.containsKey(SINGLE_CHECKED_ITEM)) {
            // Example: items {"A","B"} with SINGLE_CHECKED_ITEM 1 shows B preselected; tapping A
            // calls onDialogClicked with which 0 and isChecked false, and the dialog stays open.
            builder.setSingleChoiceItems(arguments.getStringArray(ITEMS), arguments.getInt(SINGLE_CHECKED_ITEM), clickListener);
        }else if (arguments.containsKey(ITEMS_ID)) {
            builder.setItems(arguments.getInt(ITEMS_ID), clickListener);
        } else if (arguments.containsKey(ITEMS)) {
            builder.setItems(arguments.getStringArray(ITEMS), clickListener);
        }
        // The custom layout is inflated without a parent and set last, so it replaces any view a
        // subclass put on the builder before calling this method.
        if (arguments.containsKey(LAYOUT_ID)) {
            View view = LayoutInflater.from(getActivity()).inflate(arguments.getInt(LAYOUT_ID), null);
            builder.setView(view);
        }

        sDialog = builder.create();
        // Taps outside the dialog do not cancel it; the back key still does unless the Builder
        // made the fragment non-cancelable.
        sDialog.setCanceledOnTouchOutside(false);
        return sDialog;
    }

    /**
     * Returns the dialog created by this instance.
     */
    public AlertDialog getDialog() {
        // Null until onCreateDialog has run; show() uses this to tell whether an earlier instance
        // has a dialog on screen.
        return sDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog){
        if(mCallbacks != null){
            // Reports cancellation with the tag and PARAMS; button clicks that close the dialog
            // arrive through onDialogClicked instead.
            mCallbacks.onDialogCancelled(getTag(),getArguments().getBundle(PARAMS));
        }
    }

    /**
     * Collects dialog settings, using -1 as the unset value for resource ids and null for strings,
     * then writes only the set ones into the fragment's arguments Bundle.
     */
    public static class Builder {
        /**
         * Starts with the application-wide icon id; if that is -1, no ICON argument is written and
         * onCreateDialog falls back to the theme attribute.
         */
        private int mIcon = GlobalParam.getDialogIconId();
        private String mTitle;
        private int mTitleId = -1;
        private String mMessage;
        private int mMessageId = -1;
        private String mPositiveText;
        private int mPositiveTextId = -1;
        private String mNegativeText;
        private int mNegativeTextId = -1;
        private String mNeutralText;
        private int mNeutralTextId = -1;
        private String[] mItems;
        private int mItemsId = -1;
        private int mCheckedItem = -1;
        private boolean[] mCheckedItems;
        private int mLayoutId = -1;
        private boolean mCancelable = true;
        private Fragment mTargetFragment;
        private int mRequestCode;
        protected Bundle mParams;

        public Builder setIcon(int iconId) {
            mIcon = iconId;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder setPositiveText(String text) {
            mPositiveText = text;
            return this;
        }

        public Builder setPositiveText(int textId) {
            mPositiveTextId = textId;
            return this;
        }

        public Builder setNegativeText(String text) {
            mNegativeText = text;
            return this;
        }

        public Builder setNegativeText(int textId) {
            mNegativeTextId = textId;
            return this;
        }

        public Builder setNeutralText(String text) {
            mNeutralText = text;
            return this;
        }

        public Builder setNeutralText(int textId) {
            mNeutralTextId = textId;
            return this;
        }

        public Builder setItems(String[] items) {
            mItems = items;
            return this;
        }

        public Builder setItems(int itemsId) {
            mItemsId = itemsId;
            return this;
        }

        /**
         * Example: setSingleChoiceItems({"A","B"}, -1) writes no SINGLE_CHECKED_ITEM, so
         * onCreateDialog falls through to setItems and shows a plain list without radio buttons; a
         * checkedItem of 0 or more gives a single-choice list.
         */
        public Builder setSingleChoiceItems(String[] items, int checkedItem) {
            mItems = items;
            mCheckedItem = checkedItem;
            return this;
        }

        /**
         * When the dialog is built, this takes precedence over any single-choice setting.
         */
        public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
            mItems = items;
            mCheckedItems = checkedItems;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            mLayoutId = layoutId;
            return this;
        }
        public Builder setParams(Bundle params) {
            // Stores a copy of the bundle's mappings, so later puts on the caller's bundle do not
            // change what the dialog reports.
            mParams = new Bundle(params);
            return this;
        }

        /**
         * The target fragment becomes the Callbacks receiver in onAttach if it implements the
         * interface.
         */
        public Builder setTargetFragment(Fragment fragment, int requestCode) {
            mTargetFragment = fragment;
            mRequestCode = requestCode;
            return this;
        }

        public DialogFragment create() {
            DialogFragment fragment = new AlertDialogFragment();
            setParameters(fragment);
            return fragment;
        }

        /**
         * Protected so that subclass builders can create their own fragment type and then add
         * extra arguments. For each field the resource id wins over the string; empty button texts
         * are skipped, while an empty title or message string is still written.
         */
        protected DialogFragment setParameters(DialogFragment fragment) {
            if (mTargetFragment != null) {
                fragment.setTargetFragment(mTargetFragment, mRequestCode);
            }

            Bundle bundle = new Bundle();
            if (mIcon != -1) {
                bundle.putInt(ICON, mIcon);
            }
            if (mTitleId != -1) {
                bundle.putInt(TITLE_ID, mTitleId);
            } else if (mTitle != null) {
                bundle.putString(TITLE, mTitle);
            }
            if (mMessageId != -1) {
                bundle.putInt(MESSAGE_ID, mMessageId);
            } else if (mMessage != null) {
                bundle.putString(MESSAGE, mMessage);
            }
            if (mPositiveTextId != -1) {
                bundle.putInt(POSITIVE_TEXT_ID, mPositiveTextId);
            } else if (!TextUtils.isEmpty(mPositiveText)) {
                bundle.putString(POSITIVE_TEXT, mPositiveText);
            }
            if (mNegativeTextId != -1) {
                bundle.putInt(NEGATIVE_TEXT_ID, mNegativeTextId);
            } else if (!TextUtils.isEmpty(mNegativeText)) {
                bundle.putString(NEGATIVE_TEXT, mNegativeText);
            }
            if (mNeutralTextId != -1) {
                bundle.putInt(NEUTRAL_TEXT_ID, mNeutralTextId);
            } else if (!TextUtils.isEmpty(mNeutralText)) {
                bundle.putString(NEUTRAL_TEXT, mNeutralText);
            }
            if (mItemsId != -1) {
                bundle.putInt(ITEMS_ID, mItemsId);
            } else if (mItems != null) {
                bundle.putStringArray(ITEMS, mItems);
            }
            // Written independently of MULTI_CHECKED_ITEMS; when both are present, onCreateDialog
            // uses the multi-choice list.
            if (mCheckedItem != -1) {
                bundle.putInt(SINGLE_CHECKED_ITEM, mCheckedItem);
            }
            if (mCheckedItems != null) {
                bundle.putBooleanArray(MULTI_CHECKED_ITEMS, mCheckedItems);
            }
            if (mLayoutId != -1) {
                bundle.putInt(LAYOUT_ID, mLayoutId);
            }
            if (mParams != null) {
                bundle.putBundle(PARAMS, mParams);
            }

            // Decides whether the back key cancels; outside taps are turned off separately in
            // onCreateDialog.
            fragment.setCancelable(mCancelable);
            fragment.setArguments(bundle);

            return fragment;
        }
    }

    /**
     * Called from show() on the earlier instance with the same tag just before it is dismissed; it
     * does nothing by default.
     */
    protected void onDismissExclusiveDialog() {
    }

    /**
     * Hands the check to the hosting activity when it is a BaseFragmentActivity, passing content
     * and requestCode unchanged; otherwise it returns false without requesting anything.
     */
    protected boolean checkPermissions(@NonNull String[] permissions, int content, int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseFragmentActivity)
            return ((BaseFragmentActivity) activity)
                    .checkPermissions(permissions, content, requestCode);
        else
            return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isDenied = false;
        // A result counts as denied only when it is not granted and PermissionUtils does not
        // report the permission as never-ask-again; permission is null if grantResults is longer
        // than permissions.
        for (int i = 0; i < grantResults.length; ++i) {
            String permission = null;
            if (i < permissions.length) {
                permission = permissions[i];
            }
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !PermissionUtils.isNeverAskAgain(getActivity(), permission)) {
                isDenied = true;
            }
        }
        if (isDenied) {
            // SparseIntArray.get returns 0 for an unknown request code, so the toast appears only
            // for codes mapped to a positive message id.
            int msgId = mPermissionRationaleMsgId.get(requestCode);
            if (msgId > 0)
                DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
        }
    }
}
