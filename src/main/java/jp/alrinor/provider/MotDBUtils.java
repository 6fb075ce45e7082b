/*
 * Keeps the app's SQLite contact, shared-contact and call-log tables in step with their sources
 * and answers list and search queries over them. Every method that opens the database does so
 * inside synchronized(MotProvider.dbHelper), and most writes run in a transaction that commits
 * only once setTransactionSuccessful is reached, so an exception rolls the batch back. Each
 * contact table has a companion search table of toHalfChar-converted name, phonetic, note and
 * phone strings, which keyword and phone-type filters join against. A key_index column, computed
 * from ContactKey by getKeyIndex, drives index-grouped ordering. Device contacts are copied from
 * the platform contacts provider, shared contacts arrive as SharedContactData lists, and call-log
 * lookups rebuild a working table from CallLogs before querying it.
 */
package jp.alrinor.provider;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.alrinor.Utility;
import jp.alrinor.data.SharedContactData;
import jp.alrinor.data.SimpleContactData;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.provider.DBOpenHelper;
import jp.dranorel.sipua.provider.MotProvider;

import org.json.JSONException;

/**
 * contact/androidcontact処理ライブラリ
 */
public class MotDBUtils {

	private static final String TAG = "MotDBUtils";
	/**
	 * The ordinals (INTERNAL 0, EXTERNAL 1, FAX 2, TRANSCEIVER 3, ALL 4) are compared against
	 * stored phone_type and phoneType column values, so reordering or inserting constants changes
	 * how existing rows are read.
	 */
	public static enum PhoneType {
		INTERNAL,		// 内線
		EXTERNAL,		// 外線
		FAX,			// FAX
		TRANSCEIVER,	// トランシーバ
		ALL,
		;
        /**
         * Any ordinal outside 0..4, such as -1 or 5, maps to ALL rather than throwing.
         */
        public static PhoneType fromOrdinal(int ordinal) {
        	PhoneType[] aap = values ();
        	return  ((ordinal >= 0) && (ordinal < aap.length)) ? aap[ordinal] : ALL;
        }
	};

