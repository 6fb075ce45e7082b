/*
 * Carries one department's code, name, subtext, extension number, group id and list index. It is
 * built either from a database cursor row or from partial values, and only the code, name and
 * extension carry Gson mapping annotations.
 */
package jp.raldatec.management.data;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DepartmentInfo {
    @Expose
    @SerializedName("DeptCd")
    private String mDeptCd;
    @Expose
    @SerializedName("DeptName")
    private String mName;
    /**
     * Not annotated, so Gson leaves it out of JSON; only the cursor constructor and the
     * four-argument constructor fill it.
     */
    private String mSubText;
    @Expose
    @SerializedName("DeptExtensionNo")
    private String mExtensionNum;
    private int mDeptGroupId;
    private int mIndex;

    /**
     * Reads the current row by column name; getColumnIndexOrThrow throws IllegalArgumentException
     * if the query did not select a named column, so the cursor must already point at a row.
     */
    public DepartmentInfo(Cursor c)
    {
        mDeptCd = c.getString(c.getColumnIndexOrThrow("departmentCd"));
        mName = c.getString(c.getColumnIndexOrThrow("name"));
        mSubText = c.getString(c.getColumnIndexOrThrow("subText"));
        mExtensionNum = c.getString(c.getColumnIndexOrThrow("extension"));
        mDeptGroupId = c.getInt(c.getColumnIndexOrThrow("departmentGroupId"));
        mIndex = c.getInt(c.getColumnIndexOrThrow("idx"));
    }
    /**
     * Sets only the code and name; subtext and extension stay null and the index stays 0.
     */
    public DepartmentInfo(String deptCd, String name)
    {
        mDeptCd = deptCd;
        mName = name;
        mDeptGroupId = 0;
    }

    /**
     * Leaves the department code null until setDepartmentCd is called, and leaves the index at 0.
     */
    public DepartmentInfo(String name, String subtext, String extensionNum, int departmentGroupId)
    {
        mName = name;
        mSubText = subtext;
        mExtensionNum = extensionNum;
        mDeptGroupId = departmentGroupId;
    }

    public String getDepartmentCd()
    {
        return mDeptCd;
    }

    public void setDepartmentCd(String deptCd)
    {
        mDeptCd = deptCd;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getSubText()
    {
        return mSubText;
    }

    public void setSubText(String subtext)
    {
        mSubText = subtext;
    }
    
    public String getExtensionNum()
    {
        return mExtensionNum;
    }

    public void setExtensionNum(String extensionNum)
    {
        mExtensionNum = extensionNum;
    }

    public int getDeptGroupId()
    {
        return mDeptGroupId;
    }

    public int getIndex()
    {
        return mIndex;
    }
    public void setIndex(int index)
    {
        mIndex = index;
    }
}
