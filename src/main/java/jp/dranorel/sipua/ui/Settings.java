/*
 * Holds a null default for a legacy preference and an enum that ties names to Android hardware key
 * codes. The enum finds an entry by code, giving KEYCODE_UNKNOWN for a code it lacks, gives a
 * display name without the prefix, and computes the largest code in the table.
 */
package jp.dranorel.sipua.ui;

import android.view.KeyEvent;

/**
 * Constants of the phone settings that are shared with the codecs and the in-call screens.
 */
public class Settings {

    /**
     * Default of the legacy "compression" preference. null, so GSM moves the old value to its
     * own key only when the legacy key was really stored.
     */
    public static final String DEFAULT_COMPRESSION = null;

    /**
     * The hardware keys that the answer / end-call motion settings may store, by Android key
     * code. A code outside the table maps to KEYCODE_UNKNOWN.
     */
    public enum HKKeyCodeMap {
        /**
         * First entry and the fallback of valueOf(int); its code is 0, the lowest in the table.
         */
        KEYCODE_UNKNOWN(KeyEvent.KEYCODE_UNKNOWN),
        /**
         * The entries follow KeyEvent's codes in rising order, from 0 here to 119 for
         * KEYCODE_FUNCTION with no gap, so each entry's ordinal equals its key code.
         */
        KEYCODE_SOFT_LEFT(KeyEvent.KEYCODE_SOFT_LEFT),
        KEYCODE_SOFT_RIGHT(KeyEvent.KEYCODE_SOFT_RIGHT),
        KEYCODE_HOME(KeyEvent.KEYCODE_HOME),
        KEYCODE_BACK(KeyEvent.KEYCODE_BACK),
        KEYCODE_CALL(KeyEvent.KEYCODE_CALL),
        KEYCODE_ENDCALL(KeyEvent.KEYCODE_ENDCALL),
        /**
         * Digit keys do not have their digit as code: KEYCODE_0 has code 7 and display name "0",
         * KEYCODE_9 has code 16.
         */
        KEYCODE_0(KeyEvent.KEYCODE_0),
        KEYCODE_1(KeyEvent.KEYCODE_1),
        KEYCODE_2(KeyEvent.KEYCODE_2),
        KEYCODE_3(KeyEvent.KEYCODE_3),
        KEYCODE_4(KeyEvent.KEYCODE_4),
        KEYCODE_5(KeyEvent.KEYCODE_5),
        KEYCODE_6(KeyEvent.KEYCODE_6),
        KEYCODE_7(KeyEvent.KEYCODE_7),
        KEYCODE_8(KeyEvent.KEYCODE_8),
        KEYCODE_9(KeyEvent.KEYCODE_9),
        KEYCODE_STAR(KeyEvent.KEYCODE_STAR),
        KEYCODE_POUND(KeyEvent.KEYCODE_POUND),
        KEYCODE_DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
        KEYCODE_DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
        KEYCODE_DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
        KEYCODE_DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
        KEYCODE_DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER),
        KEYCODE_VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
        KEYCODE_VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),
        KEYCODE_POWER(KeyEvent.KEYCODE_POWER),
        KEYCODE_CAMERA(KeyEvent.KEYCODE_CAMERA),
        KEYCODE_CLEAR(KeyEvent.KEYCODE_CLEAR),
        /**
         * Letters A to Z take the 26 codes from 29 to 54.
         */
        KEYCODE_A(KeyEvent.KEYCODE_A),
        KEYCODE_B(KeyEvent.KEYCODE_B),
        KEYCODE_C(KeyEvent.KEYCODE_C),
        KEYCODE_D(KeyEvent.KEYCODE_D),
        KEYCODE_E(KeyEvent.KEYCODE_E),
        KEYCODE_F(KeyEvent.KEYCODE_F),
        KEYCODE_G(KeyEvent.KEYCODE_G),
        KEYCODE_H(KeyEvent.KEYCODE_H),
        KEYCODE_I(KeyEvent.KEYCODE_I),
        KEYCODE_J(KeyEvent.KEYCODE_J),
        KEYCODE_K(KeyEvent.KEYCODE_K),
        KEYCODE_L(KeyEvent.KEYCODE_L),
        KEYCODE_M(KeyEvent.KEYCODE_M),
        KEYCODE_N(KeyEvent.KEYCODE_N),
        KEYCODE_O(KeyEvent.KEYCODE_O),
        KEYCODE_P(KeyEvent.KEYCODE_P),
        KEYCODE_Q(KeyEvent.KEYCODE_Q),
        KEYCODE_R(KeyEvent.KEYCODE_R),
        KEYCODE_S(KeyEvent.KEYCODE_S),
        KEYCODE_T(KeyEvent.KEYCODE_T),
        KEYCODE_U(KeyEvent.KEYCODE_U),
        KEYCODE_V(KeyEvent.KEYCODE_V),
        KEYCODE_W(KeyEvent.KEYCODE_W),
        KEYCODE_X(KeyEvent.KEYCODE_X),
        KEYCODE_Y(KeyEvent.KEYCODE_Y),
        KEYCODE_Z(KeyEvent.KEYCODE_Z),
        /**
         * Punctuation, modifier and editing keys come next, from code 55 for the comma to 82 for
         * the menu key.
         */
        KEYCODE_COMMA(KeyEvent.KEYCODE_COMMA),
        KEYCODE_PERIOD(KeyEvent.KEYCODE_PERIOD),
        KEYCODE_ALT_LEFT(KeyEvent.KEYCODE_ALT_LEFT),
        KEYCODE_ALT_RIGHT(KeyEvent.KEYCODE_ALT_RIGHT),
        KEYCODE_SHIFT_LEFT(KeyEvent.KEYCODE_SHIFT_LEFT),
        KEYCODE_SHIFT_RIGHT(KeyEvent.KEYCODE_SHIFT_RIGHT),
        KEYCODE_TAB(KeyEvent.KEYCODE_TAB),
        KEYCODE_SPACE(KeyEvent.KEYCODE_SPACE),
        KEYCODE_SYM(KeyEvent.KEYCODE_SYM),
        KEYCODE_EXPLORER(KeyEvent.KEYCODE_EXPLORER),
        KEYCODE_ENVELOPE(KeyEvent.KEYCODE_ENVELOPE),
        KEYCODE_ENTER(KeyEvent.KEYCODE_ENTER),
        KEYCODE_DEL(KeyEvent.KEYCODE_DEL),
        KEYCODE_GRAVE(KeyEvent.KEYCODE_GRAVE),
        KEYCODE_MINUS(KeyEvent.KEYCODE_MINUS),
        KEYCODE_EQUALS(KeyEvent.KEYCODE_EQUALS),
        KEYCODE_LEFT_BRACKET(KeyEvent.KEYCODE_LEFT_BRACKET),
        KEYCODE_RIGHT_BRACKET(KeyEvent.KEYCODE_RIGHT_BRACKET),
        KEYCODE_BACKSLASH(KeyEvent.KEYCODE_BACKSLASH),
        KEYCODE_SEMICOLON(KeyEvent.KEYCODE_SEMICOLON),
        KEYCODE_APOSTROPHE(KeyEvent.KEYCODE_APOSTROPHE),
        KEYCODE_SLASH(KeyEvent.KEYCODE_SLASH),
        KEYCODE_AT(KeyEvent.KEYCODE_AT),
        KEYCODE_NUM(KeyEvent.KEYCODE_NUM),
        KEYCODE_HEADSETHOOK(KeyEvent.KEYCODE_HEADSETHOOK),
        KEYCODE_FOCUS(KeyEvent.KEYCODE_FOCUS),
        KEYCODE_PLUS(KeyEvent.KEYCODE_PLUS),
        KEYCODE_MENU(KeyEvent.KEYCODE_MENU),
        KEYCODE_NOTIFICATION(KeyEvent.KEYCODE_NOTIFICATION),
        KEYCODE_SEARCH(KeyEvent.KEYCODE_SEARCH),
        /**
         * Media keys hold codes 85 to 90, right after the search key at 84.
         */
        KEYCODE_MEDIA_PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        KEYCODE_MEDIA_STOP(KeyEvent.KEYCODE_MEDIA_STOP),
        KEYCODE_MEDIA_NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
        KEYCODE_MEDIA_PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
        KEYCODE_MEDIA_REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
        KEYCODE_MEDIA_FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
        KEYCODE_MUTE(KeyEvent.KEYCODE_MUTE),
        KEYCODE_PAGE_UP(KeyEvent.KEYCODE_PAGE_UP),
        KEYCODE_PAGE_DOWN(KeyEvent.KEYCODE_PAGE_DOWN),
        KEYCODE_PICTSYMBOLS(KeyEvent.KEYCODE_PICTSYMBOLS),
        KEYCODE_SWITCH_CHARSET(KeyEvent.KEYCODE_SWITCH_CHARSET),
        /**
         * Game pad buttons hold codes 96 to 110.
         */
        KEYCODE_BUTTON_A(KeyEvent.KEYCODE_BUTTON_A),
        KEYCODE_BUTTON_B(KeyEvent.KEYCODE_BUTTON_B),
        KEYCODE_BUTTON_C(KeyEvent.KEYCODE_BUTTON_C),
        KEYCODE_BUTTON_X(KeyEvent.KEYCODE_BUTTON_X),
        KEYCODE_BUTTON_Y(KeyEvent.KEYCODE_BUTTON_Y),
        KEYCODE_BUTTON_Z(KeyEvent.KEYCODE_BUTTON_Z),
        KEYCODE_BUTTON_L1(KeyEvent.KEYCODE_BUTTON_L1),
        KEYCODE_BUTTON_R1(KeyEvent.KEYCODE_BUTTON_R1),
        KEYCODE_BUTTON_L2(KeyEvent.KEYCODE_BUTTON_L2),
        KEYCODE_BUTTON_R2(KeyEvent.KEYCODE_BUTTON_R2),
        KEYCODE_BUTTON_THUMBL(KeyEvent.KEYCODE_BUTTON_THUMBL),
        KEYCODE_BUTTON_THUMBR(KeyEvent.KEYCODE_BUTTON_THUMBR),
        KEYCODE_BUTTON_START(KeyEvent.KEYCODE_BUTTON_START),
        KEYCODE_BUTTON_SELECT(KeyEvent.KEYCODE_BUTTON_SELECT),
        KEYCODE_BUTTON_MODE(KeyEvent.KEYCODE_BUTTON_MODE),
        /**
         * Keyboard keys from escape to meta hold codes 111 to 118.
         */
        KEYCODE_ESCAPE(KeyEvent.KEYCODE_ESCAPE),
        KEYCODE_FORWARD_DEL(KeyEvent.KEYCODE_FORWARD_DEL),
        KEYCODE_CTRL_LEFT(KeyEvent.KEYCODE_CTRL_LEFT),
        KEYCODE_CTRL_RIGHT(KeyEvent.KEYCODE_CTRL_RIGHT),
        KEYCODE_CAPS_LOCK(KeyEvent.KEYCODE_CAPS_LOCK),
        KEYCODE_SCROLL_LOCK(KeyEvent.KEYCODE_SCROLL_LOCK),
        KEYCODE_META_LEFT(KeyEvent.KEYCODE_META_LEFT),
        KEYCODE_META_RIGHT(KeyEvent.KEYCODE_META_RIGHT),
        /**
         * Last and largest entry; an entry added later with a higher code also raises
         * getMaxKeyCode().
         */
        KEYCODE_FUNCTION(KeyEvent.KEYCODE_FUNCTION);

        /**
         * The Android key code this entry stands for; it is fixed when the enum constant is built.
         */
        private final int keyCode;

        HKKeyCodeMap(int keyCode) {
            this.keyCode = keyCode;
        }

        public int getKeyCode() {
            return keyCode;
        }

        /** Display name of the key, e.g. "VOLUME_UP" for KEYCODE_VOLUME_UP. */
        public String getName() {
            // Every constant name starts with "KEYCODE_", so this cut is always valid:
            // KEYCODE_BUTTON_L1 gives "BUTTON_L1".
            return name().substring("KEYCODE_".length());
        }

        /**
         * Overloads the generated valueOf(String); this one takes a key code, not a constant name.
         */
        public static HKKeyCodeMap valueOf(int keyCode) {
            // A linear scan in declaration order, so if two entries ever shared a code, the
            // earlier one would win.
            for (HKKeyCodeMap key : values()) {
                if (key.keyCode == keyCode) {
                    return key;
                }
            }
            // Any code outside 0 to 119, negatives included, comes back as KEYCODE_UNKNOWN rather
            // than null.
            return KEYCODE_UNKNOWN;
        }

        /** The largest key code in the table. */
        public static int getMaxKeyCode() {
            // Starting at 0 hides nothing because every code in the table is 0 or more; with this
            // table the result is 119.
            int max = 0;
            for (HKKeyCodeMap key : values()) {
                // The maximum is recomputed on each call by scanning all entries, so it never
                // falls out of step with the table.
                max = Math.max(max, key.keyCode);
            }
            return max;
        }
    }
}
