/*
 * Builds a hotel home screen with four language buttons, a one-column menu of call, hotel info and
 * mobile order tiles, and a settings button that stays hidden until a label is tapped five times
 * within three seconds. On each start it hides settings and runs a chain of permission and alarm
 * checks. It then clicks the button matching the stored language code, which repaints the language
 * buttons. The dialogs raised along the way share the single mDialog slot: most replace a showing
 * dialog, while the background-data check only runs when none is showing. Menu tiles set their
 * enabled state from registration state and configured URIs, and a host context that implements
 * the listener interface receives language changes and hotel info or mobile order selections.
 */
package jp.brariro.favHotel.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.brariro.FavHotelMainActivity;
import jp.brariro.utils.HotelCloudUtils;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;

public class FavHotelHomeFragment extends BaseFragment
        implements LocalBroadcastReceiver.RegisterStateChangeListener {
    /**
     * Message code handled by mHandler to re-enable a menu tile after setMenuDisabledTemporarily.
     */
    private static final int MSG_ENABLE_MENU = 1;
    /**
     * Hidden on every onStart, toggled by five quick taps on btnShowSettings, and opens
     * MotSettings when tapped.
     */
    private View mBtnSettings;
    private RecyclerView mMenuView;
    private MenuAdapter mMenuAdapter;
    /**
     * Four slots, one for each language button set in init. Each tag is the language code compared
     * with MotSettings.Brariro.getLanguageCode().
     */
    private TextView[] mBtnLangages = new TextView[4];

    /**
     * Request codes for permission and activity results; onActivityResult masks the incoming code
     * to its low 16 bits before matching.
     */
    protected static final int REQUEST_MOTCALL_PERMISSIONS = 1;
    protected static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    protected static final int REQUEST_CALL_SCREENING = 4;
    /**
     * Single slot for the dialog currently on screen, so a new dialog can replace the old one
     * instead of stacking on top of it.
     */
    private AlertDialog mDialog = null;

    /**
     * Set in onAttach only when the host context implements the interface; it stays null
     * otherwise, and every use checks for null.
     */
    private FavHotelFragmentlListener mFragmentListener = null;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read back in this
     * class.
     */
    public static FavHotelHomeFragment newInstance() {
        FavHotelHomeFragment f = new FavHotelHomeFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FavHotelFragmentlListener) {
            mFragmentListener = (FavHotelFragmentlListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; init fills the fields that onStart and the
        // click listeners depend on, so it must run here.
        View v = inflater.inflate(R.layout.brariro_fragment_favhotel_home, container, false);
        init(v);
        return v;
    }

    private void init(View view) {

        mBtnSettings = view.findViewById(R.id.btnSetting);

        //言語選択ボタンを設定
        mBtnLangages[0] = (TextView)view.findViewById(R.id.btnLang_ja);
        // The tags must match codes returned by MotSettings.Brariro.getLanguageCode, because
        // onStart picks the button to click by comparing them.
        mBtnLangages[0].setTag("ja");
        mBtnLangages[1] = (TextView)view.findViewById(R.id.btnLang_en);
        mBtnLangages[1].setTag("en");
        mBtnLangages[2] = (TextView)view.findViewById(R.id.btnLang_zhCn);
        mBtnLangages[2].setTag("zh-cn");
        mBtnLangages[3] = (TextView)view.findViewById(R.id.btnLang_zhTw);
        mBtnLangages[3].setTag("zh-tw");

        //メニューを設定
        mMenuView = (RecyclerView) view.findViewById(R.id.rvMenuView);
        mMenuAdapter = new MenuAdapter();
        mMenuView.setAdapter(mMenuAdapter);
        // Adds 10 dp above and below each tile and no horizontal space, converted to pixels in the
        // decoration's constructor.
        CustomItemDecoration itemDecoration = new CustomItemDecoration(10, 0);
        mMenuView.addItemDecoration(itemDecoration);

        //メニュー表示隠し機能
        view.findViewById(R.id.btnShowSettings).setOnClickListener(new View.OnClickListener() {
            // Five taps trigger the toggle, and the count resets three seconds after the first tap
            // of a run.
            private final int EXEC_COUNT = 5;
            private final long TIMEOUT = 3000;
            private int clickCount = 0;
            private Timer cancelTimer = null;
            @Override
            public void onClick(View view) {

                // Only the first tap of a run schedules the reset; e.g. taps at 0 s, 1 s and 2 s
                // followed by a pause clear the count at 3 s, so two later taps begin a new run
                // instead of reaching five.
                if (clickCount == 0) {
                    //3秒間のタイマーセット。イベントが発生しなければクリック回数をクリア
                    cancelTimer = new Timer();
                    cancelTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            clickCount = 0;
                        }
                    }, TIMEOUT);
                }

                ++clickCount;
                // On the fifth tap inside the window the settings button toggles, the pending
                // reset is cancelled and counting starts over from zero.
                if (clickCount >= EXEC_COUNT) {
                    //設定されたクリック回数と一致
                    this.onMultiClickTriggered();

                    //タイマーキャンセル、クリア
                    if (cancelTimer != null) {
                        cancelTimer.cancel();
                    }
                    clickCount = 0;
                }

            }
            private void onMultiClickTriggered() {
                //ボタンの表示・非表示を切り替える
                if (mBtnSettings.isShown()) {
                    mBtnSettings.setVisibility(View.GONE);
                } else {
                    mBtnSettings.setVisibility(View.VISIBLE);
                }
            }
        });

        //設定ボタン
        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MotSettings.class);
                startActivity(intent);
            }
        });

        //言語選択ボタン
        View.OnClickListener langClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs both for user taps and for the performClick issued from onStart.
                String curCode = MotSettings.Brariro.getLanguageCode();
                String changeCode = (String)view.getTag();
                //色を選択された言語のものに
                for (TextView btn : mBtnLangages) {
                    if (btn.equals(view)) {
                        btn.setTextColor(0xFFFFFFFF);
                        btn.setBackgroundColor(0xFF343434);
                    } else {
                        btn.setTextColor(0xFF000000);
                        btn.setBackgroundResource(R.drawable.brariro_langbtn_bak);
                    }
                }
                //言語コードを設定
                if (!curCode.equals(changeCode)) {
                    MotSettings.Brariro.setLanguageCode(changeCode);
                    if (mFragmentListener != null) {
                        mFragmentListener.onLanguageChanged();
                    }
                }
            }
        };
        // All four buttons share one listener, which tells them apart by the clicked view and its
        // tag.
        for(TextView button: mBtnLangages) {
            button.setOnClickListener(langClick);
        }

    }

    @Override
    public void onStart() {
        // Each start runs the same order: hide settings, check permissions, check background data,
        // refresh the menu, then select the stored language button.
        super.onStart();

        //背景のメニュー設定ボタンは常に非表示にする
        mBtnSettings.setVisibility(View.GONE);

        // Runs first so a permission request or alarm dialog it raises takes priority over the
        // background-data dialog below.
        checkPermissions();
        // The background-data check runs only while no dialog in mDialog is showing. mDialog also
        // holds the permission and call dialogs.
        if (mDialog == null || !mDialog.isShowing()) {
            // A null return means there is nothing to warn about; mDialog then becomes null and
            // nothing is shown.
            mDialog = DranoRelApp.checkBackgroundDataRestriction(getActivity());
            if (mDialog != null) {
                mDialog.show();
            }
        }

        //権限チェックしてからチェック（ダイアログが表示されるので）
        setCallBtnEnabled();

        //初期値チェック
        String lang = MotSettings.Brariro.getLanguageCode();
        // If no button's tag equals the stored code, no button is clicked and all keep their
        // previous colors.
        for (TextView btn : mBtnLangages) {
            if (lang.equals(btn.getTag())) {
                btn.performClick();
                break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the low 16 bits are compared; e.g. an incoming code of 0x10001 is matched as 1,
        // REQUEST_MOTCALL_PERMISSIONS.
        int code = requestCode & 0xffff;
        switch (code) {
            case REQUEST_MOTCALL_PERMISSIONS:
                // The full screen intent check runs only when no exact alarm or silent mode dialog
                // had to be shown.
                if (checkExactAlarmAndSilentModePermission()) {
                    checkFullScreenIntentPermission();
                }
                break;
        }
    }

    /**
     * 権限チェック
     */
    private void checkPermissions() {
        // Steps run in order and stop at the first one the inherited checkPermissions does not
        // pass: call permissions, then Bluetooth on Android 12 and later when the device supports
        // it, then the firmware and alarm checks. onRequestPermissionsResult continues the chain
        // for results under these request codes.
        int requestCode = REQUEST_MOTCALL_PERMISSIONS;
        String[] permissions = PermissionUtils.getMotCallRequiredPermissions();
        // The rationale message depends on whether video calls are enabled in the phone settings.
        int messageId = PermissionUtils.getMotCallRequiredPermissionsMsgId(MotSettings.Phone.useVideo());
        if (checkPermissions(permissions, messageId, requestCode)) {
            //Bluetooth権限チェック
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && BluetoothWrapper.getInstance().isSupported()) {
                permissions = PermissionUtils.getBluetoothRequiredPermissions();
                messageId = R.string.permission_rationale_bluetooth_for_call;
                requestCode = REQUEST_BLUETOOTH_PERMISSIONS;
                if (!checkPermissions(permissions, messageId, requestCode)) {
                    return;
                }
            }
            checkFirmupPermission();
            checkExactAlarmAndSilentModePermission();
        }
    }

    /**
     * Returns true only when neither an exact alarm dialog nor a silent mode dialog was needed.
     * When the exact alarm dialog is returned, the silent mode check waits for the listener, which
     * runs it on a false result. When no exact alarm dialog comes back, the silent mode check runs
     * at once.
     */
    private boolean checkExactAlarmAndSilentModePermission() {
        int messageId = R.string.dialog_msg_use_exactAlarm_forPhone;
        AlertDialog dlg = DranoRelApp.checkExactAlarmPermission(getActivity(), messageId, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean aBoolean) {
                if(!aBoolean) {
                    AlertDialog dlg = DranoRelApp.checkSilentModePolicy(getActivity(), 1);
                    if (dlg != null) {
                        // Dismisses any dialog on screen so only the silent mode dialog remains.
                        if(mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = dlg;
                        mDialog.show();
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {

            }
        });

        if (dlg == null) {
            dlg = DranoRelApp.checkSilentModePolicy(getActivity(), 1);
        }
        if (dlg != null) {
            // Same replacement rule as in the listener: the showing dialog is dismissed before the
            // new one takes the slot.
            if(mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = dlg;
            mDialog.show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Shows the returned dialog and returns false when one is needed; returns true when the check
     * returns no dialog.
     */
    private boolean checkFullScreenIntentPermission() {
        AlertDialog dlg = DranoRelApp.checkFullScreenIntentPermission(getActivity());
        if(dlg != null) {
            if(mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = dlg;
            mDialog.show();
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Mirrors checkPermissions. After a call permission result, Bluetooth is requested on
        // Android 12 and later if supported, and the alarm check runs once nothing else is
        // pending. After a Bluetooth result, the alarm check runs whatever the grant outcome.
        switch (requestCode) {
            case REQUEST_MOTCALL_PERMISSIONS:
                checkFirmupPermission();
                // The Bluetooth and alarm steps run only when PermissionUtils.isAllGranted accepts
                // the requested permissions.
                if (PermissionUtils.isAllGranted(permissions)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && BluetoothWrapper.getInstance().isSupported()) {
                        if (!checkPermissions(PermissionUtils.getBluetoothRequiredPermissions(),
                                R.string.permission_rationale_bluetooth_for_call,
                                REQUEST_BLUETOOTH_PERMISSIONS)) {
                            return;
                        }
                    }
                    checkExactAlarmAndSilentModePermission();
                }
                break;
            case REQUEST_BLUETOOTH_PERMISSIONS:
                checkFirmupPermission();
                checkExactAlarmAndSilentModePermission();
                break;
        }
    }

    /**
     * Called through LocalBroadcastReceiver.RegisterStateChangeListener; rebinding the tiles
     * refreshes the call tile's enabled state.
     */
    @Override
    public void onRegisterStateChanged() {
        setCallBtnEnabled();
    }

    /**
     * Rebinds every tile, so VH.setData reads registration state, configured URIs and the language
     * code again.
     */
    private void setCallBtnEnabled() {
        mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Bound to the main looper, so the delayed re-enable runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_ENABLE_MENU) {
                View tgtView = (View) msg.obj;
                tgtView.setEnabled(true);
            }

        }

    };

    private void setMenuDisabledTemporarily(View view) {
        //ボタン押下時に一時的に無効状態にする
        view.setEnabled(false);

        // Re-enables the same view after 5000 ms; the message carries the view in obj.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ENABLE_MENU, view), 5 * 1000);
    }

    /**
     * motCall returns whether the call started and, if it did not, an optional dialog to show.
     * Only a started call disables the tile; a failed call leaves it enabled.
     */
    private void call(View view, String number) {
        // 電話をかける
        Pair<Boolean, AlertDialog> callResult = CallUtils.motCall(getActivity(), number, null);
        if(!callResult.first) {
            if (callResult.second != null) {
                //既にダイアログが表示されていたらキャンセル
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }

                //ダイアログ表示
                mDialog = callResult.second;
                mDialog.show();
            }
        } else {

            //有効化に時間がかかるので無効状態にする
            setMenuDisabledTemporarily(view);
        }

    }

    private void checkFirmupPermission() {
    }

    /**
     * Gives every item the same margins on each side; the dp values are converted to pixels once
     * in the constructor.
     */
    private class CustomItemDecoration extends RecyclerView.ItemDecoration{

        private int mVSpace;
        private int mHSpace;

        public CustomItemDecoration(int vspaceDp, int hSpaceDp) {
            mVSpace = DranoRelApp.dp2px(vspaceDp);
            mHSpace = DranoRelApp.dp2px(hSpaceDp);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.top = mVSpace;
            outRect.left = mHSpace;
            outRect.right = mHSpace;
            outRect.bottom = mVSpace;
        }
    }

    /**
     * メニューのアダプタ
     */
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.VH> {

        /**
         * One column, applied by the GridLayoutManager installed on attach; getItemCount pads the
         * item count to a multiple of this value.
         */
        private final int COLUMN_CNT = 1;
        private List<MenuItem> mDisplayList;

        /**
         * The three tiles in display order: call, hotel info, mobile order.
         */
        public MenuAdapter() {
            mDisplayList = new ArrayList<>();

            //表示するメニュー項目を設定。
            mDisplayList.add(new MenuItem(FavHotelMainActivity.MenuType.CALL, R.string.brariro_menu_phone, R.string.brariro_menu_phone_en, R.drawable.brariro_ic_phone));
            mDisplayList.add(new MenuItem(FavHotelMainActivity.MenuType.HOTEL_INFO, R.string.brariro_menu_hotelInfo, R.string.brariro_menu_hotelInfo_en, R.drawable.brariro_ic_hotelguide));
            mDisplayList.add(new MenuItem(FavHotelMainActivity.MenuType.MOBILE_ORDER, R.string.brariro_menu_mobileOrder, R.string.brariro_menu_mobileOrder_en, R.drawable.brariro_ic_order));
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

            // Attaching the adapter installs the one-column grid, so init does not set a layout
            // manager itself.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMN_CNT);
            recyclerView.setLayoutManager(layoutManager);
        }

        @NonNull
        @Override
        public MenuAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflated with no parent, so the inflater applies no layout params from the item's
            // root element.
            View v = View.inflate(getActivity(), R.layout.brariro_main_menu_view, null);
            VH vh = new VH(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MenuAdapter.VH holder, int position) {

            // Positions past the list come from the padding in getItemCount and are bound as
            // invisible placeholders.
            if (position < mDisplayList.size()) {
                MenuItem item = mDisplayList.get(position);
                holder.setData(item);
            } else {
                holder.setData(null);
            }

        }

        @Override
        public int getItemCount() {
            //表示件数は列数の倍数に合わせ、最低2件とする
            int itemCnt = mDisplayList.size();

            // Rounds up to a multiple of COLUMN_CNT, then raises the count to at least two. With
            // three items and one column the remainder is 0, so the count stays 3. A single item
            // would become 2, with the extra slot bound as a placeholder.
            int rem = itemCnt % COLUMN_CNT;
            if (rem > 0) itemCnt += COLUMN_CNT - rem;
            if (itemCnt < 2) itemCnt = 2;

            return itemCnt;
        }

        private class VH extends RecyclerView.ViewHolder
                            implements View.OnClickListener {

            private View root;
            private ImageView mIvIcon;
            private TextView mTvTitle;
            private TextView mTvTitle_sub;

            private Drawable mBgImg;

            public VH(View view) {
                super(view);

                root = view.findViewById(R.id.rlRoot);
                root.setOnClickListener(this);
                mIvIcon = view.findViewById(R.id.ivIcon);
                mTvTitle = view.findViewById(R.id.tvTitle);
                mTvTitle_sub = view.findViewById(R.id.tvTitle_sub);

                // Each holder builds its own selector drawable for the tile background.
                mBgImg = new RoundRectSelectorDrawable(0xFF343434, 0x44000000, 0x66000000, 0, 0xFFFFFFFF, 0);
                root.setBackground(mBgImg);

            }

            public void setData(MenuItem item) {

                // A null item hides the tile but keeps its space, because INVISIBLE is used rather
                // than GONE.
                if (item == null) {
                    root.setVisibility(View.INVISIBLE);
                } else {
                    mIvIcon.setImageResource(item.getIconId());
                    mTvTitle.setText(item.getTitle());
                    // The sub title shows the English string below the localized title, except
                    // when English itself is selected.
                    if(MotSettings.Brariro.getLanguageCode().equals("en")) {
                        //英語のときだけ英語表示はいらないので非表示にする
                        mTvTitle_sub.setVisibility(View.GONE);
                    } else {
                        mTvTitle_sub.setText(item.getTitle_sub());
                        mTvTitle_sub.setVisibility(View.VISIBLE);
                    }
                    // The tag carries the item to onClick, which reads it back from the clicked
                    // view.
                    root.setTag(item);
                    root.setVisibility(View.VISIBLE);

                    //メニュー別の表示設定
                    switch (item.getMenuType()){
                        case CALL: //通話
                            //SIP未登録の場合電話を無効にする
                            root.setEnabled(Receiver.isMotCallAccountRegistered());
                            break;

                        case HOTEL_INFO: //ホテル情報
                            //URIが設定されていない場合は無効にする
                            root.setEnabled(!TextUtils.isEmpty(MotSettings.FavHotel.getHotelInfoUri()));
                            break;
                        case MOBILE_ORDER: //モバイルオーダー
                            //URIが設定されていない場合は無効にする
                            root.setEnabled(!TextUtils.isEmpty(MotSettings.FavHotel.getMobileOrderUri()));
                            break;
                    }
                }
            }


            @Override
            public void onClick(View view) {

                // Only root has this listener, and setData tags root for every non-null item;
                // placeholders are invisible, so they receive no clicks.
                MenuItem item = (MenuItem)view.getTag();
                switch (item.getMenuType()) {
                    case CALL: //フロントへの通話
                        String callNum = MotSettings.FavHotel.getFrontCallNum();
                        // An empty front call number makes the tap do nothing.
                        if (!TextUtils.isEmpty(callNum)) {
                            call(view, callNum);
                        }
                        break;

                    case HOTEL_INFO:
                    case MOBILE_ORDER:
                        // The host handles hotel info and mobile order; when no listener is
                        // attached, the tap does nothing.
                        if (mFragmentListener != null) {
                            mFragmentListener.onMenuSelected(item.getMenuType());
                        }
                        break;
                }
            }

            private void openWebPage(String url, Map<String, String> params) {

                String paramStr = HotelCloudUtils.makeHttpParamString(params);

                Intent intent = new Intent(getActivity(), WebviewActivity.class);

                Bundle extras = new Bundle();
                extras.putString("url", url);
                extras.putString("params", paramStr);
                intent.putExtras(extras);
                startActivity(intent);
            }

        }

    }

    /**
     * Holds a menu type plus string and icon resource ids. Titles are resolved through the
     * fragment's getString each time they are read.
     */
    private class MenuItem {

        private FavHotelMainActivity.MenuType mMenuType;
        private int mTitleId;
        private int mTitleId_en;
        private int mIconId;

        public MenuItem(FavHotelMainActivity.MenuType type, int titleId, int titleId_en, int iconId) {
            mMenuType = type;
            mTitleId = titleId;
            mTitleId_en = titleId_en;
            mIconId = iconId;
        }

        public FavHotelMainActivity.MenuType getMenuType() {
            return mMenuType;
        }

        public String getTitle() {
            return getString(mTitleId);
        }

        /**
         * Returns the English title, which setData shows as the sub title line.
         */
        public String getTitle_sub() {
            return getString(mTitleId_en);
        }

        public int getIconId() {
            return mIconId;
        }
    }

}
