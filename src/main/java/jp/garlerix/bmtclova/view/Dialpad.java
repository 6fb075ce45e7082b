/*
 * Inflates a dial pad layout into this RelativeLayout and wires twelve key buttons to one shared
 * click handler and one shared long-click handler. Each key stores its character as a view tag.
 * The handlers read that tag and pass the char to the single OnTenkeyListener, if one is set. The
 * number text view also serves as the input buffer: the add, remove and clear methods edit its
 * displayed text directly. Callers attach their own handlers to the delete, done and back buttons
 * through the setter methods.
 */
package jp.garlerix.bmtclova.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class Dialpad extends RelativeLayout {

    /**
     * Receives the pressed key's character, which is one of '0' to '9', '*' or '#'. The boolean
     * from the long-click method is returned to the framework as whether the long click was
     * consumed.
     */
    public interface OnTenkeyListener {
        void onTenkeyClicked(final char value);
        boolean onTenkeyLongClicked(final char value);
    }

    /**
     * Slots 0 to 9 hold the digit keys by value, slot 10 holds '*' and slot 11 holds '#'. A digit
     * slot stays null when no view with the matching id is found.
     */
    private ImageButton[] mDialPadTenkey = new ImageButton[12];

    private View mTelnumField;

    private TextView mTvTelnumView;

    private ImageButton mBtnDelNum;

    private ImageButton mBtnDone;

    private ImageButton mBtnBack;

    private OnTenkeyListener mListener;

    private TableLayout mDialPadTbl;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children are added to this view and the returned
        // layout is this Dialpad.
        View layout = inflater.inflate(R.layout.dialpad_bmtclova, this, true);

        this.mTelnumField = layout.findViewById(R.id.rlTelnumField);
        this.mTvTelnumView = (TextView) layout.findViewById(R.id.tvTelnum);
        this.mBtnDelNum = (ImageButton) layout.findViewById(R.id.btnDelete);
        this.mBtnDone = (ImageButton) layout.findViewById(R.id.btnDone);
        this.mBtnBack = (ImageButton) layout.findViewById(R.id.btnBack);
        this.mDialPadTbl = (TableLayout) layout.findViewById(R.id.tlDialPad);

        // The resources and the package name are needed to resolve the digit key ids by name in
        // the loop below.
        Resources res = DranoRelApp.getInstance().getResources();
        String packageName = DranoRelApp.getInstance().getPackageName();

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The tag is the Character set during construction, so the same handler serves
                    // every key.
                    Character chVal = (Character)v.getTag();
                    mListener.onTenkeyClicked(chVal.charValue());
                }
            }
        };
        OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    Character chVal = (Character)v.getTag();
                    return mListener.onTenkeyLongClicked(chVal.charValue());
                }
                // Returning false with no listener tells the framework the long click was not
                // consumed.
                return false;
            }
        };

        for (int i=0; i<10; i++) {
            // The index is zero-padded to two digits, so i = 7 gives "tenkey_07"; the layout's
            // digit key ids must follow this pattern.
            String imageBtnId = String.format("tenkey_%02d", i);
            ImageButton btn = (ImageButton) layout.findViewById(res.getIdentifier(imageBtnId, "id", packageName));
            if (btn != null) {
                // Adding i to '0' gives the digit's character, for example i = 7 gives '7'.
                btn.setTag(Character.valueOf((char)('0' + i)));
                btn.setOnClickListener(clickListener);
                btn.setOnLongClickListener(longClickListener);
                mDialPadTenkey[i] = btn;
            }
        }

        // The star and pound keys have fixed ids, so they are looked up directly instead of by
        // name.
        mDialPadTenkey[10] = (ImageButton) layout.findViewById(R.id.tenkey_star);
        mDialPadTenkey[10].setTag(Character.valueOf('*'));
        mDialPadTenkey[10].setOnClickListener(clickListener);
        mDialPadTenkey[10].setOnLongClickListener(longClickListener);

        mDialPadTenkey[11] = (ImageButton) layout.findViewById(R.id.tenkey_pound);
        mDialPadTenkey[11].setTag(Character.valueOf('#'));
        mDialPadTenkey[11].setOnClickListener(clickListener);
        mDialPadTenkey[11].setOnLongClickListener(longClickListener);
    }

    public View getTelnumField() {
        return this.mTelnumField;
    }

    public TextView getTelnumTextView() {
        return this.mTvTelnumView;
    }

    public ImageView getDelNumBtn() {
        return this.mBtnDelNum;
    }

    public ImageView getBackBtn() {
        return this.mBtnBack;
    }

    public ImageView getDoneBtn() {
        return this.mBtnDone;
    }

    public View getDialpadTbl() {
        return this.mDialPadTbl;
    }

    /**
     * Returns the internal array itself, so writes into it change this view's key slots.
     */
    public ImageView[] getTenkeyList() {
        return this.mDialPadTenkey;
    }

    /**
     * The click listener is always replaced, and a null one clears it. A null long-click listener
     * leaves any earlier long-click listener in place.
     */
    public void setOnDelNumBtnClickListeners(OnClickListener clickListener, OnLongClickListener longClickListener) {
        this.mBtnDelNum.setOnClickListener(clickListener);
        if (longClickListener != null) {
            this.mBtnDelNum.setOnLongClickListener(longClickListener);
        }
    }

    public void setOnBackBtnClickListener(OnClickListener clickListener) {
        this.mBtnBack.setOnClickListener(clickListener);
    }

    public void setOnDoneBtnClickListeners(OnClickListener clickListener, OnLongClickListener longClickListener) {
        this.mBtnDone.setOnClickListener(clickListener);
        if (longClickListener != null) {
            this.mBtnDone.setOnLongClickListener(longClickListener);
        }
    }

    public String getTelnumText() {
        return this.mTvTelnumView.getText().toString();
    }

    public void setTelnumText(String text) {
        this.mTvTelnumView.setText(text);
    }

    /**
     * Rebuilds the text from what is displayed, for example "03" plus '5' gives "035".
     */
    public void addTelnumText(char ch) {
        StringBuilder sb = new StringBuilder(getTelnumText());
        sb.append(ch);
        setTelnumText(sb.toString());
    }

    public void removeSingleTelnumText() {
        String telNumText = getTelnumText();
        // The empty check prevents substring(0, -1) on an empty string. For example, "035" becomes
        // "03".
        if (!TextUtils.isEmpty(telNumText)) {
            setTelnumText(telNumText.substring(0, telNumText.length() - 1));
        }
    }

    public void clearTelnumText() {
        // After this, getTelnumText returns an empty string.
        this.mTvTelnumView.setText(null);
    }

    /** 文字入力リスナ */
    public void setOnTenkeyListener(OnTenkeyListener listener) {
        // Only one listener is held, so a later call replaces the earlier one, and passing null
        // turns off key callbacks.
        this.mListener = listener;
    }
}
