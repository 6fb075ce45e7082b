/*
 * Holds one shared contact and its list of phone entries, filled either from database cursor rows
 * or from tag/value pairs passed to set. The cursor constructor reads every column and adds the
 * row's own number to the list as priority 1 when Utility.isPhoneNumber accepts it. Later rows for
 * the same contact are appended with addPhoneData(Cursor). The single-number fields (phoneNum,
 * phoneType, shortNum, onetouchNum) act as a default entry: getPhoneList builds the list from them
 * when it is empty, and the indexed getters return them when the index is past the list end.
 */
package jp.alrinor.data;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.alrinor.Utility;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.DranoRelApp;

public class SharedContactData implements SortableContactData, Serializable {
	private static final long serialVersionUID = 45491651237352027L;

	public static final String XMLTAG_CONTACT_ID = "Cd";
	public static final String XMLTAG_BIZCARD_ID = "ShareBizCardCd";
	public static final String XMLTAG_DISPLAY_NAME = "Name";
	public static final String XMLTAG_PHONETIC_NAME = "NameKana";
	public static final String XMLTAG_PHONE_NUM = "Tel";
	public static final String XMLTAG_PHONE_TYPE = "InOutType";
	public static final String XMLTAG_SHORT_NUM = "ShortNo";
	public static final String XMLTAG_ONETOUCH_NUM = "OnetouchNo";
	public static final String XMLTAG_NOTE = "Memo";

	/**
	 * Stays -1 until it is set from a cursor row, from set with the "_id" key, or through setId.
	 */
	private long id = -1;
	private String contactId;
	private String bizcardId;
	private String displayName;
	private String phoneticName;
	/**
	 * Overwritten each time getSortKey runs, so the cursor's sort_key value only lasts until the
	 * first call.
	 */
	private String sortKey;
	private String phoneNum;
	private int phoneType = 0;
	private String shortNum;
	private String onetouchNum;
	private String note;
	/**
	 * Tab index that SortableDataComparator sorts on first; it comes from the "key_index" column,
	 * from set("key_index"), or from setKeyIndex.
	 */
	private int keyIdx = 0;
	private List<PhoneData> phoneList = new ArrayList<PhoneData>();

	public SharedContactData() {
	}

	public SharedContactData(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
		contactId = c.getString(c.getColumnIndexOrThrow("contact_id"));
		bizcardId = c.getString(c.getColumnIndexOrThrow("bizcard_id"));
		displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
		phoneticName = c.getString(c.getColumnIndexOrThrow("phonetic_name"));
		sortKey = c.getString(c.getColumnIndexOrThrow("sort_key"));
		keyIdx = c.getInt(c.getColumnIndexOrThrow("key_index"));
		phoneNum = c.getString(c.getColumnIndexOrThrow("phone_number"));
		phoneType = c.getInt(c.getColumnIndexOrThrow("phone_type"));
		shortNum = c.getString(c.getColumnIndexOrThrow("short_number"));
		onetouchNum = c.getString(c.getColumnIndexOrThrow("onetouch_number"));
		note = c.getString(c.getColumnIndexOrThrow("note"));

		// When the number fails the check, the list stays empty, but the raw fields still hold the
		// row's values.
		if (Utility.isPhoneNumber(phoneNum)) {
			PhoneData phone = new PhoneData(contactId, bizcardId, phoneNum, phoneType, shortNum,
					onetouchNum, 1);
			phoneList.add(phone);
		}
	}

	public void addPhoneData(Cursor c) {
		String num = c.getString(c.getColumnIndexOrThrow("phone_number"));
		int type = c.getInt(c.getColumnIndexOrThrow("phone_type"));
		String shortNumber = c.getString(c.getColumnIndexOrThrow("short_number"));
		String onetouch = c.getString(c.getColumnIndexOrThrow("onetouch_number"));
		// The constructor always uses priority 1, but rows added here take their own "priority"
		// column, so the cursor must include it.
		int priority = c.getInt(c.getColumnIndexOrThrow("priority"));

		if (Utility.isPhoneNumber(num)) {
			// The ids come from this object, not from the row, so each entry is tagged with this
			// contact's ids.
			PhoneData phone = new PhoneData(contactId, bizcardId, num, type, shortNumber, onetouch, priority);
			phoneList.add(phone);
		}
	}

