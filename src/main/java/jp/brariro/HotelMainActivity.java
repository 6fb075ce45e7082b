/*
 * Shows a home screen with the primary registration status, the account name, a front-desk call
 * button and a grid of menu tiles, and leads the user through a chain of permission and policy
 * dialogs. onStart refreshes the status and tiles, then starts the chain: call permissions,
 * Bluetooth permissions on API 31 and up, exact alarm, silent mode, then full-screen intent.
 * Permission and activity results pick the chain up again. Dialogs from these checks are kept in
 * mDialog. Tiles either dial a stored one-touch number through call or open a page in
 * WebviewActivity, and mHandler re-enables a tapped view after five seconds.
 */
package jp.brariro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.brariro.data.HotelMenu;
import jp.brariro.utils.HotelCloudUtils;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;

public class HotelMainActivity extends BaseFragmentActivity implements LocalBroadcastReceiver.RegisterStateChangeListener, View.OnClickListener {
    /**
     * Message code handled by mHandler; the message's obj is the view to enable again.
     */
    private final static int MSG_ENABLE_MENU = 1;
    /**
     * Passed to the SSL provider check; onActivityResult matches it and schedules a retry in
     * onPostResume.
     */
    private final static int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;

    /**
     * onRequestPermissionsResult and onActivityResult switch on these codes to continue the
     * permission chain.
     */
    protected final static int REQUEST_MOTCALL_PERMISSIONS = 1;
    protected final static int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    protected final static int REQUEST_CALL_SCREENING = 4;

    private View mBtnSettings;
    private TextView mTvAccount;
    private View mLogoView;
    private ImageView mIvRegState;
    private RecyclerView mMenuView;
    private MenuAdapter mMenuAdapter;
    private View mBtnFrontCall;
    /**
     * Slot for the dialog last shown; the permission and call paths dismiss or cancel a dialog
     * still showing before storing a new one here.
     */
    private AlertDialog mDialog = null;
    /**
     * Set when the SSL update dialog returns a result; onPostResume runs the check again once and
     * clears it.
     */
    private boolean retrySSLProviderCheck = false;
    /**
     * Bound to the main looper, so the delayed re-enable touches the view on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_ENABLE_MENU){
                View view = (View)msg.obj;
                view.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started before setContentView; any dialog result comes back through onActivityResult
        // under REQUEST_SSL_SECURITY_UPDATE_DIALOG.
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);

        setContentView(R.layout.brariro_activity_home);

        // Must run before onStart, which uses mBtnSettings, mMenuAdapter and mIvRegState.
        init();

    }

    @Override
    protected void onStart() {
        super.onStart();

        setAccount(NotificationHandler.getPrimaryRegisterStatus());
        // Hidden on every start; only the five-tap gesture on the logo shows it again.
        mBtnSettings.setVisibility(View.GONE);

        // Rebuilds the tiles from current settings, so changes made in the settings screen appear
        // on return.
        mMenuAdapter.refresh();

        // May show a permission or policy dialog and store it in mDialog.
        checkPermissions();

        // Skipped while mDialog is showing a dialog, including one that checkPermissions has just
        // shown.
        if ((null == mDialog) || !mDialog.isShowing()) {
            // A null result means there is no restriction dialog to show.
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if (null != mDialog) {
                mDialog.show();
            }
        }

        // Enables the front call button only while a call account is registered.
        setCallBtnEnabled();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs at most once per result, because the flag is cleared right after.
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    /**
     * Called once from onCreate: finds the views, connects the grid to its adapter and spacing,
     * sets drawn backgrounds and attaches click handlers.
     */
    private void init() {
        mLogoView = findViewById(R.id.ivLogo);
        mBtnSettings = findViewById(R.id.btnSettings);
        mIvRegState = findViewById(R.id.ivRegStatus);
        mTvAccount = findViewById(R.id.tvAccount);
        mBtnFrontCall = findViewById(R.id.btnFrontCall);
        mMenuView = findViewById(R.id.rvMenuView);
        mMenuAdapter = new MenuAdapter();
        mMenuView.setAdapter(mMenuAdapter);
        // 10 dp above and below each tile, 5 dp to the left and right.
        CustomItemDecoration itemDecoration = new CustomItemDecoration(10, 5);
        mMenuView.addItemDecoration(itemDecoration);

        // Vertical two-color gradient for the whole screen, drawn in code.
        RoundRectSelectorDrawable bgRect = new RoundRectSelectorDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                0xFF03184D, 0xFF039AC9, 0f);
        findViewById(R.id.rootView).setBackground(bgRect);

