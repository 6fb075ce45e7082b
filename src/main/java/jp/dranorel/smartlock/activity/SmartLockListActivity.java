/*
 * Lists the user's smart-lock door keys fetched from the cloud, scans nearby Bluetooth LE devices
 * for lock names that carry a door number, and lets the user unlock only the doors that the scan
 * found. The order is: check permissions (which also sets up the library and scanner), fetch the
 * door list, scan until a timeout, then redraw so that rows are enabled from the door-number to
 * MAC table. Tapping an enabled row fetches that door's key, hands it to the library's unlock
 * call, then shows and logs the result through mUnLockCallback. Most UI changes are posted as
 * messages to mHandler, so callbacks from the Timer thread and the library only queue work. The
 * scan table and mDoorInfoList are shared by the scan, the adapter and the click handler.
 */
package jp.dranorel.smartlock.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quaralia.dc_library.DoorConciergeLibrary;
import jp.dorleria.dialog.HookUpProgressDialog;
import jp.mivero.CloudUtility;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.TitleHeaderView;
import jp.dranorel.smartlock.data.AuthResult;
import jp.dranorel.smartlock.data.DoorInfo;
import jp.dranorel.smartlock.data.DoorKeyInfo;
import jp.dranorel.smartlock.scanner.BLEScanner;
import jp.dranorel.smartlock.scanner.IBLEScanCallback;
import jp.dranorel.smartlock.scanner.IBLEScanner;
import jp.dranorel.smartlock.scanner.SmartLockCallback;

/**
 * SmartLock画面.
 */
public class SmartLockListActivity extends BaseActivity {

    /** Bluetoothデバイス名のプレフィクス */
    private static final String DEVICE_NAME_PREFIX = "024-";
    /** ドア番号文字長 */
    private static final int LENGTH_DOORNO = 6;

    /** status message */
    private static final int MSG_SHOW_PROGRESS = 1;
    /** unlock result message */
    private static final int MSG_SET_UNLOCK_RESULT = 2;
    /** clear unlock result message */
    private static final int MSG_CLEAR_UNLOCK_RESULT = 3;
    /** door list message */
    private static final int MSG_UPDATE_DOOR_LIST = 4;
    /** log message */
    private static final int MSG_SEND_UNLOCK_LOG = 5;
    /** toast */
    private static final int MSG_TOAST_MSG = 99;

    /** 許可要求Request code */
    private static final int REQUEST_BLE_SCAN_PERMISSIONS = 1;

    private TitleHeaderView mTitleHeader;
    private BottomMenu mBottomMenu;

    private ImageView mIvResultIcon;
    private TextView mTvResultMsg;
    private ListView mLvDoorList;
    private DoorListAdapter mAdapter;
    /**
     * Created in onCreate; it is shown and hidden only inside MSG_SHOW_PROGRESS, so every caller
     * goes through showProgressDialog.
     */
    private Dialog mProgressDialog;

    /*
     * 開錠処理
     */
    /** SmartLockライブラリ */
    private DoorConciergeLibrary mSmartLockLibrary;
    /** Bluetooth devices */
    private IBLEScanner mScanner;
    /** Doorno-address テーブル */
    private final Map<String, String> DEVICE_MAC_TABLE = new HashMap<>();
    /** BT scan timeout task */
    private Timer mCancelScanner = new Timer();

    /*
     * 手持ちの鍵
     */
    private final List<DoorInfo> mDoorInfoList = new ArrayList<>();

