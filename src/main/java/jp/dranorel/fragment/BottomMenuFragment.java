/*
 * Hosts the phone bottom menu and chooses which function it highlights from the menu choice passed
 * in at creation. newInstance stores that choice as an enum ordinal in the arguments, and
 * onCreateView turns it back into a FunctionMenu and derives a coarse MenuType. onResume either
 * hides the menu when the smart home menu is in use, or shows it and refreshes all unread counts.
 * A notice-in-company check then refreshes only that one count.
 */
package jp.dranorel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.dranorel.GlobalParam;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.ui.BottomMenu;

public class BottomMenuFragment extends Fragment implements LocalBroadcastReceiver.NoticeInCompanyListener {
    private static final String EXTRA_FUNCTION_MENU = "functionMenu";

    public enum MenuType {
        PHONE,
        CONTACT,
        RESERVE_CHECK
    }

    private BottomMenu mPhoneMenu;
    private MenuType mMenuType;
    private FunctionMenu mFirstFunction;

    public static BottomMenuFragment newInstance(FunctionMenu functionMenu){
        final BottomMenuFragment fragment = new BottomMenuFragment();
        final Bundle args = new Bundle();
        // The enum travels as its ordinal, so it decodes by position. Reordering the FunctionMenu
        // constants changes what stored arguments turn back into.
        args.putInt(EXTRA_FUNCTION_MENU, functionMenu.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_menu, container, false);
        mPhoneMenu = (BottomMenu) view.findViewById(R.id.phoneBottomMenu);
        mFirstFunction = FunctionMenu.fromOrdinal(getArguments().getInt(EXTRA_FUNCTION_MENU));
        // Contacts and call history both map to CONTACT. Every other function falls through the
        // default branch to PHONE.
        switch (mFirstFunction) {
            default:
                mMenuType = MenuType.PHONE;
                break;
            case CONTACTS:
            case TELHISTORY:
                mMenuType = MenuType.CONTACT;
                break;
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        switch (mMenuType) {
            case PHONE:
                break;
            case CONTACT:
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(GlobalParam.useSmartMenuHome()) {
            mPhoneMenu.setVisibility(View.GONE);
        } else {
            mPhoneMenu.setVisibility(View.VISIBLE);
            mPhoneMenu.show(mFirstFunction);

            // Counts are refreshed only on the visible branch. The hidden smart-menu layout gets
            // no unread update here.
            setUnReadCnt();
        }
    }

    private void setUnReadCnt() {
        setUnReadCnt(LocalBroadcastReceiver.CHECK_UNREAD_TYPE_ALL);
    }

    private void setUnReadCnt(int typeId) {
        // This does nothing before the view exists or while the menu is hidden, so counts are only
        // pushed to a visible menu.
        if(mPhoneMenu != null && mPhoneMenu.getVisibility() == View.VISIBLE) {
            if(typeId == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_ALL) {
                mPhoneMenu.setUnReadCnt();
            } else {
                mPhoneMenu.setUnReadCnt(typeId);
            }
        }
    }

    @Override
    public void onNoticeInCompanyChecked() {
        mPhoneMenu.setUnReadCnt(LocalBroadcastReceiver.CHECK_UNREAD_TYPE_NOTICE_IN_COMPANY);
    }
}
