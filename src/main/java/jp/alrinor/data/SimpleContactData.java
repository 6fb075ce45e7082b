/*
 * Wraps one row of a ContactsContract.Contacts query as a sortable list entry. The constructor
 * copies the row's fields, puts a resource string in place of an empty name, and reads the
 * thumbnail and sort_key columns only when the projection has them. It also fixes the tab index
 * once from the sort key. The photo is loaded lazily on the first getPhoto call through
 * ContactData.getPhotoData, and its bytes are cached for later calls.
 */
package jp.alrinor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class SimpleContactData implements SortableContactData, Serializable {
	private static final long serialVersionUID = -8700449055937985915L;
	
	private long contactId;
	private String lookupKey;
	private String displayName;
	private boolean hasPhoneNum;
	private List<String> phoneList = new ArrayList<String>();
	private boolean isStarred;
	private long photoId;
	private byte[] photo = null;
	private String thumbnailUri = null;
	private int keyTabIdx;
	private String sortKey = null;
	
	public SimpleContactData(Cursor c) {
		contactId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
		lookupKey = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
		displayName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
		// Only a stored value of exactly 1 counts as true.
		hasPhoneNum = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1 ? true : false;
		isStarred = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)) == 1 ? true : false;
		photoId = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID));
		// getColumnIndex returns -1 when the projection lacks the column, so thumbnailUri stays
		// null and getPhoto builds its cursor with PHOTO_ID only.
		final int indexThumbnail = c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
		if (indexThumbnail >= 0) {
			thumbnailUri = c.getString(indexThumbnail);
		}
		if (TextUtils.isEmpty(displayName)) {
			displayName = DranoRelApp.getInstance().getString(R.string.contact_noname);
		}
		
		// sort_key
		final int indexSortKey = c.getColumnIndex("sort_key");
		if (indexSortKey >= 0) {
			sortKey = DranoRelApp.toHalfChar(c.getString(indexSortKey));	// 半角に変換した上で保持
		}
		// Computed once here; when sort_key is missing or empty, getSortKey returns "" and the
		// index is whatever MotDBUtils.getKeyIndex gives for "".
		keyTabIdx = MotDBUtils.getKeyIndex(getSortKey());
	}
	
	public String getThumbnailUri() {
		return thumbnailUri;
	}
	
	/**
	 * 画像ID及び画像URIから画像を取得しBitmap型に変換して返却
	 * 取得した画像データは保持し、次回以降はそれを使う
	 * @param context コンテキスト
	 * @return 画像、無い場合はnull
	 */
	public Bitmap getPhoto(Context context) {
		// Loads only when no bytes are cached and photoId is positive, so a load that returned
		// null is tried again on the next call.
		if (photo == null && photoId > 0) {
			MatrixCursor c;
			if (thumbnailUri == null) {
				// A one-row in-memory cursor lets ContactData.getPhotoData read the same columns
				// it would read from a query; moveToFirst puts it on that row.
				c = new MatrixCursor(new String[] { ContactsContract.Contacts.PHOTO_ID });
				c.addRow(new Object[] { photoId });
			} else {
				c = new MatrixCursor(new String[] { ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
				c.addRow(new Object[] { photoId, thumbnailUri });
			}
			c.moveToFirst();
			photo = ContactData.getPhotoData(context, c);
			c.close();
		}
		if (photo != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes the cached bytes on every call, so each call returns a new Bitmap.
			return BitmapFactory.decodeByteArray(photo, 0, photo.length, opt);
		}
		return null;
	}
	
	public boolean isFavorite() {
		return isStarred;
	}
	
	public long getContactId() {
		return contactId;
	}
	
	public String getLookupKey() {
		return lookupKey;
	}
	
	public String getPhoneNumber(int index) {
		// An out-of-range index returns null instead of throwing.
		return (index >= phoneList.size()) ? null:phoneList.get(index);
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	@Override
	public String getSortKey() {
		if (!TextUtils.isEmpty(sortKey)) {
			return sortKey;
		}
		return "";
	}

	@Override
	public int getKeyTabIndex() {
		return keyTabIdx;
	}

	@Override
	public long getPhotoId() {
		return photoId;
	}

	@Override
	public int getPhoneCount() {
		if (!hasPhoneNum) {
			return 0;
		}
		// A contact with hasPhoneNum true and an empty list reports 2.
		return (phoneList.size() > 0) ? phoneList.size() : 2;	// 番号リストが空の場合は固定値を返す
	}
}
