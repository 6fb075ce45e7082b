/*
 * Carries one section's code, owning department code, name, extension number and list index, read
 * from a database cursor or given directly; the four annotated fields map to JSON through Gson.
 */
package jp.raldatec.management.data;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SectionInfo {
    @Expose
    @SerializedName("SectCd")
    private String mSectCd;
    @Expose
    @SerializedName("DeptCd")
    private String mDeptCd;
    /**
     * No code in this class assigns it after initialization, so getDepartmentGroupId returns 0 for
     * every instance.
     */
    private int mDeptGroupId = 0;
    @Expose
    @SerializedName("SectName")
    private String mName;
    @Expose
    @SerializedName("SectExtensionNo")
    private String mExtensionNum;
    private int mIndex;

    /**
     * Unlike DepartmentInfo's cursor constructor, this reads no group id column; a missing named
     * column throws IllegalArgumentException.
     */
    public SectionInfo(Cursor c)
    {
        mSectCd = c.getString(c.getColumnIndexOrThrow("sectionCd"));
        mDeptCd = c.getString(c.getColumnIndexOrThrow("departmentCd"));
        mName = c.getString(c.getColumnIndexOrThrow("name"));
        mExtensionNum = c.getString(c.getColumnIndexOrThrow("extension"));
        mIndex = c.getInt(c.getColumnIndexOrThrow("idx"));
    }
    /**
     * Argument order is department code first, then section code; the extension stays null and the
     * index stays 0.
     */
    public SectionInfo(String deptCd, String sectCd, String name)
    {
        mSectCd = sectCd;
        mDeptCd = deptCd;
        mName = name;
    }
    public String getSectionCd()
    {
        return mSectCd;
    }
    public String getDepartmentCd()
    {
        return mDeptCd;
    }
    public int getDepartmentGroupId()
    {
        return mDeptGroupId;
    }
    public String getName()
    {
        return mName;
    }
    public String getExtensionNum()
    {
        return mExtensionNum;
    }
    public int getIndex()
    {
        return mIndex;
    }
}
