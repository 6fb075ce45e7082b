/*
 * Lists up to five unlock targets read from settings, and tapping a row opens EntranceUnlockDialog
 * for that entry. When the dialog reports a successful unlock and punch-in or punch-out notices on
 * unlocking are enabled, the screen fetches the attendance status from the cloud. It then asks the
 * user to confirm punch-in or punch-out, sends the choice without a location, and shows the
 * result; after a successful punch-in, OK opens a temperature dialog. The list is rebuilt on each
 * onStart in mEntranceDatas, the same list the adapter wraps. Broadcast callbacks keep the bottom
 * menu's unread count current.
 */
package jp.dranorel.smartentrance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.renvenor.data.CurrentStatus;
import jp.renvenor.dialog.SetTemperatureDialog;
import jp.mivero.CloudUtility;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.dialog.EntranceUnlockDialog;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * <pre>
 * 開錠先一覧画面、Activityクラスです。
 * </pre>
 */
public class EntranceListActivity extends BaseFragmentActivity implements
        LocalBroadcastReceiver.UnreadCountChangeListener,
        LocalBroadcastReceiver.NetworkChangeListener,
        EntranceUnlockDialog.OnEntranceUnlockListener{
    private Dialog mDialog = null;

    private ListView mLvEntranceList;
    private BottomMenu mBottomMenu;
    private TitleHeaderView mTitleHeader;

    private EntranceListAdapter mAdapter;
    /**
     * The adapter wraps this same list instance, so loadData refills it in place and calls
     * notifyDataSetChanged, and item clicks index into it by position.
     */
    private List<EntranceData> mEntranceDatas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrancelist);

        mTitleHeader = (TitleHeaderView)findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mBottomMenu = (BottomMenu) findViewById(R.id.bottom_menu);

        mLvEntranceList = (ListView)findViewById(R.id.lvEntranceList);
        mAdapter = new EntranceListAdapter(this, mEntranceDatas);
        mLvEntranceList.setAdapter(mAdapter);
        mLvEntranceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position maps straight to mEntranceDatas because the adapter is backed
                // by that list.
                EntranceUnlockDialog.newInstance(mEntranceDatas.get(position), false).show(getSupportFragmentManager());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Smart menu home mode hides the bottom menu and shows the header's left button, which
        // acts as back. Otherwise this is reversed, and the menu is shown for ENTRANCE_UNLOCK with
        // its unread count refreshed.
        if (GlobalParam.useSmartMenuHome()) {
            //スマートモードでは下部固定メニューを非表示にします。
            mBottomMenu.setVisibility(View.GONE);
            mTitleHeader.setLeftMenuVisibility(View.VISIBLE);
        } else {
            mBottomMenu.setVisibility(View.VISIBLE);
            mTitleHeader.setLeftMenuVisibility(View.GONE);
            mBottomMenu.show(FunctionMenu.ENTRANCE_UNLOCK);
            mBottomMenu.setUnReadCnt();
        }

        // The list reloads on every start, so settings changed elsewhere appear when the user
        // returns.
        loadData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * データの読み込みを行います。
     */
    private void loadData() {
        if(!MotSettings.EntranceUnlock.isEnable()){
            DranoRelApp.showCustomToast(R.string.smartentrance_is_disabled, Toast.LENGTH_LONG);
            // This returns before the clear, so the list keeps whatever it held before, which is
            // empty on the first start.
            return;
        }

        mEntranceDatas.clear();

        // Slots 1 to 5 inclusive. A slot that is null or has an empty extension is skipped: with
        // slots 2 and 4 empty, the list shows three rows in slot order.
        for(int i = 1; i <= 5; i++){
            EntranceData entranceData = MotSettings.EntranceUnlock.getEntranceData(i);
            if(entranceData != null && !TextUtils.isEmpty(entranceData.getExtNum())){
                mEntranceDatas.add(entranceData);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 勤怠管理ステータスを取得します。(非同期)
     */
    private void getAttendanceStatusAsync() {
        // This one builder serves both failure paths; its OK button has no listener and only
        // closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setPositiveButton(R.string.cmd_ok, null);

        CloudUtility.getAttendanceCurrentStatusAsync(new ResultListener<CurrentStatus>() {
            @Override
            public void onResultsSucceded(CurrentStatus status) {
                // A null status is reported like a failure instead of being passed on.
                if (status != null) {
                    // ダイアログ表示判断および表示
                    showAttendanceDialog(status);
                } else {
                    builder.setMessage(R.string.attendance_get_current_status_failed).create().show();
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                e.printStackTrace();
                builder.setMessage(R.string.attendance_get_current_status_failed).create().show();
            }

        }, this, false);
    }

    /**
     * 勤怠ステータスと設定から出勤、退勤のどちらのダイアログを表示するかを判断し、表示します。
     */
    private void showAttendanceDialog(CurrentStatus status) {
        int type;
        String title;
        String message ;

        // This guard gives callers that pass null the same failure message as the async path.
        if(status == null) {
            // ステータスを取得できなかった
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.cmd_ok, null);
            builder.setMessage(R.string.attendance_get_current_status_failed).create().show();
            return;
        }

        // 解錠時の出勤通知がONかつ表示状態の場合
        if (MotSettings.Attendance.isPunchinNoticeUnlocking() &&
                status.isShowPunchinDialog()) {
            // Type 1 is punch-in and 2 is punch-out, the codes setAttendanceStatusAsync expects.
            // Punch-in is checked first, so it wins when both dialogs could show.
            type = 1;
            title = getString(R.string.attendance_punchin);
            message = status.getPunchInDialogMsg();
            // An empty message from the status falls back to the default string; punch-out always
            // uses the fixed string.
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.attendance_punchin_dialog_message);
            }
        } else if (MotSettings.Attendance.isPunchoutNoticeUnlocking() &&
                status.isShowPunchoutDialog()) {
            type = 2;
            title = getString(R.string.attendance_punchout);
            message = getString(R.string.attendance_punchout_dialog_message);
        } else {
            // When neither notice applies, no dialog is shown at all.
            return;
        }

        AlertDialog dialog = createAttendanceDialogBuilder(type, title, message).create();
        // Tapping outside cannot dismiss the dialog, so the user must choose yes or no.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 出勤、退勤のダイアログを生成します。
     */
    private AlertDialog.Builder createAttendanceDialogBuilder(final int type, String title, String message) {
        // Yes sends the type; no has no listener and only closes the dialog.
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.cmd_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Latitude and longitude of -1 stand for no location. Exceptions are
                        // caught and printed so the click handler does not crash.
                        try {
                            //位置情報は送信せずに出勤、退勤を報告する
                            setAttendanceStatusAsync(type, -1, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cmd_no, null);
    }

    /**
     * 出勤、退勤状態及び、緯度、経度を送信し、
     * 結果のステータスダイアログ表示を行います。
     */
    private void setAttendanceStatusAsync(final int status, double lat, double lon) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(R.string.cmd_ok, null);
        // Only codes 1 and 2 get a title; any other value leaves the dialog untitled.
        if (status == 1) {
            builder.setTitle(R.string.attendance_punchin);
        } else if (status == 2) {
            builder.setTitle(R.string.attendance_punchout);
        }

        CloudUtility.setAttendanceCurrentStatusAsync(status, lat, lon, new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String json) {
                // An empty reply is taken as success, and a non-empty one is shown as the message.
                // For example, status 1 with an empty reply shows the punch-in success message,
                // and its OK opens SetTemperatureDialog.
                if (TextUtils.isEmpty(json)) {
                    if (status == 1) {
                        builder.setMessage(R.string.attendance_punchin_success);
                        // This replaces the plain OK button set when the builder was created, so
                        // only this listener runs.
                        builder.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SetTemperatureDialog.showDialog(EntranceListActivity.this);
                            }
                        });
                    } else if (status == 2) {
                        builder.setMessage(R.string.attendance_punchout_success);
                    } else {
                        // An empty reply for a code other than 1 or 2 shows nothing.
                        return;
                    }
                } else {
                    builder.setMessage(json);
                }
                //出退勤のステータスダイアログを表示します
                builder.create().show();
            }

            @Override
            public void onResultsFail(Exception e) {
                e.printStackTrace();
                builder.setMessage(R.string.attendance_set_current_status_failed).create().show();
            }
        }, this, true);
    }

    /**
     * 開錠成功
     */
    @Override
    public void onEntranceUnlocked() {
        //解錠時の出退勤通知が有効な場合、勤怠ステータスを取得します
        if (MotSettings.Attendance.isPunchinNoticeUnlocking() || MotSettings.Attendance.isPunchoutNoticeUnlocking()) {
            // The status is fetched only if at least one notice is on, so no network call is made
            // otherwise.
            getAttendanceStatusAsync();
        }
    }


    /**
     * 受信した未読数を表示
     * @param count
     */
    @Override
    public void onUnreadCountChanged(int count) {
        // The count is updated only while the bottom menu is visible. A negative count calls the
        // no-argument setUnReadCnt instead of passing the value on.
        if(mBottomMenu.isShown()){
            if(count < 0 ) {
                mBottomMenu.setUnReadCnt();
            } else {
                mBottomMenu.setUnReadCnt(count);
            }
        }
    }

    /**
     * 開錠データのリスト
     */
    private class EntranceListAdapter extends ArrayAdapter<EntranceData> {
        /**
         * A built-in single-text row; the name goes into android.R.id.text1.
         */
        private static final int layoutId = android.R.layout.simple_list_item_1;
        private LayoutInflater mInflater;

        public EntranceListAdapter(Context context, List<EntranceData> datas) {
            super(context, layoutId, datas);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
            // is first inflated.
            if (row == null) {
                row = mInflater.inflate(layoutId, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            EntranceData data = getItem(position);
            if(data != null){
                holder.mTvName.setText(data.getName());
            }
            return row;
        }

        private class ViewHolder {
            private TextView mTvName;
            public ViewHolder(View convertView) {
                mTvName = (TextView)convertView.findViewById(android.R.id.text1);
            }
        }
    }

    @Override
    public void onNetworkConnected() {
        // When the network comes back, the unread count is refreshed even if the bottom menu is
        // hidden.
        mBottomMenu.setUnReadCnt();
    }

    @Override
    public void onNetworkDisconnected() {

    }
}
