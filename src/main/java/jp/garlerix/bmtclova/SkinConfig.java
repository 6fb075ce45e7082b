/*
 * Applies a configurable skin to the dial pad screen and the in-call screen. readSkinConfig parses
 * a comma-separated file and routes each line by key prefix into the static fields of
 * DialPadActivity or InCallActivity. Each nested class's setSkin later pushes those fields onto
 * views through shared helpers that turn a value into a color, a drawable resource, or an image
 * file from the config directory. Buttons get StateListDrawables built from normal, pressed and
 * disabled names, and both screens style their number pad through DialpadView.setSkin. All state
 * is static, so the file must be read before setSkin is called for its values to show, and
 * InCallActivity snapshots DialPadActivity's number-field and tenkey settings when it is first
 * loaded.
 */
package jp.garlerix.bmtclova;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.garlerix.bmtclova.view.Dialpad;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.CallScreen;
import jp.dranorel.sipua.ui.Receiver;

public class SkinConfig {
    private static final String CONFIG_FILE = "config.csv";
    /**
     * Directory holding both the config file and any .jpg or .png skin images referenced by name;
     * the path is computed once when the class loads.
     */
    private static final String CONFIG_DIR = FileUtils.getStorageDirPath("/Config");


    /**
     * Treats a value starting with '#' as a color for Color.parseColor, such as "#ff0000" or
     * "#80ff0000"; any other value is looked up as a drawable through getDrawable. A null view, an
     * empty value, an unparsable color or an unresolvable name leaves the current background
     * untouched.
     */
    private static void setBgColorOrImage(View view, String colorCode){
        if(view == null || TextUtils.isEmpty(colorCode)) return;

        if(colorCode.startsWith("#")){
            try{
                view.setBackgroundColor(Color.parseColor(colorCode));
            }catch(Exception e){}
        }else{
            Drawable d = getDrawable(colorCode);
            if(d != null){
                view.setBackground(d);
            }
        }
    }

    /**
     * Resolves a skin value to a Drawable. A name ending in .jpg or .png, in any letter case, is
     * read as a file from CONFIG_DIR, so "Body.PNG" loads CONFIG_DIR/Body.PNG; any other name is
     * looked up as a drawable resource of this app's package. Returns null for an empty name, or
     * for a file that the platform cannot decode.
     */
    private static Drawable getDrawable(String resName){
        if(TextUtils.isEmpty(resName)) return null;
        Drawable drawable = null;

        Context context = DranoRelApp.getInstance();
        Resources res = context.getResources();
        if(resName.toLowerCase().endsWith(".jpg") ||
                resName.toLowerCase().endsWith(".png")){
            drawable = Drawable.createFromPath(CONFIG_DIR + "/" + resName);
        }else{
            int id = res.getIdentifier(resName, "drawable",
                    context.getPackageName());
            // getIdentifier returns 0 when the name is not a drawable in this package, so an
            // unknown resource name yields null instead of throwing.
            if(id > 0){
                drawable = res.getDrawable(id);
            }
        }
        return drawable;
    }

    /**
     * Sets only the foreground image, and only on ImageView instances (ImageButton included); a
     * null view fails the instanceof test, so other views and empty names are ignored.
     */
    private static void setFgImage(View view, String resName){
        if(view instanceof ImageView){
            if(TextUtils.isEmpty(resName)) return;

            Drawable d = getDrawable(resName);
            if(d != null){
                ((ImageView)view).setImageDrawable(d);
            }
        }
    }

    /**
     * Background-only variant without the '#' color branch: a value such as "#ffffff" is passed to
     * getDrawable as a resource name and finds nothing.
     */
    private static void setBgImage(View view, String resName){
        if(view == null || TextUtils.isEmpty(resName)) return;

        Drawable d = getDrawable(resName);
        if(d != null){
            view.setBackground(d);
        }
    }

    /**
     * Builds two state lists, one from the three foreground names and one from the three
     * background names. The foreground goes on ImageViews only, and the background goes on any
     * view. A set whose normal name is empty yields null and leaves that layer as the layout
     * defined it, so a button with only foreground defaults keeps its layout background.
     */
    private static void setButtonImages(View view, String fgNormal, String fgActive,
                                        String fgDisabled, String bgNormal, String bgActive, String bgDisabled){
        if(view == null){
            return;
        }

        if(view instanceof ImageView){
            StateListDrawable d = getStateListDrawable(fgNormal, fgActive, fgDisabled);
            if(d != null){
                ((ImageView)view).setImageDrawable(d);
            }
        }
        StateListDrawable d2 = getStateListDrawable(bgNormal, bgActive, bgDisabled);
        if(d2 != null){
            view.setBackground(d2);
        }
    }

