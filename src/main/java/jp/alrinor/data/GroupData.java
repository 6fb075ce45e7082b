/*
 * Holds one contact group's id, its label and whether the user may edit it. One constructor infers
 * editability from whether a resource title is present and prefers that title as the name. The
 * other takes all three values directly. isShowable hides groups whose name equals one of the
 * app's system-group strings or one of two fixed English names.
 */
package jp.alrinor.data;

import android.content.Context;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * グループ用の情報保管クラス
 * 
 */
public class GroupData {

    /**
     * Negative ids mark the pseudo-groups for all contacts, ungrouped contacts and favourites.
     */
    public static final int GROUP_ID_ALL = -1;
    public static final int GROUP_ID_UNGROUPED = -2;
    public static final int GROUP_ID_FAVORITE = -3;

    /**
     * グループID
     */
    private long groupId;
    /**
     * グループ名
     */
    private String name;
    /**
     * 編集可・不可
     */
    private boolean isEditable;

    public GroupData(final long id, final String title, final String resTitle) {
        this.groupId = id;
        // With resTitle "Friends" the name becomes "Friends" and the group is not editable. With
        // resTitle null the plain title is used and the group is editable.
        this.isEditable = (resTitle == null);
        this.name = (resTitle != null ? resTitle : title);
    }
    
    public GroupData(final long id, final String name, final boolean isEditable) {
        this.groupId = id;
        this.name = name;
        this.isEditable = isEditable;
    }

    public long getId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isShowable() {
        // This requires the application instance to exist. The comparisons are exact and
        // case-sensitive, and a null name counts as showable.
        Context context = DranoRelApp.getInstance();
        return (name == null)
                || (!name.equals(context.getString(R.string.group_name_allcontacts))
                        && !name.equals(context.getString(R.string.group_name_allcontacts2))
                        && !name.equals(context.getString(R.string.group_name_starred))
                        && !name.equals(context.getString(R.string.group_name_ungrouped))
                        && !name.equals("My Contacts")
                        && !name.equals("Starred in Android"));
    }

}
