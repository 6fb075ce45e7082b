/*
 * Hosts a single fragment container that shows one of four menus: a home screen, a call screen, or
 * a web view loaded from a configured URL. Menu requests come from the launching or new intent,
 * from fragments through onMenuSelected, and from an active call found on resume or back press.
 * Each request goes through changeMenuType, which picks the fragment and hands it to
 * changeFragment to replace the container. mCurrentMenuType records the shown menu so that
 * repeated requests for the same menu are skipped, and it is re-derived from the top fragment on
 * start and whenever the back stack changes. An SSL provider check runs at creation and again
 * after its update screen returns.
 */
package jp.brariro;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.brariro.favHotel.fragment.FavHotelCallFragment;
import jp.brariro.favHotel.fragment.FavHotelFragmentlListener;
import jp.brariro.favHotel.fragment.FavHotelHomeFragment;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.FragmentHandler;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.preference.MotSettings;

/**
 * お気に入りホテル関連メニュー表示用メインアクティビティ.
 *
 */
public class FavHotelMainActivity extends BaseFragmentActivity implements FavHotelFragmentlListener, FragmentHandler.OnHandleFragmentMessageLisener {

    /**
     * 表示するメニュー種別(MenuTypeのordinal)
     */
    public static final String EXTRA_MENU_TYPE = "menuType";

    /**
     * Sent by onBackPressed and handled in onHandleFragmentMessageReceived, where it pops one back
     * stack entry.
     */
    static private final int MSG_POPUP_BACKSTACK_FRAGMENT = 1;

    // mainFragment
    static final private int MAIN_VIEW_ID = R.id.mainFragment;

    // Intent request code of SSL security update
    private static final int REQUEST_SSL_SECURITY_UPDATE_DIALOG = 999;

    private static AlertDialog mDialog;

    /**
     * Set in onActivityResult when the update screen returns, then consumed and reset in
     * onPostResume so the recheck runs once per return.
     */
    private boolean retrySSLProviderCheck = false;

    /**
     * メニュー一覧
     */
    public static enum MenuType {
        HOME,
        CALL,
        HOTEL_INFO,
        MOBILE_ORDER;
        /**
         * Out-of-range ordinals fall back to HOME instead of throwing; with four constants,
         * fromOrdinal(4) or fromOrdinal(-2) both return HOME.
         */
        public static MenuType fromOrdinal(int number) {
            MenuType values[] = values();
            if (number < 0 || number >= values.length) {
                return HOME;
            }
            return values[number];
        }
    }