        // Same outline style as the menu tiles, but with a corner radius of 15 instead of 5.
        RoundRectSelectorDrawable bgRoundCForCall = new RoundRectSelectorDrawable(Color.TRANSPARENT, 0x44000000, Color.TRANSPARENT, 15f, Color.WHITE, 5);
        mBtnFrontCall.setBackground(bgRoundCForCall);

        // Tapping the logo 5 times within 3 seconds toggles the settings button
        mLogoView.setOnClickListener(new View.OnClickListener() {
            private final int EXEC_COUNT = 5;
            private final long TIMEOUT = 3000;  // ms
            private int clickCount = 0;
            private Timer cancelTimer = null;

            // The first tap of a series schedules a reset after three seconds, so all five taps
            // must land in that window. Example: taps at 0, 0.5, 1, 1.5 and 2 seconds reach five
            // and toggle the button; four taps followed by a pause leave the timer to reset the
            // count to 0.
            @Override
            public void onClick(View v) {
                if(clickCount==0) {
                    cancelTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            // Runs on the Timer's own thread, not the UI thread.
                            clickCount = 0;
                        }
                    };
                    cancelTimer.schedule(timerTask, TIMEOUT);
                }
                clickCount++;

                // Cancelling the timer and zeroing the count let the next tap open a fresh window.
                if(clickCount>=EXEC_COUNT){
                    onMultiClickTriggered();

                    if(null!=cancelTimer){
                        cancelTimer.cancel();
                    }
                    clickCount = 0;
                }
            }

