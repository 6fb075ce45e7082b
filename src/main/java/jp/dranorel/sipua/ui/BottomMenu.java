/*
 * Builds a row of equal-width tappable items, one per function menu that both the package and the
 * user's display list allow, and opens the matching screen when an item is tapped. show() rebuilds
 * the row from getEnabledMenuList(), reading titles and icons from the current theme, then fills
 * the unread badges through setUnReadCnt(), which can also be called alone for one unread type. A
 * tap goes through onClick() to openMenu(), which asks createMenuIntent() for an intent and shows
 * a toast when none can be made or started. The selected menu is one static field for all
 * instances, set by show() or setSelectedMenu(), and a tap on that menu does nothing.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.alrinor.provider.MotDBUtils;
import jp.dorleria.Authentication;
import jp.dorleria.utils.Const;
import jp.dranorel.DranoRelApp;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.activity.ShowFragmentActivity;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.smartlock.activity.SmartLockListActivity;
import jp.weltenex.activity.TransceiverHomeActivity;

/**
 * The home's bottom menu: one item per function menu that the package offers and the user's
 * show-tab setting keeps, titles and icons from the theme. A tap opens the function's screen.
 */
public class BottomMenu extends LinearLayout implements View.OnClickListener {
    /** The menu of the screen in front, shared by every bottom menu. */
    private static FunctionMenu sSelectedMenu = FunctionMenu.PHONE;

    /**
     * The items in display order, kept in step with the child views; setUnReadCnt walks this list
     * and reads each item's FunctionMenu from its tag.
     */
    private final List<BottomMenuItemView> mItems = new ArrayList<>();