    /**
     * ステータス変更時の処理.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){

            // Each case is the main-thread half of one post helper below; those helpers put
            // success flags in arg1 as 1 or 0 and payloads in obj.
            switch (msg.what) {
                case MSG_SET_UNLOCK_RESULT:
                    //進捗ダイアログ消す
                    showProgressDialog(false);

                    // setUnlockResult encodes success as 1, so any other value is shown as a
                    // failure.
                    boolean result = msg.arg1 == 1 ? true : false;

                    String message = (String) msg.obj;
                    int icon = result ? R.drawable.smartlock_icon_open : R.drawable.smartlock_icon_failed;
                    mIvResultIcon.setImageResource(icon);
                    mIvResultIcon.setVisibility(View.VISIBLE);
                    // An empty or null message hides the text but keeps the icon.
                    setResultMessage(message);

                    break;
                case MSG_SHOW_PROGRESS:

                    // obj is the boxed boolean posted by showProgressDialog.
                    boolean show = (boolean) msg.obj;
                    if(show) {
                        //進捗ダイアログ
                        if(!mProgressDialog.isShowing()) mProgressDialog.show();
                        // Showing the dialog also writes the door-list progress text, including
                        // when it is shown for a key fetch; a later result message replaces it.
                        setResultMessage(getString(R.string.smartlock_msg_get_doorlist_in_progress));
                    } else {
                        if(mProgressDialog.isShowing()) mProgressDialog.cancel();
                    }

                    break;
                case MSG_CLEAR_UNLOCK_RESULT:
                    mIvResultIcon.setVisibility(View.GONE);
                    // INVISIBLE keeps the text's layout space while the icon is removed with GONE.
                    mTvResultMsg.setVisibility(View.INVISIBLE);
                    break;
                case MSG_UPDATE_DOOR_LIST:
                    @SuppressWarnings("unchecked")
                    List<DoorInfo> lastDoorList = (List<DoorInfo>) msg.obj;

                    //リストを表示
                    message = null;
                    // A null list and an empty list give different messages; a non-empty list
                    // passes null, which hides the text.
                    if(lastDoorList == null) {
                        message = getString(R.string.smartlock_msg_cannot_get_doorlist);
                    } else if (lastDoorList.size() <= 0){
                        message = getString(R.string.smartlock_msg_doorlist_is_empty);
                    }
                    setResultMessage(message);

                    // The list is replaced only when the contents differ. The scan timeout posts
                    // mDoorInfoList itself, which equals itself, so it is kept and only the redraw
                    // below runs, letting rows re-read the scan table.
                    if(!mDoorInfoList.equals(lastDoorList)) {
                        mDoorInfoList.clear();
                        if (lastDoorList != null) {
                            mDoorInfoList.addAll(lastDoorList);
                        }
                    }
                    mAdapter.notifyDataSetChanged();

                    break;
                case MSG_SEND_UNLOCK_LOG:
                    // The door number comes from mUnLockCallback, which the row click sets before
                    // tryUnlock; arg1 and obj carry the unlock flag and message.
                    CloudUtility.sendSmartLockLogAsync(mUnLockCallback.getDoorNo(), msg.arg1 == 1, (String) msg.obj, new ResultListener<AuthResult>() {
                        @Override
                        public void onResultsSucceded(AuthResult authResult) {
                            //進捗ダイアログを消す
                            showProgressDialog(false);
                            // Only a failure replaces the text; on success the unlock result
                            // message stays.
                            if(authResult == null || !authResult.isSuccess()) {
                                setResultMessage(getString(R.string.smartlock_msg_failed_to_send_log,
                                        authResult != null ? authResult.getErrorMsg() : null));
                            }
                        }

                        @Override
                        public void onResultsFail(Exception e) {
                            //進捗ダイアログを消す
                            showProgressDialog(false);
                            setResultMessage(getString(R.string.smartlock_msg_failed_to_send_log, e.toString()));
                        }
                    }, SmartLockListActivity.this, true);
                    break;
                case MSG_TOAST_MSG:
                    // A payload that is not a String, or is empty, shows no toast.
                    String msgStr = msg.obj instanceof String ? (String) msg.obj : null;
                    if(!TextUtils.isEmpty(msgStr)) {
                        Toast.makeText(SmartLockListActivity.this, msgStr, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * 進捗ダイアログ.
     */
    private void showProgressDialog(boolean show) {

        // The clear is queued before the show message, so the old result disappears before the
        // dialog appears.
        if(show) {
            clearUnlockResult();
        }

        // The boolean is boxed into obj and unboxed in MSG_SHOW_PROGRESS.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_PROGRESS, show));
    }