    /**
     * Returns null when the normal name is empty, even if pressed or disabled names are given, so
     * the normal image switches the whole set on or off. Otherwise each name that resolves adds
     * one entry.
     */
    private static StateListDrawable getStateListDrawable(String normal, String active, String disabled){
        if(TextUtils.isEmpty(normal)) return null;

        List<int[]> stateList = new ArrayList<>();
        List<Drawable> drawableList = new ArrayList<>();
        Drawable draw;
        // Order matters because a StateListDrawable uses the first entry whose states match the
        // view. Pressed comes first: if the enabled entry were added first, a pressed enabled
        // button would match it and never show the pressed image.
        draw = getDrawable(active);
        if(draw != null){
            stateList.add(new int[] { android.R.attr.state_pressed });
            drawableList.add(draw);
        }
        draw = getDrawable(disabled);
        if(draw != null){
            // A negative attribute means the state must be absent, so this entry matches disabled
            // views. It comes before the enabled entry for the same first-match reason.
            stateList.add(new int[] { -android.R.attr.state_enabled });
            drawableList.add(draw);
        }
        // The enabled entry is the fallback for an enabled, unpressed view. If the normal name
        // does not resolve, such a view matches no entry.
        draw = getDrawable(normal);
        if(draw != null){
            stateList.add(new int[] { android.R.attr.state_enabled });
            drawableList.add(draw);
        }

        return createStateListDrawable(stateList, drawableList);

    }

    /**
     * Pairs the two lists by index, so they must have the same length and be built in step, as
     * getStateListDrawable does. Entries are added in list order, which sets their match priority.
     */
    private static StateListDrawable createStateListDrawable(List<int[]> stateList, List<Drawable> drawableList){
        StateListDrawable drawable = new StateListDrawable();
        for(int i = 0; i < stateList.size(); i ++){
            drawable.addState(stateList.get(i), drawableList.get(i));
        }
        return drawable;
    }

    /**
     * Applies a color only when it starts with '#', swallowing parse errors, and a size only when
     * it is above zero. Size fields left at their default of 0, or set to 0 or a negative number,
     * keep the layout's size. setTextSize(float) takes scaled pixels, so a configured "18" means
     * 18sp.
     */
    private static void setTextColorAndSize(TextView view, String rgb, float size){
        if(view == null) return;
        if(!TextUtils.isEmpty(rgb) && rgb.startsWith("#")){
            try{
                view.setTextColor(Color.parseColor(rgb));
            }catch(Exception e){}
        }
        if(size > 0)
            view.setTextSize(size);
    }

    /**
     * Skin values for the dial pad screen, filled by setConfigValue from lines prefixed "dialpad"
     * and applied by setSkin. A field left null means not configured: null backgrounds and text
     * settings keep the layout values, and a null pressed or disabled name omits that state.
     */
    public static class DialPadActivity {
        private static String BODY_BACKGROUND;
        private static String TELNUM_BACKGROUND;
        private static String TELNUM_TEXT_COLOR;
        private static float TELNUM_TEXT_SIZE;
        /**
         * Foreground defaults are drawable resource names. The matching background names start
         * null, so buttons keep their layout backgrounds until a BgImg key is given.
         */
        private static String BTN_DEL_FG_IMG = "bmtclova_btn_delete";
        private static String BTN_DEL_FG_IMG_ACTIVE = "bmtclova_btn_delete_active";
        private static String BTN_DEL_FG_IMG_DISABLED;
        private static String BTN_DEL_BG_IMG;
        private static String BTN_DEL_BG_IMG_ACTIVE;
        private static String BTN_DEL_BG_IMG_DISABLED;
        private static String BTN_HOME_FG_IMG = "bmtclova_btn_home";
        private static String BTN_HOME_FG_IMG_ACTIVE = "bmtclova_btn_home_active";
        private static String BTN_HOME_FG_IMG_DISABLED;
        private static String BTN_HOME_BG_IMG;
        private static String BTN_HOME_BG_IMG_ACTIVE;
        private static String BTN_HOME_BG_IMG_DISABLED;
        private static String BTN_CALL_FG_IMG = "bmtclova_btn_callstart";
        private static String BTN_CALL_FG_IMG_ACTIVE = "bmtclova_btn_callstart_active";
        private static String BTN_CALL_FG_IMG_DISABLED;
        private static String BTN_CALL_BG_IMG;
        private static String BTN_CALL_BG_IMG_ACTIVE;
        private static String BTN_CALL_BG_IMG_DISABLED;
        /**
         * Tenkey arrays are indexed 0-9 for the digits, 10 for star and 11 for pound;
         * setConfigValue and the static block below use the same mapping.
         */
        private static String[] TENKEY_FG_IMG = new String[12];
        private static String[] TENKEY_FG_IMG_ACTIVE = new String[12];
        private static String[] TENKEY_FG_IMG_DISABLED = new String[12];
        private static String[] TENKEY_BG_IMG = new String[12];
        private static String[] TENKEY_BG_IMG_ACTIVE = new String[12];
        private static String[] TENKEY_BG_IMG_DISABLED = new String[12];

        static {
            // テンキーのデフォルト画像名
            for(int i=0; i<TENKEY_FG_IMG.length; i ++){
                // Only the normal and pressed foreground names get defaults here; the disabled
                // foreground names and all background names stay null for each key.
                if(i < 10){
                    TENKEY_FG_IMG[i] = String.format("bmtclova_tenkey_%d", i);
                    TENKEY_FG_IMG_ACTIVE[i] = String.format("bmtclova_tenkey_%d_active", i);
                }else if(i == 10){
                    TENKEY_FG_IMG[i] = String.format("bmtclova_tenkey_%s", "star");
                    TENKEY_FG_IMG_ACTIVE[i] = String.format("bmtclova_tenkey_%s_active", "star");
                }else if(i == 11){
                    TENKEY_FG_IMG[i] = String.format("bmtclova_tenkey_%s", "pound");
                    TENKEY_FG_IMG_ACTIVE[i] = String.format("bmtclova_tenkey_%s_active", "pound");
                }
            }
        }