    public BottomMenu(Context context) {
        // Delegates with null attributes, so both constructors end in the same horizontal setup.
        this(context, null);
    }

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal, so the weighted items built in show() share the width side by side.
        setOrientation(HORIZONTAL);
    }

    public static void setSelectedMenu(FunctionMenu menu) {
        // Changes only the static field that onClick() compares against; the items' highlight is
        // redrawn only by the next show().
        sSelectedMenu = menu;
    }

    /**
     * A menu is shown when its function is enabled; CHAT also when only cloud chat is.
     */
    public static boolean isMenuEnabled(FunctionMenu menu) {
        // For example, with plain chat off but cloud chat on, CHAT is still shown; every other
        // menu depends on its own function alone.
        return PackageUtils.isFunctionEnabled(menu.getFunction())
                || (menu == FunctionMenu.CHAT && PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT));
    }

    public static List<FunctionMenu> getEnabledMenuList() {
        List<FunctionMenu> list = new ArrayList<>();
        // The order comes from the display list in settings; disabled menus are dropped and the
        // rest keep their order, so an empty result gives an empty bar.
        for (FunctionMenu menu : MotSettings.SelectApp.getDisplayMenuList()) {
            if (isMenuEnabled(menu)) {
                list.add(menu);
            }
        }
        return list;
    }

    /**
     * Rebuilds the items from the current settings, with the given menu selected.
     */
    public void show(FunctionMenu selected) {
        sSelectedMenu = selected;
        // Old views and the item list are cleared together, so calling show() again rebuilds the
        // row instead of adding a second copy.
        removeAllViews();
        mItems.clear();

        // The theme's attribute array is read inside the loop and recycled right after it, so it
        // must not be used past that point.
        TypedArray theme = getContext().obtainStyledAttributes(GlobalParam.getThemeId(),
                R.styleable.CustomTheme);
        // Width 0 with weight 1 splits the row evenly: five items each take a fifth of the width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        for (FunctionMenu menu : getEnabledMenuList()) {
            // A missing theme attribute gives 0, which the item view treats as no label or no icon
            // and hides that part.
            int labelResId = theme.getResourceId(menu.getStyledTitleId(), 0);
            int iconResId = theme.getResourceId(menu.getStyledIconId(), 0);
            BottomMenuItemView item = new BottomMenuItemView(getContext(), labelResId, iconResId);
            // The tag is how both onClick() and setUnReadCnt() learn which menu an item stands
            // for.
            item.setTag(menu);
            item.setSelected(menu == selected);
            item.setOnClickListener(this);
            mItems.add(item);
            addView(item, lp);
        }
        theme.recycle();
        // New items start with their badge hidden, so the counts are filled right after the
        // rebuild.
        setUnReadCnt();
    }

    /**
     * Refreshes every badge. Nothing is updated while the menu is not visible.
     */
    public void setUnReadCnt() {
        setUnReadCnt(LocalBroadcastReceiver.CHECK_UNREAD_TYPE_ALL);
    }

    /**
     * Refreshes the badge of one unread type (LocalBroadcastReceiver.CHECK_UNREAD_TYPE_*), or of
     * all for CHECK_UNREAD_TYPE_ALL.
     */
    public void setUnReadCnt(int type) {
        // While hidden, no counts are queried at all; the badges catch up on the next call made
        // while visible.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        // Any negative type refreshes every badge; a non-negative type touches only the items
        // whose case matches it.
        boolean all = type < 0;
        for (BottomMenuItemView item : mItems) {
            FunctionMenu menu = (FunctionMenu) item.getTag();
            switch (menu) {
                case CHAT:
                    if (all || type == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_CHAT_DEFAULT
                            || type == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_CHAT_CLOUD) {
                        // The chat badge is the sum of both chat sources, for example 3 default
                        // plus 2 cloud shows 5, and an update of either type recomputes the whole
                        // sum.
                        item.setUnreadCnt(DranoRelApp.getUnreadCnt(LocalBroadcastReceiver.CHECK_UNREAD_TYPE_CHAT_DEFAULT)
                                + DranoRelApp.getUnreadCnt(LocalBroadcastReceiver.CHECK_UNREAD_TYPE_CHAT_CLOUD));
                    }
                    break;
                case TELHISTORY:
                    if (all || type == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_MISSED_CALL) {
                        item.setUnreadCnt(MotDBUtils.getMissedCallCnt());
                    }
                    break;
                case NOTICE_IN_COMPANY:
                    if (all || type == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_NOTICE_IN_COMPANY) {
                        item.setUnreadCnt(DranoRelApp.getUnreadCnt(LocalBroadcastReceiver.CHECK_UNREAD_TYPE_NOTICE_IN_COMPANY));
                    }
                    break;
                // Menus other than chat, call history and notice carry no badge, so their items
                // keep a hidden badge.
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only views built by show() carry a FunctionMenu tag; any other view is ignored.
        if (!(v.getTag() instanceof FunctionMenu)) {
            return;
        }
        FunctionMenu menu = (FunctionMenu) v.getTag();
        // The screen in front is not opened again.
        if (menu == sSelectedMenu) {
            return;
        }
        // sSelectedMenu is not changed here; it changes only through show() or setSelectedMenu().
        openMenu(getContext(), menu);
    }

    /**
     * Opens the screen of a function menu.
     */
    public static void openMenu(Context context, FunctionMenu menu) {
        Intent intent = createMenuIntent(context, menu);
        // A null intent means the menu's target is not set up, such as an empty URL or QR data,
        // and the user gets the not-configured message instead.
        if (intent == null) {
            DranoRelApp.showCustomToast(R.string.bottom_menu_msg_not_configured, Toast.LENGTH_LONG);
            return;
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task, so
            // the flag is added only then.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Only ActivityNotFoundException is caught, for example a view intent with no app to
            // handle it; other exceptions pass to the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.put(null, "Failed to start " + menu + ": " + e);
            DranoRelApp.showCustomToast(R.string.bottom_menu_msg_start_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * The intent that opens a function menu's screen; null when its page is not set up.
     */
    public static Intent createMenuIntent(Context context, FunctionMenu menu) {
        switch (menu) {
            case PHONE:
                return DranoRelApp.createShowActivityIntent(DranoRel.class);
            case CONTACTS:
                return DranoRelApp.getShowContactsIntent();
            case TELHISTORY:
                return DranoRelApp.getShowHistoryIntent();
            case CALL_REJECT:
                return DranoRelApp.getCallRejectSetttingsIntent();
            case TRANSCEIVER:
                return new Intent(context, TransceiverHomeActivity.class);
            case CHAT: {
                // The chat start with the account in use; cloud only when plain chat is off.
                int accType = PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)
                        ? DranoRelApp.getChatPreferences().getActiveAccountType() : 1;
                // The chat screen is reached through Authentication, with the chosen account type
                // passed as an extra.
                Intent intent = new Intent(context, Authentication.class);
                intent.putExtra(Const.PUSH_ACCOUNT_TYPE, accType);
                return intent;
            }
            case CLOUD:
                return createViewIntent(MotSettings.MiveRo.getLoginUri());
            case ATTENDANCE:
                return DranoRelApp.getAttendanceIntent();
            case BLE_UNLOCK:
                return new Intent(context, SmartLockListActivity.class);
            case ENTRANCE_UNLOCK:
                return DranoRelApp.getEntranceUnlockIntent();
            case QRCODE: {
                // With the manual type, the typed target string is encoded; otherwise the staff
                // code is used, and an empty value yields no intent.
                String data = MotSettings.QRCode.getType() == MotSettings.QRCode.Type.MANUAL
                        ? MotSettings.QRCode.getTargetString() : MotSettings.MiveRo.getStaffCode();
                if (TextUtils.isEmpty(data)) {
                    return null;
                }
                // The QR code size is a dimension resource in pixels, so it scales with screen
                // density.
                int size = context.getResources().getDimensionPixelSize(R.dimen.bottom_menu_qrcode_size);
                return ShowFragmentActivity.getShowQRCodeIntent(
                        context.getString(R.string.bottom_menu_qrcode_title), data, size);
            }
            case SERVICE_MOTEXPENSE:
                return createViewIntent(MotSettings.MotExpense.getLoginUrl());
            case SERVICE_BCP:
                return createViewIntent(MotSettings.Bcp.getLoginUrl());
            case SUPPORT:
                return createViewIntent(context.getString(R.string.bottom_menu_url_support));
            case MANUAL:
                return createViewIntent(context.getString(R.string.bottom_menu_url_manual));
            case NOTICE_IN_COMPANY:
                return DranoRelApp.getNoticeInCompanyIntent();
            case BIZCARD:
                // The package manager returns null when that package is not installed, which
                // openMenu() reports as not configured.
                return context.getPackageManager().getLaunchIntentForPackage("jp.motbizcard");
            case SETTINGS:
                return DranoRelApp.getShowSettingsIntent();
            default:
                // Any menu without a case here gets null and so the not-configured message.
                return null;
        }
    }

    private static Intent createViewIntent(String url) {
        // A null or empty URL from settings or resources yields no intent rather than an intent
        // with an empty Uri.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Uri.parse does not validate the text; a URL that nothing can open fails only at
        // startActivity, where openMenu() catches it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