	/**
	 * 読み仮名インデックス取得処理
	 * @param phonetic 読み仮名
	 * @return インデックス
	 */
	public static int getKeyIndex(String phonetic) {
		// Builds "SELECT key_index FROM ContactKey WHERE key_value=? UNION SELECT max(key_index)
		// FROM ContactKey", or only the max query when phonetic is null or empty, and returns
		// column 0 of the first row. Only the first character is matched: "abc" binds "a". With no
		// row at all the result stays -1. The monitor is reentrant, so callers already holding
		// dbHelper, like initContactKeyTbl, can call this inside their own transaction.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
			StringBuilder sql = new StringBuilder();
			String[] params = null;
			if(false == TextUtils.isEmpty(phonetic)) {
				sql.append("SELECT ").append("key_index").append(" FROM ").append("ContactKey");
				sql.append(" WHERE ").append("key_value").append("=?");
				sql.append(" UNION ");
				params = new String[1];
				params[0] = phonetic.substring(0, 1);
			}
			sql.append("SELECT ");
		    sql.append(" max(").append("key_index").append(")");
			sql.append(" FROM ").append("ContactKey");
			Cursor cursor = db.rawQuery(sql.toString(), params);
		    int keyIndex = -1;
		    if(null != cursor) {
		    	if(cursor.moveToFirst()) {
		    		keyIndex = cursor.getInt(0);
		    	}
		    	cursor.close();
		    }
		    return keyIndex;
		}
	}

	/**
	 * 索引一覧取得処理
	 * @return 索引一覧
	 */
	public static Cursor getKeyList() {
		// Returns one row per key_index among ContactKey rows with a non-null key_display, in
		// ascending order. The caller owns the cursor, must close it, and reads it after the lock
		// has been released.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
		    Cursor cursor = db.query(
		    		"ContactKey",
		    		null,
		    		"key_display" + " IS NOT NULL",
		    		null,
		    		"key_index",
		    		null,
		    		"key_index");
			return cursor;
		}
	}

	/**
	 * 索引表更新処理(非同期)
	 * @param listener 結果リスナ
	 * @param context Context
	 * @param showProgress プログレス表示有効無効
	 */
	public static void updateKeyTableAsync(ResultListener<Void> listener, Context context, boolean showProgress) {
		// Wraps initContactKeyTbl in a Command run by MotAsyncTask; the command returns null, so
		// the listener receives a Void result.
		new MotAsyncTask<Void>(
			new Command<Void>() {
			@Override
				public Void execute() throws JSONException, IOException {
					initContactKeyTbl();
					return null;
				}
			},
			listener,
			context,
			showProgress
		).execute();
	}

	/**
	 * 索引表初期化処理
	 */
	public static void initContactKeyTbl() {
		// Recomputes key_index for every row of ContactData and then of SharedContactData from
		// each row's stored sort_key. DBOpenHelper.initContactKey runs before beginTransaction, so
		// it sits outside this transaction; the per-row updates of both tables commit or roll back
		// together.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			DBOpenHelper.initContactKey(db);
			db.beginTransaction();
			try
			{
				/* コンタクト一覧の索引更新 */
				Cursor cursor = db.query("ContactData", null, null, null, null, null, null);
		    	if(null != cursor)
		    	{
		    		long id = -1;
		    		String sortKey = null;
		    		// One compiled UPDATE is rebound for each row; bindLong replaces the previous
		    		// binding at the same index, so no clearing is needed between rows.
		    		SQLiteStatement updateIndex = db.compileStatement("UPDATE " + "ContactData" +
		    				" SET " + "key_index" + "=? WHERE " + 
		    				"_id" + "=?");

		    		while(cursor.moveToNext())
		    		{
		    			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		    			sortKey = cursor.getString(cursor.getColumnIndexOrThrow("sort_key"));
		    			// For example a sort_key of "tanaka" is looked up as key_value "t"; a null
		    			// or empty sort_key gets the table's largest key_index.
		    			updateIndex.bindLong(1, getKeyIndex(sortKey));
		    			updateIndex.bindLong(2, id);
		    			updateIndex.executeUpdateDelete();
		    		}
		    		updateIndex.close();
		    		cursor.close();
		    	}

		    	/* 共有連絡先一覧の索引更新 */
				cursor = db.query("SharedContactData", null, null, null, null, null, null);
		    	// Same pass for shared contacts, reusing the cursor variable after the first
		    	// cursor was closed.
		    	if(null != cursor)
		    	{
		    		long id = -1;
		    		String sortKey = null;
		    		SQLiteStatement updateIndex = db.compileStatement("UPDATE " + "SharedContactData" +
		    				" SET " + "key_index" + "=? WHERE " + 
		    				"_id" + "=?");

		    		while(cursor.moveToNext())
		    		{
		    			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		    			sortKey = cursor.getString(cursor.getColumnIndexOrThrow("sort_key"));
		    			updateIndex.bindLong(1, getKeyIndex(sortKey));
		    			updateIndex.bindLong(2, id);
		    			updateIndex.executeUpdateDelete();
		    		}
		    		updateIndex.close();
		    		cursor.close();
		    	}

		    	db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * 共有連絡先追加処理(Cloud)
	 * @param contactList 連絡先リスト
	 * @return 登録した件数
	 */
	public static int addCloudContactList(List<SharedContactData> contactList)
	{
		// For each contact, updates the existing SharedContactData row when getId() is
		// non-negative and that update hits a row, otherwise inserts a new one. It then rebuilds
		// the contact's SharedContactSearch and SharedContactPhone rows. The whole list is one
		// transaction: any exception makes the result -1 and rolls back every contact in it.
		// Otherwise the result counts contacts written, excluding skipped transceiver entries and
		// failed inserts.
		synchronized(MotProvider.dbHelper) {
			int counter = 0;

			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			// Compiled once, rebound for every search row of every contact, and closed in the
			// finally block after the transaction ends.
			SQLiteStatement insertSearch = db.compileStatement("INSERT INTO " + "SharedContactSearch" +
					" (" + "contact_id" + "," +
					"data" + "," +
					"type" + "," +
					"phoneType" + ") VALUES (?,?,?,?)");

			db.beginTransaction();
			try
			{
				ContentValues values = new ContentValues();

				for(SharedContactData contactData : contactList)
				{
					int updatedCount = 0;
					long id = -1L;
					String[] selectionArgs = null;

				    /* トランシーバー宛先の場合、スキップ */
					int phoneType = contactData.getPhoneType(0);
					// Only the type at index 0 decides the skip; types of later phones in the list
					// are not checked here.
					if(phoneType == PhoneType.TRANSCEIVER.ordinal()){
						continue;
					}
					
					contactData.setKeyIndex();

					values.clear();
					values.put("contact_id", contactData.getContactId());
					values.put("bizcard_id", contactData.getBizcardId());
					values.put("display_name", contactData.getDisplayName());
					values.put("phonetic_name", contactData.getPhoneticName());
					values.put("sort_key", contactData.getSortKey());
					values.put("key_index", contactData.getKeyTabIndex());
					values.put("phone_number", contactData.getPhoneNum(0));
					values.put("phone_type", phoneType);
					values.put("short_number", contactData.getShortNum(0));
					values.put("onetouch_number", contactData.getOnetouchNum(0));
					values.put("note", contactData.getNote());
					// synced is written as 1 for every row stored through this method.
					values.put("synced", 1);

					// Holds the row id as text; it starts as getId() and is switched to the new
					// rowid after an insert, so the SharedContactPhone delete further down targets
					// the row actually written.
					selectionArgs = new String[1];
					selectionArgs[0] = String.valueOf(contactData.getId());

					id = contactData.getId();
					// A negative id such as -1 means not yet stored and goes straight to insert.
					// For id 12, the row with _id 12 is updated and its search rows are dropped,
					// to be rebuilt below.
					if(id >= 0)
					{
						/* 既存連絡先は更新 */
						updatedCount = db.update("SharedContactData",
								values,
								"_id" + "=?",
								selectionArgs);

						/* 既存の検索データ破棄 */
						db.delete("SharedContactSearch",
								"contact_id" + "=?",
								selectionArgs);
					}

					// Also reached when id is non-negative but no row had that _id; the search-row
					// delete for that id has then already run, and the contact is inserted under a
					// new id.
					if(updatedCount <= 0)
					{
						/* 新規登録 */
						id = db.insert("SharedContactData", "", values);
						// db.insert returns -1 on failure instead of throwing, so such a contact
						// is skipped without being counted and without search or phone rows.
						if(id > 0)
						{
							selectionArgs[0] = String.valueOf(id);
						}
						else
						{
							continue;
						}
					}

					/* 名前検索データ作成 */
					String text = contactData.getDisplayName();
					if(false == TextUtils.isEmpty(text))
					{
						// Search rows are keyed on the SharedContactData _id held in id, not on
						// the contact_id column of the data row, which is why the search joins
						// match SharedContactData._id to SharedContactSearch.contact_id. Name,
						// phonetic and note rows store phoneType 0; only phone rows carry a real
						// phone type.
						insertSearch.bindLong(1, id);
						insertSearch.bindString(2, DranoRelApp.toHalfChar(text));
						insertSearch.bindLong(3, DBOpenHelper.SharedContactSearch.Type.NAME.ordinal());
						insertSearch.bindLong(4, (long)0); 
						insertSearch.executeInsert();
					}

					/* 読み仮名検索データ作成 */
					text = contactData.getPhoneticName();
					if(false == TextUtils.isEmpty(text))
					{
						// Whitespace is stripped, so a phonetic such as "ta naka" is stored as
						// "tanaka"; one made only of spaces becomes empty and gets no row.
						text = text.replaceAll("\\s", "");
						if(text.length() > 0)
						{
							insertSearch.bindLong(1, id);
							insertSearch.bindString(2, DranoRelApp.toHalfChar(text));
							insertSearch.bindLong(3, DBOpenHelper.SharedContactSearch.Type.PHONETIC.ordinal());
							insertSearch.bindLong(4, (long)0); 
							insertSearch.executeInsert();
						}
					}

					/* 備考検索データ作成 */
					text = contactData.getNote();
					if(false == TextUtils.isEmpty(text))
					{
						insertSearch.bindLong(1, id);
						insertSearch.bindString(2, DranoRelApp.toHalfChar(text));
						insertSearch.bindLong(3, DBOpenHelper.SharedContactSearch.Type.NOTE.ordinal());
						insertSearch.bindLong(4, (long)0); 
						insertSearch.executeInsert();
					}

					/* 連絡先電話番号更新 */
					db.delete("SharedContactPhone", "contact_id" + "=?", selectionArgs);
					// The delete just above removes every phone row for this contact_id, so the
					// current phone list replaces them wholesale and a phone dropped from the list
					// disappears.
					for(SharedContactData.PhoneData phoneData : contactData.getPhoneList())
					{
						// Cleared for each phone because values still holds the data-row columns
						// from above.
						values.clear();
						values.put("contact_id", id);
						values.put("bizcard_id", contactData.getBizcardId());
						values.put("phone_number", phoneData.getPhoneNum());
						values.put("phone_type", phoneData.getPhoneType());
						values.put("short_number", phoneData.getShortNum());
						values.put("onetouch_number", phoneData.getOnetouchNum());
						values.put("priority", phoneData.getPriority());

						// The result of this insert is not checked; the phone's search row is
						// added either way.
						db.insert("SharedContactPhone", "", values);

						text = phoneData.getPhoneNum();
						if(false == TextUtils.isEmpty(text))
						{
							insertSearch.bindLong(1, id);
							insertSearch.bindString(2, DranoRelApp.toHalfChar(text));
							insertSearch.bindLong(3, DBOpenHelper.SharedContactSearch.Type.PHONE.ordinal());
							// This stored phone type is what getSharedContactList(PhoneType,
							// String) compares against PhoneType ordinals.
							insertSearch.bindLong(4, phoneData.getPhoneType()); 
							insertSearch.executeInsert();
						}
					}

					// Reached only by contacts that were not skipped, so the count excludes
					// transceivers and failed inserts.
					++counter;
				}

				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				LogUtils.put("CONTACT", "add SharedContact error: " + e);
				// A failure discards every contact in the batch, not only the failing one, because
				// setTransactionSuccessful was never reached before endTransaction.
				counter = -1;
			}
			finally
			{
				db.endTransaction();
				insertSearch.close();
			}

			return counter;
		}
	}

	/**
	 * 共有連絡先追加処理
	 * @param contactData 連絡先データ
	 * @return 登録した件数
	 */
	public static int addCloudContact(SharedContactData contactData)
	{
		// Returns 1 when stored, 0 when skipped as a transceiver or when its insert failed, and -1
		// on an exception.
		List<SharedContactData> contactList = new ArrayList<SharedContactData>(1);
		contactList.add(contactData);
		return addCloudContactList(contactList);
	}

	/**
	 * 共有連絡先全削除処理
	 * @return 結果
	 */
	public static int deleteAllSharedContact()
	{
		// Passing null selects the branch that empties all three shared tables.
		return deleteAllSharedContact(null);
	}

	/**
	 * 共有連絡先削除処理
	 * @param contactData 連絡先データ(nullの場合は全件削除)
	 * @return 結果
	 */
	public static int deleteAllSharedContact(SharedContactData contactData)
	{
		// With a contact, removes every shared contact whose bizcard_id equals that contact's,
		// plus their search and phone rows; with null, empties all three shared tables. Returns 1
		// after a commit. After an exception it returns 0 and the finally block ends the
		// transaction uncommitted, so nothing is deleted.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				if(null != contactData) {
					/* 指定された共有元の連絡先を削除 */
					String bizcardId = contactData.getBizcardId();
					String[] selectionArgs = new String[1];
					selectionArgs[0] = bizcardId;

					/* 削除対象の連絡先IDを取得 */
					Cursor cursor = db.query("SharedContactData",
							new String[] { "_id" },
							"bizcard_id" + "=?",
							selectionArgs,
							null,
							null,
							null);
					// Search rows are keyed on _id rather than bizcard_id, so the ids are
					// collected before the data rows go. For ids 5 and 7 the clause becomes
					// "contact_id IN (?,?)" with args {"5","7"}.
					if(null != cursor) {
						/* 連絡先ID指定の連絡先検索データを削除 */
						StringBuilder whereCause = new StringBuilder();
						whereCause.append("contact_id").append(" IN (");
						List<String> idList = new ArrayList<String>();
						while(cursor.moveToNext()) {
							String contactId = cursor.getString(0);
							if(false == TextUtils.isEmpty(contactId)) {
								whereCause.append("?,");
								idList.add(contactId);
							}
						}
						cursor.close();
						if(idList.size() > 0) {
							// Swaps the trailing comma for the closing parenthesis; skipped when
							// no id was found, because "contact_id IN (" alone would not be valid
							// SQL.
							whereCause.replace(whereCause.length() - 1, whereCause.length(), ")");
							db.delete(
									"SharedContactSearch",
									whereCause.toString(),
									idList.toArray(new String[0]));
						}
					}

					/* 連絡先削除 */
					db.delete("SharedContactData",
							"bizcard_id" + "=?",
							selectionArgs);
					db.delete("SharedContactPhone",
							"bizcard_id" + "=?",
							selectionArgs);
				}
				else {
					/* 連絡先全件削除 */
					db.delete("SharedContactSearch", null, null);
					db.delete("SharedContactData", null, null);
					db.delete("SharedContactPhone", null, null);
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
			finally
			{
				db.endTransaction();
			}

			return 1;
		}
	}

	/**
	 * 共有連絡先１件削除
	 * @param contactData 連絡先データ
	 * @return 結果
	 */
	public static int deleteSharedContact(SharedContactData contactData)
	{
		// Removes one shared contact by getId(): the data row by _id and its search and phone rows
		// by contact_id. Returns 1 after a commit, or 0 after an exception with all three deletes
		// rolled back.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				contactData.getBizcardId();
				String[] selectionArgs = new String[1];
				selectionArgs[0] = String.valueOf(contactData.getId());

				db.delete("SharedContactData", "_id" + "=?", selectionArgs);
				db.delete("SharedContactSearch", "contact_id" + "=?", selectionArgs);
				db.delete("SharedContactPhone", "contact_id" + "=?", selectionArgs);
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
			finally
			{
				db.endTransaction();
			}

			return 1;
		}
	}

	/**
	 * 共有連絡先一覧参照処理
	 * @param where WHERE句
	 * @param whereArgs WHERE句に与える引数
	 * @return クエリ結果
	 */
	public static Cursor getSharedContactListCursor(String where, String[] whereArgs)
	{
		return getSharedContactListCursor(where, whereArgs, null);
	}

	/**
	 * 共有連絡先一覧参照処理
	 * @param where WHERE句
	 * @param whereArgs WHERE句に与える引数
	 * @param sort ソート指定
	 * @return クエリ結果
	 */
	public static Cursor getSharedContactListCursor(String where, String[] whereArgs, String sort)
	{
		// The default order puts key_index first, then uses sort_key, phonetic_name and
		// display_name as tie-breakers.
		if(null == sort)
		{
			sort = "key_index" + "," +
					"sort_key" + "," +
					"phonetic_name" + "," +
					"display_name";
		}

		// Only the query call runs under the lock; the caller reads and closes the returned cursor
		// outside it.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
		    Cursor cursor = db.query(
		    		"SharedContactData",
		    		null,
		    		where,
		    		whereArgs,
		    		null,
		    		null,
		    		sort);
			return cursor;
		}
	}

	/**
	 * 共有連絡先一覧参照処理
	 * @param where WHERE句
	 * @param whereArgs WHERE句に与える引数
	 * @return クエリ結果
	 */
	public static List<SharedContactData> getSharedContactList(String where, String[] whereArgs)
	{
		// Same ordering as the cursor variant's default, but each row becomes a SharedContactData
		// and the cursor is closed here. No match gives an empty list, never null.
		List<SharedContactData> contactList = new ArrayList<SharedContactData>();

		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
		    Cursor cursor = db.query(
		    		"SharedContactData",
		    		null,
		    		where,
		    		whereArgs,
		    		null,
		    		null,
		    		"key_index" + "," +
		    		"sort_key" + "," +
		    		"phonetic_name" + "," +
		    		"display_name");
		    if(null != cursor)
		    {
		    	while(cursor.moveToNext())
		    	{
		    		contactList.add(new SharedContactData(cursor));
		    	}
		    	cursor.close();
		    }
		}

	    return contactList;
	}

	/**
	 * 検索エリア別の共有連絡先一覧参照処理
	 * @param phoneType 電話種別
	 * @param keyword   検索キーワード
	 * @return クエリ結果
	 */
	public static Cursor getSharedContactList(PhoneType phoneType, String keyword)
	{
		// With no keyword and ALL there is nothing to filter, so the plain table query is used;
		// that cursor has no tbl column, so isSharedContact reports false for it.
		if(TextUtils.isEmpty(keyword) && phoneType == PhoneType.ALL) {
			/* 条件指定がない場合は一覧取得処理へ */
			return getSharedContactListCursor(null, null);
		}

		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();

		/* 電話種別による絞込 */
		if(phoneType != PhoneType.ALL) {
			where.append("SharedContactSearch")
			.append(".")
			.append("contact_id")
			.append(" IN (SELECT ")
			.append("SharedContactSearch")
			.append(".")
			.append("contact_id")
			.append(" FROM ")
			.append("SharedContactSearch")
			.append(" WHERE ")
			.append("SharedContactSearch")
			.append(".")
			.append("type")
			.append("=? AND (")
			.append("SharedContactSearch")
			.append(".")
			.append("phoneType")
			.append("=?");
			// The subquery keeps contacts owning at least one PHONE search row whose phoneType
			// equals the chosen ordinal, and EXTERNAL also accepts FAX. For EXTERNAL with keyword
			// "abc" the clause ends "...type=? AND (...phoneType=? OR ...phoneType=?)) AND
			// SharedContactSearch.data LIKE ?" with args {PHONE ordinal, "1", "2", "%abc%"}.
			args.add(String.valueOf(DBOpenHelper.SharedContactSearch.Type.PHONE.ordinal()));
			args.add(String.valueOf(phoneType.ordinal()));
			if(phoneType == PhoneType.EXTERNAL) {
				where.append(" OR ")
				.append("SharedContactSearch")
				.append(".")
				.append("phoneType")
				.append("=?");
				args.add(String.valueOf(PhoneType.FAX.ordinal()));
			}
			where.append("))");
		}

		/* 検索データのキーワード一致による絞込 */
		if(false == TextUtils.isEmpty(keyword)) {
			// AND is needed only when the phone-type clause was written first.
			if(where.length() > 0) {
				where.append(" AND ");
			}
			where.append("SharedContactSearch")
				.append(".")
				.append("data")
				.append(" LIKE ?");
			// The keyword gets the same toHalfChar conversion applied when the search rows were
			// written, and the surrounding % lets it match anywhere in the stored text.
			keyword = DranoRelApp.toHalfChar(keyword);
			args.add("%" + keyword + "%");
		}

		/* 共有連絡先検索テーブルを用いた連絡先一覧取得処理へ */
		String[] argArray = args.toArray(new String[0]);
		return getSharedContactListUsingSearchTbl(where.toString(), argArray);
	}

	/**
	 * 共有連絡先一覧参照処理(共有連絡先検索データテーブル対応)
	 * @param where WHERE句
	 * @param whereArgs WHEREパラメータ
	 * @return クエリ結果
	 */
	public static Cursor getSharedContactListUsingSearchTbl(String where, String[] whereArgs)
	{
		// The constant column tbl = 'SharedContactData' is what isSharedContact looks for. The
		// inner join yields one row per matching search row, and GROUP BY
		// SharedContactData.contact_id folds these into one row per contact_id value. With an
		// empty where, whereArgs is dropped because the SQL then has no placeholders.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
	    	StringBuilder query = new StringBuilder();
	    	query.append("SELECT ").append("'SharedContactData'").append(" AS tbl, ").append("SharedContactData").append(".* ");
	    	query.append("FROM ").append("SharedContactData");
	    	query.append(" INNER JOIN ").append("SharedContactSearch");
	    	query.append(" ON ").append("SharedContactData").append(".").append("_id").append("=");
	    	query.append("SharedContactSearch").append(".").append("contact_id");
	    	if(false == TextUtils.isEmpty(where))
	    	{
	    		query.append(" WHERE " + where);
	    	}else {
	    		whereArgs = null;
	    	}
	    	query.append(" GROUP BY ").append("SharedContactData").append(".").append("contact_id");
	    	query.append(" ORDER BY ");
	    	query.append("key_index" + "," +
	    			"sort_key" + "," +
	    			"phonetic_name" + "," +
	    			"display_name");

	    	Cursor cursor = db.rawQuery(query.toString(), whereArgs);
	    	return cursor;
		}
	}

	/**
	 * 連絡先一覧で割り当たったカーソルが、共有連絡先一覧のものか否かを確認する
	 * @param  cursor 一覧に割り当てたカーソル
	 * @return true:共有連絡先、false:従来の連絡先
	 */
	public static boolean isSharedContact(Cursor cursor)
	{
		// Moves the cursor to its first row as a side effect. Returns false for a null or empty
		// cursor and for any cursor without a tbl column, such as getSharedContactListCursor
		// results; only cursors built by getSharedContactListUsingSearchTbl are recognized.
		if(null != cursor)
		{
			if(cursor.moveToFirst())
			{
				int tbl_col = cursor.getColumnIndex("tbl");
				if(tbl_col >= 0)
				{
					if("SharedContactData".equals(cursor.getString(tbl_col)))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**************************************************************************
	 * 以下、従来の端末連絡先を管理する場合の処理
	 **************************************************************************/

	/**
	 * 連絡先同期処理(非同期)
	 * @param listener 結果リスナ
	 * @param context Context
	 * @param showProgress プログレス表示有効無効
	 */
	public static void syncContactsAsync(ResultListener<Void> listener, Context context, boolean showProgress) {
		// Runs syncContacts through MotAsyncTask; the listener receives a null Void result.
		new MotAsyncTask<Void>(
			new Command<Void>() {
			@Override
				public Void execute() throws JSONException, IOException {
					syncContacts();
					return null;
				}
			},
			listener,
			context,
			showProgress
		).execute();
	}

	/**
	 * 連絡先同期処理
	 */
	private static void syncContacts() {
		// Rebuilds ContactData and ContactSearch from the platform contacts provider in one
		// transaction: both tables are emptied, then refilled from Contacts rows and from Data
		// rows. An exception is logged, not thrown, and leaves the transaction uncommitted, so the
		// deletes roll back and the previous contents remain. Without READ_CONTACTS the emptied
		// tables are committed as empty.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			try {
				Cursor cursor = null;
				Cursor data = null;
				// The inner try closes the two provider cursors even on failure, while the outer
				// finally ends the transaction in every case.
				try {
					db.delete("ContactData", null, null);
					db.delete("ContactSearch", null, null);
					if(PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
						cursor = DranoRelApp.getInstance().getContentResolver().query(
								ContactsContract.Contacts.CONTENT_URI,
								null, null, null, null);
						if(cursor != null) {
							/* 連絡先データ同期 */
							while(cursor.moveToNext()) {
								String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow("lookup"));
								String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
								int hasPhoneNumber = cursor.getInt(cursor.getColumnIndexOrThrow("has_phone_number"));

								/* ソートキーが無い場合は読み仮名、表示名の順で代用 */
								String phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("sort_key"));
								// Fallback order is sort_key, then phonetic_name, then
								// display_name. The chosen text goes through toHalfChar and its
								// first character picks key_index; when all three are empty, "" is
								// stored and the largest key_index is used.
								if(TextUtils.isEmpty(phoneticName)) {
									phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("phonetic_name"));
								}
								if(TextUtils.isEmpty(phoneticName)) {
									phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
								}
								if(TextUtils.isEmpty(phoneticName)) {
									phoneticName = "";
								}
								else {
									phoneticName = DranoRelApp.toHalfChar(phoneticName);
								}
								int keyIndex = getKeyIndex(phoneticName);

								values.clear();
								values.put("lookup", lookupKey);
								values.put("display_name", displayName);
								values.put("sort_key", phoneticName);
								values.put("key_index", keyIndex);
								values.put("photo_id", cursor.getLong(cursor.getColumnIndexOrThrow("photo_id")));
								values.put("has_phone_number", hasPhoneNumber);
								values.put("starred", cursor.getInt(cursor.getColumnIndexOrThrow("starred")));
								db.insert("ContactData", null, values);
							}
							cursor.close();
							// Nulled so the finally block does not close it a second time.
							cursor = null;
						}

						/* 連絡先検索データ同期 */
						String[] selectionArgs = new String[7];
						selectionArgs[0] = "vnd.android.cursor.item/name";
						selectionArgs[1] = "vnd.android.cursor.item/nickname";
						selectionArgs[2] = "vnd.android.cursor.item/note";                // 備考データ抽出設定
						selectionArgs[3] = "vnd.android.cursor.item/organization";
						selectionArgs[4] = "vnd.android.cursor.item/postal-address_v2";
						selectionArgs[5] = "vnd.android.cursor.item/phone_v2";
						selectionArgs[6] = "vnd.android.cursor.item/email_v2";
						data = DranoRelApp.getInstance().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								"mimetype" + " IN (?,?,?,?,?,?,?) AND " + "data1" + " IS NOT NULL",
								selectionArgs,
								null);
						if(data != null) {
							while(data.moveToNext()) {
								/* 検索用データ登録 */
								String contactData = DranoRelApp.toHalfChar(data.getString(data.getColumnIndexOrThrow("data1")));
								if(TextUtils.isEmpty(contactData))
								{
									continue;
								}
								int contactType = -1;
								String mimeType = data.getString(data.getColumnIndexOrThrow("mimetype"));
								if("vnd.android.cursor.item/name".equals(mimeType)) {
									contactType = DBOpenHelper.ContactSearch.Type.NAME.ordinal();
								}
								else if("vnd.android.cursor.item/nickname".equals(mimeType)) {
									contactType = DBOpenHelper.ContactSearch.Type.NICKNAME.ordinal();
								}
								else if("vnd.android.cursor.item/note".equals(mimeType)) {    // 備考データ抽出設定
									contactType = DBOpenHelper.ContactSearch.Type.NOTE.ordinal();
									// Newlines become spaces so a multi-line note is stored as a
									// single line of search text.
									contactData = contactData.replaceAll("\\n", " ");
								}
								else if("vnd.android.cursor.item/organization".equals(mimeType)) {
									contactType = DBOpenHelper.ContactSearch.Type.ORGANIZATION.ordinal();
								}
								else if("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
									contactType = DBOpenHelper.ContactSearch.Type.POSTAL.ordinal();
								}
								else if("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
									// The replace below keeps only digits, +, * and #: "03-1234
									// 5678" becomes "0312345678", and a number with none of these
									// characters is dropped.
									contactType = DBOpenHelper.ContactSearch.Type.PHONE.ordinal();
									/* 数字と+*#以外の文字を除去 */
									contactData = contactData.replaceAll("[^\\d\\+\\*#]", "");
									if(contactData.length() <= 0)
									{
										continue;
									}
								}
								else if("vnd.android.cursor.item/email_v2".equals(mimeType)) {
									contactType = DBOpenHelper.ContactSearch.Type.EMAIL.ordinal();
								}
								else {
									// Any other MIME type is skipped, so a contactType of -1 is
									// never stored.
									continue;
								}
								values.clear();
								values.put("lookup", data.getString(data.getColumnIndexOrThrow("lookup")));
								values.put("data", contactData);
								values.put("type", contactType);
								db.insert("ContactSearch", null, values);
								/* 名前の場合は読み仮名での検索をサポートする */
								if(contactType == DBOpenHelper.ContactSearch.Type.NAME.ordinal()) {
									// A NAME row also gets a PHONETIC row built from sort_key or,
									// failing that, phonetic_name, with all whitespace removed; no
									// row is added when both are empty.
									String phoneticName = data.getString(data.getColumnIndexOrThrow("sort_key"));
									if(TextUtils.isEmpty(phoneticName)) {
										phoneticName = data.getString(data.getColumnIndexOrThrow("phonetic_name"));
									}
									if(!TextUtils.isEmpty(phoneticName))
									{
										phoneticName = DranoRelApp.toHalfChar(phoneticName).replaceAll("\\s", "");
									}
									if(TextUtils.isEmpty(phoneticName))
									{
										continue;
									}
									values.clear();
									values.put("lookup", data.getString(data.getColumnIndexOrThrow("lookup")));
									values.put("data", phoneticName);
									values.put("type", DBOpenHelper.ContactSearch.Type.PHONETIC.ordinal());
									db.insert("ContactSearch", null, values);
								}
							}
							data.close();
							data = null;
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					// syncContacts returns normally here even though the transaction will roll
					// back.
					Log.e(TAG, "syncContacts(): " + Log.getStackTraceString(e));
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (data != null && !data.isClosed()) {
						data.close();
					}
				}
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 連絡先更新処理
	 * @param context Context
	 * @param changedUri UPDATEが発行されたURI
	 * @param options 更新対象
	 */
	public static void updateContact(Context context, Uri changedUri, Bundle options) {
		// Without READ_CONTACTS nothing changes and no transaction is opened.
		if(!PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)){
			return;
		}
		// Refreshes one contact: reads the first row of changedUri, writes its ContactData row,
		// then rebuilds its ContactSearch rows from Data rows with the same lookup key. Unlike
		// syncContacts, exceptions are not caught here; they propagate after the finally blocks
		// close the cursor and end the transaction uncommitted.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				/* 基準となるUri情報取得 */
				Cursor cursor = null;
				String lookupKey = null;
				try {
					cursor = context.getContentResolver().query(changedUri, null, null, null, null);

					if(cursor != null) {
						/* 連絡先DBへ更新 */
						if(cursor.moveToFirst()) {
							ContentValues values = new ContentValues();
							lookupKey = cursor.getString(cursor.getColumnIndexOrThrow("lookup"));
							String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
							/* ソートキーが無い場合は表示名で代用 */
							String phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("sort_key"));
							// The fallback here is sort_key then display_name only; phonetic_name
							// is not consulted, unlike syncContacts.
							if(TextUtils.isEmpty(phoneticName)) {
								phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
							}
							if(TextUtils.isEmpty(phoneticName)) {
								phoneticName = "";
							}
							else {
								phoneticName = DranoRelApp.toHalfChar(phoneticName);
							}
							int keyIndex = getKeyIndex(phoneticName);
							values.put("lookup", lookupKey);
							values.put("display_name", displayName);
							values.put("photo_id", cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID)));
							values.put("has_phone_number", cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
							values.put("starred", cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)));
							values.put("sort_key", phoneticName);
							values.put("key_index", keyIndex);
							// options carries the previous lookup key under "lookupKey", so the
							// row stored under that key is removed before the new insert; with
							// null options the row is only inserted.
							if(options != null) {
								/* 更新時、既存情報は削除 */
								String oldKey = options.getString("lookupKey");
								db.delete("ContactData", "lookup" + "=?", new String[] {oldKey});
							}
							db.insert("ContactData", null, values);
						}
						cursor.close();
						cursor = null;
					}

					// lookupKey stays null when changedUri gave no row, and then the search
					// rebuild is skipped.
					if(!TextUtils.isEmpty(lookupKey)) {
						// Search rows for this lookup key are deleted before being recreated, so
						// repeated updates do not accumulate duplicates.
						db.delete("ContactSearch", "lookup" + "=?", new String[] {lookupKey});

						SQLiteStatement insertSql = db.compileStatement("INSERT INTO " + "ContactSearch" + " (" + "lookup" + "," + "data" + "," + "type" + ") VALUES (?,?,?)");
						/* 連絡先検索用情報取得 */
						String[] selectionArgs = new String[8];
						// Eight arguments: the lookup key followed by the same seven MIME types
						// that syncContacts queries.
						selectionArgs[0] = lookupKey;
						selectionArgs[1] = "vnd.android.cursor.item/name";
						selectionArgs[2] = "vnd.android.cursor.item/nickname";
						selectionArgs[3] = "vnd.android.cursor.item/note";                // 備考データ抽出設定
						selectionArgs[4] = "vnd.android.cursor.item/organization";
						selectionArgs[5] = "vnd.android.cursor.item/postal-address_v2";
						selectionArgs[6] = "vnd.android.cursor.item/phone_v2";
						selectionArgs[7] = "vnd.android.cursor.item/email_v2";
						cursor = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								"lookup" + "=? AND " + "mimetype" + " IN (?,?,?,?,?,?,?) AND " + "data1" + " IS NOT NULL",
								selectionArgs,
								null);
						if(cursor != null) {
							if(cursor.moveToFirst()) {
								// In this do-while, continue jumps to the moveToNext test, so a
								// skipped row does not end the loop.
								do {
									/* 検索用データ登録 */
									String contactData = DranoRelApp.toHalfChar(cursor.getString(cursor.getColumnIndexOrThrow("data1")));
									if(TextUtils.isEmpty(contactData))
									{
										continue;
									}
									int contactType = -1;

									String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
									if("vnd.android.cursor.item/name".equals(mimeType)) {
										contactType = DBOpenHelper.ContactSearch.Type.NAME.ordinal();
									}
									else if("vnd.android.cursor.item/nickname".equals(mimeType)) {
										contactType = DBOpenHelper.ContactSearch.Type.NICKNAME.ordinal();
									}
									else if("vnd.android.cursor.item/note".equals(mimeType)) {    // 備考データ抽出設定
										contactType = DBOpenHelper.ContactSearch.Type.NOTE.ordinal();
										contactData = contactData.replaceAll("\\n", " ");
									}
									else if("vnd.android.cursor.item/organization".equals(mimeType)) {
										contactType = DBOpenHelper.ContactSearch.Type.ORGANIZATION.ordinal();
									}
									else if("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
										contactType = DBOpenHelper.ContactSearch.Type.POSTAL.ordinal();
									}
									else if("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
										contactType = DBOpenHelper.ContactSearch.Type.PHONE.ordinal();
										/* 数字と+*#以外の文字を除去 */
										contactData = contactData.replaceAll("[^\\d\\+\\*#]", "");
										if(contactData.length() <= 0)
										{
											continue;
										}
									}
									else if("vnd.android.cursor.item/email_v2".equals(mimeType)) {
										contactType = DBOpenHelper.ContactSearch.Type.EMAIL.ordinal();
									}
									else {
										continue;
									}
									// The compiled statement is rebound for each row; the type
									// mapping and normalization match syncContacts, including
									// digits-only phone numbers and single-line notes.
									insertSql.bindString(1, lookupKey);
									insertSql.bindString(2, contactData);
									insertSql.bindLong(3, contactType);
									insertSql.executeInsert();
									/* 名前の場合は読み仮名での検索をサポートする */
									if(contactType == DBOpenHelper.ContactSearch.Type.NAME.ordinal()) {
										String phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("sort_key"));
										if(TextUtils.isEmpty(phoneticName)) {
											phoneticName = cursor.getString(cursor.getColumnIndexOrThrow("phonetic_name"));
										}
										if(!TextUtils.isEmpty(phoneticName))
										{
											phoneticName = DranoRelApp.toHalfChar(phoneticName).replaceAll("\\s", "");
										}
										if(TextUtils.isEmpty(phoneticName))
										{
											continue;
										}
										insertSql.bindString(1, lookupKey);
										insertSql.bindString(2, phoneticName);
										insertSql.bindLong(3, DBOpenHelper.ContactSearch.Type.PHONETIC.ordinal());
										insertSql.executeInsert();
									}
								} while(cursor.moveToNext());
							}
							cursor.close();
							cursor = null;
						}
						insertSql.close();
					}
					db.setTransactionSuccessful();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 連絡先一覧参照処理
	 * @param where WHERE句
	 * @param whereArgs WHEREパラメータ
	 * @param orderBy ソート条件
	 * @return クエリ結果
	 */
	public static Cursor getContactListCursor(String where, String[] whereArgs, String orderBy) {
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
			// The caller owns the cursor; with a null orderBy the row order is left to SQLite.
			Cursor cursor = db.query("ContactData", null, where, whereArgs, null, null, orderBy);
			return cursor;
		}
	}

	/**
	 * 連絡先一覧参照処理
	 * @param where WHERE句
	 * @param whereArgs WHEREパラメータ
	 * @param orderBy ソート条件
	 * @return クエリ結果
	 */
	public static List<SimpleContactData> getContactList(String where, String[] whereArgs, String orderBy) {
		List<SimpleContactData> contactList = new ArrayList<SimpleContactData>();
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
			Cursor cursor = null;
			// The read runs inside a transaction on the readable database; each row becomes a
			// SimpleContactData, and the cursor is closed before the transaction ends. An empty
			// result gives an empty list.
			db.beginTransaction();
			try {
				cursor = db.query("ContactData", null, where, whereArgs, null, null, orderBy);
				if(null != cursor) {
					while(cursor.moveToNext()) {
						contactList.add(new SimpleContactData(cursor));
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
				db.endTransaction();
			}
		}
		return contactList;
	}

	/**
	 * 連絡先削除処理
	 * @param lookupKey 連絡先のルックアップキー
	 * @return 処理結果
	 */
	public static int deleteContact(String lookupKey) {
		// Returns the number of ContactData rows removed, e.g. 0 for an unknown key; the matching
		// ContactSearch rows are deleted in the same transaction but are not counted.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			int result = 0;
			db.beginTransaction();
			try {
				result = db.delete("ContactData", "lookup" + "=?", new String[] {lookupKey});
				db.delete("ContactSearch", "lookup" + "=?", new String[] {lookupKey});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return result;
		}
	}

    /**
     * 連絡先一覧参照処理(連絡先検索データテーブル対応)
     * @param where WHERE句
     * @param whereArgs WHEREパラメータ
     * @return クエリ結果
     */
    public static Cursor getContactListUsingSearchTbl(String where, String[] whereArgs) {
		// Joins on the shared lookup column and groups by it, so a contact matching several search
		// rows appears once. No tbl column is produced, so isSharedContact returns false for this
		// cursor. An empty where drops whereArgs because the SQL then has no placeholders.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
	    	StringBuilder query = new StringBuilder();
	    	query.append("SELECT ").append("ContactData").append(".* ");
	    	query.append("FROM ").append("ContactData");
	    	query.append(" INNER JOIN ").append("ContactSearch");
	    	query.append(" USING (").append("lookup").append(")");
	    	if(false == TextUtils.isEmpty(where))
	    	{
	    		query.append(" WHERE " + where);
	    	}else {
	    		whereArgs = null;
	    	}
	    	query.append(" GROUP BY ").append("lookup");
	    	query.append(" ORDER BY ").append("key_index").append(",").append("sort_key").append(",").append("display_name");
	    	Cursor cursor = db.rawQuery(query.toString(), whereArgs);
	    	return cursor;
		}
	}

	/**
	 * 通話履歴参照処理(電話番号検索用)
	 * @param type 0:全件
	 * @param number 検索対象電話番号
	 * @return クエリ結果
	 */
	public static Cursor getCallLogsForNumber(int type, String number) {
		// Each call first rebuilds CallLogWithRawNum from CallLogs, then compares rawNumber with
		// the argument passed through Utility.getRawNumber, the same conversion saveCallLog
		// stored, so both sides share one normalization. A type of 0 adds no type filter; results
		// come newest first.
		String tbl = "CallLogWithRawNum";
		loadCallLogTbl(tbl);

		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		where.append("rawNumber").append("=?");
		args.add(Utility.getRawNumber(number));
		if(type != 0) {
			where.append(" AND ").append("type").append("=?");
			args.add(String.valueOf(type));
		}
		String whereText = where.toString();
		String[] whereArgs = args.toArray(new String[0]);
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();
			Cursor cursor = db.query(tbl, null, whereText, whereArgs, null, null, "date desc");
			return cursor;
		}
	}

	/**
	 * 通話履歴情報の更新処理
	 */
	private static void loadCallLogTbl(String tbl) {
		// Creates the table if needed, empties it and copies every CallLogs row in date-descending
		// order, all in one transaction. If the CallLogs query throws, the error is logged, the
		// cursor stays null, and the emptied table is committed.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			try {
				StringBuilder query = new StringBuilder();
				query.append("CREATE TABLE IF NOT EXISTS ").append(tbl).append("(");
				query.append("_id").append(" integer primary key,");
				query.append("date").append(" integer NOT NULL,");
				query.append("number").append(" text,");
				query.append("rawNumber").append(" text,");
				query.append("isIpCall").append(" integer default 0,");
				query.append("type").append(" integer NOT NULL,");
				query.append("duration").append(" integer,");
				query.append("numbertype").append(" integer,");
				query.append("numberlabel").append(" text,");
				query.append("name").append(" text");
				query.append(")");
				db.execSQL(query.toString());
				db.delete(tbl, null, null);

				try {
					cursor = db.query("CallLogs",
							null,
							null,
							null,
							null,
							null,
							"date DESC");
				} catch (Exception e) {
					Log.e(TAG, "get IP Log: " + e);
				}

				if(null != cursor && cursor.getCount() != 0) {
					if(cursor != null) {
						if(cursor.moveToFirst()) {
							do {
								// Every copied row is marked isIpCall = 1 because true is passed
								// here.
								saveCallLog(db, tbl, cursor, true);
							} while(cursor.moveToNext());
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * 通話履歴更新
	 */
	private static void saveCallLog(SQLiteDatabase db, String tbl, Cursor log, boolean isIPCall) {
		// The source _id is kept as the primary key, so copied rows share ids with CallLogs;
		// loadCallLogTbl empties the table first, so ids from an earlier rebuild cannot collide.
		String number = log.getString(log.getColumnIndexOrThrow("number"));
		String name = log.getString(log.getColumnIndexOrThrow("name"));
		ContentValues values = new ContentValues();
		values.put("_id", log.getLong(log.getColumnIndexOrThrow("_id")));
		values.put("date", log.getLong(log.getColumnIndexOrThrow("date")));
		values.put("number", number);
		values.put("rawNumber", Utility.getRawNumber(number));
		values.put("isIpCall", isIPCall ? 1 : 0);
		values.put("type", log.getInt(log.getColumnIndexOrThrow("type")));
		values.put("duration", log.getLong(log.getColumnIndexOrThrow("duration")));
		values.put("name", name);
		values.put("numbertype", log.getInt(log.getColumnIndexOrThrow("numbertype")));
		values.put("numberlabel", log.getString(log.getColumnIndexOrThrow("numberlabel")));
		db.insert(tbl, "", values);
	}

	/**
	 * 通話履歴削除処理(連絡先詳細電話帳対応)
	 * @param where WHERE句
	 * @param whereArgs WHEREパラメータ
	 * @return 削除件数
	 */
	public static int deleteCallLogs(String where, String[] whereArgs) {
		// A null where deletes every CallLogs row, and the count returned is the one from
		// SQLiteDatabase.delete. CallLogWithRawNum is not touched here; it is refreshed on the
		// next getCallLogsForNumber call.
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
			db.beginTransaction();
			int result = 0;
			try {
				result = db.delete("CallLogs", where, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return result;
		}
	}

	/**
	 * 未確認通話の件数
	 * @return 未確認通話の件数
	 */
	public static int getMissedCallCnt() {
		// Counts CallLogs rows whose type is 3 and whose new flag is 1, fetching only _id and
		// taking getCount; returns 0 when the query gives no cursor.
		String[] columns = new String[1];
		columns[0] = "_id";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(3);
		int cnt = 0;
		synchronized(MotProvider.dbHelper) {
			SQLiteDatabase db = MotProvider.dbHelper.getReadableDatabase();

			Cursor cursor = db.query(
					"CallLogs",
					columns,
					"type" + "=? AND " + "new" + "=1",
					selectionArgs,
					null,
					null,
					null);
			if(null != cursor)
			{
				cnt = cursor.getCount();

				cursor.close();
				cursor = null;
			}
		}
		return cnt;
	}
}