        /**
         * Applies the current values to the dial pad screen. The home button's images go into
         * DialpadView's back-button slot, and the call button's images go into its done-button
         * slot. dialpad must not be null, because its getters are called directly inside
         * DialpadView.setSkin and for the hint below.
         */
        public static void setSkin(View self, Dialpad dialpad){

            // 背景色
            setBgColorOrImage(self, BODY_BACKGROUND);

            // テンキーパッド
            DialpadView.setSkin(dialpad, BODY_BACKGROUND, TELNUM_BACKGROUND, TELNUM_TEXT_COLOR, TELNUM_TEXT_SIZE,
                    new String[]{BTN_DEL_FG_IMG, BTN_DEL_FG_IMG_ACTIVE, BTN_DEL_FG_IMG_DISABLED},
                    new String[]{BTN_DEL_BG_IMG, BTN_DEL_BG_IMG_ACTIVE, BTN_DEL_BG_IMG_DISABLED},
                    new String[]{BTN_HOME_FG_IMG, BTN_HOME_FG_IMG_ACTIVE, BTN_HOME_FG_IMG_DISABLED},
                    new String[]{BTN_HOME_BG_IMG, BTN_HOME_BG_IMG_ACTIVE, BTN_HOME_BG_IMG_DISABLED},
                    new String[]{BTN_CALL_FG_IMG, BTN_CALL_FG_IMG_ACTIVE, BTN_CALL_FG_IMG_DISABLED},
                    new String[]{BTN_CALL_BG_IMG, BTN_CALL_BG_IMG_ACTIVE, BTN_CALL_BG_IMG_DISABLED},
                    TENKEY_FG_IMG, TENKEY_FG_IMG_ACTIVE, TENKEY_FG_IMG_DISABLED, TENKEY_BG_IMG, TENKEY_BG_IMG_ACTIVE, TENKEY_BG_IMG_DISABLED );

            // The hint always comes from a string resource and is set after the skin, whatever the
            // config says.
            dialpad.getTelnumTextView().setHint(R.string.dialpad_telnum_hint);
        }

        /**
         * Receives the key with its "dialpad" prefix removed, plus the remaining comma fields;
         * values has at least one element because readSkinConfig skips lines without a value.
         * Unknown names are ignored, and a later line for the same name overwrites an earlier one.
         * An empty field is stored as an empty string, which the apply helpers treat as unset.
         */
        private static void setConfigValue(String configName, String[] values){
            String value = values[0];
            if("BodyBg".equals(configName)){
                // 本体背景
                BODY_BACKGROUND = value;
            }else if ("TelnumBg".equals(configName)){
                // 番号表示欄背景
                TELNUM_BACKGROUND = value;
            }else if ("TelnumTextColor".equals(configName)){
                // 表示色
                TELNUM_TEXT_COLOR = value;
            }else if ("TelnumTextSize".equals(configName)){
                // 番号表示文字サイズ
                try{
                    // A value that is not a number leaves the previous size. "0" is stored, but
                    // setTextColorAndSize then ignores it.
                    TELNUM_TEXT_SIZE = Float.valueOf(value);
                }catch(NumberFormatException e){}
            }else if ("DeleteBtnImg".equals(configName)){
                // 削除ボタン（前景画像）
                // 押下、無効も設定する
                BTN_DEL_FG_IMG = values[0];
                // Each image key takes up to three fields: normal, pressed and disabled; any extra
                // fields are ignored. Giving one field replaces the normal image and keeps the
                // default pressed image. "DeleteBtnImg,x,," also blanks the pressed and disabled
                // names, because the split keeps trailing empties, so no pressed image is shown.
                if(values.length > 1) BTN_DEL_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_DEL_FG_IMG_DISABLED = values[2];
            }else if ("DeleteBtnBgImg".equals(configName)){
                // 削除ボタン（背景画像）
                // 押下、無効も設定する
                BTN_DEL_BG_IMG = values[0];
                if(values.length > 1) BTN_DEL_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_DEL_BG_IMG_DISABLED = values[2];
            }else if ("HomeBtnImg".equals(configName)){
                // 戻るボタン（前景画像・状態）
                BTN_HOME_FG_IMG = values[0];
                if(values.length > 1) BTN_HOME_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_HOME_FG_IMG_DISABLED = values[2];
            }else if ("HomeBtnBgImg".equals(configName)){
                // 戻るボタン（背景画像）
                BTN_HOME_BG_IMG = values[0];
                if(values.length > 1) BTN_HOME_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_HOME_BG_IMG_DISABLED = values[2];
            }else if ("CallBtnImg".equals(configName)){
                // 発信ボタン（前景画像）
                BTN_CALL_FG_IMG = values[0];
                if(values.length > 1) BTN_CALL_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_CALL_FG_IMG_DISABLED = values[2];
            }else if ("CallBtnBgImg".equals(configName)){
                // 発信ボタン（背景画像）
                BTN_CALL_BG_IMG = values[0];
                if(values.length > 1) BTN_CALL_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_CALL_BG_IMG_DISABLED = values[2];
            }else if (configName.startsWith("TenkeyImg_") ||
                    configName.startsWith("TenkeyBgImg_")){
                // テンキー（前景画像・背景画像）
                String keyName = configName.substring(configName.lastIndexOf('_') + 1);
                // The suffix after the last underscore selects the slot: "TenkeyImg_star" gives 10
                // and "TenkeyBgImg_7" gives 7. A suffix that is not star, pound or an integer
                // leaves idx at -1. Integers outside 0-11, such as "12" or "-1", fail the range
                // check, so the line is ignored.
                int idx = -1;
                switch (keyName){
                    case "star": idx = 10; break;
                    case "pound": idx = 11; break;
                    default: // 数字キー
                        try {
                            idx = Integer.valueOf(keyName);
                        }catch (NumberFormatException e){}
                        break;
                }
                if(idx >= 0 && idx < TENKEY_FG_IMG.length){
                    // The prefix chooses between the foreground and background arrays; both
                    // prefixes share the index parsing above.
                    if(configName.startsWith("TenkeyImg_")){
                        TENKEY_FG_IMG[idx] = values[0];
                        if(values.length > 1) TENKEY_FG_IMG_ACTIVE[idx] = values[1];
                        if(values.length > 2) TENKEY_FG_IMG_DISABLED[idx] = values[2];
                    }else{
                        TENKEY_BG_IMG[idx] = values[0];
                        if(values.length > 1) TENKEY_BG_IMG_ACTIVE[idx] = values[1];
                        if(values.length > 2) TENKEY_BG_IMG_DISABLED[idx] = values[2];
                    }
                }
            }
        }

    }

