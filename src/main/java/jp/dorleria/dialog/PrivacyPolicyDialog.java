/*
 * AlertDialog with a custom view holding an HTML message with tappable links and an agreement
 * checkbox. Builder only stores the title, message, agree text and button settings, and create
 * applies each non-empty value to a new dialog. Callers read isAgreed for the checkbox state and
 * getExecuteWithoutCheckingMsg for a warning naming the checkbox and the positive button.
 */
package jp.dorleria.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class PrivacyPolicyDialog extends AlertDialog {

    private TextView mTvMessage;
    private CheckBox mCbAgree;

    public PrivacyPolicyDialog(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_agree_privacypolicy, null);
        mTvMessage = (TextView) layout.findViewById(R.id.tvMessage);
        mCbAgree = (CheckBox) layout.findViewById(R.id.cbAgree);
        // Lets links in the HTML message respond to taps.
        mTvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        // The custom view replaces the standard message area, which is why setMessage is
        // overridden.
        setView(layout);
    }

    @Override
    public void setMessage(CharSequence message) {
        // The cast requires message to be a String, which is then parsed as compact-mode HTML.
        mTvMessage.setText(HtmlCompat.fromHtml((String) message, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    public void setAgreeText(CharSequence text) {
        mCbAgree.setText(text);
    }

    public boolean isAgreed() {
        if (mCbAgree != null) {
            return mCbAgree.isChecked();
        }
        return false;
    }

    public String getExecuteWithoutCheckingMsg() {
        Context context = DranoRelApp.getInstance();
        // AlertDialog returns its buttons only once the dialog is created and the button was set,
        // so call this after show.
        Button btnPositive = getButton(AlertDialog.BUTTON_POSITIVE);

        // Fills the format string with the checkbox label, then the positive button label.
        return context.getString(
                R.string.msg_agree_dialog_execute_without_checking,
                mCbAgree.getText(), btnPositive.getText());
    }

    /**
     * Values are recorded here and not passed to the superclass, so only those applied in create
     * take effect, and other inherited setters are ignored.
     */
    public static class Builder extends AlertDialog.Builder {
        private Context mContext;

        private String mTitle = null;
        private String mMessage = null;
        private String mAgreeText = null;

        /**
         * Zero means unset, and create adds a button only for ids above zero.
         */
        private int mPositiveBtnTextResId = 0;
        private int mNegativeBtnTextResId = 0;
        private DialogInterface.OnClickListener mPositiveListener = null;
        private DialogInterface.OnClickListener mNegativeListener = null;

        public Builder(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * themeResId reaches only the superclass, because create builds the dialog from mContext
         * alone.
         */
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            mContext = context;
        }

        @Override
        public Builder setTitle(int titleId) {
            mTitle = mContext.getString(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            mMessage = mContext.getString(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setAgreeText(int agreeTextId) {
            mAgreeText = mContext.getString(agreeTextId);
            return this;
        }

        public Builder setAgreeText(String agreeText) {
            mAgreeText = agreeText;
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveBtnTextResId = textId;
            mPositiveListener = listener;
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeBtnTextResId = textId;
            mNegativeListener = listener;
            return this;
        }

        @Override
        public PrivacyPolicyDialog create() {
            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(mContext);

            // Null or empty strings are skipped, e.g. setTitle("") leaves the dialog untitled.
            if (!TextUtils.isEmpty(mTitle)) {
                dialog.setTitle(mTitle);
            }

            if (!TextUtils.isEmpty(mMessage)) {
                dialog.setMessage(mMessage);
            }

            if (!TextUtils.isEmpty(mAgreeText)) {
                dialog.setAgreeText(mAgreeText);
            }

            if (mPositiveBtnTextResId > 0) {
                // The listener may be null, and the label is resolved from the stored id only at
                // this point.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(mPositiveBtnTextResId), mPositiveListener);
            }

            if (mNegativeBtnTextResId > 0) {
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(mNegativeBtnTextResId), mNegativeListener);
            }

            return dialog;
        }
    }
}
