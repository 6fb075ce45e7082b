/*
 * Holds a tab index with a value and its display text, either read from the key_index, key_value
 * and key_display columns or built from a single string.
 */
package jp.alrinor.data;

import android.database.Cursor;

/**
 * タブ番号と文字列を持つソート可能なデータ
 *
 */
public class StringCellData implements SortableData {
	public int keyTabIdx;
	public String value;
	public String display;

	public StringCellData(Cursor c) {
		keyTabIdx = c.getInt(c.getColumnIndexOrThrow("key_index"));
		value = c.getString(c.getColumnIndexOrThrow("key_value"));
		display = c.getString(c.getColumnIndexOrThrow("key_display"));
	}
	
	/**
	 * keyTabIdx stays 0, so cells built this way sort in tab 0.
	 */
	public StringCellData(String v) {
		value = v;
		display = v;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return display + "(" + value + ")";
	}

	@Override
	public String getDisplayName() {
		return display;
	}

	@Override
	public String getSortKey() {
		// Lowercasing the value makes sorting ignore case; it uses the default locale.
		return value.toLowerCase();
	}

	@Override
	public int getKeyTabIndex() {
		return keyTabIdx;
	}
}
