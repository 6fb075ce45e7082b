/*
 * Callback contract a reception host implements so its fragments can swap the shown fragment and
 * report menu, department, section and staff choices. The host is also told which fragment is now
 * current.
 */
package jp.raldatec.ui.activity;

import androidx.fragment.app.Fragment;

import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;

public interface ReceptionHomeActionListener {
    // フラグメント変更
    void changeFragment(Fragment fragment);
    // メニュー選択
    void onMenuClicked(PreferenceUtils.CustomMenuType menuType);
    // 部署選択
    void onDepartmentSelected(PreferenceUtils.CustomMenuType menuType, DepartmentInfo selected);
    // 内線選択
    void onSectionSelected(PreferenceUtils.CustomMenuType menuType, SectionInfo selected);
    // スタッフボタン選択
    void onStaffSelected(StaffInfo selected);
    // フラグメントが変更された
    void onFragmentChanged(Fragment currentFragment) ;
}