	/**
	 * Accepts both the XML tag names and the database column names as keys, and ignores unknown
	 * keys; "_id" and "key_index" have no tag form, and numeric keys throw NumberFormatException
	 * on non-numeric text.
	 */
	public void set(String type, String value) {
		if (BaseColumns._ID.equals(type)) {
			id = Long.parseLong(value);
		} else if (XMLTAG_CONTACT_ID.equals(type) || "contact_id".equals(type)) {
			contactId = value;
		} else if (XMLTAG_BIZCARD_ID.equals(type) || "bizcard_id".equals(type)) {
			bizcardId = value;
		} else if (XMLTAG_DISPLAY_NAME.equals(type) || "display_name".equals(type)) {
			displayName = value;
		} else if (XMLTAG_PHONETIC_NAME.equals(type) || "phonetic_name".equals(type)) {
			phoneticName = value;
		} else if ("key_index".equals(type)) {
			keyIdx = Integer.valueOf(value);
		} else if (XMLTAG_PHONE_NUM.equals(type) || "phone_number".equals(type)) {
			// Keeps only digits, +, * and #, so "03-1234 (5678)" becomes "0312345678"; set does
			// not touch phoneList, so getPhoneList builds the entry later if the list is empty.
			phoneNum = value.replaceAll("[^\\d\\+\\*#]", "");
		} else if (XMLTAG_PHONE_TYPE.equals(type) || "phone_type".equals(type)) {
			phoneType = Integer.parseInt(value, 10);
		} else if (XMLTAG_SHORT_NUM.equals(type) || "short_number".equals(type)) {
			shortNum = value;
		} else if (XMLTAG_ONETOUCH_NUM.equals(type) || "onetouch_number".equals(type)) {
			onetouchNum = value;
		} else if (XMLTAG_NOTE.equals(type) || "note".equals(type)) {
			note = value;
		}
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setContactId(String mcid) {
		this.contactId = mcid;
	}

	public String getContactId() {
		return contactId;
	}

	public void setBizcardId(String id) {
		this.bizcardId = id;
	}

	public String getBizcardId() {
		return bizcardId;
	}

	/**
	 * Derives the index from the current names through getSortKey, so call it after the names are
	 * set.
	 */
	public void setKeyIndex() {
		keyIdx = MotDBUtils.getKeyIndex(getSortKey());
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	@Override
	public String getSortKey() {
		// Uses phoneticName when it is non-empty and falls back to displayName, then converts the
		// result to half-width characters.
		sortKey = DranoRelApp.toHalfChar((!TextUtils.isEmpty(phoneticName)) ? phoneticName:displayName);
		return sortKey;
	}

	@Override
	public int getKeyTabIndex() {
		return keyIdx;
	}

	public void clearPhoneList() {
		phoneList.clear();
	}

	/**
	 * Overwrites the default fields, so they always hold the last number added; set the ids first,
	 * because each entry copies them when it is created.
	 */
	public void addPhoneData(String num, int type, String shortNumber, String onetouch) {
		phoneNum = num;
		phoneType = type;
		shortNum = shortNumber;
		onetouchNum = onetouch;

		// The first entry gets priority 1 and every later one gets 0, so adding three numbers
		// gives the priorities 1, 0, 0.
		int priority = 1;
		if (!phoneList.isEmpty()) {
			priority = 0;
		}
		PhoneData phone = new PhoneData(contactId, bizcardId, num, type, shortNumber, onetouch, priority);
		phoneList.add(phone);
	}

	public List<PhoneData> getPhoneList() {
		// フィールドに値があるがリストが空の場合は、フィールドの値からリストに追加
		if (phoneList.size() == 0 && Utility.isPhoneNumber(phoneNum)) {
			PhoneData phone = new PhoneData(contactId, bizcardId, phoneNum, phoneType, shortNum, onetouchNum, 1);
			phoneList.add(phone);
		}
		// Returns the live list, so changes made by the caller change this object.
		return phoneList;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Past the list end this returns the default field instead of failing; with two entries,
	 * getPhoneNum(5) returns phoneNum. The next three getters follow the same rule.
	 */
	public String getPhoneNum(int idx) {
		if (idx < phoneList.size()) {
			return phoneList.get(idx).getPhoneNum();
		}
		return phoneNum;
	}

	public int getPhoneType(int idx) {
		if (idx < phoneList.size()) {
			return phoneList.get(idx).getPhoneType();
		}
		return phoneType;
	}

	public String getShortNum(int idx) {
		if (idx < phoneList.size()) {
			return phoneList.get(idx).getShortNum();
		}
		return shortNum;
	}

	public String getOnetouchNum(int idx) {
		if (idx < phoneList.size()) {
			return phoneList.get(idx).getOnetouchNum();
		}
		return onetouchNum;
	}

	@Override
	public int getPhoneCount() {
		// Goes through getPhoneList, so an empty list backed by a valid phoneNum counts as 1, and
		// this call adds that entry.
		return getPhoneList().size();
	}

	@Override
	public long getPhotoId() {
		// Shared contacts carry no photo, so this is always 0.
		return 0;
	}

	public enum ItemType {
		PHONE, SHORTNUM, ONETOUCHNUM, NOTE
	};

	/**
	 * One number of a shared contact with its type, short and one-touch numbers, and priority; its
	 * fields are set only in the constructor.
	 */
	public static class PhoneData implements Serializable {
		private String contactId;
		private String bizcardId;
		private String number;
		private int phoneType;
		private String shortNumber;
		private String onetouchNumber;
		/**
		 * Callers in this file set it to 1 or 0; from a cursor row it is whatever the "priority"
		 * column holds.
		 */
		private int priority;

		public PhoneData(String mcid, String bcid, String number, int type, String shortNumber, String onetouchNumber, int priority) {
			this.contactId = mcid;
			this.bizcardId = bcid;
			this.number = number;
			this.phoneType = type;
			this.shortNumber = shortNumber;
			this.onetouchNumber = onetouchNumber;
			this.priority = priority;
		}

		public String getPhoneNum() {
			return number;
		}

		public String getShortNum() {
			return shortNumber;
		}

		public String getOnetouchNum() {
			return onetouchNumber;
		}

		public int getPriority() {
			return priority;
		}

		public int getPhoneType() {
			return phoneType;
		}
	}
}
