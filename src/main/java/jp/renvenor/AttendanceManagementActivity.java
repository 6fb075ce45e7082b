/*
 * Runs the attendance screen, where the user records punch-in, punch-out, rest and going-out
 * actions against a cloud service and can see their position on a map. onCreate wires the views
 * and tags each action button with an action number, then requests the map asynchronously. onStart
 * checks permissions, creates the GPS tracker and either runs the login check or refreshes the
 * status. A successful login leads to showServerDataAsync, whose result drives showData to show or
 * hide the buttons. A button click opens a confirmation dialog, then sendAttandanceActionAsync
 * posts the action with the last known coordinates and refreshes the status. The isValid flag, the
 * coordinate fields and mGpsTracker are shared across these callbacks, and mGpsTracker exists only
 * between onStart and onStop.
 */
package jp.renvenor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.data.CurrentStatus;
import jp.renvenor.dialog.SetTemperatureDialog;
import jp.renvenor.localdb.DBUtils;
import jp.renvenor.ui.TimeZoneClockView;
import jp.dorleria.management.GPSTracker;
import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Screen activity that also acts as the click listener for every action button and receives
 * unread-count and network-change notifications.
 */
public class AttendanceManagementActivity extends BaseFragmentActivity implements View.OnClickListener,
        LocalBroadcastReceiver.UnreadCountChangeListener, LocalBroadcastReceiver.NetworkChangeListener {

    private static final String TAG = "AttendanceMngActivity";
    /**
     * Request codes that let onRequestPermissionsResult tell the location request apart from the
     * notification request.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_NOTIFICATION = 2;

    /**
     * Dialog id and Bundle key used together: callers put the message under EXTRA_MSG and
     * onCreateDialog reads it back for DIALOG_SHOW_MESSAGE.
     */
    private static final int DIALOG_SHOW_MESSAGE = 0;
    private static final String EXTRA_MSG = "msg";
    /**
     * Request code for the security provider check; onActivityResult sets retrySSLProviderCheck
     * when a result with this code arrives, and onPostResume then runs the check again.
     */
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;

    private TextView mTvStatus;
    private TimeZoneClockView mTvClock;
    private View mBtnPunchIn;
    private View mBtnPunchOut;
    private View mBtnTakeRest;
    private View mBtnEndRest;
    private View mBtnGoOut;
    private View mBtnBackToOffice;
    private View mBtnShowList;
    private GPSTracker mGpsTracker;
    private FrameLayout mFlMap;
    private Fragment mMapFragment;
    private GoogleMap mMap;

    private CurrentStatus mCurrentStatus;
    private AttendanceSettings mSettings;
    /**
     * Last known coordinates; -1 for both means no location, and that value is sent to the server
     * as is.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * True only after a successful login check; onStart and onNetworkConnected use it to choose
     * between a fresh login and a plain status refresh, and showServerDataAsync does nothing while
     * it is false.
     */
    private boolean isValid = false;

    private BottomMenu mBottomMenu;
    private TitleHeaderView mTitleHeader;

    /**
     * Set by onActivityResult and consumed once in onPostResume.
     */
    private boolean retrySSLProviderCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The security provider check runs only for the OEM_ALEXON package type.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }

        setContentView(R.layout.activity_att_main);

        mBottomMenu = findViewById(R.id.bottom_menu);

        mTitleHeader = findViewById(R.id.header);

        // OEM_ALEXON builds hide the left menu and use the right menu to open settings; other
        // builds hide the right menu and use the left one to go to the launcher and close this
        // screen.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
            mTitleHeader.setLeftMenuVisibility(View.GONE);
            // 右メニューの設定ボタン
            mTitleHeader.setRightMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 設定画面を開く
                    Intent intent = DranoRelApp.getShowSettingsIntent();
                    startActivity(intent);
                }
            });
        } else {
            mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ホーム画面を開く
                    Intent launcherIntent = DranoRelApp.createLauncherActivityIntent();
                    startActivity(launcherIntent);
                    finish();
                }
            });
            mTitleHeader.setRightMenuVisibility(View.GONE);
        }

        mTvStatus = (TextView) findViewById(R.id.tvStatus);
        mTvClock = (TimeZoneClockView) findViewById(R.id.tvClock);

        mBtnPunchIn = findViewById(R.id.btnPunchIn);
        mBtnPunchOut = findViewById(R.id.btnPunchOut);
        mBtnTakeRest = findViewById(R.id.btnTakeRest);
        mBtnEndRest = findViewById(R.id.btnEndRest);
        mBtnGoOut = findViewById(R.id.btnGoOut);
        mBtnBackToOffice = findViewById(R.id.btnBackToOffice);
        mBtnShowList = findViewById(R.id.btnShowList);

        mFlMap = (FrameLayout) findViewById(R.id.flMap);
        mMapFragment = getSupportFragmentManager().findFragmentById(R.id.map);

        // タグには勤怠アクション番号を設定する
        mBtnPunchIn.setTag(1);
        mBtnPunchOut.setTag(2);
        mBtnTakeRest.setTag(5);
        mBtnEndRest.setTag(6);
        mBtnGoOut.setTag(3);
        mBtnBackToOffice.setTag(4);

        mBtnPunchIn.setOnClickListener(this);
        mBtnPunchOut.setOnClickListener(this);
        mBtnTakeRest.setOnClickListener(this);
        mBtnEndRest.setOnClickListener(this);
        mBtnGoOut.setOnClickListener(this);
        mBtnBackToOffice.setOnClickListener(this);
        mBtnShowList.setOnClickListener(this);

        // Start with the "no location" value until the tracker or its listener reports a real
        // position.
        mLongitude = -1;
        mLatitude = -1;

        // Once the map is ready it zooms to level 16 and calls getCurrentLocation, which uses
        // mGpsTracker and so depends on onStart having created it; a NullPointerException here is
        // logged, not thrown.
        if (mMap == null) {
            ((SupportMapFragment) mMapFragment).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    try {
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                        getCurrentLocation();
                    } catch (NullPointerException e) {
                        Log.e(TAG, "getMap error: " + Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    /**
     * Builds an alert with a single OK button; for DIALOG_SHOW_MESSAGE the text comes from the
     * EXTRA_MSG entry in args, and an empty or missing message gives a dialog with no text.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, null);

        switch (id) {
            case DIALOG_SHOW_MESSAGE:
                String msg = args.getString(EXTRA_MSG);
                if (!TextUtils.isEmpty(msg)) {
                    builder.setMessage(msg);
                }
                break;
        }

        return builder.create();
    }

    /**
     * Without a network connection, shows the failure dialog and clears the status text. Otherwise
     * it asks the cloud service whether the user is logged in. Valid user info marks the screen
     * valid and loads the status. Invalid info shows a toast and leaves the screen, to settings on
     * OEM_ALEXON or to the launcher elsewhere. A failed request shows a toast and leaves isValid
     * false.
     */
    private void loginCheckAsync() {
        if (!NetworkMonitor.hasNetworkConnection()) {
            Bundle args = new Bundle();
            args.putString(EXTRA_MSG, getString(R.string.msg_attendance_failed_to_get_info));
            showDialog(DIALOG_SHOW_MESSAGE, args);
            mTvStatus.setText(null);
        } else {

            // Cleared before the request so that any outcome other than a valid login leaves the
            // screen unauthenticated.
            isValid = false;

            CloudUtility.loginCheckAsync(new ResultListener<CloudUserInfo>() {
                @Override
                public void onResultsSucceded(CloudUserInfo info) {
                    if (info != null && info.isValid()) {
                        isValid = true;
                        showServerDataAsync();
                    } else {
                        DranoRelApp.showToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
                            // 認証に失敗したので設定画面を開く
                            Intent intent = DranoRelApp.getShowSettingsIntent();
                            startActivity(intent);
                        } else {
                            // ホーム画面に遷移
                            Intent launcherIntent = DranoRelApp.createLauncherActivityIntent();
                            startActivity(launcherIntent);
                            finish();
                        }
                    }
                }

                @Override
                public void onResultsFail(Exception ex) {
                    DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                    isValid = false;
                }
            }, this, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean isSendLocation = MotSettings.Attendance.isSendLocation();
        boolean useNotification = MotSettings.Attendance.useNotification();

        if (isSendLocation) {
            if (checkPermissions(PermissionUtils.getLocationRequiredPermissions(), R.string.permission_rationale_location, REQUEST_LOCATION)
                    && useNotification
                    && checkPermissions(PermissionUtils.getNotificationRequiredPermissions(), R.string.permission_rationale_notification, REQUEST_NOTIFICATION)
                    && MotSettings.Attendance.usePunchinNotice()) {
                AlertDialog alertDialog = DranoRelApp.checkExactAlarmPermission(this);
                if (alertDialog != null) {
                    alertDialog.show();
                }
            }
        } else {
            if (useNotification
                    && checkPermissions(PermissionUtils.getNotificationRequiredPermissions(), R.string.permission_rationale_notification, REQUEST_NOTIFICATION)
                    && MotSettings.Attendance.usePunchinNotice()) {
                AlertDialog alertDialog = DranoRelApp.checkExactAlarmPermission(this);
                if (alertDialog != null) {
                    alertDialog.show();
                }
            }
        }

        // A new tracker is obtained on each start, because onStop releases it and sets the field
        // to null. Its listener keeps the coordinate fields and the map marker up to date.
        if (mGpsTracker == null) {
            mGpsTracker = GPSTracker.getInstance(this);
            mGpsTracker.setOnLocationChangedListener(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                    setMapMarker(location.getLatitude(), location.getLongitude());
                }
            });
        }

        // An already valid session only refreshes the status, passing true so that messages are
        // suppressed.
        if (!isValid) {
            loginCheckAsync();
        } else {
            showServerDataAsync(true);
        }
    }

    /**
     * Map marker, created on the first position and moved on later ones.
     */
    private Marker mMarker = null;
    /**
     * Does nothing until the map is ready. The first call decodes the icon, adds the marker and
     * jumps the camera. Later calls move the same marker and animate the camera to it. A
     * NullPointerException is logged and otherwise ignored.
     */
    private void setMapMarker(double latitude, double longitude) {
        if (mMap == null) {
            return;
        }
        try {
            LatLng latLng = new LatLng(latitude, longitude);

            if (mMarker == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_more_icon_active);
                MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                option.position(latLng);
                mMarker = mMap.addMarker(option);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            } else {
                mMarker.setPosition(latLng);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "setMapMarker error: " + Log.getStackTraceString(e));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!GlobalParam.useSmartMenuHome()
                && !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)
                && !PackageUtils.isMelriNorApp()) {
            mBottomMenu.setVisibility(View.VISIBLE);
            mTitleHeader.setVisibility(View.GONE);
            mBottomMenu.show(FunctionMenu.ATTENDANCE);
            mBottomMenu.setUnReadCnt();
        } else {
            mBottomMenu.setVisibility(View.GONE);
            mTitleHeader.setVisibility(View.VISIBLE);
        }

        if (mMap != null) {
            getCurrentLocation();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGpsTracker != null) {
            mGpsTracker.stopUsingGPS();
            mGpsTracker = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
                    return true;
                }
                if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
                    // 戻るでホーム画面に遷移しない
                } else {
                    Intent launcherIntent = DranoRelApp.createLauncherActivityIntent();
                    startActivity(launcherIntent);
                    finish();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showServerDataAsync() {
        showServerDataAsync(false);
    }

    /**
     * Reports a missing network through the dialog and does nothing while not logged in. On
     * success it reloads the settings from the local database. A non-null status is stored and
     * shown. A null status with missing or valid settings gives the failure dialog. A null status
     * with invalid settings shows their error message and leaves the screen, to settings on
     * OEM_ALEXON or by finishing elsewhere.
     */
    private void showServerDataAsync(boolean suppressMsg) {
        if (!NetworkMonitor.hasNetworkConnection()) {
            Bundle args = new Bundle();
            args.putString(EXTRA_MSG, getString(R.string.msg_attendance_failed_to_get_info));
            showDialog(DIALOG_SHOW_MESSAGE, args);
        } else {
            if (isValid) {
                CloudUtility.getAttendanceCurrentStatusAsync(new ResultListener<CurrentStatus>() {
                    @Override
                    public void onResultsSucceded(CurrentStatus currentStatus) {
                        mSettings = DBUtils.getAttendanceSettings();
                        if (currentStatus != null) {
                            mCurrentStatus = currentStatus;
                            showData(mCurrentStatus);
                        } else if (mSettings == null || mSettings.isValid()) {
                            mTvStatus.setText(null);
                            String msg = getString(R.string.msg_attendance_failed_to_get_info);
                            Bundle args = new Bundle();
                            args.putString(EXTRA_MSG, msg);
                            showDialog(DIALOG_SHOW_MESSAGE, args);
                        } else {
                            DranoRelApp.showToast(mSettings.getErrorMsg(), Toast.LENGTH_LONG);
                            if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
                                // 不正な勤怠システム設定なので設定画面を開く
                                Intent intent = DranoRelApp.getShowSettingsIntent();
                                startActivity(intent);
                            } else {
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onResultsFail(Exception ex) {
                        Bundle args = new Bundle();
                        args.putString(EXTRA_MSG, getString(R.string.msg_attendance_failed_to_get_info));
                        showDialog(DIALOG_SHOW_MESSAGE, args);
                        mTvStatus.setText(null);
                    }
                }, this, suppressMsg);
            }
        }
    }

    /**
     * Starts the clock and re-enables the action buttons, which onNetworkDisconnected may have
     * disabled. A null status or a status value of 0 or less leaves button visibility and status
     * text as they were. Otherwise each button is visible only when the status allows that action,
     * so for example a status that allows only punch-in shows one button.
     */
    private void showData(CurrentStatus currentStatus) {
        mTvClock.setClockAsync();
        setButtonsStatus(true);

        if (currentStatus == null || currentStatus.getStatus() <= 0) {
            return;
        }
        mBtnPunchIn.setVisibility(currentStatus.enablePunchIn() ? View.VISIBLE : View.GONE);
        mBtnPunchOut.setVisibility(currentStatus.enablePunchOut() ? View.VISIBLE : View.GONE);
        mBtnTakeRest.setVisibility(currentStatus.enableTakeRest() ? View.VISIBLE : View.GONE);
        mBtnEndRest.setVisibility(currentStatus.enableEndRest() ? View.VISIBLE : View.GONE);
        mBtnGoOut.setVisibility(currentStatus.enableGoOut() ? View.VISIBLE : View.GONE);
        mBtnBackToOffice.setVisibility(currentStatus.enableBackToOffice() ? View.VISIBLE : View.GONE);

        mTvStatus.setText(currentStatus.getStatusMsgId());
        mTvStatus.setTextColor(ContextCompat.getColor(this, currentStatus.getStatusColor()));
    }

    /**
     * Covers only the six action buttons; the list button stays enabled.
     */
    private void setButtonsStatus(boolean enabled) {
        mBtnPunchIn.setEnabled(enabled);
        mBtnPunchOut.setEnabled(enabled);
        mBtnTakeRest.setEnabled(enabled);
        mBtnEndRest.setEnabled(enabled);
        mBtnGoOut.setEnabled(enabled);
        mBtnBackToOffice.setEnabled(enabled);
    }

    /**
     * The map is shown only when location sending is on and at least one location permission is
     * granted. It then asks the tracker for a fix and places the marker at it, or shows the
     * tracker's settings alert when no location can be obtained. When either condition fails the
     * map is made INVISIBLE, so it keeps its space in the layout.
     */
    private void getCurrentLocation() {
        boolean granted = MotSettings.Attendance.isSendLocation()
                && PermissionUtils.isAnyGranted(PermissionUtils.getLocationRequiredPermissions());

        if (granted) {
            mFlMap.setVisibility(View.VISIBLE);

            mGpsTracker.getLocation();
            if (mGpsTracker.canGetLocation()) {

                mLatitude = mGpsTracker.getLatitude();
                mLongitude = mGpsTracker.getLongitude();

                setMapMarker(mLatitude, mLongitude);

            } else {
                mGpsTracker.showSettingsAlert();
            }
        } else {
            mFlMap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For the location request, the map state is refreshed first. A denial with "never ask again"
     * turns location sending off, so onStart stops asking. The notification and exact-alarm chain
     * that onStart skipped then runs. For the notification request, the exact-alarm dialog appears
     * only when every requested permission was granted and the punch-in notice is on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_LOCATION:
                // An empty permissions array, possible when the request is interrupted, leaves
                // permission null and skips the never-ask-again check.
                String permission = permissions.length > 0 ? permissions[0] : null;
                getCurrentLocation();

                if (permission != null
                        && !PermissionUtils.isAnyGranted(permissions)
                        && PermissionUtils.isNeverAskAgain(this, permission)) {
                    MotSettings.Attendance.setSendLocation(false);
                }

                if (MotSettings.Attendance.useNotification()
                        && checkPermissions(PermissionUtils.getNotificationRequiredPermissions(), R.string.permission_rationale_notification, REQUEST_NOTIFICATION)
                        && MotSettings.Attendance.usePunchinNotice()) {
                    AlertDialog alertDialog = DranoRelApp.checkExactAlarmPermission(this);
                    if (alertDialog != null) {
                        alertDialog.show();
                    }
                }
                break;
            case REQUEST_NOTIFICATION:
                if (PermissionUtils.isAllGranted(permissions) && MotSettings.Attendance.usePunchinNotice()) {
                    AlertDialog alertDialog = DranoRelApp.checkExactAlarmPermission(this);
                    if (alertDialog != null) {
                        alertDialog.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The list button opens the history screen with an "auth" extra set to true when the settings
     * are missing or invalid. Any other view carrying an Integer tag is treated as an attendance
     * action.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(mBtnShowList)) {
            boolean invalid = mSettings == null || !mSettings.isValid();
            Intent intent = new Intent(this, AttendanceListActivity.class);
            intent.putExtra("auth", invalid);
            startActivity(intent);
        } else if (view.getTag() instanceof Integer) {
            int action = (Integer) view.getTag();
            showSendAttendanceDialog(action);
        }
    }

    /**
     * Maps the action number to its confirmation text; an unknown number returns without showing
     * anything. Only the OK button sends the action, and Cancel just closes the dialog.
     */
    private void showSendAttendanceDialog(final int action) {
        int msg = 0;
        switch (action) {
            case 1:
                msg = R.string.confirm_attendance_action_punchin;
                break;
            case 2:
                msg = R.string.confirm_attendance_action_punchout;
                break;
            case 5:
                msg = R.string.confirm_attendance_action_takerest;
                break;
            case 6:
                msg = R.string.confirm_attendance_action_endrest;
                break;
            case 3:
                msg = R.string.confirm_attendance_action_goout;
                break;
            case 4:
                msg = R.string.confirm_attendance_action_backoffice;
                break;
            default:
                return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_ttl_attendance_action)
                .setMessage(msg)
                .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAttandanceActionAsync(action);
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null)
                .show();
    }

    /**
     * The coordinates become -1 when location sending is off or the tracker cannot get a location;
     * otherwise the last values from the tracker or its listener are sent. When location sending
     * is on, this reads mGpsTracker, which is set only between onStart and onStop.
     */
    private void sendAttandanceActionAsync(final int action) {
        if (!MotSettings.Attendance.isSendLocation()) {
            mLongitude = -1;
            mLatitude = -1;
        } else if (!mGpsTracker.canGetLocation()) {
            mLongitude = -1;
            mLatitude = -1;
        }

        CloudUtility.setAttendanceCurrentStatusAsync(action, mLatitude, mLongitude, new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String msg) {
                // A null message means the server accepted the action: the status is reloaded and,
                // after a punch-in (action 1), the temperature dialog opens. A non-null message is
                // the server's explanation and is shown as a toast.
                if (msg == null) {
                    showServerDataAsync();
                    // 出勤時は体温入力ダイアログを表示
                    if (action == 1) {
                        SetTemperatureDialog.showDialog(AttendanceManagementActivity.this);
                    }
                } else {
                    DranoRelApp.showCustomToast(msg, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onResultsFail(Exception ex) {
                DranoRelApp.showCustomToast(R.string.msg_attendance_failed_to_update, Toast.LENGTH_LONG);
            }
        }, this, true);
    }

    @Override
    public void onUnreadCountChanged(int cnt) {
        if (mBottomMenu.isShown()) {
            if (cnt < 0) {
                mBottomMenu.setUnReadCnt();
            } else {
                mBottomMenu.setUnReadCnt(cnt);
            }
        }
    }

    @Override
    public void onNetworkConnected() {
        if (!isValid) {
            loginCheckAsync();
        } else {
            showServerDataAsync(true);
        }
        mBottomMenu.setUnReadCnt();
    }

    @Override
    public void onNetworkDisconnected() {
        DranoRelApp.showCustomToast(R.string.no_internet_connection, Toast.LENGTH_LONG);
        setButtonsStatus(false);
    }
}
