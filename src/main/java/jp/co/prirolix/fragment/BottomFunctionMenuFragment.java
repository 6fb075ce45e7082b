package jp.co.prirolix.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.BottomMenuItemView;

public class BottomFunctionMenuFragment extends BaseFragment implements View.OnClickListener {

    private Enum mSelectedMenu;
    private LinearLayout mLlMenus;
    private ScrollView mSvMenus;
    private List<BottomMenuItemView> mMenuViews = new ArrayList<>();
    private AppFunctionMenu.AppFunctionMenuListener mListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_func_menu, container, false);
        mSvMenus = (ScrollView) view.findViewById(R.id.svMenus);
        mLlMenus = (LinearLayout) view.findViewById(R.id.llMenus);
        mSvMenus.setScrollbarFadingEnabled(false);

        if (getActivity() instanceof AppFunctionMenu.AppFunctionMenuListener) {
            mListener = (AppFunctionMenu.AppFunctionMenuListener) getActivity();
        }

        switch (PackageUtils.getPackageType()) {
            case BRARIRO_LITE:
                mSelectedMenu = AppFunctionMenu.LiteMenu.HOME;
                break;
            case MY_SEMINAR:
                mSelectedMenu = AppFunctionMenu.MiriNor.HOME;
                break;
            default:
                mSelectedMenu = AppFunctionMenu.MelriNor.HOME;
                break;
        }
        createMenuViews();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuList();
    }

    /**
     * コンテンツ作成
     */
    private void createMenuViews() {
        List<Enum> menuData = AppFunctionMenu.getBottomMenuList();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        for (Enum menu : menuData) {
            if (menu instanceof AppFunctionMenu.MelriNor) {
                AppFunctionMenu.MelriNor rvcCheckMenu = (AppFunctionMenu.MelriNor) menu;
                if (rvcCheckMenu == AppFunctionMenu.MelriNor.SHOW_MEMBER_QRCODE) {
                    if (PackageUtils.isMelriNorApp()) {
                        if (!PackageUtils.isPackageType(PackageUtils.PackageType.RESERVE_CHECK)) {
                            continue;
                        }
                    }
                }
            }
            BottomMenuItemView menuView = createMenuItem(menu);
            if (menuView != null) {
                mMenuViews.add(menuView);
                mLlMenus.addView(menuView, lp);
            }
         }
    }

    /**
     * ボタンメニュー作成
     */
    private BottomMenuItemView createMenuItem(Enum menu) {
        int labelResId;
        int iconResId;
        TypedArray typedArray = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
        if (menu instanceof AppFunctionMenu.LiteMenu) {
            AppFunctionMenu.LiteMenu liteMenu = (AppFunctionMenu.LiteMenu) menu;
            labelResId = liteMenu.getTitleId();
            iconResId = liteMenu.getIconId();
        } else if (menu instanceof AppFunctionMenu.MiriNor) {
            AppFunctionMenu.MiriNor seminarMenu = (AppFunctionMenu.MiriNor) menu;
            labelResId = seminarMenu.getTitleId();
            iconResId = seminarMenu.getStyledIconId();
            if (iconResId > 0)
                iconResId = typedArray.getResourceId(iconResId, 0);
        } else if (menu instanceof AppFunctionMenu.MelriNor) {
            AppFunctionMenu.MelriNor checkMenu = (AppFunctionMenu.MelriNor) menu;
            labelResId = checkMenu.getStyledTitleId();
            if (labelResId > 0)
                labelResId = typedArray.getResourceId(labelResId, 0);
            iconResId = checkMenu.getStyledIconId();
            if (iconResId > 0)
                iconResId = typedArray.getResourceId(iconResId, 0);
        } else {
            return null;
        }
        typedArray.recycle();
        if (iconResId <= 0) {
            return null;
        }
        BottomMenuItemView btn = new BottomMenuItemView(getActivity(), labelResId, iconResId);
        btn.setTag(menu);
        btn.setOnClickListener(this);
        return btn;
    }

    /**
     * 選択状態の更新
     */
    private void setMenuList() {
        for (BottomMenuItemView menuItemView : mMenuViews) {
            boolean isSelected = mSelectedMenu.equals(menuItemView.getTag());
            PackageUtils.getPackageType().ordinal();
            menuItemView.setSelected(isSelected);
        }
    }

    /**
     * 選択メニュー変更通知
     */
    public void onSelectedMenuChanged(Enum selectedMenu) {
        if (selectedMenu instanceof AppFunctionMenu.MiriNor || selectedMenu instanceof AppFunctionMenu.MelriNor) {
            mSelectedMenu = selectedMenu;
            setMenuList();
        }
    }

    /**
     * 未読数の設定
     */
    public void setUnreadCount(Enum menu, int count) {
        for (BottomMenuItemView menuView : mMenuViews) {
            if (menu.equals(menuView.getTag())) {
                menuView.setUnreadCnt(count);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Enum) {
            Enum menu = (Enum) v.getTag();
            if (mListener != null) {
                mListener.onMenuSelected(menu);
            }
        }
    }
}
