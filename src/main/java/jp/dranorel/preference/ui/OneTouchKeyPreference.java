/*
 * Builds the settings screen for one numbered one-touch key, and turns that key's stored settings
 * into a button label and an action. The category constructor reads the key number from the XML
 * key attribute and creates every child preference once, each stored under a key that ends in that
 * number. show() rebuilds the visible children from the stored type and refreshes their summaries.
 * The nested OneTouchKey reads a snapshot of the settings and either toggles a setting and
 * restarts the engine, or dials a code that getCallTargetNum builds. The two ListPreference
 * subclasses catch list changes that need a number, ask for it in a dialog and save the choice
 * through MotSettings.
 */
package jp.dranorel.preference.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.OneTouchKey.ForwardType;
import jp.dranorel.preference.MotSettings.Phone.OneTouchKey.RecordType;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.InstantAutoCompleteTextView;
import jp.dranorel.sipua.ui.Receiver;

public class OneTouchKeyPreference extends PreferenceCategory {
    /**
     * Namespace used to read the android:key attribute from the XML attributes; its value is the
     * only source of the key number.
     */
    protected static final String androidns="http://schemas.android.com/apk/res/android";

    private final Context mContext;
    /**
     * Appended to every child key below, so each one-touch key keeps its own independent set of
     * stored values.
     */
    private final int mOnetouchNo;
    private final ListPreference typePref;
    private final RecordPreference recordPref;
    private final ListPreference forwardCondPref;
    private final ForwardTypeNumPreference forwardTypeNumPref;
    private final ListPreference pickupPref;
    private final ListPreference rejectExtAccPref;
    private final EditTextPreference manualNumberPref;
    private final EditTextPreference manualNamePref;

    public OneTouchKeyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mOnetouchNo = MotSettings.Phone.getOneTouchKeyNo(attrs.getAttributeValue(androidns, "key"));

        typePref = new ListPreference(context);
        typePref.setKey("onetouch_type_" + mOnetouchNo);
        typePref.setTitle(R.string.settings_onetouch_type);
        // The entry arrays are chosen once, here; a later change of call reject mode only shows in
        // a newly constructed preference.
        switch (MotSettings.Phone.getCallRejectMode()) {
            case PBX:
                typePref.setEntries(R.array.onetouch_type_entries);
                typePref.setEntryValues(R.array.onetouch_type_values);
                break;
            default:
                typePref.setEntries(R.array.onetouch_type_entries_mobile);
                typePref.setEntryValues(R.array.onetouch_type_values_mobile);
                break;
        }

        // RecordPreference and ForwardTypeNumPreference set their own keys in their constructors,
        // so they get no setKey call here.
        recordPref = new RecordPreference(context, mOnetouchNo);
        recordPref.setTitle(R.string.settings_onetouch_rec);
        recordPref.setEntries(R.array.onetouch_rec_entries);
        recordPref.setEntryValues(R.array.onetouch_rec_values);

        forwardCondPref = new ListPreference(context);
        forwardCondPref.setKey("onetouch_forward_cond_" + mOnetouchNo);
        forwardCondPref.setTitle(R.string.settings_onetouch_forward_cond);
        forwardCondPref.setEntries(R.array.onetouch_forward_cond_entries);
        forwardCondPref.setEntryValues(R.array.onetouch_forward_cond_values);

        forwardTypeNumPref = new ForwardTypeNumPreference(context, mOnetouchNo);
        forwardTypeNumPref.setTitle(R.string.settings_onetouch_forward_typenum);
        forwardTypeNumPref.setEntries(R.array.onetouch_forward_type_entries);
        forwardTypeNumPref.setEntryValues(R.array.onetouch_forward_type_values);

        pickupPref = new ListPreference(context);
        pickupPref.setKey("onetouch_pickup_" + mOnetouchNo);
        pickupPref.setTitle(R.string.settings_onetouch_pickup);
        pickupPref.setEntries(R.array.onetouch_pickup_entries);
        pickupPref.setEntryValues(R.array.onetouch_pickup_values);

