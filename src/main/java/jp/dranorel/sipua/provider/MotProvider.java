/*
 * Serves a call-log table and a phone-number lookup through Android's content-provider interface.
 * attachInfo builds both content URIs and the URI matcher from the manifest authority, and
 * onCreate opens the shared DBOpenHelper. Every insert, delete, update and query locks on that
 * helper before matching the URI. Inserting a call log first counts the rows and trims old ones
 * through this provider's own query and delete. A phone lookup tries the hotel directory first,
 * then the app contact list checked against the system contacts, then the shared contact list, and
 * returns the first non-empty result.
 */
package jp.dranorel.sipua.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.brariro.utils.HotelDBUtils;
import jp.alrinor.Utility;
import jp.alrinor.provider.CrossProcessCursorWrapper;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;

public class MotProvider extends ContentProvider {
	
	private static final String TAG = "MOTP/MotProvider";
	
	/**
	 * Taken from the manifest in attachInfo; it and the two URIs below stay null until the
	 * provider is attached.
	 */
	private static String AUTHORITY;
	
	public static Uri CONTENT_URI_IPCALL_LOG;
	
	public static Uri CONTENT_URI_PHONE_LOOKUP;
	
	/**
	 * Insert trims once the count reaches 500 + 500 * 0.2 = 600 rows, keeping the 499 newest so
	 * the table holds 500 after the insert.
	 */
	private static final int MAX_LOG_CNT = 500;
	
	/**
	 * Each constant's ordinal is the code registered with URI_MATCHER, and fromOrdinal turns a
	 * match result back into the constant.
	 */
	private enum UriID {
		CALL_LOG,
		PHONE_LOOKUP,
		;
		/**
		 * Callers reject negative match codes, including UriMatcher.NO_MATCH (-1), before calling,
		 * so this throws only for a code with no constant.
		 */
		public static UriID fromOrdinal(int ordinal)
				throws ArrayIndexOutOfBoundsException {
			UriID[] values = UriID.class.getEnumConstants();
			if (ordinal < 0 || ordinal >= values.length) {
                throw new ArrayIndexOutOfBoundsException( "MotProvider.UriID: "
                        + ordinal);
			}
			return values[ordinal];
		}
	}
	
	/**
	 * Built in attachInfo; every CRUD method uses it to choose its branch.
	 */
	private static UriMatcher URI_MATCHER;
	
	/**
	 * Replaced on each onCreate; all four data methods also synchronize on this object, so they
	 * run one at a time.
	 */
	public static DBOpenHelper dbHelper;
	
	public MotProvider() {
	}
	
	/**
	 * @return Returns the phoneDBHelper instance.
	 */
	public static DBOpenHelper getPhoneDBHelper() {
		return dbHelper;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DBOpenHelper(getContext());
		return true;
	}
	
