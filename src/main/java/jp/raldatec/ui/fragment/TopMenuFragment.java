/*
 * Shows a reception menu screen of up to four menu buttons, plus a clock that appears only on the
 * top-level menu. The hierarchy argument picks the item list and colours: 1 selects the extension
 * menu, and any other value selects the top menu. Each onStart reloads the item list and colours
 * from PreferenceUtils and assigns menu types to the buttons. A button click passes the clicked
 * item's menu type to the host listener. Call-state changes re-evaluate the clock, and
 * colour-dialog callbacks repaint the visible buttons.
 */
package jp.raldatec.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextClock;

import java.util.List;

import jp.dranorel.CallUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.raldatec.management.ReceptionAlarmUtils;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.ReceptionHomeActionListener;
import jp.raldatec.ui.view.ReceptionMenuView;

public class TopMenuFragment extends BaseReceptionFragment implements View.OnClickListener,
        LocalBroadcastReceiver.CallStateChangeListener, SetColorDialogFragment.SetColorDialogListener {

    /**
     * Argument key that newInstance writes and onCreate reads back into mHierarchy.
     */
    public static final String EXTRA_HIERARCHY = "hierarchy";
    public static TopMenuFragment newInstance(int hierarchy) {
        TopMenuFragment fragment = new TopMenuFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_HIERARCHY, hierarchy);
        fragment.setArguments(args);
        return fragment;
    }

    private ReceptionHomeActionListener mActionListener;

    private RelativeLayout mRootView;

    private TextClock mTcClock;

    private ReceptionMenuView mMenuView1;
    private ReceptionMenuView mMenuView2;
    private ReceptionMenuView mMenuView3;
    private ReceptionMenuView mMenuView4;

    private int mBtnTextColor;
    private int mBtnBgColor;
    private int mBtnBgColor_active;

    /**
     * Stays 0 when no arguments were given. A value of 1 means the extension menu; the clock is
     * allowed only at 0.
     */
    private int mHierarchy = 0;

    /**
     * Kept so that a warning shown by an earlier onStart can be dismissed before a new one is
     * created.
     */
    private AlertDialog mDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = getActivity().getLayoutInflater().inflate(R.layout.reception_fragment_topmenu, null);

        mRootView = (RelativeLayout) root.findViewById(R.id.rootView);
        mTcClock = (TextClock) root.findViewById(R.id.tcClock);
        mMenuView1 = (ReceptionMenuView) root.findViewById(R.id.menuView1);
        mMenuView2 = (ReceptionMenuView) root.findViewById(R.id.menuView2);
        mMenuView3 = (ReceptionMenuView) root.findViewById(R.id.menuView3);
        mMenuView4 = (ReceptionMenuView) root.findViewById(R.id.menuView4);

        mMenuView1.setOnClickListener(this);
        mMenuView2.setOnClickListener(this);
        mMenuView3.setOnClickListener(this);
        mMenuView4.setOnClickListener(this);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ReceptionHomeActionListener) {
            mActionListener = (ReceptionHomeActionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mHierarchy = args.getInt(EXTRA_HIERARCHY);
        }
    }

    @Override
    protected void setBackToTopTimer() {
        // The back-to-top timer is armed only on the extension menu, or when the standby screen
        // preference is on. Otherwise the top menu stays up without a timer.
        if ((mHierarchy == 1) || PreferenceUtils.isUseStandByScreen()) {
            ReceptionAlarmUtils.setBackToTopTimer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mActionListener != null) {
            mActionListener.onFragmentChanged(this);
        }

        // Array order matches list order, so list item i goes to menu view i+1.
        ReceptionMenuView[] menuViews = {mMenuView1, mMenuView2, mMenuView3, mMenuView4};

        List<PreferenceUtils.CustomMenuType> menuTypeList;
        // Item list and all three colours come from the same preference group, so the extension
        // and top menus are styled independently.
        if (mHierarchy == 1) {
            menuTypeList = PreferenceUtils.getExtensionMenuList();
            mBtnTextColor = PreferenceUtils.getExtMenuTextColor();
            mBtnBgColor = PreferenceUtils.getExtMenuBgColor();
            mBtnBgColor_active = PreferenceUtils.getExtMenuBgColor_active();
        } else {
            menuTypeList = PreferenceUtils.getTopMenuList();
            mBtnTextColor = PreferenceUtils.getTopMenuTextColor();
            mBtnBgColor = PreferenceUtils.getTopMenuBgColor();
            mBtnBgColor_active = PreferenceUtils.getTopMenuBgColor_active();
        }

        // Extension menu allows up to 3 items, top menu up to 4
        int maxCount = mHierarchy == 1 ? 3 : 4;

        if (menuTypeList.size() > maxCount) {
            for (ReceptionMenuView menuView : menuViews) {
                menuView.setVisibility(View.GONE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.dlg_msg_reception_too_many_menu_count, maxCount))
                    .setPositiveButton(R.string.cmd_ok, null);
            // Dismissing the old dialog first stops repeated onStart calls from stacking warnings.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = builder.create();
            mDialog.show();

        } else {
            // For example, two items put types on views 1 and 2 and hide 3 and 4. On the extension
            // menu view 4 is always hidden, because the list holds at most 3 items.
            for (int i=0; i < menuViews.length; i++) {
                if (i < menuTypeList.size()) {
                    menuViews[i].setMenuType(menuTypeList.get(i));
                    menuViews[i].changeDisplayPartsColor(mBtnTextColor, mBtnBgColor, mBtnBgColor_active);
                    menuViews[i].setVisibility(View.VISIBLE);
                } else {
                    menuViews[i].setVisibility(View.GONE);
                }
            }
        }

        setClockVisibility();
    }

    private void setClockVisibility() {
        RelativeLayout.LayoutParams layoutParam;
        // The clock shows only on the top menu while no call is active, and only if preferences
        // return layout params. A null value from the preference hides it too.
        if (mHierarchy == 0 && !CallUtils.isOnCallState()) {
            layoutParam = PreferenceUtils.getTopMenuClockLayoutParam();
        } else {
            layoutParam = null;
        }
        if (layoutParam != null) {
            mTcClock.setLayoutParams(layoutParam);
            mTcClock.setVisibility(View.VISIBLE);
        } else {
            mTcClock.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The tag is set by ReceptionMenuView.setMenuType. Clicks on views without a
        // CustomMenuType tag are ignored.
        if (tag instanceof PreferenceUtils.CustomMenuType) {
            PreferenceUtils.CustomMenuType menuType = (PreferenceUtils.CustomMenuType) tag;
            if (mActionListener != null) {
                mActionListener.onMenuClicked(menuType);
            }
        }
    }

    @Override
    public void onCallStateChanged() {
        // Only the clock depends on call state, so that is all that needs refreshing.
        setClockVisibility();
    }

    @Override
    public void onDisplayPartsColorChanged(String title, int color) {
        // A null title is rejected before the string switch, which would otherwise throw.
        if (title == null) return;
        switch (title) {
            // The top and extension keys update the same field, because one fragment instance
            // shows only one menu level.
            case "prefs_topMenu_bgcolor":
            case "prefs_extMenu_bgcolor":
                mBtnBgColor = color;
                break;
            case "prefs_topMenu_bgcolor_active":
            case "prefs_extMenu_bgcolor_active":
                mBtnBgColor_active = color;
                break;
            case "prefs_topMenu_text_color":
            case "prefs_extMenu_text_color":
                mBtnTextColor = color;
                break;
        }

        // Hidden views are skipped because they may never have received a menu type, and
        // changeDisplayPartsColor reads it. An unknown title changes no colour, but the visible
        // views are still repainted.
        ReceptionMenuView[] menuViews = {mMenuView1, mMenuView2, mMenuView3, mMenuView4};
        for (ReceptionMenuView menu : menuViews) {
            if (menu != null && menu.getVisibility() == View.VISIBLE)
                menu.changeDisplayPartsColor(mBtnTextColor, mBtnBgColor, mBtnBgColor_active);
        }
    }
}
