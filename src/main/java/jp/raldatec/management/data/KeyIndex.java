/*
 * Holds one sort-key index row read from a database cursor: its numeric index, the key value and
 * the text shown for it.
 */
package jp.raldatec.management.data;

import android.database.Cursor;

public class KeyIndex {
    public int mIndex;            // index
    public String mValue;        // key value
    public String mDisplayText;   // display description

    /**
     * Columns are looked up by name, so a query missing key_index, key_value or key_display makes
     * getColumnIndexOrThrow throw.
     */
    public KeyIndex(Cursor c)
    {
        mIndex = c.getInt(c.getColumnIndexOrThrow("key_index"));
        mValue = c.getString(c.getColumnIndexOrThrow("key_value"));
        mDisplayText = c.getString(c.getColumnIndexOrThrow("key_display"));
    }

    public int getIndex()
    {
        return mIndex;
    }
    public String getDisplayText()
    {
        return mDisplayText;
    }
    public String getValue()
    {
        return mValue;
    }
    @Override
    public String toString()
    {
        return "KeyIndex[idx=" + mIndex + ", disp=" + mDisplayText + ", val=" + mValue + "]";
    }
}