    /**
     * Skin values for the in-call screen, filled by setConfigValue from lines prefixed "incall".
     * The status text colors and the in-call status image have defaults; other fields start null
     * or 0 and keep the layout values.
     */
    public static class InCallActivity {
        private static String BODY_BACKGROUND;
        private static String BTN_FIELD_BACKGROUND;
        private static String DIALPAD_BACKGROUND = "#ffffff";
        private static String STAT_TEXT_COLOR_INCOMING = "#000000";
        private static String STAT_TEXT_COLOR_OUTGOING = "#000000";
        private static String STAT_TEXT_COLOR_INCALL   = "#00c45f";
        private static String STAT_TEXT_COLOR_CALLEND  = "#ff99aa";
        private static float  STAT_TEXT_SIZE;
        private static float  STAT_TEXT_SIZE_EN;

        private static String STAT_IMG_INCOMING;
        private static String STAT_IMG_OUTGOING;
        private static String STAT_IMG_INCALL = "bmtclova_img_stat_green";
        private static String STAT_IMG_CALLEND;

        private static String TIMER_TEXT_COLOR;
        private static float  TIMER_TEXT_SIZE;

        private static String BTN_ENDCALL_BG_IMG;
        private static String BTN_ENDCALL_BG_IMG_ACTIVE;
        private static String BTN_ENDCALL_BG_IMG_DISABLED;
        private static String BTN_ACCEPT_BG_IMG;
        private static String BTN_ACCEPT_BG_IMG_ACTIVE;
        private static String BTN_ACCEPT_BG_IMG_DISABLED;
        private static String BTN_CLOSE_DIALPAD_BG_IMG;
        private static String BTN_CLOSE_DIALPAD_BG_IMG_ACTIVE;
        private static String BTN_CLOSE_DIALPAD_BG_IMG_DISABLED;
        private static String BTN_OPEN_DIALPAD_BG_IMG;
        private static String BTN_OPEN_DIALPAD_BG_IMG_ACTIVE;
        private static String BTN_OPEN_DIALPAD_BG_IMG_DISABLED;

        private static String BTN_ENDCALL_FG_IMG = "bmtclova_btn_callend";
        private static String BTN_ENDCALL_FG_IMG_ACTIVE = "bmtclova_btn_callend_active";
        private static String BTN_ENDCALL_FG_IMG_DISABLED;
        private static String BTN_ACCEPT_FG_IMG = "bmtclova_btn_callstart";
        private static String BTN_ACCEPT_FG_IMG_ACTIVE = "bmtclova_btn_callstart_active";
        private static String BTN_ACCEPT_FG_IMG_DISABLED;
        private static String BTN_CLOSE_DIALPAD_FG_IMG = "bmtclova_btn_close";
        private static String BTN_CLOSE_DIALPAD_FG_IMG_ACTIVE = "bmtclova_btn_close_active";
        private static String BTN_CLOSE_DIALPAD_FG_IMG_DISABLED;
        private static String BTN_OPEN_DIALPAD_FG_IMG = "bmtclova_btn_dialpad";
        private static String BTN_OPEN_DIALPAD_FG_IMG_ACTIVE = "bmtclova_btn_dialpad_active";
        private static String BTN_OPEN_DIALPAD_FG_IMG_DISABLED;
        /**
         * The arrays allocated here are replaced in the static block by copies of
         * DialPadActivity's tenkey arrays.
         */
        private static String[] TENKEY_FG_IMG = new String[12];
        private static String[] TENKEY_FG_IMG_ACTIVE = new String[12];
        private static String[] TENKEY_FG_IMG_DISABLED = new String[12];
        private static String[] TENKEY_BG_IMG = new String[12];
        private static String[] TENKEY_BG_IMG_ACTIVE = new String[12];
        private static String[] TENKEY_BG_IMG_DISABLED = new String[12];
        /**
         * These fields and the tenkey copies take DialPadActivity's values once, when this class
         * is first initialized. They reflect dialpad lines read before that moment and are
         * independent afterwards. "incallDialpadTelnum..." and "incallDialpadTenkey..." keys then
         * override them for this screen only.
         */
        private static String TELNUM_BACKGROUND = DialPadActivity.TELNUM_BACKGROUND;
        private static String TELNUM_TEXT_COLOR = DialPadActivity.TELNUM_TEXT_COLOR;
        private static float TELNUM_TEXT_SIZE  = DialPadActivity.TELNUM_TEXT_SIZE;