    /**
     * 開錠結果を表示する.
     *
     * @param result trueの場合は成功
     * @param message 表示するメッセージ
     */
    private void setUnlockResult(boolean result, String message) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_UNLOCK_RESULT, result ? 1 : 0, -1, message));
    }

    /**
     * 結果応答をクリアする.
     */
    private void clearUnlockResult() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CLEAR_UNLOCK_RESULT));
    }

    /**
     * Unlike the helpers above, this changes the view directly, so it must run on the main thread.
     */
    private void setResultMessage(String msg) {
        if(TextUtils.isEmpty(msg)) {
            mTvResultMsg.setVisibility(View.INVISIBLE);
        } else {
            mTvResultMsg.setText(msg);
            mTvResultMsg.setVisibility(View.VISIBLE);
        }
    }

    /** 鍵一覧を更新する. */
    private void updateDoorList(List<DoorInfo> doors) {
        // doors may be null; MSG_UPDATE_DOOR_LIST turns that into the cannot-get message.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_DOOR_LIST, doors));
    }

    /** ログを送信する. */
    private void sendSmartLockLog(boolean success, String message) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_UNLOCK_LOG, success ? 1 : 0, -1, message));
    }

    /** Toastを表示する. */
    private void toast(String msg) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TOAST_MSG, msg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smartlock_list);
        //Header
        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //ドアリスト更新ボタン
        mTitleHeader.setRightMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result also means the library and scanner have been created, which the
                // fetch and scan need.
                if(checkSmartLockPermissions()) {
                    //このタイミングで必要な場合許可チェックをする。
                    getDoorListAsync();
                }
            }
        });

        //BottomMenu
        mBottomMenu = (BottomMenu) findViewById(R.id.bottom_menu);

        //リスト
        mLvDoorList = (ListView) findViewById(R.id.lvDoorList);
        // The adapter wraps mDoorInfoList itself, so edits to that list followed by
        // notifyDataSetChanged are what the rows show.
        mAdapter = new DoorListAdapter(this, mDoorInfoList);
        mLvDoorList.setAdapter(mAdapter);

        //結果表示
        mIvResultIcon = (ImageView) findViewById(R.id.ivResultIcon);
        mTvResultMsg = (TextView) findViewById(R.id.tvResultMsg);

        //進捗ダイアログ
        mProgressDialog = new HookUpProgressDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In smart-menu-home mode, the header's back button takes the place of the bottom menu.
        if (GlobalParam.useSmartMenuHome()) {
            mBottomMenu.setVisibility(View.GONE);
            mTitleHeader.setLeftMenuVisibility(View.VISIBLE);
        }
        else {
            mBottomMenu.setVisibility(View.VISIBLE);
            mTitleHeader.setLeftMenuVisibility(View.GONE);
            mBottomMenu.show(FunctionMenu.BLE_UNLOCK);
            mBottomMenu.setUnReadCnt();
        }

        //結果をクリア
        clearUnlockResult();

        //このタイミングも許可チェックをする。
        if(checkSmartLockPermissions()) {
            //画面表示時鍵一覧を取得とBT小機のスキャンを実行
            getDoorListAsync();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            //許可設定画面からの戻り
            case 594506202:
            case 953332129:
            case 953332130:
                // On RESULT_OK permissions are checked again and the list is refetched. Any other
                // result shows the insufficient-permission toast and the empty-list text.
                if(resultCode == RESULT_OK) {
                    if(checkSmartLockPermissions()) {
                        //画面表示時鍵一覧を取得とBT小機のスキャンを実行
                        getDoorListAsync();
                    }
                } else {
                    DranoRelApp.showCustomToast(R.string.smartlock_msg_permision_insufficient, Toast.LENGTH_LONG);
                    setResultMessage(getString(R.string.smartlock_msg_doorlist_is_empty));
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //進捗ダイアログを消す
        showProgressDialog(false);
        // Stops a running scan while the screen is hidden; a pending timeout task may still fire
        // later and stop it again.
        if (mScanner != null) mScanner.stopLeScan();
    }

    /** SmartLockライブラリ初期化. */
    private void initLibrary() {
        // Both objects are created once and reused by every later check.
        if (mSmartLockLibrary == null) {
            mSmartLockLibrary = DoorConciergeLibrary.init(this);
        }

        if (mScanner == null) {
            mScanner = BLEScanner.getScanner(this);
        }
    }

    /**
     * 必要な許可を全て持っているかを確認する.
     *
     * @return trueの場合、必要な許可が獲得されている
     */
    private boolean checkSmartLockPermissions() {

        // When this is false the method stops. A grant under REQUEST_BLE_SCAN_PERMISSIONS is
        // handled in onRequestPermissionsResult.
        if(!checkPermissions(
                PermissionUtils.getBluetoothRequiredPermissions(),
                R.string.permission_rationale_smartlock,
                REQUEST_BLE_SCAN_PERMISSIONS)){
            //許可が半端な場合は一旦落とす。
            return false;
        }

        // The library's own preparation is a second gate; only when it returns true are the
        // library and scanner created.
        boolean result = DoorConciergeLibrary.preparePermission(this);

        if(result) {
            initLibrary();
        }

        return result;
    }

    /**
     * 許可要求の結果を受け取る.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // This grant only sets up the library and scanner; the list is fetched at the next
            // start or refresh.
            case REQUEST_BLE_SCAN_PERMISSIONS:
                //鍵使用の際の許可
                if(PermissionUtils.isAllGranted(permissions)) {
                    if(DoorConciergeLibrary.preparePermission(this)) {
                        initLibrary();
                    }
                }
                break;
            // This code sets up and fetches at once, without calling the library's
            // preparePermission.
            case 594506202:
                if(PermissionUtils.isAllGranted(permissions)) {
                    //鍵一覧+スキャンを行う。
                    initLibrary();
                    getDoorListAsync();
                }
                break;
        }
    }

    /**
     * Cloudから鍵一覧を取得する.
     *
     * 内部でコールバックするのでVoid
     */
    private void getDoorListAsync(){

        //進捗ダイアログ表示
        showProgressDialog(true);
        // On a non-empty list the dialog stays up and the scan takes over; the scan timeout hides
        // it. An empty list or a failure hides it here.
        CloudUtility.getSmartLockDoorListAsync(new ResultListener<List<DoorInfo>>() {
            @Override
            public void onResultsSucceded(List<DoorInfo> doorInfos) {
                // The list is posted before scanning, so rows appear disabled until the timeout
                // redraw.
                updateDoorList(doorInfos);
                //リストが空の場合
                if(doorInfos == null || doorInfos.isEmpty()) {
                    //進捗ダイアログ消す
                    showProgressDialog(false);
                    return;
                }
                //スキャンしてリストにBTがあるもののみ開錠できるようにする
                scanBLEDevices();
            }

            @Override
            public void onResultsFail(Exception e) {
                setResultMessage(getString(R.string.smartlock_msg_cannot_get_doorlist));
                //進捗ダイアログ消す
                showProgressDialog(false);
            }
        }, this, false);


    }

    /** BTデバイッスをスキャンする. */
    private void scanBLEDevices() {
        // Checked again because this runs from an async callback; it also ensures mScanner exists
        // before startLeScan.
        if(!checkSmartLockPermissions()) return;

        // The old result and the device table are reset, so a door seen only in an earlier scan
        // becomes disabled at the next redraw.
        clearUnlockResult();

        //一応スキャン前にクリアしておく
        DEVICE_MAC_TABLE.clear();

        //進捗ダイアログ
        showProgressDialog(true);

        //BLEデバイスをスキャン開始
        mScanner.startLeScan(new IBLEScanCallback() {
            //TODO アルファベット大文字バージョンあるのか確認する必要あり。

            //開始終了index
            private int st = DEVICE_NAME_PREFIX.length();
            // With the four-character prefix, st is 4 and ed is 10.
            private int ed = st + LENGTH_DOORNO;

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanData) {
                if(device == null) return;

                String deviceName = device.getName();
                //先頭が"024-"
                if ((deviceName != null)
                        && deviceName.startsWith(DEVICE_NAME_PREFIX)) {

                    // The door number is the six characters after the prefix. With st = 4 and ed =
                    // 10, "024-123456X" gives "123456". The name must be at least ed long for the
                    // entry to be stored.
                    if(ed <= deviceName.length()) {
                        // The MAC is upper-cased. A later sighting with the same door number
                        // overwrites the earlier address.
                        String mac = device.getAddress().toUpperCase(); // MAC
                        DEVICE_MAC_TABLE.put(device.getName().substring(st,ed), mac);
                    }
                }
            }
        });

        // タイムアウト設定
        long timeoutMsec = MotSettings.SmartLock.getBLEScanTimeout() * 1000;
        // The task runs on the Timer's own thread, so it only stops the scan and posts messages.
        // Each scan replaces the Timer, so a pending task from an earlier scan is cancelled.
        mCancelScanner.cancel();
        // A timeout setting of 10 seconds gives 10000 ms before the task below runs.
        mCancelScanner = new Timer();
        mCancelScanner.schedule(new TimerTask() {
            // After stopping the scan, it hides the dialog and posts the current list so enabled
            // states reflect the filled table.
            @Override
            public void run() {
                if (mScanner != null) {
                    mScanner.stopLeScan();
                }
                //進捗ダイアログを消す
                showProgressDialog(false);

                //再描画
                updateDoorList(mDoorInfoList);
            }
        }, timeoutMsec);
    }

    /** DoorListAdapter */
    private class DoorListAdapter extends ArrayAdapter<DoorInfo> {
        private LayoutInflater inflater;
        /**
         * A compile-time constant, so it is allowed in this inner class and usable in the super
         * call.
         */
        private static final int resourceId = R.layout.smartlock_doorlist_item;

        public DoorListAdapter(Context context, List<DoorInfo> doorInfoList) {
            super(context, resourceId, doorInfoList);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Recycled row views keep their ViewHolder in the tag, so inflating and finding views
            // happen once per view.
            if (convertView == null) {
                convertView = inflater.inflate(resourceId, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //アイテムを取得
            DoorInfo item  = getItem(position);
            //表示
            viewHolder.setValue(item);

            return convertView;
        }

        private class ViewHolder {
            private View mRoot;
            private TextView mTvPlace;
            private TextView mTvDateFromTo;

            /**
             * The click listener is attached once per row view and reads the door number from
             * mTvPlace's tag, which setValue rewrites on every bind, so a recycled row acts on its
             * current door.
             */
            public ViewHolder(View view) {
                mRoot = view;
                mTvPlace = (TextView) mRoot.findViewById(R.id.tvPlace);
                mTvDateFromTo = (TextView) mRoot.findViewById(R.id.tvDateFromTo);

                mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //DoorNoを取得
                        String doorNo = mTvPlace.getTag() instanceof String ? (String) mTvPlace.getTag() : null;
                        // setValue disables rows whose door was not found in the scan, so taps get
                        // here only for scanned doors; rows without a door number are ignored.
                        if(TextUtils.isEmpty(doorNo)) return;

                        //開錠結果をクリア
                        clearUnlockResult();

                        //進捗ダイアログを表示
                        showProgressDialog(true);

                        //Keyを取得する
                        final String _doorNo = doorNo;
                        CloudUtility.getSmartLockKeyAsync(doorNo, new ResultListener<AuthResult>() {
                            @Override
                            public void onResultsSucceded(AuthResult authResult) {

                                String error;
                                // A null result or missing value gives the cannot-get-key text;
                                // otherwise success gives null and failure gives the server's
                                // error message.
                                if(authResult == null || authResult.getValue() == null) {
                                    error = getString(R.string.smartlock_msg_cannot_get_keyinfo);
                                }
                                else{
                                    error = authResult.isSuccess()
                                            ? null
                                            : authResult.getErrorMsg();
                                }

                                setResultMessage(error);

                                //開くの！
                                if(authResult == null || !authResult.isSuccess() || authResult.getValue() == null) {
                                    // For example, an unsuccessful result with an empty error
                                    // message falls back to the cannot-get-key text.
                                    String msg = TextUtils.isEmpty(error) ? getString(R.string.smartlock_msg_cannot_get_keyinfo) : error;
                                    setUnlockResult(false, msg);
                                } else {

                                    // The value's JSON text is read into DoorKeyInfo, using only
                                    // fields marked with @Expose.
                                    DoorKeyInfo keyInfo = new GsonBuilder()
                                            .excludeFieldsWithoutExposeAnnotation()
                                            .create().fromJson(authResult.getValue().toString(), DoorKeyInfo.class);
                                    //開錠のやつ
                                    mUnLockCallback.setDoorNo(_doorNo);
                                    // The door number is stored on the callback first so the later
                                    // log names it; the address comes from the scan table.
                                    mSmartLockLibrary.tryUnlock(DEVICE_MAC_TABLE.get(_doorNo),
                                            true,
                                            _doorNo,
                                            keyInfo.getKey(),
                                            12345670,
                                            mUnLockCallback,
                                            10000L);
                                }
                            }

                            @Override
                            public void onResultsFail(Exception e) {
                                // A failed key fetch shows a failure result but sends no log.
                                setUnlockResult(false, getString(R.string.smartlock_msg_cannot_get_keyinfo));
                            }
                        }, SmartLockListActivity.this, false);
                    }
                });
            }

            /**
             * A null info gives a disabled row with no place name or door number.
             */
            public void setValue(DoorInfo info) {

                String doorNo = null;
                String placeName = null;
                String fromDateDisp = null;
                String toDateDisp = null;
                boolean isDoorKeyExists = false;

                if(info != null) {
                    doorNo = info.getDoorNo();
                    placeName = info.getPlaceName();
                    fromDateDisp = info.getDateFrom();
                    toDateDisp = info.getDateTo();
                    // The row is enabled only when the last scan stored this door number.
                    isDoorKeyExists = DEVICE_MAC_TABLE.containsKey(doorNo);
                }

                // An empty end date is shown as the indefinite-period text.
                toDateDisp = TextUtils.isEmpty(toDateDisp)
                        ? getString(R.string.smartlock_key_period_indefinite)
                        : toDateDisp;

                mRoot.setEnabled(isDoorKeyExists);
                mTvPlace.setText(placeName);
                mTvDateFromTo.setText(getString(R.string.smartlock_key_period_value, fromDateDisp, toDateDisp));
                // The click listener reads this tag to find which door to unlock.
                mTvPlace.setTag(doorNo);
            }

        }
    }

    /** unlock callback */
    private SmartLockCallback mUnLockCallback = new SmartLockCallback() {  //not static

        @Override
        public void onResult(int resultCode, int option1, int option2) {
            //結果を表示
            boolean result = resultCode == 0 ? true : false;
            // A resultCode of 0 counts as success and any other code as failure; the same text is
            // shown and sent in the log.
            String message= code2String(resultCode);

            setUnlockResult(result, message);
            // The log send is posted to the handler, which hides the dialog once the cloud
            // answers.
            sendSmartLockLog(result, message);
        }

    };

}
