/*
 * Reception list screen that pages through departments or, once a department is chosen, through
 * that department's sections, filtered by the menu that opened it. newInstance packs the menu
 * type, page, chosen department code and a group id into the arguments. onStart reads them back,
 * looks up the department and runs an async task that fills the inherited item list from the local
 * database, then shows the requested page. A click either opens a new instance of this fragment
 * for another page or reports the chosen section or department to the host listener.
 */
package jp.raldatec.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.util.List;

import jp.dranorel.LogUtils;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;

import org.json.JSONException;

public class DepartmentListFragment extends ItemListFragment {

    // 部署情報のデータ
    private static final String EXTRA_DEPARTMENT_CD = "deptCd";
    /**
     * The group is 1 for the DEPART_REP2 menu and 0 for every other menu; it is used both to look
     * up the parent department and to list departments.
     */
    private static final String EXTRA_DEPARTMENT_GROUP_ID = "deptGroupCd";

    private int mDeptGroupId = 0;

    private PreferenceUtils.CustomMenuType mMenuType;
    private DepartmentInfo mParentDepartmentInfo;  // 起動時: null その他: 選択した部署情報

    /**
     * 新しいインストランスを生成する
     * @param menuType 起動元のメニュータイプ
     * @param page 開始ページ
     * @param deptInfo 選択された部署情報 null:部署一覧 !null:(選択部署に所属する)部署内線一覧
     */
    public static DepartmentListFragment newInstance(PreferenceUtils.CustomMenuType menuType, int page, DepartmentInfo deptInfo) {
        DepartmentListFragment fragment = new DepartmentListFragment();

        Bundle args = new Bundle();
        // The enum is stored as its ordinal and decoded with CustomMenuType.fromOrdinal in
        // onStart.
        args.putInt("menuType", menuType.ordinal());
        args.putInt("page", page);
        // Only the department code is stored, not the object, so onStart reloads the department
        // from the database by code and group.
        if (deptInfo != null) {
            String deptCd = deptInfo.getDepartmentCd();
            args.putString(EXTRA_DEPARTMENT_CD, deptCd);
        }
        int deptGroupId = (menuType == PreferenceUtils.CustomMenuType.DEPART_REP2) ? 1 : 0;
        args.putInt(EXTRA_DEPARTMENT_GROUP_ID, deptGroupId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // Without arguments nothing is loaded and the list is never shown.
        if (args != null) {
            mMenuType = PreferenceUtils.CustomMenuType.fromOrdinal(args.getInt("menuType"));
            mCurrentPageNum = args.getInt("page");
            mDeptGroupId = args.getInt(EXTRA_DEPARTMENT_GROUP_ID);
            String deptCd = args.getString(EXTRA_DEPARTMENT_CD);
            // An empty or absent code leaves mParentDepartmentInfo unchanged, null on first start,
            // so the department list is loaded instead of sections.
            if (!TextUtils.isEmpty(deptCd)) {
                mParentDepartmentInfo = ReceptionDBUtils.getDepartmentInfo(deptCd, mDeptGroupId);   // 指定された部署の部署情報を取得する
            }
            getItemListAsync(mParentDepartmentInfo);
        }
    }


    /**
     * アイテムリストの取得(バックグランド)
     * 上位部署が指定されなかった場合は部署一覧
     * @param parentDepartment 上位部署情報
     */
    private void getItemListAsync(DepartmentInfo parentDepartment) {
        // Captured only for the failure log, to tell whether the section query or the department
        // query failed.
        final boolean isSection = parentDepartment != null;
        MotAsyncTask<Void> asyncTask = new MotAsyncTask<Void>(
                new Command<Void>() {
                    @Override
                    public Void execute() throws JSONException, IOException {
                        // Cleared first so that a repeated onStart replaces the list instead of
                        // appending a second copy.
                        mItemList.clear();
                        if (parentDepartment != null) {
                            // 内線一覧 - 上位部署から内線を取得する
                            List<SectionInfo> sectionList = ReceptionDBUtils.getSectionInfoList(parentDepartment.getDepartmentCd());

                            // Menus other than DEPART_REP, DEPART_REP2 and STAFF_DEPART add no
                            // sections, so the list stays empty for them.
                            switch (mMenuType) {
                                case DEPART_REP:
                                case DEPART_REP2:{
                                    /* 振替 */
                                    // 内線番号を持っていない内線は転送先に表示しない
                                   for(SectionInfo sectionInfo : sectionList) {
                                        // A section is kept only when it has an extension number;
                                        // a section with an empty number is left out of the
                                        // transfer targets.
                                        if( !TextUtils.isEmpty(sectionInfo.getExtensionNum())  ){
                                            mItemList.add(sectionInfo);
                                        }
                                    }
                                    break;
                                }
                                case STAFF_DEPART:{
                                    // スタッフが所属する内線のみ表示する
                                    for(SectionInfo sectionInfo : sectionList){
                                        // One database query per section decides whether it has
                                        // any staff; sections without staff are not listed.
                                        if(!ReceptionDBUtils.getSectionStaffInfoList(sectionInfo).isEmpty()){
                                            mItemList.add(sectionInfo);
                                        }
                                    }
                                    // 所属なし追加
                                    String deptCd = mParentDepartmentInfo.getDepartmentCd();
                                    List<StaffInfo> noBelongStaffList = ReceptionDBUtils.getSectionStaffInfoList(deptCd, "0");
                                    if(!noBelongStaffList.isEmpty()){
                                        SectionInfo sectionInfo = new SectionInfo(
                                                deptCd,
                                                "0",
                                                getString(R.string.reception_no_belong_staffs));
                                        mItemList.add(sectionInfo);
                                    }
                                }
                            }
                        } else {
                            // 部署一覧
                            List<DepartmentInfo> departmentList = ReceptionDBUtils.getDepartmentInfoList(mDeptGroupId);

                            // The same filters apply one level up. The DEPART_REP menus keep
                            // departments that have an extension number. STAFF_DEPART keeps
                            // departments with staff, plus a synthetic department "0" when staff
                            // with no department exist.
                            switch (mMenuType) {
                                case DEPART_REP:
                                case DEPART_REP2:{
                                    /* 振替 */
                                    // 内線番号を持っていない部署は転送先に表示しない
                                    for(DepartmentInfo departmentInfo : departmentList) {
                                        if( !TextUtils.isEmpty(departmentInfo.getExtensionNum())  ){
                                            mItemList.add(departmentInfo);
                                        }
                                    }
                                    break;
                                }
                                case STAFF_DEPART:{
                                    // スタッフが所属する部署のみ表示する
                                    for(DepartmentInfo departmentInfo : departmentList){
                                        if(!ReceptionDBUtils.getDepartmentStaffInfoList(departmentInfo).isEmpty()){
                                            mItemList.add(departmentInfo);
                                        }
                                    }
                                    // 所属なし追加
                                    List<StaffInfo> noBelongStaffList = ReceptionDBUtils.getDepartmentStaffInfoList("0");
                                    if(!noBelongStaffList.isEmpty()){
                                        DepartmentInfo departmentInfo = new DepartmentInfo("0", getString(R.string.reception_no_belong_staffs));
                                        mItemList.add(departmentInfo);
                                    }
                                    break;
                                }
                            }
                        }
                        return null;
                    }
                },
                new ResultListener<Void>() {
                    @Override
                    public void onResultsSucceded(Void result) {
                        // Shows the page read from the arguments once the list is filled.
                        showItemList(mCurrentPageNum);
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        // A failure is only logged, so no page is shown.
                        LogUtils.put("RCPT", "getData(section? " + isSection + ") failed: " + e);
                    }
                },
                getActivity(), true);
        asyncTask.execute();

    }

    /**
     * ボタンが押された
     *  navigate to next page or
     *  '部署' display clicked or
     *  '内線' display clicked
     */
    @Override
    public void onClick(View view) {
        // 選択されたタグを取得する
        Object tag = view.getTag();
        // Views without a tag are ignored.
        if (tag == null) {
            return;
        }

        // The next button carries the target page number as its tag, so it is cast to int; the new
        // instance keeps the same menu and parent department.
        if (view.equals(mBtnNext)) {
            //'次へ' button
            int nextPage = (int) tag;
            // With no listener attached, the click does nothing.
            if (mActionListener != null) {
                mActionListener.changeFragment(newInstance(mMenuType, nextPage, mParentDepartmentInfo));
            }
        } else if(tag instanceof SectionInfo){
            //'内線' button
            SectionInfo info = (SectionInfo)tag;
            if(mActionListener != null) {
                mActionListener.onSectionSelected(mMenuType, info);
            }
        }else if(tag instanceof DepartmentInfo){
            //'部署' button
            DepartmentInfo info = (DepartmentInfo)tag;
            if(mActionListener != null) {
                mActionListener.onDepartmentSelected(mMenuType, info);
            }
        }

    }
}
