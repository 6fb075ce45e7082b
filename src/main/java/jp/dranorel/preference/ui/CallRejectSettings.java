/*
 * Screen that shows and changes the call rejection settings of each active account. The account
 * spinner lists the active primary and secondary user agents. Choosing one clears and disables the
 * four reject checkboxes and sends a subscribe through the matching RegisterAgent. mRaListener
 * then parses the confirmed notify result back into the checkboxes and re-enables them through
 * mHandler. A four-second watchdog thread re-enables the boxes with a failure toast if no reply
 * arrives, and mRejectSettingsSeq makes stale watchdogs do nothing. Toggling a box dials a number
 * built from the four flags and the auto-cancel interval, and a button registers and then opens a
 * PBX web page.
 */
package jp.dranorel.preference.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.RegisterAgentListener;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.address.NameAddress;

public class CallRejectSettings extends BaseFragmentActivity implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Message code handled by mHandler. setExecutableRejectCall posts it so that enabling the
     * checkboxes runs on the main thread, even when the watchdog thread asks for it.
     */
    private static final int MSG_SET_CB_ENABLE_FLG = 1;
    private Spinner mSpAccount;
    private Spinner mSpAutoCancelInterval;
    private CheckBox mCbRejectType_all;
    private CheckBox mCbRejectType_extension;
    private CheckBox mCbRejectType_external;
    private CheckBox mCbRejectType_anonymous;
    private View mAutoCancelView;
    private View mBtnShowPbxPage;
    private List<SpinnerItem> mAccountList = new ArrayList<SpinnerItem>();
    private AccountAdapter mAccountAdapter;
    private IntervalItemAdapter mCancelIntervalAdapter;
    private AlertDialog mDialog = null;
    /**
     * Gate for onCheckedChanged: a checkbox change dials only while this is true. It is cleared
     * while the boxes are set programmatically, so those changes do not place a call.
     */
    private boolean executableRejectCall = false;
    /**
     * Incremented on each settings request. A watchdog thread acts only if its captured value
     * still matches, so an older request's timeout cannot fire after a newer account selection.
     */
    private volatile int mRejectSettingsSeq = 0;
    /**
     * Bound to the main looper, so view updates posted from background threads run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SET_CB_ENABLE_FLG) {
                // msg.obj is the boxed Boolean passed in by setExecutableRejectCall.
                boolean enabled = (Boolean) msg.obj;
                executableRejectCall = enabled;
                mCbRejectType_all.setEnabled(enabled);
                mCbRejectType_extension.setEnabled(enabled);
                mCbRejectType_external.setEnabled(enabled);
                mCbRejectType_anonymous.setEnabled(enabled);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callreject_settings);

        mSpAccount = (Spinner) findViewById(R.id.spAccount);
        mSpAutoCancelInterval = (Spinner) findViewById(R.id.spAutoCancelInterval);
        mCbRejectType_all = (CheckBox) findViewById(R.id.cbRejectType_all);
        mCbRejectType_extension = (CheckBox) findViewById(R.id.cbRejectType_extension);
        mCbRejectType_external = (CheckBox) findViewById(R.id.cbRejectType_external);
        mCbRejectType_anonymous = (CheckBox) findViewById(R.id.cbRejectType_anonymous);
        mAutoCancelView = (View) findViewById(R.id.llAutoCancelView);
        mBtnShowPbxPage = findViewById(R.id.btnShowPbxPage);

        mAccountAdapter = new AccountAdapter(this, mAccountList);
        mSpAccount.setAdapter(mAccountAdapter);

        // Builds 25 interval items with value 30*i, so 0, 30, 60 up to 720. Index 0 uses the
        // "none" label and the others format the value into the label; for example i=3 gives 90.
        List<SpinnerItem> cancelIntervalSpinnerItemList = new ArrayList<SpinnerItem>(25);
        {
            int msec;
            String strValue;
            for (int i = 0; i < 25; i++)
            {
                msec = 30 * i;
                strValue = (i == 0) ? getString(R.string.callReject_autoCancel_Interval_name_none) :
                    getString(R.string.callReject_autoCancel_Interval_name, msec);

                SpinnerItem si = new SpinnerItem(msec, strValue);
                cancelIntervalSpinnerItemList.add(si);
            }
        }
        mCancelIntervalAdapter = new IntervalItemAdapter(this, cancelIntervalSpinnerItemList);
        mSpAutoCancelInterval.setAdapter(mCancelIntervalAdapter);

        // Every selection fetches that account's current reject settings, including the
        // programmatic setSelection(0) in getValidAccounts.
        mSpAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getRejectSettingsAsync();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // All four boxes share this activity's onCheckedChanged.
        mCbRejectType_all.setOnCheckedChangeListener(this);
        mCbRejectType_extension.setOnCheckedChangeListener(this);
        mCbRejectType_external.setOnCheckedChangeListener(this);
        mCbRejectType_anonymous.setOnCheckedChangeListener(this);

        mBtnShowPbxPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until an account is selected.
                SpinnerItem si = (SpinnerItem) mSpAccount.getSelectedItem();
                if (si != null) {
                    final UserAgentProfile uaProf = (UserAgentProfile) si.getValue();
                    // One-shot listener that removes itself on success and on failure. It opens
                    // the page only when the registering agent's account type matches the selected
                    // profile's, and only if getPbxPageUri returns a non-empty address.
                    RegisterAgentAdapter raLauch = new RegisterAgentAdapter() {
                        @Override
                        public void onUaRegistrationSuccess(RegisterAgent ra,
                                NameAddress target, NameAddress contact, String result) {
                            ra.removeListener(this);
                            if (ra.getUaProfile().getAccountType() != uaProf.getAccountType()) {
                                return;
                            }
                            String pageUri = getPbxPageUri(uaProf);
                            if (!TextUtils.isEmpty(pageUri)) {
                                Intent it = new Intent(getApplicationContext(), WebviewActivity.class);
                                it.putExtra("url", pageUri);
                                startActivity(it);
                            }
                        }

                        @Override
                        public void onUaRegistrationFailure(RegisterAgent ra,
                                NameAddress target, NameAddress contact, int statusCode) {
                            ra.removeListener(this);
                        }
                    };
                    // Hands raLauch to the engine's asynchronous register. The page is opened from
                    // its success callback, not here.
                    Receiver.engine().registerAsync(false, raLauch, null);
                }
            }
        });

        // With auto-cancel enabled, the interval row and page button are shown. The spinner
        // defaults to index 2 (value 60) unless the stored interval matches an item, whose index
        // then wins. Otherwise both views are hidden and index 0 (no auto-cancel) is used.
        if (MotSettings.Phone.isEnableCallRejectAutoCancel()) {
            mAutoCancelView.setVisibility(View.VISIBLE);
            mBtnShowPbxPage.setVisibility(View.VISIBLE);
            mSpAutoCancelInterval.setSelection(2);

            int msec = MotSettings.Phone.getCallRejectAutoCancelInterval();
            for (int i = 0; i < cancelIntervalSpinnerItemList.size(); i++)
            {
                // Compares unboxed ints. A stored value that is not a multiple of 30 between 0 and
                // 720 finds no match and leaves index 2 selected.
                if ((Integer) cancelIntervalSpinnerItemList.get(i).getValue() == msec)
                {
                    mSpAutoCancelInterval.setSelection(i);
                    break;
                }
            }
        } else {
            mAutoCancelView.setVisibility(View.GONE);
            mBtnShowPbxPage.setVisibility(View.GONE);
            mSpAutoCancelInterval.setSelection(0);
        }
        // The account list is filled after the listeners are set, so selecting the first account
        // immediately triggers getRejectSettingsAsync.
        getValidAccounts();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Rebuilding the list also re-requests the settings for the first account.
        getValidAccounts();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // With no active account the screen has nothing to configure. The close button of this
        // dialog finishes the activity, and touches outside it are ignored.
        if (mAccountList.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle(R.string.dlg_ttl_callReject_noAccount)
            .setMessage(R.string.dlg_msg_callReject_noAccount)
            .setPositiveButton(R.string.cmd_close, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            // Cancels a dialog still showing from an earlier onStart, so only one is displayed.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.cancel();
            }
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // 画面を終了するので、RegisterAgentのリスナーを削除
        removeRaListener();
    }

    /**
     * Rebuilds mAccountList in place with at most two items, primary first and then secondary,
     * skipping any user agent or profile that is null. The adapter wraps this same list, so
     * notifyDataSetChanged is enough to refresh the spinner.
     */
    private void getValidAccounts()
    {
        mAccountList.clear();

        SipdroidEngine engine = Receiver.engine();
        UserAgent primaryUa = engine.getActivePrimaryUa();
        UserAgent secondaryUa = engine.getActiveSecondaryUa();

        if (primaryUa != null && primaryUa.getUaProfile() != null)
        {
            mAccountList.add(
                    new SpinnerItem(primaryUa.getUaProfile(), getUaText(primaryUa.getUaProfile()))
            );
        }

        if (secondaryUa != null && secondaryUa.getUaProfile() != null)
        {
            mAccountList.add(
                    new SpinnerItem(secondaryUa.getUaProfile(), getUaText(secondaryUa.getUaProfile()))
            );
        }

        mAccountAdapter.notifyDataSetChanged();
        if (!mAccountList.isEmpty())
        {
            // Selecting index 0 fires onItemSelected, which fetches the settings for that account.
            mSpAccount.setSelection(0);
        }
    }

    /**
     * Maps the four known account types to label resources; any other type falls back to
     * R.string.unknown.
     */
    private String getUaText(UserAgentProfile uaProf)
    {
        int resId = R.string.unknown;
        switch (uaProf.getAccountType())
        {
        case PRIMARY_L:
            resId = R.string.settings_reject_extcall_local;
            break;
        case PRIMARY_G:
            resId = R.string.settings_reject_extcall_global;
            break;
        case SECONDARY_L:
            resId = R.string.settings_reject_extcall_local2;
            break;
        case SECONDARY_G:
            resId = R.string.settings_reject_extcall_global2;
            break;
        default:
            resId = R.string.unknown;
            break;
        }
        return getString(resId);
    }

    /**
     * Returns null when the profile or its username is empty, so the caller opens nothing.
     * Otherwise it Base64-encodes an id/pass query built from the username and the reversed
     * password, and appends it to a page path on the profile's realm.
     */
    private String getPbxPageUri(UserAgentProfile uaProf)
    {
        String id = (uaProf != null) ? uaProf.username : null;
        if (TextUtils.isEmpty(id))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(uaProf.passwd))
        {
            sb.append(uaProf.passwd);
        }

        String pass = sb.reverse().toString();
        sb.setLength(0);
        sb.append("id=").append(id).append("&pass=").append(pass);
        String enc = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);
        sb.setLength(0);

        sb.append("https");
        sb.append("://").append(uaProf.realm).append(":18090");
        sb.append("/cgi-bin/CTI/callreject/callreject_edit.html?").append(enc);
        return sb.toString();
    }

    private void setExecutableRejectCall(boolean bool)
    {
        // Drops any pending enable message so that only the latest requested state is applied.
        mHandler.removeMessages(MSG_SET_CB_ENABLE_FLG);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_CB_ENABLE_FLG, bool));
    }

    /**
     * Clears and disables all four boxes while executableRejectCall is false, so the resets do not
     * dial. It then subscribes through the agent for the selected account type, and mRaListener
     * fills in the boxes from the reply.
     */
    private void getRejectSettingsAsync()
    {
        SpinnerItem si = (SpinnerItem) mSpAccount.getSelectedItem();
        if (si == null)
        {
            return;
        }

        this.executableRejectCall = false;
        mCbRejectType_all.setEnabled(false);
        mCbRejectType_extension.setEnabled(false);
        mCbRejectType_external.setEnabled(false);
        mCbRejectType_anonymous.setEnabled(false);

        mCbRejectType_all.setChecked(false);
        mCbRejectType_extension.setChecked(false);
        mCbRejectType_external.setChecked(false);
        mCbRejectType_anonymous.setChecked(false);

        UserAgentProfile prof = (UserAgentProfile) si.getValue();
        MotSettings.Phone.AccountType type = prof.getAccountType();
        RegisterAgent[] raList = Receiver.engine().getRegisterAgentList();
        for (RegisterAgent ra : raList)
        {
            if (ra != null && ra.getUaProfile() != null)
            {
                if (ra.getUaProfile().getAccountType() == type)
                {
                    // Only the first matching agent is subscribed. If none matches, only the
                    // watchdog below will re-enable the boxes.
                    ra.sendSubscribe(true, mRaListener);
                    break;
                }
            }
        }

        // Captures this request's sequence number for the watchdog to compare later.
        final int seq = ++mRejectSettingsSeq;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(4000);
                }
                catch (Exception e) {}
                // Fires only if no reply re-enabled the boxes within four seconds and no newer
                // request has started. It then shows a toast and enables the boxes anyway so the
                // user can still set them.
                if (!executableRejectCall && seq == mRejectSettingsSeq) {
                    DranoRelApp.showToast(R.string.msg_callreject_get_settings_failed, Toast.LENGTH_LONG);
                    setExecutableRejectCall(true);
                }
            }
        }.start();
    }

    /**
     * Unregisters mRaListener from the engine when the screen stops, so later notifies no longer
     * touch these views.
     */
    private void removeRaListener()
    {
        LogUtils.put("SIP", "----CallRejectSettings: removeRaListener()");
        Receiver.engine().removeRegisterAgentListener(this.mRaListener);
    }

    /**
     * Handles notify results for the subscribe sent in getRejectSettingsAsync. Results from an
     * agent whose account type differs from the selected account are ignored. Any other result
     * re-enables the boxes, but only a result ending in ":confirmed" also updates them.
     */
    private RegisterAgentListener mRaListener = new RegisterAgentAdapter() {
        @Override
        public void onNotifyStateChange(RegisterAgent ra, NameAddress target,
                NameAddress contact, String result)
        {
            SpinnerItem si = (SpinnerItem) mSpAccount.getSelectedItem();
            if (si == null) {
                return;
            }

            UserAgentProfile prof = (UserAgentProfile) si.getValue();
            UserAgentProfile raProf = ra.getUaProfile();
            if (raProf == null || raProf.getAccountType() != prof.getAccountType()) {
                return;
            }

            if (result.endsWith(":confirmed")) {
                // 先頭の数字: 7以上なら全て、それ以外は 4=非通知, 2=外線, 1=内線 の和
                try {
                    // Only the first character is read. Example: "5" is 4+1, so anonymous and
                    // extension are checked; "3" checks external and extension; "7" or more checks
                    // all four.
                    String rejectSetting = result.substring(0, 1);
                    int boolBase = Integer.parseInt(rejectSetting);
                    // Index 0 is all, 1 extension, 2 external, 3 anonymous.
                    boolean[] boolValues = {false, false, false, false};

                    // 「全て」から判断
                    if (boolBase >= 7) {
                        boolValues[0] = true;
                    }
                    else {
                        if (boolBase >= 4) {
                            boolValues[3] = true;
                            boolBase -= 4;
                        }

                        if (boolBase >= 2) {
                            boolValues[2] = true;
                            boolBase -= 2;
                        }

                        if (boolBase >= 1) {
                            boolValues[1] = true;
                        }
                    }

                    // Cleared before setChecked so these programmatic changes do not dial from
                    // onCheckedChanged. setExecutableRejectCall at the end of the method turns it
                    // back on.
                    executableRejectCall = false;
                    if (boolValues[0]) {
                        mCbRejectType_all.setChecked(true);
                        mCbRejectType_extension.setChecked(true);
                        mCbRejectType_external.setChecked(true);
                        mCbRejectType_anonymous.setChecked(true);
                    }
                    else {
                        mCbRejectType_all.setChecked(false);
                        mCbRejectType_extension.setChecked(boolValues[1]);
                        mCbRejectType_external.setChecked(boolValues[2]);
                        mCbRejectType_anonymous.setChecked(boolValues[3]);
                    }
                }
                catch (Exception ex) {
                    // A non-digit first character throws from parseInt. The error is logged, and
                    // the boxes keep their cleared state but are still enabled below.
                    LogUtils.put("SIP", "get RejectSetting (" + result + ") error: " + ex);
                }
            }

            // Runs for every matching notify, confirmed or not, and posts the enable through
            // mHandler.
            setExecutableRejectCall(true);
        }
    };

    /**
     * Ignores changes on disabled boxes, and changes made while executableRejectCall is false,
     * which filters out programmatic updates. The flag is also cleared while the other boxes are
     * synced, so those nested callbacks return early. It then dials the code built from the final
     * four states and the selected interval, on the selected account.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked)
    {
        if (!button.isEnabled()) {
            return;
        }
        if (!executableRejectCall) {
            return;
        }

        this.executableRejectCall = false;

        CheckBox[] items = {
                mCbRejectType_extension,
                mCbRejectType_external,
                mCbRejectType_anonymous,
        };

        // 「全て」が押されたら残りの項目を全て選択/非選択にする
        if (button.equals(mCbRejectType_all))
        {
            for (CheckBox cb : items)
            {
                cb.setChecked(checked);
            }
        }
        // それ以外は
        else
        {
            // すべて選択された場合は「全て」を選択、
            // そうではないなら「全て」を非選択にする
            boolean allChecked = true;
            for (CheckBox cb : items)
            {
                if (!cb.isChecked())
                {
                    allChecked = false;
                    break;
                }
            }
            // Example: with extension and external checked and anonymous unchecked, allChecked is
            // false, so "all" becomes unchecked.
            this.mCbRejectType_all.setChecked(allChecked);
        }

        executableRejectCall = true;

        // Interval value of the selected item, for example 60 at index 2. It is passed even when
        // the auto-cancel row is hidden, where index 0 gives 0.
        SpinnerItem si = (SpinnerItem) mSpAutoCancelInterval.getSelectedItem();
        int interval = (Integer) si.getValue();
        String callTo = MotSettings.Phone.getCallRejectCallNum(
                mCbRejectType_all.isChecked(),
                mCbRejectType_extension.isChecked(),
                mCbRejectType_external.isChecked(),
                mCbRejectType_anonymous.isChecked(),
                interval);

        si = ((SpinnerItem) mSpAccount.getSelectedItem());
        MotSettings.Phone.AccountType type = ((UserAgentProfile) si.getValue()).getAccountType();
        // The interval is saved only when callTo returns 0. Any other return value leaves the
        // stored interval unchanged.
        if (CallUtils.callTo(this, callTo, null, type.getIndex()) == 0)
        {
            // 自動解除が有効な場合、選択した自動解除間隔を保存する
            if (MotSettings.Phone.isEnableCallRejectAutoCancel()) {
                MotSettings.Phone.setCallRejectAutoCancelInterval(interval);
            }
        }
    }

    /**
     * Shows each SpinnerItem's text in the standard spinner layouts. getView reuses convertView
     * through a ViewHolder stored as its tag.
     */
    private class AccountAdapter extends ArrayAdapter<SpinnerItem>
    {
        private static final int resourceId = android.R.layout.simple_spinner_item;
        private LayoutInflater inflater;

        public AccountAdapter(Context ctx, List<SpinnerItem> data)
        {
            super(ctx, resourceId, data);
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(resourceId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            SpinnerItem item = getItem(position);
            holder.setData(item);
            return convertView;
        }

        private class ViewHolder
        {
            private TextView mTvText;

            public ViewHolder(View v)
            {
                mTvText = (TextView) v.findViewById(android.R.id.text1);
            }

            public void setData(SpinnerItem data)
            {
                mTvText.setText(data.toString());
            }
        }
    }

    /**
     * Same layouts and view reuse as AccountAdapter, used for the interval items.
     */
    private class IntervalItemAdapter extends ArrayAdapter<SpinnerItem>
    {
        private static final int resourceId = android.R.layout.simple_spinner_item;
        private LayoutInflater inflater;

        public IntervalItemAdapter(Context ctx, List<SpinnerItem> data)
        {
            super(ctx, resourceId, data);
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(resourceId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            SpinnerItem item = getItem(position);
            holder.setData(item);
            return convertView;
        }

        private class ViewHolder
        {
            private TextView mTvText;

            public ViewHolder(View v)
            {
                mTvText = (TextView) v.findViewById(android.R.id.text1);
            }

            public void setData(SpinnerItem data)
            {
                mTvText.setText(data.toString());
            }
        }
    }

    /**
     * Pairs a value with the label that toString returns to the adapters. The value is a
     * UserAgentProfile for accounts and an Integer for intervals.
     */
    private class SpinnerItem
    {
        private String mText;
        private Object mValue;

        public SpinnerItem(Object value, String text)
        {
            mValue = value;
            mText = text;
        }

        public Object getValue()
        {
            return mValue;
        }

        public String toString()
        {
            return mText;
        }
    }
}