            private void onMultiClickTriggered() {
                // isShown is false when the button or any ancestor is not visible, so each trigger
                // flips between GONE and VISIBLE.
                if(mBtnSettings.isShown()){
                    mBtnSettings.setVisibility(View.GONE);
                }else{
                    mBtnSettings.setVisibility(View.VISIBLE);
                }
            }
        });

        // Both buttons share the activity's onClick, which tells them apart by identity.
        mBtnSettings.setOnClickListener(this);
        mBtnFrontCall.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(mBtnSettings.equals(v)){
            startActivity(new Intent(getApplicationContext(), MotSettings.class));
        }else if(mBtnFrontCall.equals(v)){
            // v is passed on so that a successful call can briefly disable the button.
            call(v, MotSettings.Brariro.getFrontCallNum());
        }
    }

    /**
     * On failure, shows the dialog returned with the result, if there is one, after cancelling any
     * visible one. On success, disables v for five seconds to block repeat taps.
     */
    private void call(View v, String num) {
        // first holds success as a Boolean and second holds an optional AlertDialog; the raw Pair
        // needs casts.
        Pair resultPair = CallUtils.motCall(this, num, null);
        if(false==(Boolean) resultPair.first){
            if(null!=resultPair.second){
                if(null!=mDialog && mDialog.isShowing()){
                    mDialog.cancel();
                }
                mDialog = (AlertDialog) resultPair.second;
                mDialog.show();
            }
        }else{
            setMenuDisabledTemporarily(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Keeps only the low 16 bits, so a code with extra bits set above them still matches 999
        // or 1 here.
        int requestCodeVal = requestCode & 0xffff;
        switch(requestCodeVal){
            // Only records the result; the check itself runs again in onPostResume.
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;

            // Continues the chain after a return from another screen. The full-screen check runs
            // only when neither an exact alarm dialog nor a silent mode dialog was needed.
            case REQUEST_MOTCALL_PERMISSIONS:
                // Exact Alarm --> Silent Mode --> Full-Screen Intent
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
        }
    }

    /**
     * Each step that has to ask the user stops the chain there, and the matching result callback
     * resumes it. Without Bluetooth support, or below API 31, the Bluetooth step is skipped.
     */
    private void checkPermissions() {
        final boolean useVideo = MotSettings.Phone.useVideo();
        final int titleId=PermissionUtils.getMotCallRequiredPermissionsMsgId(useVideo);
        // The chain continues here only when this returns true; onRequestPermissionsResult handles
        // the same request code.
        if (checkPermissions(PermissionUtils.getMotCallRequiredPermissions(), titleId, REQUEST_MOTCALL_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT>=31 && BluetoothWrapper.getInstance().isSupported()) {
                // Bluetooth permissions are required from API 31
                if (checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                    checkFirmupPermission();
                    // Exact Alarm --> Silent Mode --> Full-Screen Intent
                    if(checkExactAlarmAndSilentModePermission()) {
                        checkFullScreenIntentPermission();
                    }
                }
            }else{
                checkFirmupPermission();
                // Exact Alarm --> Silent Mode --> Full-Screen Intent
                if(checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
            }
        }
    }

    /* ************************************************************
     * Confirmation of Exact Alarm and Silent Mode permission.
     * Returns false if a dialog was shown.
     * ************************************************************
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        // Ends up holding the first dialog needed: the exact alarm one if there is one, otherwise
        // the silent mode one.
        AlertDialog retryDialog = null;

        // Step1 Exact Alarm
        retryDialog = DranoRelApp.checkExactAlarmPermission(this,
                R.string.dialog_msg_use_exactAlarm_forPhone,
                new ResultListener<Boolean>() {
                    // When this listener receives false, the silent mode check runs from here
                    // instead, because the synchronous path below skips it while an exact alarm
                    // dialog is returned.
                    @Override
                    public void onResultsSucceded(Boolean ret) {
                        if(!ret){
                            // Step2 Silent Mode
                            AlertDialog dialog = DranoRelApp.checkSilentModePolicy(HotelMainActivity.this, 1 /*phone*/);
                            if (null != dialog) {
                                if (null != mDialog && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                mDialog = dialog;
                                mDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                    }
                });
        // Silent mode is only checked here when no exact alarm dialog is needed.
        if(null == retryDialog){
            // Step2 Silent Mode
            retryDialog = DranoRelApp.checkSilentModePolicy(this, 1 /*phone*/);
        }
        if (null != retryDialog) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = retryDialog;
            mDialog.show();
            // false tells callers to skip the full-screen intent step.
            return false;
        }
        return true;
    }

    /* *****************************************************************************
     * Confirmation of Full-Screen-Intent Permission.
     * Returns false if a dialog was shown.
     * *****************************************************************************
     */
    private boolean checkFullScreenIntentPermission() {
        AlertDialog dlg;

        // A null result means there is nothing to ask.
        dlg = DranoRelApp.checkFullScreenIntentPermission(this);
        if (null != dlg) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = dlg;
            mDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Resumes the chain after a runtime request. Call permissions continue only when all were
     * granted; Bluetooth continues whatever the answer was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case REQUEST_MOTCALL_PERMISSIONS:
                checkFirmupPermission();
                if (PermissionUtils.isAllGranted(permissions)) {
                    if (Build.VERSION.SDK_INT>=31 && BluetoothWrapper.getInstance().isSupported()) {
                        // Bluetooth permissions are required from API 31
                        if (checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(), R.string.permission_rationale_bluetooth_for_call, REQUEST_BLUETOOTH_PERMISSIONS)) {
                            // Exact Alarm --> Silent Mode
                            if(checkExactAlarmAndSilentModePermission()){
                                // Full-Screen Intent
                                checkFullScreenIntentPermission();
                            }
                        }
                    }else{
                        // Exact Alarm --> Silent Mode
                        if(checkExactAlarmAndSilentModePermission()){
                            // Full-Screen Intent
                            checkFullScreenIntentPermission();
                        }
                    }
                }
                break;

            case REQUEST_BLUETOOTH_PERMISSIONS:
                checkFirmupPermission();
                // Exact Alarm --> Silent Mode
                if(checkExactAlarmAndSilentModePermission()){
                    // Full-Screen Intent
                    checkFullScreenIntentPermission();
                }
                break;
        }
    }

    private void checkFirmupPermission() {
    }

    /**
     * Refreshes the status icon, the account text and the call button whenever the registration
     * state changes.
     */
    @Override
    public void onRegisterStateChanged() {
        setAccount(NotificationHandler.getPrimaryRegisterStatus());
        setCallBtnEnabled();
    }

    /**
     * Does nothing until init has set mBtnFrontCall.
     */
    private void setCallBtnEnabled(){
        if(null!=mBtnFrontCall) {
            mBtnFrontCall.setEnabled(Receiver.isMotCallAccountRegistered());
        }
    }

    /**
     * A null status is shown as ERROR. The icon is tinted with the status color, and an empty
     * account name falls back to the unknown string.
     */
    private void setAccount(NotificationHandler.RegisterStatus status) {
        if(null==status){
            status = NotificationHandler.RegisterStatus.ERROR;
        }
        Drawable icon = getDrawable(status.getIconId());
        icon.setTint(status.getColor());
        mIvRegState.setImageDrawable(icon);
        mIvRegState.setVisibility(View.VISIBLE);

        final String account = MotSettings.getActiveAccountName();
        String show = TextUtils.isEmpty(account)? getString(R.string.unknown):account;
        mTvAccount.setText(show);
    }

    /**
     * Disables the view at once and queues MSG_ENABLE_MENU with the view as obj, so mHandler
     * enables it again after 5000 ms; taps during that time are ignored.
     */
    private void setMenuDisabledTemporarily(View view) {
        view.setEnabled(false);
        Handler handler = mHandler;
        Message msg = handler.obtainMessage(MSG_ENABLE_MENU, view);
        handler.sendMessageDelayed(msg, 5000 /* ms */);
    }

    /**
     * Feeds the grid: one-touch keys come first, then the enabled hotel menus, padded with
     * invisible cells to whole rows.
     */
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.VH>{
        /**
         * Read once when the adapter is built; refresh only rechecks which of these menus are
         * shown.
         */
        private HotelMenu[] mMenuList = MotSettings.Brariro.getDisplayMenuList();
        private List<MenuItem> mDisplayList = new ArrayList<>();
        /**
         * Three columns in a landscape layout, two otherwise; getItemCount also uses it for
         * padding.
         */
        private final int COLUMN_CNT = GlobalParam.useLandscapeScreen()? 3:2;

        /**
         * Slots 0 to 4 with a non-empty number come first, in slot order, followed by each
         * non-null menu that settings mark as shown. Example: numbers only in slots 1 and 3 plus
         * two shown menus give four items.
         */
        private void refresh() {
            mDisplayList.clear();

            for(int i=0;i<5;i++){
                if(!TextUtils.isEmpty(MotSettings.Brariro.getOneTouchKeyNumber(i))) {
                    mDisplayList.add(new MenuItem(i));
                }
            }

            for(HotelMenu menuType: mMenuList){
                if(null!=menuType && MotSettings.Brariro.isShowMenu(menuType.getMenuType())){
                    mDisplayList.add(new MenuItem(menuType));
                }
            }

            // Refreshes the whole list, because items may be added, removed or reordered.
            notifyDataSetChanged();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The grid layout manager is set on attach so that it uses COLUMN_CNT.
            recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), COLUMN_CNT));
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(View.inflate(HotelMainActivity.this, R.layout.brariro_main_menu_view, null));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Positions past the real items are padding cells from getItemCount; they get null,
            // which hides the tile but keeps its place.
            if(position<mDisplayList.size()) {
                holder.setData(mDisplayList.get(position));
            }else{
                holder.setData(null);
            }
        }

        @Override
        public int getItemCount() {
            int countForView = mDisplayList.size();

            // Pad to full rows, at least two rows
            if(0<countForView%COLUMN_CNT){
                // Example with 2 columns: 3 items leave a remainder of 1, so 1 is added for 4.
                // With 3 columns, 7 items get 2 added for 9.
                countForView += COLUMN_CNT-countForView%COLUMN_CNT;
            }

            // One item in 2 columns pads to 2 and then rises to 4; with 3 columns the minimum is
            // 6.
            return countForView<COLUMN_CNT*2? COLUMN_CNT*2:countForView;
        }

        /**
         * Holds one tile: an icon-only hotel menu, or a one-touch key with an icon and two title
         * lines. The tapped MenuItem travels in root's tag.
         */
        private class VH extends RecyclerView.ViewHolder implements View.OnClickListener {
            private View root;
            private ImageView mIvIcon;
            private TextView mTvTitle;
            private TextView mTvTitle_sub;
            private Drawable mBgImg;

            public VH(@NonNull View itemView) {
                super(itemView);

                root = itemView.findViewById(R.id.rlRoot);
                root.setOnClickListener(this);
                mIvIcon = itemView.findViewById(R.id.ivIcon);
                mTvTitle = itemView.findViewById(R.id.tvTitle);
                mTvTitle_sub = itemView.findViewById(R.id.tvTitle_sub);

                // Each holder gets its own drawable, because a drawable instance keeps its own
                // state, such as pressed.
                mBgImg = new RoundRectSelectorDrawable(Color.TRANSPARENT,0x44000000, Color.TRANSPARENT, 5f, Color.WHITE, 5);
                root.setBackground(mBgImg);
            }

            public void setData(MenuItem data) {
                // Padding cells become INVISIBLE rather than GONE, so the grid keeps its shape.
                if(null==data){
                    root.setVisibility(View.INVISIBLE);
                } else{
                    if(data.isHotelMenu()){
                        final HotelMenu menuType = data.getHotelMenu();
                        mIvIcon.setImageResource(menuType.getIconId());
                        // Hotel menus show only their icon.
                        mTvTitle.setVisibility(View.GONE);
                        mTvTitle_sub.setVisibility(View.GONE);
                    }else{
                        mIvIcon.setImageResource(R.drawable.brariro_ic_onetouch);
                        // getOnetouchKeyName picks the first non-empty value among the two names
                        // and the number. getOnetouchKeyName_2nd gives the second name only when
                        // the first is set, so the same text never shows twice.
                        mTvTitle.setText(data.getOnetouchKeyName());
                        String name2ndLine = data.getOnetouchKeyName_2nd();
                        mTvTitle_sub.setText(name2ndLine);
                        mTvTitle.setVisibility(View.VISIBLE);
                        mTvTitle_sub.setVisibility(View.VISIBLE);
                    }

                    // onClick reads the item back from this tag.
                    root.setTag(data);
                    root.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                MenuItem item = (MenuItem) v.getTag();

                if(item.isHotelMenu()){
                    final String cCode = MotSettings.Brariro.getClientCode();
                    final String hCode = MotSettings.Brariro.getHotelCode();

                    if(TextUtils.isEmpty(cCode) || TextUtils.isEmpty(hCode)){
                        return;
                    }

                    final HotelMenu menu = item.getHotelMenu();
                    switch(menu){
                        // The notice page takes both codes as request parameters, with disp_lang
                        // fixed at "0".
                        case NOTICE:{
                            final String url = HotelCloudUtils.Brariro.getNoticeUri();
                            Map<String, String> params = new HashMap<>();
                            params.put("ContClientCd", cCode);
                            params.put("hotel_id", hCode);
                            params.put("disp_lang", "0");
                            openWebPage(url, params);
                        } break;

                        case STAY_TERMS:{
                            // The URL arrives through the listener; an empty result opens nothing,
                            // and a failure is only logged.
                            HotelCloudUtils.Brariro.getStayTermsUriAsync(cCode, hCode, new ResultListener<String>() {
                                @Override
                                public void onResultsSucceded(String s) {
                                    if(!TextUtils.isEmpty(s)) {
                                        openWebPage(s, null);
                                    }
                                }

                                @Override
                                public void onResultsFail(Exception e) {
                                    LogUtils.put(null, "Can't get "+menu+" url: "+e);
                                }
                            }, HotelMainActivity.this, true);
                        } break;

                        case HOTEL_GUIDE:{
                            HotelCloudUtils.Brariro.getHotelGuideUriAsync(cCode, hCode, new ResultListener<String>() {
                                @Override
                                public void onResultsSucceded(String s) {
                                    if(!TextUtils.isEmpty(s)) {
                                        openWebPage(s, null);
                                    }
                                }

                                @Override
                                public void onResultsFail(Exception e) {
                                    LogUtils.put(null, "Can't get "+menu+" url: "+e);
                                }
                            }, HotelMainActivity.this, true);
                        } break;

                        case WEBSITE:{
                            HotelCloudUtils.Brariro.getWebsiteUriAsync(cCode, hCode, new ResultListener<String>() {
                                @Override
                                public void onResultsSucceded(String s) {
                                    if(!TextUtils.isEmpty(s)) {
                                        openWebPage(s, null);
                                    }
                                }

                                @Override
                                public void onResultsFail(Exception e) {
                                    LogUtils.put(null, "Can't get "+menu+" url: "+e);
                                }
                            }, HotelMainActivity.this, true);
                        } break;

                        default:{
                            return;
                        }
                    }

                    // Reached only for the four handled menus, right after the page is opened or
                    // its URL is requested.
                    setMenuDisabledTemporarily(v);
                }else{
                    // One-touch tiles dial their stored number through the same call path as the
                    // front button.
                    String num = item.getOnetouchKeyNumber();
                    call(v, num);
                }
            }

            /**
             * Sends the URL and the parameter string from makeHttpParamString to WebviewActivity;
             * the asynchronous menus pass null params.
             */
            private void openWebPage(String url, Map<String, String> params) {
                String paramString = HotelCloudUtils.makeHttpParamString(params);
                Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
                Bundle b = new Bundle();
                b.putString("url", url);
                b.putString("params", paramString);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    /**
     * One grid entry. It is a hotel menu when mHotelMenu is set; otherwise it is a one-touch key
     * read from settings at its slot index.
     */
    private class MenuItem {
        private HotelMenu mHotelMenu = null;

        private String mOnetouchNumber = null;
        private String mOnetouchName = null;
        private String mOnetouchName_sub = null;
        /**
         * Stays -1 for hotel menus; holds slot 0 to 4 for one-touch keys.
         */
        private int mOnetouchIdx = -1;

        /**
         * Copies the number and both names from settings at construction, so refresh must rebuild
         * the items to show later changes.
         */
        public MenuItem(int idx){
            mOnetouchIdx = idx;
            mOnetouchNumber = MotSettings.Brariro.getOneTouchKeyNumber(idx);
            mOnetouchName = MotSettings.Brariro.getOneTouchKeyName_en(idx);
            mOnetouchName_sub = MotSettings.Brariro.getOneTouchKeyName_ja(idx);
        }

        public MenuItem(HotelMenu menu){
            mHotelMenu = menu;
        }

        /**
         * A one-touch item always has a null mHotelMenu, so this alone tells the two kinds apart.
         */
        public boolean isHotelMenu(){
            return null!= mHotelMenu;
        }

        public HotelMenu getHotelMenu(){
            return mHotelMenu;
        }

        public int getOnetouchKeyIdx(){
            return mOnetouchIdx;
        }

        public String getOnetouchKeyNumber(){
            return mOnetouchNumber;
        }

        /**
         * Example: with no first name and a second name set, this returns the second name; with
         * both names empty, it returns the number.
         */
        public String getOnetouchKeyName(){
            if(!TextUtils.isEmpty(mOnetouchName)){
                return mOnetouchName;
            } else if(!TextUtils.isEmpty(mOnetouchName_sub)){
                return mOnetouchName_sub;
            }else{
                return mOnetouchNumber;
            }
        }

        /**
         * Returns null when the first name is empty, because the first line then already shows the
         * second name or the number.
         */
        public String getOnetouchKeyName_2nd(){
            if(!TextUtils.isEmpty(mOnetouchName)) {
                return mOnetouchName_sub;
            }else{
                return null;
            }
        }
    }

    /**
     * Adds the same spacing on all four sides of every tile, so the gaps between tiles are twice
     * the edge margin.
     */
    private class CustomItemDecoration extends RecyclerView.ItemDecoration{
        private int mVSpace;
        private int mHSpace;

        public CustomItemDecoration(int v, int h){
            // Converted from dp to pixels once, at construction.
            mVSpace = DranoRelApp.dp2px(v);
            mHSpace = DranoRelApp.dp2px(h);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.top = mVSpace;
            outRect.left = mHSpace;
            outRect.right = mHSpace;
            outRect.bottom = mVSpace;
        }
    }
}
