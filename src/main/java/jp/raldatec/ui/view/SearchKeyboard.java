/*
 * Provides on-screen search keyboards that type into a separately supplied TextView. A base
 * FrameLayout holds that target view and the editing helpers, and two nested subclasses each build
 * a grid of key views in their constructors. Each key view stores its input string as its tag. A
 * subclass's onClick then does one of three things: it appends that tag through addLetter, it
 * swaps the final character through a lookup map, or it asks the registered KeyboardListener to
 * switch to the other keyboard type. Keys change no text until setInputTextView has attached a
 * target view.
 */
package jp.raldatec.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.raldatec.management.ReceptionAlarmUtils;
import jp.raldatec.preference.PreferenceUtils;

public class SearchKeyboard extends FrameLayout {

    /**
     * Target of every edit; while it is null the editing helpers skip the text change but still
     * reset the timer.
     */
    private TextView mTvInputText;
    protected KeyboardListener mKeyListener = null;
    /**
     * Assigned by each subclass constructor and read only by changeKeyboard, which uses it to pick
     * the opposite type.
     */
    protected PreferenceUtils.KeyboardType mType;

    /**
     * Two-argument constructor used for layout inflation; the base class builds no keys itself, so
     * the subclasses do all grid construction.
     */
    @SuppressWarnings("UnusedDeclaration")
    public SearchKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInputTextView(TextView tv) {
        mTvInputText = tv;
    }

    /**
     * Appends one key's string to the end of the target text, e.g. "ab" plus "c" gives "abc"; the
     * whole text is rebuilt and set again rather than edited in place.
     */
    protected void addLetter(String letter) {
        if (mTvInputText != null) {
            StringBuilder sb = new StringBuilder(mTvInputText.getText().toString());
            sb.append(letter);
            mTvInputText.setText(sb.toString());
        }
        // Runs whether or not a target view is attached, so any typed key resets the timer.
        ReceptionAlarmUtils.setBackToTopTimer();
    }