        static {
            // デフォルト値を設定
            TENKEY_FG_IMG = Arrays.copyOf(DialPadActivity.TENKEY_FG_IMG, 12);
            TENKEY_FG_IMG_ACTIVE = Arrays.copyOf(DialPadActivity.TENKEY_FG_IMG_ACTIVE, 12);
            TENKEY_FG_IMG_DISABLED = Arrays.copyOf(DialPadActivity.TENKEY_FG_IMG_DISABLED, 12);
            TENKEY_BG_IMG = Arrays.copyOf(DialPadActivity.TENKEY_BG_IMG, 12);
            TENKEY_BG_IMG_ACTIVE = Arrays.copyOf(DialPadActivity.TENKEY_BG_IMG_ACTIVE, 12);
            TENKEY_BG_IMG_DISABLED = Arrays.copyOf(DialPadActivity.TENKEY_BG_IMG_DISABLED, 12);
        }

        /**
         * Applies the fixed parts of the in-call screen. Status texts get only their sizes here,
         * because setStatus chooses their color for each call state. The embedded dial pad gets no
         * delete or back button, and its done-button slot shows the close-dialpad images.
         */
        public static void setSkin(View bodyView, ImageView statusImage, TextView statusText, TextView statusText_en,
                                   TextView statusTimer,
                                   View btnField, ImageButton btnAccept, ImageButton btnEndCall,
                                   ImageButton btnOpenDialpad,
                                   Dialpad dialpad){

            // UIの設定を行う
            // （該当するボタンを表示制御する）

            /////////////////////////////////////////////////////
            // 背景色
            /////////////////////////////////////////////////////
            setBgColorOrImage(bodyView, BODY_BACKGROUND);
            setBgColorOrImage(btnField, BTN_FIELD_BACKGROUND);

            /////////////////////////////////////////////////////
            // ステータス表記
            /////////////////////////////////////////////////////
            setTextColorAndSize(statusText, null, STAT_TEXT_SIZE);
            setTextColorAndSize(statusText_en, null, STAT_TEXT_SIZE_EN);
            // The timer is the only status text whose color is applied here.
            setTextColorAndSize(statusTimer, TIMER_TEXT_COLOR, TIMER_TEXT_SIZE);


            /////////////////////////////////////////////////////
            // 発着信ボタン類
            /////////////////////////////////////////////////////
            setButtonImages(btnEndCall, BTN_ENDCALL_FG_IMG, BTN_ENDCALL_FG_IMG_ACTIVE,
                    BTN_ENDCALL_FG_IMG_DISABLED, BTN_ENDCALL_BG_IMG, BTN_ENDCALL_BG_IMG_ACTIVE,
                    BTN_ENDCALL_BG_IMG_DISABLED);
            setButtonImages(btnAccept, BTN_ACCEPT_FG_IMG, BTN_ACCEPT_FG_IMG_ACTIVE,
                    BTN_ACCEPT_FG_IMG_DISABLED, BTN_ACCEPT_BG_IMG, BTN_ACCEPT_BG_IMG_ACTIVE,
                    BTN_ACCEPT_BG_IMG_DISABLED);
            setButtonImages(btnOpenDialpad, BTN_OPEN_DIALPAD_FG_IMG, BTN_OPEN_DIALPAD_FG_IMG_ACTIVE,
                    BTN_OPEN_DIALPAD_FG_IMG_DISABLED, BTN_OPEN_DIALPAD_BG_IMG, BTN_OPEN_DIALPAD_BG_IMG_ACTIVE,
                    BTN_OPEN_DIALPAD_BG_IMG_DISABLED);

            /////////////////////////////////////////////////////
            // テンキーパッド
            /////////////////////////////////////////////////////
            DialpadView.setSkin(dialpad, DIALPAD_BACKGROUND,
                    TELNUM_BACKGROUND, TELNUM_TEXT_COLOR, TELNUM_TEXT_SIZE,
                    null, null,
                    null, null,
                    new String[]{BTN_CLOSE_DIALPAD_FG_IMG, BTN_CLOSE_DIALPAD_FG_IMG_ACTIVE, BTN_CLOSE_DIALPAD_FG_IMG_DISABLED},
                    new String[]{BTN_CLOSE_DIALPAD_BG_IMG, BTN_CLOSE_DIALPAD_BG_IMG_ACTIVE, BTN_CLOSE_DIALPAD_BG_IMG_DISABLED},
                    TENKEY_FG_IMG, TENKEY_FG_IMG_ACTIVE, TENKEY_FG_IMG_DISABLED, TENKEY_BG_IMG, TENKEY_BG_IMG_ACTIVE, TENKEY_BG_IMG_DISABLED );

        }