        rejectExtAccPref = new ListPreference(context);
        rejectExtAccPref.setKey("reject_ext_acc_" + mOnetouchNo);
        rejectExtAccPref.setTitle(R.string.settings_onetouch_reject_extcall_accounts);
        rejectExtAccPref.setSummary(R.string.settings_onetouch_reject_extcall_accounts_summary);
        // Either of these two package types gets the redundantPbx entry and value arrays; every
        // other package gets the plain pair.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET)
                || PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU)){
            rejectExtAccPref.setEntries(R.array.onetouch_reject_extcall_entries_redundantPbx);
            rejectExtAccPref.setEntryValues(R.array.onetouch_reject_extcall_values_redundantPbx);
        } else {
            rejectExtAccPref.setEntries(R.array.onetouch_reject_extcall_entries);
            rejectExtAccPref.setEntryValues(R.array.onetouch_reject_extcall_values);
        }

        manualNumberPref = new EditTextPreference(context);
        manualNumberPref.setKey("onetouch_manual_num_" + mOnetouchNo);
        manualNumberPref.setTitle(R.string.settings_onetouch_manual_number);
        manualNumberPref.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        manualNamePref = new EditTextPreference(context);
        manualNamePref.setKey("onetouch_manual_name_" + mOnetouchNo);
        manualNamePref.setTitle(R.string.settings_onetouch_manual_name);
        manualNamePref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Must be called to fill the category. removeAll() comes first so that repeated calls do not
     * add the same children twice. The stored type is read through a fresh OneTouchKey, so the
     * children match whatever is saved at the moment of the call.
     */
    public void show() {
        removeAll();
        addPreference(typePref);

        OneTouchKey oneTouchKey = new OneTouchKey(mContext, mOnetouchNo);
        switch (oneTouchKey.type) {
            case RECORD:
                addPreference(recordPref);
                break;
            case FORWARD:
                addPreference(forwardCondPref);
                addPreference(forwardTypeNumPref);
                break;
            case PICKUP:
                // Under Centrex, a pickup key shows only its type list and no pickup choice.
                if (!GlobalParam.isUseCentrex()) {
                    addPreference(pickupPref);
                }
                break;
            case REJECT_EXTCALL:
                addPreference(rejectExtAccPref);
                break;
            case MANUAL:
                addPreference(manualNumberPref);
                addPreference(manualNamePref);
                break;
            // Types with no extra settings, such as OUTONLY, show the type list alone.
            default:
                break;
        }

        // Runs after the children are added. It sets a summary on every child, including those not
        // added this time.
        setSummaries();
    }

    private void setSummaries() {
        MotSettings.getSharedPreferences();

        // Each list summary falls back to a default constant when nothing is stored yet, so a
        // fresh key still shows a readable label.
        setListSummary(typePref, MotSettings.Phone.DEFAULT_ONETOUCH_TYPE);

        recordPref.setSummary();
        setListSummary(forwardCondPref, MotSettings.Phone.DEFAULT_ONETOUCH_FWDCOND);
        forwardTypeNumPref.setSummary();
        setListSummary(pickupPref, MotSettings.Phone.DEFAULT_ONETOUCH_PICKUP);

        // The reject-account list uses the literal "0" as its default instead of a MotSettings
        // constant.
        setListSummary(rejectExtAccPref, "0");

        // The two text preferences show the stored text as it is, so an empty value leaves the
        // summary empty.
        manualNumberPref.setSummary(MotSettings.Phone.getOneTouchKeyManualCallTo(mOnetouchNo));
        manualNamePref.setSummary(MotSettings.Phone.getOneTouchKeyManualName(mOnetouchNo));
    }

    /**
     * Reads the stored string under the preference's own key, or defVal when nothing is stored.
     * findIndexOfValue returns -1 when that string is not among the entry values. The summary is
     * then left as it was, so rejectExtAccPref keeps the summary set in the constructor until a
     * stored or default value matches.
     */
    private void setListSummary(ListPreference pref, String defVal) {
        SharedPreferences prefs = MotSettings.getSharedPreferences();
        String value = prefs.getString(pref.getKey(), defVal);
        int idx = pref.findIndexOfValue(value);
        if (idx >= 0) {
            pref.setSummary(pref.getEntries()[idx]);
        }
    }

    /**
     * Snapshot of one key's settings, filled by loadData at construction. getTitle and exec work
     * from this snapshot, except that the reject and out-only states are read live from
     * MotSettings each time.
     */
    public static class OneTouchKey {
        private final int mOnetouchNo;
        private final Context mContext;

        /**
         * Selects every branch in getTitle, exec and getCallTargetNum.
         */
        private MotSettings.Phone.OneTouchKey.Type type;
        private MotSettings.Phone.OneTouchKey.RecordType recType;
        private MotSettings.Phone.OneTouchKey.ForwardCondType fwdCond;
        private MotSettings.Phone.OneTouchKey.ForwardType fwdType;
        private MotSettings.Phone.OneTouchKey.PickupType pickup;
        private String recNum;
        private String fwdNum;
        /**
         * Null means the key applies to all accounts rather than to one.
         */
        private MotSettings.Phone.AccountType rejectExtAccount;
        private String manualNum;
        private String manualName;

        public OneTouchKey(Context context, int onetouchNo) {
            mOnetouchNo = onetouchNo;
            mContext = context;
            loadData();
        }

        /**
         * Loads every field whatever the type, so a call made later can switch on any of them.
         */
        public void loadData() {
            type = MotSettings.Phone.getOneTouchKeyType(mOnetouchNo);
            recType = MotSettings.Phone.getOneTouchKeyRecType(mOnetouchNo);
            fwdCond = MotSettings.Phone.getOneTouchKeyForwardCondType(mOnetouchNo);
            pickup = MotSettings.Phone.getOneTouchKeyPickupType(mOnetouchNo);
            recNum = MotSettings.Phone.getOneTouchKeyRecNum(mOnetouchNo);
            fwdType = MotSettings.Phone.getOneTouchKeyForwardType(mOnetouchNo);
            // With forwarding OFF the number is forced empty. The title then shows no number, and
            // the dial code is the condition prefix alone: UNCOND gives "*21", which is dialed as
            // "#**21".
            fwdNum =
                    (fwdType == MotSettings.Phone.OneTouchKey.ForwardType.OFF)
                            ? ""
                            : MotSettings.Phone.getOneTouchKeyForwardNum(mOnetouchNo);
            rejectExtAccount = MotSettings.Phone.getOneTouchKeyRejectExtAccType(mOnetouchNo);
            manualNum = MotSettings.Phone.getOneTouchKeyManualCallTo(mOnetouchNo);
            manualName = MotSettings.Phone.getOneTouchKeyManualName(mOnetouchNo);
        }

        /**
         * Returns the label for the key, or null for a MANUAL key with neither name nor number and
         * for any type not listed. Labels are looked up by enum ordinal, so each string array must
         * list its entries in the same order as its enum.
         */
        public String getTitle() {
            StringBuilder builder = new StringBuilder();
            String accountName = null;
            switch (type) {
                case RECORD:
                    builder.append(mContext.getResources().getStringArray(R.array.onetouch_rec_entries)[recType.ordinal()]);
                    if (!GlobalParam.isUseCentrex()) {
                        // The number is shown only outside Centrex and never for PLAY. For
                        // example, REC_ON with number "123" gives the REC_ON entry followed by
                        // "(123)".
                        if ((recType != RecordType.PLAY) && !TextUtils.isEmpty(recNum)) {
                            builder.append("(").append(recNum).append(")");
                        }
                    }
                    return builder.toString();

                case FORWARD:
                    builder.append(mContext.getResources().getStringArray(R.array.onetouch_forward_cond_entries)[fwdCond.ordinal()]);
                    // ON appends the number in brackets, or nothing when it is empty. Any other
                    // type appends entry 1 of the forward type array directly after the condition,
                    // with no separator.
                    if (fwdType == MotSettings.Phone.OneTouchKey.ForwardType.ON) {
                        if (!TextUtils.isEmpty(fwdNum)) {
                            builder.append("(").append(fwdNum).append(")");
                        }
                    } else {
                        builder.append(mContext.getResources().getStringArray(R.array.onetouch_forward_type_entries)[1]);
                    }
                    return builder.toString();

                case PICKUP:
                    return mContext.getResources().getStringArray(R.array.onetouch_pickup_entries)[pickup.ordinal()];

                case REJECT_EXTCALL:
                    boolean rejectExtCall;
                    // With no account set, the label follows the primary local account's flag and
                    // shows no account name. Otherwise it names the account by user name, or by
                    // its enum name with '_' turned into '/', so PRIMARY_L becomes "PRIMARY/L".
                    if (rejectExtAccount == null) {
                        rejectExtCall =
                                MotSettings.Phone.isRejectExtCall(MotSettings.Phone.AccountType.PRIMARY_L);
                    } else {
                        String userName = MotSettings.Phone.getUserName(rejectExtAccount);
                        accountName = TextUtils.isEmpty(userName) ? rejectExtAccount.toString().replace('_', '/') : userName;
                        rejectExtCall = MotSettings.Phone.isRejectExtCall(rejectExtAccount);
                    }
                    // The off string is shown while rejection is on, and the on string while it is
                    // off.
                    if (rejectExtCall) {
                        builder.append(mContext.getString(R.string.menu_extreject_off));
                    } else {
                        builder.append(mContext.getString(R.string.menu_extreject_on));
                    }
                    if (!TextUtils.isEmpty(accountName)){
                        // The account name goes on a second line of the label.
                        builder.append("\n(").append(accountName).append(")");
                    }
                    return builder.toString();

                case MANUAL:
                    String defName = null;
                    // The name wins over the number. With neither set, the case breaks out and the
                    // method returns null.
                    if (!TextUtils.isEmpty(manualName)){
                        defName = manualName;
                    } else if (!TextUtils.isEmpty(manualNum)){
                        defName = manualNum;
                    }
                    if (defName != null) {
                        // With the smart home menu the bare name is returned; otherwise it is
                        // wrapped as the call string plus "(name)".
                        if (GlobalParam.useSmartMenuHome()) {
                            return defName;
                        } else {
                            return mContext.getString(R.string.menu_call) + "(" + defName + ")";
                        }
                    }
                    break;

                case OUTONLY:
                    // Reads the live setting, so the label matches the latest toggle even without
                    // loadData.
                    if (MotSettings.Phone.isOutOnly()) {
                        return mContext.getString(R.string.menu_outonly_off);
                    } else {
                        return mContext.getString(R.string.menu_outonly);
                    }

                default:
                    break;
            }

            return null;
        }

        /**
         * REJECT_EXTCALL and OUTONLY toggle a setting. Every other type dials: the account is
         * chosen from getMakeCallUaInfo, and the number comes from getCallTargetNum.
         */
        public void exec() {
            switch (type) {
                case REJECT_EXTCALL:
                    // The current state is read from one account, the primary local one when no
                    // account is set. Its negation is then written to the target accounts.
                    boolean rejectExtCall;
                    if (rejectExtAccount == null) {
                        rejectExtCall =
                                MotSettings.Phone.isRejectExtCall(MotSettings.Phone.AccountType.PRIMARY_L);
                    } else {
                        rejectExtCall =
                                MotSettings.Phone.isRejectExtCall(rejectExtAccount);
                    }

                    MotSettings.Phone.AccountType[] typeList = {
                            MotSettings.Phone.AccountType.PRIMARY_L,
                            MotSettings.Phone.AccountType.PRIMARY_G,
                            MotSettings.Phone.AccountType.SECONDARY_L,
                            MotSettings.Phone.AccountType.SECONDARY_G,
                    };
                    // With no account set, all four accounts get the same new value. For example,
                    // if PRIMARY_L is rejecting, all four become not rejecting, even if some
                    // differed before. With an account set, only the matching entry in the list is
                    // written.
                    for (MotSettings.Phone.AccountType accType : typeList) {
                        if ((rejectExtAccount == null) || (rejectExtAccount == accType)) {
                            MotSettings.Phone.setRejectExtCall(accType, !rejectExtCall);
                        }
                    }

                    // The engine restart runs on its own thread, so exec returns right after the
                    // setting is written.
                    new Thread() {
                        @Override
                        public void run() {
                            Receiver.engine().restart();
                        }
                    }.start();
                    break;

                case OUTONLY:
                    MotSettings.Phone.setOutOnly(!MotSettings.Phone.isOutOnly());

                    new Thread() {
                        @Override
                        public void run() {
                            Receiver.engine().restart();
                        }
                    }.start();
                    break;

                default:
                    // first selects the secondary account; second asks the user to choose between
                    // both accounts, and it takes precedence over first.
                    Pair<Boolean, Boolean> targetUa = MotSettings.Phone.getMakeCallUaInfo();
                    boolean ua2nd = targetUa.first;
                    boolean uaAll = targetUa.second;

                    if (uaAll) {
                        final SipdroidEngine engine = Receiver.engine();
                        // With no engine running, nothing is dialed and no message is shown.
                        if (engine == null) {
                            return ;
                        }

                        final UserAgent uaMain = engine.getActivePrimaryUa();
                        final UserAgent uaSub = engine.getActiveSecondaryUa();
                        StringBuilder builder = new StringBuilder();

                        builder.append(mContext.getString(R.string.settings_call1st_account));
                        // The user name is added to a label only when that account has an active
                        // user agent with a profile; otherwise the label is the plain account
                        // string.
                        if (uaMain != null) {
                            if (uaMain.getUaProfile() != null) {
                                builder.append("(").append(uaMain.getUaProfile().username).append(")");
                            }
                        }
                        String nameMain = builder.toString();

                        // The builder is cleared and reused for the second label.
                        builder.setLength(0);
                        builder.append(mContext.getString(R.string.settings_call2nd_account));
                        if (uaSub != null) {
                            if (uaSub.getUaProfile() != null) {
                                builder.append("(").append(uaSub.getUaProfile().username).append(")");
                            }
                        }
                        String nameSub = builder.toString();

                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.dialog_ttl_select_account)
                                .setItems(new CharSequence[]{nameMain, nameSub}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item 0 is the primary account and item 1 the secondary,
                                        // matching the order of the array passed to setItems.
                                        boolean is2nd = (which == 1) ? true : false;
                                        int index = is2nd ? MotSettings.getSecondaryAccountIdx() : MotSettings.getPrimaryAccountIdx();
                                        callFromUa(index);
                                    }
                                }).create().show();

                    } else {
                        // No prompt: the account index comes straight from the stored preference.
                        int index = ua2nd ? MotSettings.getSecondaryAccountIdx() : MotSettings.getPrimaryAccountIdx();
                        callFromUa(index);
                    }
                    break;
            }
        }

        /**
         * An Activity context dials through CallUtils with the chosen account index. Any other
         * context hands only the number to DranoRelApp. An empty target, including one from an
         * account without a user name, shows a toast instead.
         */
        private void callFromUa(int accountIdx) {
            String numToCall = getCallTargetNum(accountIdx);

            if (!TextUtils.isEmpty(numToCall)) {
                if (mContext instanceof Activity) {
                    CallUtils.callTo((Activity) mContext, numToCall, null, accountIdx);
                } else {
                    DranoRelApp.callFromDranoRel(numToCall);
                }
            } else {
                DranoRelApp.showCustomToast(R.string.noaccount, Toast.LENGTH_LONG);
            }
        }

        /**
         * Returns null when the account has no user name. A type or sub-type with no case here
         * also leaves the result null. REJECT_EXTCALL and OUTONLY never get here, because exec
         * handles them first. A non-empty result always gets the "#*" prefix.
         */
        private String getCallTargetNum(int accountIdx) {
            String userName = MotSettings.Phone.getUserName(accountIdx);
            if (TextUtils.isEmpty(userName)) {
                return null;
            }

            String numToCall = null;

            StringBuilder builder = new StringBuilder();
            switch (type) {
                case RECORD:
                    switch (recType) {
                        case REC_ON:
                            // The number has three forms. A recNum starting with "*" follows the
                            // user name: user "200" and recNum "*5" give "*21" +
                            // DEFAULT_PREFIX_REC + "200*5". Any other non-empty recNum is used
                            // alone. An empty recNum uses the user name alone.
                            builder.append("*21").append(MotSettings.Phone.DEFAULT_PREFIX_REC);
                            if (recNum.startsWith("*")) {
                                builder.append(userName).append(recNum);
                            } else if (recNum.length() > 0) {
                                builder.append(recNum);
                            } else {
                                builder.append(userName);
                            }
                            numToCall = builder.toString();
                            break;

                        case REC_OFF:
                            // REC_OFF sends "*21" followed by recNum only, with neither the record
                            // prefix nor the user name. recNum "123" becomes "#**21123".
                            numToCall = "*21" + recNum;
                            break;

                        case PLAY:
                            // PLAY ignores recNum and always targets the account's own user name.
                            numToCall = MotSettings.Phone.DEFAULT_PREFIX_REC_PLAY + userName;
                            break;
                    }
                    break;

                case FORWARD:
                    // Each condition has its own prefix followed by the forward number. The number
                    // is empty when forwarding is OFF, so only the prefix is sent.
                    switch (fwdCond) {
                        case UNCOND:
                            numToCall = "*21" + fwdNum;
                            break;

                        case NO_ANSWER:
                            numToCall = "*23" + fwdNum;
                            break;

                        case BUSY:
                            numToCall = "*22" + fwdNum;
                            break;

                        case NO_REPLY:
                            numToCall = "*24" + fwdNum;
                            break;
                    }
                    break;

                case PICKUP:
                    switch (pickup) {
                        case ALL:
                            // ALL takes its code from a MotSettings constant, while EXT and OUT
                            // use fixed codes.
                            numToCall = MotSettings.Phone.DEFAULT_PREFIX_PICKUP;
                            break;

                        case EXT:
                            numToCall = "*31";
                            break;

                        case OUT:
                            numToCall = "*32";
                            break;
                    }
                    break;

                case MANUAL:
                    // An empty manual number stays unprefixed and comes back as "". callFromUa
                    // then shows the no-account toast instead of dialing.
                    numToCall = manualNum;
                    break;
            }
            // Only a non-empty code is prefixed, so null or empty passes through and still
            // triggers the toast in callFromUa.
            if (!TextUtils.isEmpty(numToCall)) {
                numToCall = "#*" + numToCall;
            }

            return numToCall;
        }
    }

    /**
     * Outside Centrex, the change listener lets "play" be saved by ListPreference as usual. Any
     * other value is refused, and a dialog asks for the number; OK then saves type and number
     * together. Cancelling saves nothing. Under Centrex there is no listener, so every choice is
     * saved directly.
     */
    private static class RecordPreference extends ListPreference {
        private Context mContext;
        private int mKeyNo;
        /**
         * Holds the value picked in the list until OK is pressed; it is shared between the
         * listener and the OK handler.
         */
        private MotSettings.Phone.OneTouchKey.RecordType mRecType;

        private final EditText mEtRecNum;
        private final AlertDialog dialog;

        private OnPreferenceChangeListener listener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The literal "play" needs no number, so returning true lets ListPreference save
                // it.
                if (newValue.equals("play")) {
                    return true;
                }
                mRecType = RecordType.fromValue((String) newValue);

                // The field is prefilled with the stored number, and false is returned so that
                // ListPreference does not save the value before OK.
                mEtRecNum.setText(MotSettings.Phone.getOneTouchKeyRecNum(mKeyNo));
                dialog.show();
                return false;
            }
        };

        public RecordPreference(Context context, int keyNo) {
            super(context);
            mContext = context;
            mKeyNo = keyNo;

            setKey("onetouch_rec_" + mKeyNo);

            // One edit text and one dialog are created per preference and reused on each change.
            mEtRecNum = new InstantAutoCompleteTextView(context, null);
            mEtRecNum.setInputType(InputType.TYPE_CLASS_PHONE);

            dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.settings_onetouch_rec_target)
                    .setView(mEtRecNum)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String recNum = mEtRecNum.getText().toString();
                            if (recNum == null) {
                                recNum = "";
                            }
                            // The type chosen in the listener and the typed number are saved in a
                            // single call.
                            MotSettings.Phone.setOneTouchKeyRec(mKeyNo, mRecType, recNum);
                        }
                    })
                    .setCancelable(true)
                    .create();

            if (!GlobalParam.isUseCentrex()) {
                setOnPreferenceChangeListener(listener);
            }
        }

        /**
         * Unlike setSummary(CharSequence), this overload reads the stored type and number from
         * MotSettings rather than the list value. The entry label is shown first, then "(num)"
         * outside Centrex for any type but PLAY: REC_ON with "100" shows the REC_ON entry followed
         * by "(100)".
         */
        public void setSummary() {
            final RecordType type = MotSettings.Phone.getOneTouchKeyRecType(mKeyNo);
            final String num = MotSettings.Phone.getOneTouchKeyRecNum(mKeyNo);

            int idx = findIndexOfValue(type.getValue());
            if (idx >= 0) {
                setSummary(getEntries()[idx]);
            }
            if (!GlobalParam.isUseCentrex()) {
                CharSequence summary = getSummary();
                switch (type) {
                    case PLAY:
                        break;
                    default:
                        if (!TextUtils.isEmpty(num)) {
                            setSummary(summary + "(" + num + ")");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Choosing ON refuses the list change and opens a dialog for the number, which OK saves
     * through setOneTouchKeyForwardTypeNum. Every other value is saved directly by ListPreference.
     * Unlike RecordPreference, the listener is set even under Centrex.
     */
    private static class ForwardTypeNumPreference extends ListPreference {
        private Context mContext;
        private int mKeyNo;

        private final EditText mEtFwdNum;
        private final AlertDialog dialog;

        private OnPreferenceChangeListener listener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ForwardType type = ForwardType.fromValue((String) newValue);
                if (type == ForwardType.ON) {
                    // The field is prefilled with the stored forward number before the dialog
                    // opens.
                    mEtFwdNum.setText(MotSettings.Phone.getOneTouchKeyForwardNum(mKeyNo));
                    dialog.show();
                    return false;
                } else {
                    return true;
                }
            }
        };

        public ForwardTypeNumPreference(Context context, int keyNo) {
            super(context);
            mContext = context;
            mKeyNo = keyNo;

            setKey("onetouch_forward_type_" + mKeyNo);

            mEtFwdNum = new InstantAutoCompleteTextView(context, null);
            mEtFwdNum.setInputType(InputType.TYPE_CLASS_PHONE);

            dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.settings_onetouch_forward_number)
                    .setView(mEtFwdNum)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String fwdNum = mEtFwdNum.getText().toString();
                            if (fwdNum == null) {
                                fwdNum = "";
                            }
                            MotSettings.Phone.setOneTouchKeyForwardTypeNum(mKeyNo, fwdNum);
                        }
                    })
                    .setCancelable(true)
                    .create();

            setOnPreferenceChangeListener(listener);
        }

        /**
         * ON shows the bare number with no entry label, so ON with "200" shows "200", and ON with
         * no number shows an empty summary. Any other type shows its entry label when its value is
         * found.
         */
        public void setSummary() {
            final ForwardType type = MotSettings.Phone.getOneTouchKeyForwardType(mKeyNo);
            final String num = MotSettings.Phone.getOneTouchKeyForwardNum(mKeyNo);

            switch (type) {
                case ON:
                    setSummary(num);
                    break;
                default:
                    int idx = findIndexOfValue(type.getValue());
                    if (idx >= 0) {
                        setSummary(getEntries()[idx]);
                    }
                    break;
            }
        }
    }

}