    /**
     * Returns the final character as a one-character string, e.g. "abc" gives "c"; returns null
     * when no view is attached or the text is empty, and callers must handle that null.
     */
    protected String getLastLetter() {
        String ret = null;
        if (mTvInputText != null) {
            String text = mTvInputText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                ret = text.substring(text.length() - 1);
            }
        }
        return ret;
    }

    /**
     * Replaces only the final character, e.g. "abc" with "X" becomes "abX"; empty text is left
     * unchanged, but the timer is still reset.
     */
    protected void changeLastLetter(String letter) {
        if (mTvInputText != null) {
            String text = mTvInputText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                StringBuilder sb = new StringBuilder(text.substring(0, text.length() - 1));
                sb.append(letter);
                mTvInputText.setText(sb.toString());
            }
        }
        ReceptionAlarmUtils.setBackToTopTimer();
    }

    private PreferenceUtils.KeyboardType getType() {
        return mType;
    }

    /**
     * Reports the opposite keyboard type to the listener; with no listener, only the timer reset
     * happens.
     */
    protected void changeKeyboard() {
        if (mKeyListener != null) {
            PreferenceUtils.KeyboardType targetType = PreferenceUtils.KeyboardType.ALPHABET;
            // KANA maps to ALPHABET and every other type maps to KANA; this view's own mType and
            // keys stay as they are, so any actual switch is left to the listener.
            switch (getType()) {
                case KANA:
                    targetType = PreferenceUtils.KeyboardType.ALPHABET;
                    break;
                default:
                    targetType = PreferenceUtils.KeyboardType.KANA;
                    break;
            }
            mKeyListener.onKeyboardTypeChanged(targetType);
        }
        ReceptionAlarmUtils.setBackToTopTimer();
    }

    public void setKeyboardListener(KeyboardListener kl) {
        mKeyListener = kl;
    }

    /**
     * Callback through which a keyboard reports the type it should be replaced with.
     */
    public static interface KeyboardListener {
        public void onKeyboardTypeChanged(PreferenceUtils.KeyboardType type);
    }

    /**
     * Kana keyboard of ten columns by five rows, where three cells act as function keys: change
     * keyboard, swap via mUpperLowerMap, and swap via mDulnessMap.
     */
    public static class KanaKeyboard extends SearchKeyboard implements OnClickListener {

        /**
         * The key table is built once when the class loads and is shared by all instances. The
         * static block reads labels through DranoRelApp.getInstance(), so the application instance
         * must exist before this class is first used. Those labels then stay fixed for the life of
         * the process.
         */
        private static SparseArray<String[]> mKeyMap = new SparseArray<String[]>();
        /**
         * Lookup used by the key at grid column 0, row 3; every entry has a reverse entry, so
         * pressing the key twice restores the original character.
         */
        private static Map<String, String> mUpperLowerMap = null;
        /**
         * Lookup used by the key at grid column 2, row 3; characters without an entry are ignored
         * by onClick.
         */
        private static Map<String, String> mDulnessMap = null;

        private GridLayout root;
        /**
         * Function-key references kept so onClick can recognise them by identity instead of by
         * their tag strings.
         */
        private View mChangeKeyboradBtn;
        private View mChangeUpperLowerBtn;
        private View mChangeDulnessBtn;

        static {
            // keys
            for (int i = 0; i < 10; i++) {
                // Each pass builds one column of five strings for entry i; entries 7 and 9 mix
                // characters with resource labels, and those label cells become function keys in
                // the constructor.
                String[] columnKeys = null;
                switch (i) {
                    case 0:
                        columnKeys = new String[]{
                                String.valueOf('\u30A2'),
                                String.valueOf('\u30A4'),
                                String.valueOf('\u30A6'),
                                String.valueOf('\u30A8'),
                                String.valueOf('\u30AA')
                        };
                        break;
                    case 1:
                        columnKeys = new String[]{
                                String.valueOf('\u30AB'),
                                String.valueOf('\u30AD'),
                                String.valueOf('\u30AF'),
                                String.valueOf('\u30B1'),
                                String.valueOf('\u30B3')
                        };
                        break;
                    case 2:
                        columnKeys = new String[]{
                                String.valueOf('\u30B5'),
                                String.valueOf('\u30B7'),
                                String.valueOf('\u30B9'),
                                String.valueOf('\u30BB'),
                                String.valueOf('\u30BD')
                        };
                        break;
                    case 3:
                        columnKeys = new String[]{
                                String.valueOf('\u30BF'),
                                String.valueOf('\u30C1'),
                                String.valueOf('\u30C4'),
                                String.valueOf('\u30C6'),
                                String.valueOf('\u30C8')
                        };
                        break;
                    case 4:
                        columnKeys = new String[]{
                                String.valueOf('\u30CA'),
                                String.valueOf('\u30CB'),
                                String.valueOf('\u30CC'),
                                String.valueOf('\u30CD'),
                                String.valueOf('\u30CE')
                        };
                        break;
                    case 5:
                        columnKeys = new String[]{
                                String.valueOf('\u30CF'),
                                String.valueOf('\u30D2'),
                                String.valueOf('\u30D5'),
                                String.valueOf('\u30D8'),
                                String.valueOf('\u30DB')
                        };
                        break;
                    case 6:
                        columnKeys = new String[]{
                                String.valueOf('\u30DE'),
                                String.valueOf('\u30DF'),
                                String.valueOf('\u30E0'),
                                String.valueOf('\u30E1'),
                                String.valueOf('\u30E2')
                        };
                        break;
                    case 7:
                        // The string in slot 3 here becomes mChangeDulnessBtn, because entry 7 is
                        // placed in grid column 2.
                        columnKeys = new String[]{
                                String.valueOf('\u30E4'),
                                String.valueOf('\u30E6'),
                                String.valueOf('\u30E8'),
                                DranoRelApp.getInstance().getString(R.string.reception_keyboard_kana_change_dulness),
                                String.valueOf('\u30FC')
                        };
                        break;
                    case 8:
                        columnKeys = new String[]{
                                String.valueOf('\u30E9'),
                                String.valueOf('\u30EA'),
                                String.valueOf('\u30EB'),
                                String.valueOf('\u30EC'),
                                String.valueOf('\u30ED')
                        };
                        break;
                    case 9:
                        // Slots 3 and 4 here become mChangeUpperLowerBtn and mChangeKeyboradBtn,
                        // because entry 9 is placed in grid column 0.
                        columnKeys = new String[]{
                                String.valueOf('\u30EF'),
                                String.valueOf('\u30F2'),
                                String.valueOf('\u30F3'),
                                DranoRelApp.getInstance().getString(R.string.reception_keyboard_kana_changeLowerCase),
                                DranoRelApp.getInstance().getString(R.string.reception_keyboard_changeToAlphabet)

                        };
                        break;
                }
                // Keys are the loop index 0 to 9, so the constructor's mKeyMap.get(i) returns the
                // columns in the same order.
                mKeyMap.put(i, columnKeys);
            }
            mUpperLowerMap = new HashMap<String, String>();
            mUpperLowerMap.put(String.valueOf('\u30A1'), String.valueOf('\u30A2'));
            mUpperLowerMap.put(String.valueOf('\u30A2'), String.valueOf('\u30A1'));
            mUpperLowerMap.put(String.valueOf('\u30A3'), String.valueOf('\u30A4'));
            mUpperLowerMap.put(String.valueOf('\u30A4'), String.valueOf('\u30A3'));
            mUpperLowerMap.put(String.valueOf('\u30A5'), String.valueOf('\u30A6'));
            mUpperLowerMap.put(String.valueOf('\u30A6'), String.valueOf('\u30A5'));
            mUpperLowerMap.put(String.valueOf('\u30A7'), String.valueOf('\u30A8'));
            mUpperLowerMap.put(String.valueOf('\u30A8'), String.valueOf('\u30A7'));
            mUpperLowerMap.put(String.valueOf('\u30A9'), String.valueOf('\u30AA'));
            mUpperLowerMap.put(String.valueOf('\u30AA'), String.valueOf('\u30A9'));
            mUpperLowerMap.put(String.valueOf('\u30C3'), String.valueOf('\u30C4'));
            mUpperLowerMap.put(String.valueOf('\u30C4'), String.valueOf('\u30C3'));
            mUpperLowerMap.put(String.valueOf('\u30E3'), String.valueOf('\u30E4'));
            mUpperLowerMap.put(String.valueOf('\u30E4'), String.valueOf('\u30E3'));
            mUpperLowerMap.put(String.valueOf('\u30E5'), String.valueOf('\u30E6'));
            mUpperLowerMap.put(String.valueOf('\u30E6'), String.valueOf('\u30E5'));
            mUpperLowerMap.put(String.valueOf('\u30E7'), String.valueOf('\u30E8'));
            mUpperLowerMap.put(String.valueOf('\u30E8'), String.valueOf('\u30E7'));

            mDulnessMap = new HashMap<String, String>();
            mDulnessMap.put(String.valueOf('\u30A6'), String.valueOf('\u30F4'));
            mDulnessMap.put(String.valueOf('\u30F4'), String.valueOf('\u30A6'));
            mDulnessMap.put(String.valueOf('\u30AB'), String.valueOf('\u30AC'));
            mDulnessMap.put(String.valueOf('\u30AC'), String.valueOf('\u30AB'));
            mDulnessMap.put(String.valueOf('\u30AD'), String.valueOf('\u30AE'));
            mDulnessMap.put(String.valueOf('\u30AE'), String.valueOf('\u30AD'));
            mDulnessMap.put(String.valueOf('\u30AF'), String.valueOf('\u30B0'));
            mDulnessMap.put(String.valueOf('\u30B0'), String.valueOf('\u30AF'));
            mDulnessMap.put(String.valueOf('\u30B1'), String.valueOf('\u30B2'));
            mDulnessMap.put(String.valueOf('\u30B2'), String.valueOf('\u30B1'));
            mDulnessMap.put(String.valueOf('\u30B3'), String.valueOf('\u30B4'));
            mDulnessMap.put(String.valueOf('\u30B4'), String.valueOf('\u30B3'));
            mDulnessMap.put(String.valueOf('\u30B5'), String.valueOf('\u30B6'));
            mDulnessMap.put(String.valueOf('\u30B6'), String.valueOf('\u30B5'));
            mDulnessMap.put(String.valueOf('\u30B7'), String.valueOf('\u30B8'));
            mDulnessMap.put(String.valueOf('\u30B8'), String.valueOf('\u30B7'));
            mDulnessMap.put(String.valueOf('\u30B9'), String.valueOf('\u30BA'));
            mDulnessMap.put(String.valueOf('\u30BA'), String.valueOf('\u30B9'));
            mDulnessMap.put(String.valueOf('\u30BB'), String.valueOf('\u30BC'));
            mDulnessMap.put(String.valueOf('\u30BC'), String.valueOf('\u30BB'));
            mDulnessMap.put(String.valueOf('\u30BD'), String.valueOf('\u30BE'));
            mDulnessMap.put(String.valueOf('\u30BE'), String.valueOf('\u30BD'));
            mDulnessMap.put(String.valueOf('\u30BF'), String.valueOf('\u30C0'));
            mDulnessMap.put(String.valueOf('\u30C0'), String.valueOf('\u30BF'));
            mDulnessMap.put(String.valueOf('\u30C1'), String.valueOf('\u30C2'));
            mDulnessMap.put(String.valueOf('\u30C2'), String.valueOf('\u30C1'));
            mDulnessMap.put(String.valueOf('\u30C4'), String.valueOf('\u30C5'));
            mDulnessMap.put(String.valueOf('\u30C5'), String.valueOf('\u30C4'));
            mDulnessMap.put(String.valueOf('\u30C6'), String.valueOf('\u30C7'));
            mDulnessMap.put(String.valueOf('\u30C7'), String.valueOf('\u30C6'));
            mDulnessMap.put(String.valueOf('\u30C8'), String.valueOf('\u30C9'));
            mDulnessMap.put(String.valueOf('\u30C9'), String.valueOf('\u30C8'));
            mDulnessMap.put(String.valueOf('\u30CF'), String.valueOf('\u30D0'));
            mDulnessMap.put(String.valueOf('\u30D0'), String.valueOf('\u30D1'));
            mDulnessMap.put(String.valueOf('\u30D1'), String.valueOf('\u30CF'));
            mDulnessMap.put(String.valueOf('\u30D2'), String.valueOf('\u30D3'));
            mDulnessMap.put(String.valueOf('\u30D3'), String.valueOf('\u30D4'));
            mDulnessMap.put(String.valueOf('\u30D4'), String.valueOf('\u30D2'));
            mDulnessMap.put(String.valueOf('\u30D5'), String.valueOf('\u30D6'));
            mDulnessMap.put(String.valueOf('\u30D6'), String.valueOf('\u30D7'));
            mDulnessMap.put(String.valueOf('\u30D7'), String.valueOf('\u30D5'));
            mDulnessMap.put(String.valueOf('\u30D8'), String.valueOf('\u30D9'));
            mDulnessMap.put(String.valueOf('\u30D9'), String.valueOf('\u30DA'));
            mDulnessMap.put(String.valueOf('\u30DA'), String.valueOf('\u30D8'));
            mDulnessMap.put(String.valueOf('\u30DB'), String.valueOf('\u30DC'));
            mDulnessMap.put(String.valueOf('\u30DC'), String.valueOf('\u30DD'));
            mDulnessMap.put(String.valueOf('\u30DD'), String.valueOf('\u30DB'));
        }

        public KanaKeyboard(Context context, AttributeSet attrs) {
            super(context, attrs);
            mType = PreferenceUtils.KeyboardType.KANA;
            // The layout is inflated with attachToRoot true, so it becomes this view's child; it
            // must contain a GridLayout with id glKeyboard, or the cast or the calls on root fail.
            root = (GridLayout) LayoutInflater.from(context).inflate(R.layout.reception_view_search_keyboard, this, true).findViewById(R.id.glKeyboard);
            root.setColumnCount(10);
            root.setRowCount(5);
            for (int i = 0; i < mKeyMap.size(); i++) {
                // Mirrors the column order: entry 0 lands in grid column 9 and entry 9 in grid
                // column 0, so the first table column appears rightmost.
                int column = mKeyMap.size() - 1 - i;
                String[] columnKeys = mKeyMap.get(i);
                for (int j = 0; j < columnKeys.length; j++) {
                    SearchKeyboardKeyView keyBtn = null;
                    // Grid column 0, row 4 holds entry 9's last string, the change-keyboard label,
                    // which gets smaller text and its own colour.
                    if (column == 0 && j == 4) {
                        keyBtn = new SearchKeyboardKeyView(context, 20, 0xFFFF4499);
                        mChangeKeyboradBtn = keyBtn;
                    } else if (column == 0 && j == 3) {
                        keyBtn = new SearchKeyboardKeyView(context, 20);
                        mChangeUpperLowerBtn = keyBtn;
                    } else if (column == 2 && j == 3) {
                        keyBtn = new SearchKeyboardKeyView(context, 24);
                        mChangeDulnessBtn = keyBtn;
                    } else {
                        keyBtn = new SearchKeyboardKeyView(context);
                    }
                    // The string becomes the tag that onClick reads and, upper-cased, the
                    // displayed text.
                    keyBtn.setKey(columnKeys[j]);
                    keyBtn.setOnClickListener(this);

                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    // A weight of 1.0 on both specs makes the grid share spare width and height
                    // evenly among columns and rows.
                    lp.columnSpec = GridLayout.spec(column, 1, 1.0f);
                    lp.rowSpec = GridLayout.spec(j, 1, 1.0f);
                    lp.setMargins(10, 10, 10, 10);
                    root.addView(keyBtn, lp);
                }
            }
        }

        /**
         * Function keys are matched by reference first; every other key falls through to addLetter
         * with its tag.
         */
        @Override
        public void onClick(View v) {
            if (v.equals(mChangeKeyboradBtn)) {
                changeKeyboard();
            } else if (v.equals(mChangeUpperLowerBtn)) {
                String lastLetter = getLastLetter();
                // When the text is empty, getLastLetter gives null, HashMap.get(null) returns
                // null, and TextUtils.isEmpty(null) is true, so nothing changes and the timer is
                // not reset; a final character missing from the map ends the same way.
                String nextLetter = mUpperLowerMap.get(lastLetter);
                if (!TextUtils.isEmpty(nextLetter)) {
                    changeLastLetter(nextLetter);
                }
            } else if (v.equals(mChangeDulnessBtn)) {
                String lastLetter = getLastLetter();
                String nextLetter = mDulnessMap.get(lastLetter);
                if (!TextUtils.isEmpty(nextLetter)) {
                    changeLastLetter(nextLetter);
                }
            } else {
                addLetter((String) v.getTag());
            }
        }

    }

    /**
     * Alphabet keyboard of four staggered rows: digits, three letter rows, and a change-keyboard
     * key at the start of the last row.
     */
    public static class AlphabetKeyboard extends SearchKeyboard implements OnClickListener {

        private GridLayout root;
        private View mChangeKeyboradBtn;

        public AlphabetKeyboard(Context context, AttributeSet attrs) {
            super(context, attrs);
            mType = PreferenceUtils.KeyboardType.ALPHABET;
            root = (GridLayout) LayoutInflater.from(context).inflate(R.layout.reception_view_search_keyboard, this, true).findViewById(R.id.glKeyboard);
            // Twenty columns give each key every other column, so a row's offset can shift it by
            // one grid column relative to the rows above.
            root.setColumnCount(20);
            root.setRowCount(4);
            for (int i = 0; i < 4; i++) {
                String[] columnKeys = null;
                int offset = 0;
                switch (i) {
                    case 0:
                        columnKeys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
                        offset = 0;
                        break;
                    case 1:
                        columnKeys = new String[]{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"};
                        offset = 0;
                        break;
                    case 2:
                        columnKeys = new String[]{"a", "s", "d", "f", "g", "h", "j", "k", "l"};
                        offset = 1;
                        break;
                    case 3:
                        // The first string comes from resources and becomes the change-keyboard
                        // key in the loop below.
                        columnKeys = new String[]{context.getString(R.string.reception_keyboard_changeToKana), "z", "x", "c", "v", "b", "n", "m"};
                        offset = 2;
                        break;
                }
                for (int j = 0; j < columnKeys.length; j++) {
                    SearchKeyboardKeyView keyBtn = null;
                    if (i == 3 && j == 0) {
                        keyBtn = new SearchKeyboardKeyView(context, 22, 0xFFFF4499);
                        mChangeKeyboradBtn = keyBtn;
                    } else {
                        keyBtn = new SearchKeyboardKeyView(context);
                    }
                    keyBtn.setKey(columnKeys[j]);
                    keyBtn.setOnClickListener(this);

                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    // Column is j * 2 + offset. For example, row 2 with offset 1 puts "a" at
                    // column 1 and "l" at column 17, and row 3 with offset 2 puts the change key
                    // at column 2 and "m" at column 16.
                    lp.columnSpec = GridLayout.spec(j * 2 + offset, 1, GridLayout.FILL, 1.0f);
                    lp.rowSpec = GridLayout.spec(i, 1, 1.0f);
                    // Vertical margins only, so keys in a row sit edge to edge horizontally while
                    // rows are spaced apart.
                    lp.setMargins(0, 20, 0, 20);
                    root.addView(keyBtn, lp);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v.equals(mChangeKeyboradBtn)) {
                changeKeyboard();
            } else {
                // The tag holds the lower-case string passed to setKey, so pressing a key labelled
                // "Q" appends "q".
                addLetter((String) v.getTag());
            }
        }

    }

    /**
     * Inner, non-static class, so each instance needs an enclosing SearchKeyboard; the subclass
     * constructors supply it implicitly as this.
     */
    private class SearchKeyboardKeyView extends AppCompatTextView {

        /**
         * Default key text size 48; the chain continues to the three-argument constructor with the
         * default colour.
         */
        public SearchKeyboardKeyView(Context context) {
            this(context, 48);
        }

        public SearchKeyboardKeyView(Context context, int textSize) {
            this(context, textSize, 0xFF0099FF);
        }

        /**
         * Text size is passed to setTextSize(float), so the value is in scaled pixels; each key
         * gets its own background drawable instance.
         */
        public SearchKeyboardKeyView(Context context, int textSize, int textColor) {
            super(context);
            setTextSize(textSize);
            setTextColor(textColor);
            setGravity(Gravity.CENTER);
            setBackground(new RoundRectSelectorDrawable(0xFFFFFFFF, 0xFFCCCCEE, 0x00FFAAAA, 5.0f));
        }

        /**
         * Uses the string as the tag and its upper-case form as the label, e.g. "q" gives tag "q"
         * and text "Q"; a null string would fail at toUpperCase.
         */
        public void setKey(String letter) {
            setKey(letter, letter.toUpperCase());
        }

        /**
         * The tag, not the displayed text, is what onClick passes to addLetter, so input and label
         * can differ.
         */
        public void setKey(String key, String letter) {
            setTag(key);
            setText(letter);
        }
    }

}