        /**
         * Shows the state of a call. It picks a color, an image and a string for the UA state
         * code, then fills a text in the current language and one in English. statusText and
         * statusText_en must not be null, because setText is called on them directly.
         */
        public static void setStatus(int statusCode, ImageView statusImage, TextView statusText, TextView statusText_en){
            String statImg;
            String statColor;
            int statTextId;
            // Outgoing and early media share the outgoing look. Every other state is shown as call
            // ended, with its text taken from the end reason.
            switch (statusCode){
                case UserAgent.UA_STATE_INCOMING_CALL:
                    // 着信
                    statColor = STAT_TEXT_COLOR_INCOMING;
                    statImg = STAT_IMG_INCOMING;
                    statTextId = R.string.card_title_incoming_audio_call;
                    break;
                case UserAgent.UA_STATE_OUTGOING_CALL:
                case UserAgent.UA_STATE_EARLY_MEDIA:
                    // 発信中
                    statColor = STAT_TEXT_COLOR_OUTGOING;
                    statImg = STAT_IMG_OUTGOING;
                    statTextId = R.string.card_title_dialing;
                    break;
                case UserAgent.UA_STATE_INCALL:
                    // 接続完了
                    statColor = STAT_TEXT_COLOR_INCALL;
                    statImg = STAT_IMG_INCALL;
                    statTextId = R.string.card_title_in_progress;
                    break;
                default:
                    // 終了時
                    // 理由を取得
                    statColor = STAT_TEXT_COLOR_CALLEND;
                    statImg = STAT_IMG_CALLEND;
                    statTextId = CallScreen.getCallEndedStatusMsgId(Receiver.getCallEndReason());
                    break;
            }

            // An unconfigured image for the current state falls back to the in-call image. With
            // the defaults, every state shows that image unless its StatImg_ key is set.
            setFgImage(statusImage, statImg == null ? STAT_IMG_INCALL : statImg);
            setTextColorAndSize(statusText, statColor, STAT_TEXT_SIZE);
            setTextColorAndSize(statusText_en, statColor, STAT_TEXT_SIZE_EN);

            // 英語表記と現在のロケールでの表記を取得
            Resources r = DranoRelApp.getInstance().getResources();
            Configuration conf = r.getConfiguration();
            Locale currentLocale = conf.locale;
            // Reads the English string by switching the app Resources' locale to English,
            // fetching, then switching back. The restore must run before the second getString, or
            // the local text would also come out in English.
            conf.setLocale(Locale.ENGLISH);
            r.updateConfiguration(conf, null);
            // Both lookups pass the same format argument, so strings with a placeholder are
            // formatted the same way and can be compared.
            String statText_en = r.getString(statTextId, "000");
            conf.setLocale(currentLocale);
            r.updateConfiguration(conf, null);

            String statText = r.getString(statTextId, "000");

            // When the current locale is English, or both locales resolve to the same resource,
            // the two texts match and the English line is cleared rather than repeated.
            if(statText.equals(statText_en)) statText_en = null;

            statusText.setText(statText);
            statusText_en.setText(statText_en);
        }