    /**
     * Null before the first change and after onLanguageChanged; while null, changeMenuType never
     * skips a request.
     */
    private MenuType mCurrentMenuType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SSLセキュリティプロバイダの確認
        DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        setContentView(R.layout.brariro_activity_favhotel_main);
        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                checkCurrentMenuType();
            }
        });
        // The container is empty only on a fresh start; after recreation the restored fragment is
        // kept. The forced change clears any back stack so home becomes the root.
        if (getTopFragment() == null) {
            changeMenuType(MenuType.HOME, true);
        }

        // Intentでメニューが指定されている場合は、メニューを切り替える.
        checkIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    /**
     * A missing extra reads as -1 and is ignored. A valid one is a non-forced change, so it stacks
     * on top of home. Clearing the intent afterwards means getIntent no longer returns it.
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {
            // Intentでメニューが指定されている場合は、メニューを切り替える
            int menuType = intent.getIntExtra(EXTRA_MENU_TYPE, -1);
            if (menuType >= 0) {
                changeMenuType(MenuType.fromOrdinal(menuType), false);
            }
        }
        setIntent(null);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Resynchronises mCurrentMenuType with whatever fragment is on top before the screen
        // becomes visible.
        checkCurrentMenuType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a call is active, the call screen is pushed. Because the change is non-forced, it
        // is skipped when CALL is already current.
        if(CallUtils.isOnCallState()) {
            // 通話中なら通話画面に切り替える
            changeMenuType(MenuType.CALL, false);
        }
    }

    /**
     *  SSLセキュリティプロバイダの再確認
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // SSLセキュリティ更新画面からもどったときのみチェックする.
        if (retrySSLProviderCheck) {
            DranoRelApp.checkSSLSecurytProviderAsync(REQUEST_SSL_SECURITY_UPDATE_DIALOG, this);
        }
        retrySSLProviderCheck = false;
    }

    @Override
    public void onBackPressed() {
        // During a call, back never leaves the call screen; it re-requests CALL, which is skipped
        // if CALL is already shown.
        if(CallUtils.isOnCallState()){
            // 通話中は通話画面を閉じずにここで止める
            changeMenuType(MenuType.CALL, false);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment topFragment = getTopFragment();
        fm.getBackStackEntryCount();

        // Home and web view screens use the activity's default back handling. Other screens pop
        // one entry through the posted handler message.
        if (topFragment instanceof FavHotelHomeFragment
                || topFragment instanceof WebViewFragment) {
            super.onBackPressed();
        } else {
            sendFragmentHandlerMessage(MSG_POPUP_BACKSTACK_FRAGMENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The mask keeps the low 16 bits, so the request code still matches when the fragment
        // framework packs a fragment index into the upper bits; 999 & 0xffff stays 999.
        switch (requestCode & 0xffff) {
            case REQUEST_SSL_SECURITY_UPDATE_DIALOG:
                retrySSLProviderCheck = true;
                break;
        }
    }

    /**
     * メニュー切替
     *
     * @param menuType {@link MenuType} value.
     * @param forceChange 存在していても強制変更
     */
    private void changeMenuType(final MenuType menuType, boolean forceChange) {
        // The request is skipped only when the same menu is already recorded and forceChange is
        // false.
        if (mCurrentMenuType != null && menuType == mCurrentMenuType
                && !forceChange) {
            // 変更なし
            return;
        }

        BaseFragment fragment = null;
        String url = null;
        // HOME and any unlisted value build the home fragment. The two web menus only fetch a URL
        // here.
        switch (menuType) {
        case HOME:
        default:
            fragment = FavHotelHomeFragment.newInstance();
            break;
        case CALL:
            fragment = FavHotelCallFragment.newInstance();
            break;
        case HOTEL_INFO:
            url = MotSettings.FavHotel.getHotelInfoUri();
            break;
        case MOBILE_ORDER:
            url = MotSettings.FavHotel.getMobileOrderUri();
            break;
        }
        // When a web menu's configured URL is empty, fragment stays null and nothing is shown, yet
        // mCurrentMenuType is still updated below.
        if (!TextUtils.isEmpty(url)) {
            fragment = WebViewFragment.newInstance(url);
        }
        if (fragment != null) {
            changeFragment(fragment, forceChange);
        }
        mCurrentMenuType = menuType;
    }

    /**
     * メインのフラグメント変更
     *
     * @param fragment
     * @param forceChange 始めからに戻す場合.
     */
    private void changeFragment(Fragment fragment, boolean forceChange) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // A forced change pops every existing entry and commits without adding to the back stack,
        // so the new fragment becomes the root. Otherwise the transaction is stacked, so back
        // returns to the previous menu.
        transaction.replace(MAIN_VIEW_ID, fragment);
        if (forceChange) {
            // forceChange の場合は一旦すべてのBackStackを破棄する.
            int stackCount = fm.getBackStackEntryCount();
            for(int i=0; i<stackCount; i++) {
                fm.popBackStack();
            }
        } else {
            transaction.addToBackStack(null);
        }
        try {
            // commit can throw, for example after the state has been saved. The error is only
            // logged and the displayed fragment stays as it was.
            transaction.commit();
        } catch (Exception e) {
            // commitに失敗した場合はログ出力のみ行う.
            LogUtils.put("HOTEL", "changeFragment[" + fragment.getClass().getSimpleName() + "] failed: " + e);
        }
    }

    /**
     * 最前面のFragmentを取得
     */
    private Fragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(MAIN_VIEW_ID);
    }

    /**
     * current menu typeを調べる.
     */
    private void checkCurrentMenuType() {
        // Defaults to HOME. A call fragment maps to CALL and any WebViewFragment is recorded as
        // HOTEL_INFO.
        MenuType current = MenuType.HOME;
        Fragment fragment = getTopFragment();
        if (fragment instanceof FavHotelCallFragment) {
            current = MenuType.CALL;
        } else if (fragment instanceof WebViewFragment) {
            current = MenuType.HOTEL_INFO;
        }
        mCurrentMenuType = current;
    }

    @Override
    public void onHandleFragmentMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_POPUP_BACKSTACK_FRAGMENT:
                FragmentManager fm = getSupportFragmentManager();
                // Pops one entry; the back stack listener registered in onCreate then updates
                // mCurrentMenuType.
                fm.popBackStack();
                break;
        }
    }

    @Override
    public void onMenuSelected(MenuType menu) {
        if (menu == null) {
            return;
        }
        changeMenuType(menu, false);
    }

    @Override
    public void onLanguageChanged() {
        // 切替時に現在表示しているメニュー情報を取得
        MenuType menuType = mCurrentMenuType;
        // 未設定にして初回表示扱いにして設定する.
        mCurrentMenuType = null;

        // Android 8.0以降はアクテビティ単位で切り替え、それ以前はフラグメントを切り替える
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // menuTypeをIntentに設定してこのアクテビティを終了し、アクテビティの画面切替
            Intent intent = DranoRelApp.createLauncherActivityIntent();
            // The new activity reads this ordinal in checkIntent and reopens the same menu.
            // setFlags(0) drops whatever flags the created intent carried.
            intent.putExtra(EXTRA_MENU_TYPE, menuType.ordinal());
            intent.setFlags(0);
            finish();
            startActivity(intent);
        } else {
            // Before Android 8.0, the same menu is rebuilt in place with the back stack cleared.
            changeMenuType(menuType, true);
        }
    }
}