	/**
	 * Android calls attachInfo before onCreate, so the URIs and matcher exist before any request
	 * arrives.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		super.attachInfo(context, info);
		AUTHORITY = info.authority;
		CONTENT_URI_IPCALL_LOG = Uri.parse("content://" + AUTHORITY + "/calllogs");
		CONTENT_URI_PHONE_LOOKUP = Uri.parse("content://" + AUTHORITY + "/phone_lookup");
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // substring(1) drops the leading slash, turning "/calllogs" into "calllogs", the form
        // addURI is given here.
        String path = CONTENT_URI_IPCALL_LOG.getPath().substring(1);
        URI_MATCHER.addURI(AUTHORITY, path, UriID.CALL_LOG.ordinal());
       	path = CONTENT_URI_PHONE_LOOKUP.getPath().substring(1) + "/*";
       	URI_MATCHER.addURI(AUTHORITY, path, UriID.PHONE_LOOKUP.ordinal());
	}

	/**
	 * Returns the bare strings "calllog" and "contact" rather than MIME-style types.
	 */
	@Override
	public String getType(Uri uri) {
		
        int num = URI_MATCHER.match(uri);
        if (num < 0) {
            Log.e(TAG, "getType() Unknown URL *** " + uri);
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        UriID uri_id = UriID.fromOrdinal(num);
        switch (uri_id) {
        case CALL_LOG:
        	return "calllog";
        case PHONE_LOOKUP:
        	return "contact";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The caller's values are copied before use, and null becomes an empty set.
		ContentValues _cv;
		if (values != null) {
			_cv = new ContentValues(values);
		}
		else {
			_cv = new ContentValues();
		}
		
		// query and delete are called from inside this block; Java monitors are reentrant, so the
		// nested calls take the same lock without blocking.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int num = URI_MATCHER.match(uri);
			if (num < 0) {
				Log.e(TAG, "insert() Unknown URL *** " + uri);
				throw new SQLException("Failed to insert row into " + uri);
			}
			else {
				UriID uri_id = UriID.fromOrdinal(num);
				switch (uri_id) {
				case CALL_LOG:
					
					// 履歴が上限数を上回っていたら、日付で古い履歴を削除。
					
					String[] project = {"count(_id)"};
					// The "count(_id)" projection makes query return one row holding the total
					// number of call-log rows.
					Cursor c = this.query(CONTENT_URI_IPCALL_LOG, project, null, null, null);
					int cnt = 0;
					if (c != null) {
						try {
							if (c.moveToNext()) {
								cnt = c.getInt(0);
							}
						} finally {
							c.close();
						}
					}
					if (cnt >= MAX_LOG_CNT + MAX_LOG_CNT * 0.2) {
						// Rows are sorted newest first; LIMIT -1 places no limit, and OFFSET 499
						// skips the 499 newest rows, so every older row is deleted. With 600 rows,
						// 101 are removed and 499 remain.
						String where = "_id IN (SELECT _id FROM CallLogs ORDER BY date desc LIMIT -1 OFFSET " + (MAX_LOG_CNT - 1) + ")";
						this.delete(CONTENT_URI_IPCALL_LOG, where, null);
					}
					
					long rowID = db.insert("CallLogs", null, _cv);
					// On failure db.insert returns -1, the switch breaks, and the SQLException
					// after the switch is thrown.
					if (rowID > 0) {
						Uri uri_new = ContentUris.withAppendedId(uri, rowID);
		                getContext().getContentResolver().notifyChange(uri_new, null);
		                return uri_new;
					}
					break;
				default:
					// Only call logs can be inserted; a phone-lookup URI fails here with
					// IllegalArgumentException, not SQLException.
					throw new IllegalArgumentException("INSERT) Unknown URL *** " + uri);
				}
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int num = URI_MATCHER.match(uri);
			if (num < 0) {
				Log.e(TAG, "delete() Unknown URL *** " + uri);
				throw new IllegalArgumentException("DELETE) Unknown URL *** " + uri);
			}
			UriID uri_id = UriID.fromOrdinal(num);
			switch (uri_id) {
			case CALL_LOG:
				// The selection is passed to SQLite unchanged, and a null selection deletes every
				// call-log row.
				int ret = db.delete("CallLogs",
										selection, selectionArgs);
				// Observers are notified only when at least one row was removed.
				if (ret > 0) {
	                getContext().getContentResolver().notifyChange(uri, null);
				}
				return ret;
			default:
				throw new IllegalArgumentException("DELETE) Unknown URL *** " + uri);
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int num = URI_MATCHER.match(uri);
			if (num < 0) {
				Log.e(TAG, "update() Unknown URL *** " + uri);
				throw new IllegalArgumentException("UPDATE) Unknown URL *** " + uri);
			}
			UriID uri_id = UriID.fromOrdinal(num);
			switch (uri_id) {
			case CALL_LOG:
				int ret = db.update("CallLogs",
										values, selection, selectionArgs);
				// As with delete, observers are notified only when a row actually changed.
				if (ret > 0) {
	                getContext().getContentResolver().notifyChange(uri, null);
				}
				return ret;
			default:
				throw new IllegalArgumentException("UPDATE) Unknown URL *** " + uri);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			int num = URI_MATCHER.match(uri);
			if (num < 0) {
				Log.e(TAG, "query(): Unknown URL *** " + uri);
				throw new IllegalArgumentException("QUERY) Unknown URL *** " + uri);
			}
			UriID uri_id = UriID.fromOrdinal(num);
			Cursor c;
			String order;
			switch (uri_id) {
			case CALL_LOG:
				// Without a sort order, the newest calls come first.
				order = TextUtils.isEmpty(sortOrder)
						? "date desc" : sortOrder;
				c = db.query("CallLogs",
						projection,
						selection, selectionArgs,
						null, null,
						order);
				// Ties the cursor to this URI, so notifyChange from insert, delete or update
				// reaches its observers.
				if (c != null)
					c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			case PHONE_LOOKUP:
				
				String number = uri.getLastPathSegment();
				if (!TextUtils.isEmpty(number)) {
					// The decoded segment is converted with DranoRelApp.toHalfChar before
					// cleaning; "03-1234-5678" ends as "0312345678".
					number = DranoRelApp.toHalfChar(Uri.decode(number));
					if (number != null) {
						// 数字・＃・＊と＋以外を削除しておく
						number = number.replaceAll("[^\\d\\+\\*#]", "");
					}
				}
				
				// A segment that keeps no digits, '+', '*' or '#' after cleaning, such as "abc",
				// gives a null result.
				if (TextUtils.isEmpty(number)) return null;
				
				// まずホテル電話帳を検索
				switch (PackageUtils.getPackageType()) {
				case BRARIRO:
				case OEM_FAVHOTEL:
				case BRARIRO_LITE:
					// Only the three hotel package types reach this branch; a non-empty hotel
					// cursor is returned as is, with its own columns.
					Cursor cursor = HotelDBUtils.getHotelContactDataCursor(number);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							// ホテル電話帳に存在する場合は、ホテル情報を返却
							return cursor;
						} else {
							// カーソルあります。
							// ここで閉じる必要あり。
							cursor.close();
						}
					}
					break;
				default:
					break;
				}
				
				// 見つからなかった場合は、通常の電話帳を検索
				c = MotDBUtils.getContactListUsingSearchTbl("data=? AND type=?",
								new String[] { number, String.valueOf(DBOpenHelper.ContactSearch.Type.PHONE.ordinal())});
				
	            if (c != null) {
	                if (c.getCount() > 0) {
	                	
	                	Cursor pc = null;
	                	// Without READ_CONTACTS, pc stays null, so a hit in the app list is
	                	// discarded and c is closed below.
	                	if (PermissionUtils.isGranted("android.permission.READ_CONTACTS")) {
		                	// 電話帳との番号突き合わせ。
		                	Uri filterUri = Uri.withAppendedPath(
		                			ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, number);
		                	pc = getContext().getContentResolver().query(filterUri,
		        					null,
		        					null, null, null);
	                	}
	        	
	                    if (pc != null) {
	                        if (pc.getCount() > 0) {
		                        boolean match = false;
		                        // For each system-contact row whose raw number equals the cleaned
		                        // number, every row of c is scanned for the same lookup key, and c
		                        // is rewound before the next system row.
		                        c.moveToFirst();
		                        
		                        // 該当連絡先とそのNumber Raw文字列でマッチング
		                        while(pc.moveToNext()) {
		                        	String raw = Utility.getRawNumber(pc.getString(pc.getColumnIndexOrThrow(Phone.NUMBER)));
		                        	if (number.equals(raw)) {
		                        		String lookup = pc.getString(pc.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
		                        		if (lookup != null) {
		                        			do {
			                        			String lk = c.getString(c.getColumnIndexOrThrow("lookup"));
			                        			if (lookup.equals(lk)) {
			                        				match = true;
			                        				break;
			                        			}
			                        		} while (c.moveToNext());
		                        			// Breaking here leaves both pc and c on the matching
		                        			// rows, which the code below reads.
		                        			if (match) break;
		                        			c.moveToFirst();
		                        		}
		                        	}
		                        }

	                            if (match) {
	                            	
	                            	// Builds one row that joins name, star and id data from the
	                            	// app list with number, type, label, photo and ringtone data
	                            	// from the system contact row.
	                            	List<String> cols = new ArrayList<String>();
			                        List<Object> values = new ArrayList<Object>();
			                        
			                        // プロジェクションを設定
			                        cols.add(Contacts._ID);
			                        cols.add(Contacts.LOOKUP_KEY);
			                        cols.add(Contacts.DISPLAY_NAME);
			                        cols.add(Contacts.STARRED);
			                        cols.add(ContactsContract.PhoneLookup.NUMBER);
			                        cols.add(ContactsContract.PhoneLookup.TYPE);
			                        cols.add(ContactsContract.PhoneLookup.LABEL);
			                        cols.add(Phone.PHOTO_ID);
			                        cols.add(Contacts.CUSTOM_RINGTONE);
			                        // 取得した値の設定
			    					values.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			    					values.add(c.getString(c.getColumnIndexOrThrow("lookup")));
			    					values.add(c.getString(c.getColumnIndexOrThrow("display_name")));
			    					values.add(c.getInt(c.getColumnIndexOrThrow("starred")));
			    					// 番号の追加
			    					values.add(pc.getString(pc.getColumnIndexOrThrow(Phone.NUMBER)));
			    					values.add(pc.getInt(pc.getColumnIndexOrThrow(Phone.TYPE)));
			    					values.add(pc.getString(pc.getColumnIndexOrThrow(Phone.LABEL)));
			    					values.add(pc.getLong(pc.getColumnIndexOrThrow(Phone.PHOTO_ID)));
			    					values.add(pc.getString(pc.getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE)));
			    					// The thumbnail column is added only from Honeycomb on, so the
			    					// row has 10 columns there and 9 before.
			    					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    						cols.add(Contacts.PHOTO_THUMBNAIL_URI);
			    						values.add(pc.getString(pc.getColumnIndexOrThrow(Contacts.PHOTO_THUMBNAIL_URI)));
			    					}
			    						
									MatrixCursor mc = new MatrixCursor(cols.toArray(new String[0]));
									mc.addRow(values.toArray(new Object[0]));
									
									// SQLiteのカーソルを閉じておく
									c.close();
									pc.close();
									
									// Both source cursors are already closed, so the returned
									// cursor holds only the copied values.
									return new CrossProcessCursorWrapper(mc);
		                        }
	                        }
	                        // Reached when the filter returned no rows or no lookup key matched.
	                        pc.close();
	                    }
	                    
	                }
	                // The app-list cursor is closed on every path that does not return it.
	                c.close();
	            }
				
	            // それでも見つからなかった場合は、共通電話帳を検索
				switch (PackageUtils.getPackageType()) {
				case BRARIRO:
				case OEM_FAVHOTEL:
				case BRARIRO_LITE:
					break;
				default:
					c = MotDBUtils.getSharedContactListUsingSearchTbl("data=? AND type=?",
							new String[] { number, String.valueOf(DBOpenHelper.SharedContactSearch.Type.PHONE.ordinal()) });
					if (c != null) {
						if (c.getCount() > 0) return c;
						c.close();
					}
					break;
				}
				
				// Null means that none of the searches found the number.
				return null;
				
			default:
				throw new IllegalArgumentException("QUERY) Unknown URL *** " + uri);
			}
		}
    }

}