        /**
         * Receives the key with "incall" removed; values has at least one element. As in
         * DialPadActivity's version, unknown names are ignored, later lines win, and a failed
         * number parse keeps the previous size.
         */
        private static void setConfigValue(String configName, String[] values){
            String value = values[0];
            if("BodyBg".equals(configName)){
                BODY_BACKGROUND = value;
            }else if ("BtnField".equals(configName)){
                BTN_FIELD_BACKGROUND = value;
            }else if ("DialpadBodyBg".equals(configName)){
                DIALPAD_BACKGROUND = value;
            }else if (configName.startsWith("StatImg_")){
                // The suffix after the last underscore picks the call state: incoming, outgoing,
                // incall or callEnded, matched case-sensitively. Any other suffix is ignored, and
                // only the first field is used.
                String s = configName.substring(configName.lastIndexOf('_') + 1);
                switch (s){
                    case "incoming":
                        STAT_IMG_INCOMING = values[0];
                        break;
                    case "outgoing":
                        STAT_IMG_OUTGOING = values[0];
                        break;
                    case "incall":
                        STAT_IMG_INCALL = values[0];
                        break;
                    case "callEnded":
                        STAT_IMG_CALLEND = values[0];
                        break;
                }
            }else if (configName.startsWith("StatTextColor_")){
                // Colors are stored as given, and setTextColorAndSize applies them only if they
                // start with '#'. A value such as "red" therefore leaves whatever color the text
                // already had.
                String s = configName.substring(configName.lastIndexOf('_') + 1);
                switch (s){
                    case "incoming":
                        STAT_TEXT_COLOR_INCOMING = values[0];
                        break;
                    case "outgoing":
                        STAT_TEXT_COLOR_OUTGOING = values[0];
                        break;
                    case "incall":
                        STAT_TEXT_COLOR_INCALL = values[0];
                        break;
                    case "callEnded":
                        STAT_TEXT_COLOR_CALLEND = values[0];
                        break;
                }
            }else if ("StatTextSize".equals(configName)){
                try {
                    STAT_TEXT_SIZE = Float.valueOf(value);
                }catch(NumberFormatException e){}
            }else if ("StatTextSize_en".equals(configName)){
                try {
                    STAT_TEXT_SIZE_EN = Float.valueOf(value);
                }catch(NumberFormatException e){}
            }else if ("ElapsedTimeTextColor".equals(configName)){
                TIMER_TEXT_COLOR = value;
            }else if ("ElapsedTimeTextSize".equals(configName)){
                try{
                    TIMER_TEXT_SIZE = Float.valueOf(value);
                }catch(NumberFormatException e){}
            }else if ("EndCallBtnImg".equals(configName)){
                BTN_ENDCALL_FG_IMG = values[0];
                if(values.length > 1) BTN_ENDCALL_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_ENDCALL_FG_IMG_DISABLED = values[2];
            }else if ("EndCallBtnBgImg".equals(configName)){
                BTN_ENDCALL_BG_IMG = values[0];
                if(values.length > 1) BTN_ENDCALL_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_ENDCALL_BG_IMG_DISABLED = values[2];
            }else if ("AcceptCallBtnImg".equals(configName)){
                BTN_ACCEPT_FG_IMG = values[0];
                if(values.length > 1) BTN_ACCEPT_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_ACCEPT_FG_IMG_DISABLED = values[2];
            }else if ("AcceptCallBtnBgImg".equals(configName)){
                BTN_ACCEPT_BG_IMG = values[0];
                if(values.length > 1) BTN_ACCEPT_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_ACCEPT_BG_IMG_DISABLED = values[2];
            }else if ("OpenDialpadBtnImg".equals(configName)){
                BTN_OPEN_DIALPAD_FG_IMG = values[0];
                if(values.length > 1) BTN_OPEN_DIALPAD_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_OPEN_DIALPAD_FG_IMG_DISABLED = values[2];
            }else if ("OpenDialpadBtnBgImg".equals(configName)){
                BTN_OPEN_DIALPAD_BG_IMG = values[0];
                if(values.length > 1) BTN_OPEN_DIALPAD_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_OPEN_DIALPAD_BG_IMG_DISABLED = values[2];
            }else if ("CloseDialpadBtnImg".equals(configName)){
                BTN_CLOSE_DIALPAD_FG_IMG = values[0];
                if(values.length > 1) BTN_CLOSE_DIALPAD_FG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_CLOSE_DIALPAD_FG_IMG_DISABLED = values[2];
            }else if ("CloseDialpadBtnBgImg".equals(configName)){
                BTN_CLOSE_DIALPAD_BG_IMG = values[0];
                if(values.length > 1) BTN_CLOSE_DIALPAD_BG_IMG_ACTIVE = values[1];
                if(values.length > 2) BTN_CLOSE_DIALPAD_BG_IMG_DISABLED = values[2];
            }else if ("DialpadTelnumBg".equals(configName)){
                // Dialpad-prefixed names change only this class's copies, not DialPadActivity's
                // values.
                TELNUM_BACKGROUND = value;
            }else if ("DialpadTelnumTextColor".equals(configName)){
                TELNUM_TEXT_COLOR = value;
            }else if ("DialpadTelnumTextSize".equals(configName)){
                try{
                    TELNUM_TEXT_SIZE = Float.valueOf(value);
                }catch(NumberFormatException e){}
            }else if (configName.startsWith("DialpadTenkeyImg_") || configName.startsWith("DialpadTenkeyBgImg_") ){
                // Uses the same slot mapping as the dial pad screen: star is 10, pound is 11, and
                // the digits 0-9 map to themselves; anything else is dropped.
                String keyName = configName.substring(configName.lastIndexOf('_') + 1);
                int idx = -1;
                switch (keyName){
                    case "star": idx = 10; break;
                    case "pound": idx = 11; break;
                    default: // 数字キー
                        try {
                            idx = Integer.valueOf(keyName);
                        }catch (NumberFormatException e){}
                        break;
                }
                if(idx >= 0 && idx < TENKEY_FG_IMG.length){
                    if(configName.startsWith("DialpadTenkeyImg_")){
                        TENKEY_FG_IMG[idx] = values[0];
                        if(values.length > 1)TENKEY_FG_IMG_ACTIVE[idx] = values[1];
                        if(values.length > 2)TENKEY_FG_IMG_DISABLED[idx] = values[2];
                    }else{
                        TENKEY_BG_IMG[idx] = values[0];
                        if(values.length > 1)TENKEY_BG_IMG_ACTIVE[idx] = values[1];
                        if(values.length > 2)TENKEY_BG_IMG_DISABLED[idx] = values[2];
                    }
                }
            }
        }

    }

    /**
     * Names the screen to return to, as an explicit Intent built from a package and class name.
     */
    public static class ReturnActivityConfig {
        private static String DEFAULT_PKGNAME = "jp.dranorel.sipua";
        private static String DEFAULT_CLSNAME = "jp.dranorel.preference.MotSettings";

        /**
         * Builds a new Intent on each call with only the component set and no flags or extras; the
         * caller starts it.
         */
        public static Intent getActivity(){
            Intent i = new Intent();
            i.setClassName(DEFAULT_PKGNAME, DEFAULT_CLSNAME);
            return i;
        }
    }

    /////////////////////////////////////////////////////
    // テンキー設定
    /////////////////////////////////////////////////////
    private static class DialpadView {
        /**
         * Applies one set of skin values to a Dialpad. Each button pair must be either both null,
         * which hides that button, or two three-element arrays of normal, pressed and disabled
         * names. The six tenkey arrays need at least as many entries as getTenkeyList returns, and
         * both callers pass 12-element arrays. Null colors, sizes and image names keep the
         * layout's setting.
         */
        public static void setSkin(Dialpad dialpad, String bodyBg, String dispBg, String dispFg, float dispTextSize,
                                  String[] btnDeleteFg, String[] btnDeleteBg,
                                  String[] btnCloseFg, String[] btnCloseBg,
                                  String[] btnCallFg, String[] btnCallBg,
                                  String[] tenkeyFg, String[] tenkeyFgActive, String[] tenkeyFgDisabled,
                                  String[] tenkeyBg, String[] tenkeyBgActive, String[] tenkeyBgDisabled ){
            /////////////////////////////////////////////////////
            // 背景色
            /////////////////////////////////////////////////////
            setBgColorOrImage(dialpad, bodyBg);
            setBgColorOrImage(dialpad.getTelnumField(), dispBg);

            /////////////////////////////////////////////////////
            // 数字表示色・サイズ
            /////////////////////////////////////////////////////
            setTextColorAndSize(dialpad.getTelnumTextView(), dispFg, dispTextSize);

            /////////////////////////////////////////////////////
            // ボタン群
            /////////////////////////////////////////////////////
            // 戻る
            ImageView img1 = dialpad.getBackBtn();
            if(img1 != null){
                if(btnCloseFg != null && btnCloseBg != null){
                    setButtonImages(img1,
                            btnCloseFg[0], btnCloseFg[1], btnCloseFg[2],
                            btnCloseBg[0], btnCloseBg[1], btnCloseBg[2]);
                }else{
                    // INVISIBLE keeps the button's layout space, so the other buttons do not
                    // shift.
                    img1.setVisibility(View.INVISIBLE);
                }
            }

            // 削除（delNum）
            img1 = dialpad.getDelNumBtn();
            if(img1 != null){
                if(btnDeleteFg != null && btnDeleteBg != null){
                    setButtonImages(img1,
                            btnDeleteFg[0], btnDeleteFg[1], btnDeleteFg[2],
                            btnDeleteBg[0], btnDeleteBg[1], btnDeleteBg[2]);
                }else{
                    // GONE, unlike the other two buttons, removes the delete button from the
                    // layout.
                    img1.setVisibility(View.GONE);
                }
            }

            // 発信
            img1 = dialpad.getDoneBtn();
            if(img1 != null){
                if(btnCallFg != null && btnCallBg != null){
                    setButtonImages(img1,
                            btnCallFg[0], btnCallFg[1], btnCallFg[2],
                            btnCallBg[0], btnCallBg[1], btnCallBg[2]);
                }else{
                    img1.setVisibility(View.INVISIBLE);
                }
            }

            // テンキー（背景画像未指定のキーは0キーの背景を使う）
            ImageView[] imgList = dialpad.getTenkeyList();
            if(imgList != null){
                for(int i = 0; i < imgList.length; i ++){
                    // A key without its own background takes key 0's normal, pressed and disabled
                    // backgrounds together. For example, setting only "dialpadTenkeyBgImg_0,k,kp"
                    // gives all twelve keys background k with pressed image kp. Foreground images
                    // have no such fallback.
                    String fg = tenkeyBg[i];
                    String active = tenkeyBgActive[i];
                    String disabled = tenkeyBgDisabled[i];
                    if(TextUtils.isEmpty(fg)){
                        fg = tenkeyBg[0];
                        active = tenkeyBgActive[0];
                        disabled = tenkeyBgDisabled[0];
                    }
                    setButtonImages(imgList[i], tenkeyFg[i], tenkeyFgActive[i], tenkeyFgDisabled[i], fg, active, disabled);
                }
            }
        }
    }


    /////////////////////////////////////////////////////
    // 設定ファイルからの設定読み込み
    /////////////////////////////////////////////////////
    public static void readSkinConfig(){
        // Loads skin values from the config file into the nested classes' static fields. A missing
        // file or a null reader leaves every value as it was. Nothing is reset first, so calling
        // this again only overrides the names the file contains.
        File cfg = new File(CONFIG_DIR, CONFIG_FILE);
        if(!cfg.isFile()) return;

        BufferedReader reader = DranoRelApp.openFile(cfg.getPath());
        if(reader == null) return;

        String line;
        try{
            // Each line has the form key,value[,pressed[,disabled]]. Splitting with limit -1 keeps
            // trailing empty fields, so "dialpadBodyBg," gives values [""]. A line with no comma
            // has one element and is skipped.
            while ((line = reader.readLine()) != null) {
                if(TextUtils.isEmpty(line)) continue;

                String[] elems = line.split(",", -1);
                if(elems.length <= 1) continue;
                String key = elems[0];
                String[] values = Arrays.copyOfRange(elems, 1, elems.length);

                // キー先頭文字で判断する
                if(key.startsWith("dialpad")){
                    // The prefix is stripped by length: "dialpadBodyBg" becomes "BodyBg" with 7
                    // characters removed, and "incallBtnField" becomes "BtnField" with 6 removed.
                    // Keys are case-sensitive, and lines with other prefixes are ignored.
                    DialPadActivity.setConfigValue(key.substring(7), values);
                }else if(key.startsWith("incall")){
                    // The first incall line loads InCallActivity if it is not loaded yet, and that
                    // copies DialPadActivity's number-field and tenkey values at that moment.
                    // Dialpad lines placed after it in the file therefore do not reach the in-call
                    // defaults.
                    InCallActivity.setConfigValue(key.substring(6), values);
                }

            }
        }catch(IOException e){
            // A read error stops parsing, and lines already applied stay in effect.
            LogUtils.put("SIP", "readSkinConfig[" + cfg.getPath() + "] failed: " + e);
        }finally{
            try{
                // Closing runs whether or not reading failed, and errors from close are ignored.
                reader.close();
            }catch(IOException e){

            }
        }
    }
}
