/*
 * Keeps contacts, their data rows and groups in memory lists that tests fill through addContact,
 * addData and addGroup. Queries are answered with MatrixCursors built from those rows. A data row
 * copies its contact's joined columns when it is added, so the contact must be added first.
 * Inserts, updates and deletes are recorded in public lists for inspection; update and delete
 * change only group rows, and inserts add no rows at all.
 */
package jp.alrinor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's contacts for tests (Robolectric has no contacts provider): a contact row per
 * contact and its data rows, answered for a contact's lookup URI and for the data table filtered
 * by contact_id.
 */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Positions matter: addContact fills rows in this order, with STARRED at index 4, a null
     * ringtone at 5, photo id 0 at 6, has-phone-number 1 at 7, and the sort key again at 8 as
     * phonetic_name.
     */
    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.STARRED, ContactsContract.Contacts.CUSTOM_RINGTONE,
            ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.HAS_PHONE_NUMBER, "phonetic_name"};
    /**
     * Layout relied on by addData and query: 0 _id, 1 contact_id, 2 raw_contact_id, 3 mimetype, 4
     * and 5 the primary flags, 6 to 20 data1 to data15, 21 to 27 the joined contact and account
     * columns, and 28 to 30 photo id, ringtone and thumbnail, which addData leaves null. That
     * makes 31 columns.
     */
    private static final String[] DATA_COLUMNS;
    static {
        List<String> c = new ArrayList<>();
        c.add(ContactsContract.Data._ID);
        c.add(ContactsContract.Data.CONTACT_ID);
        c.add(ContactsContract.Data.RAW_CONTACT_ID);
        c.add(ContactsContract.Data.MIMETYPE);
        c.add(ContactsContract.Data.IS_PRIMARY);
        c.add(ContactsContract.Data.IS_SUPER_PRIMARY);
        for (int i = 1; i <= 15; i++) c.add("data" + i);
        // columns the data view joins from the contact
        c.add(ContactsContract.Data.LOOKUP_KEY);
        c.add(ContactsContract.Data.DISPLAY_NAME);
        c.add("sort_key");
        c.add("phonetic_name");
        c.add(ContactsContract.Data.STARRED);
        c.add(ContactsContract.RawContacts.ACCOUNT_TYPE);
        c.add(ContactsContract.RawContacts.ACCOUNT_NAME);
        // the phone filter's columns joined from the contact
        c.add(ContactsContract.Contacts.PHOTO_ID);
        c.add(ContactsContract.Contacts.CUSTOM_RINGTONE);
        c.add(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        DATA_COLUMNS = c.toArray(new String[0]);
    }

    /** What the app wrote: the table (first path segment) and the values of each insert. */
    public final List<android.util.Pair<String, ContentValues>> inserted = new ArrayList<>();
    /**
     * Ids returned by insert start at 100 and count up, so the first insert into a data URI
     * returns that URI with /100 appended.
     */
    private long nextId = 100;
    private final List<Object[]> contacts = new ArrayList<>();
    private final List<Object[]> data = new ArrayList<>();

    private static final String[] GROUP_COLUMNS = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
            ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups.DELETED};
    private final List<Object[]> groups = new ArrayList<>();

    /** Adds a group of the account me@example.com (com.google). */
    public void addGroup(long id, String title) {
        groups.add(new Object[] {id, title, null, "com.google", "me@example.com", 0});
    }

    /** The title of a group, null when it was deleted. */
    public String groupTitle(long id) {
        for (Object[] row : groups) {
            // row[0] holds a boxed Long and the long argument is boxed to Long, so the two compare
            // by value; a group removed by delete is no longer found and gives null.
            if (row[0].equals(id)) return (String) row[1];
        }
        return null;
    }

    /** What the app updated: the table (first path segment) and the values of each update. */
    public final List<android.util.Pair<String, ContentValues>> updated = new ArrayList<>();

    /** Adds a contact; data rows are added with {@link #addData}. */
    public void addContact(long id, String lookup, String displayName, String sortKey, boolean starred) {
        // Adding an id that is already present adds a second row; lookups by lookup key then
        // return both rows.
        contacts.add(new Object[] {id, lookup, displayName, sortKey, starred ? 1 : 0, null, 0, 1, sortKey});
    }

    /** Adds a data row: values are data1, data2, ... in order. */
    public void addData(long contactId, String mimeType, Object... values) {
        Object[] row = new Object[DATA_COLUMNS.length];
        // Data ids run 1, 2, 3 in insertion order, independent of nextId.
        row[0] = (long) (data.size() + 1);
        row[1] = contactId;
        // The raw contact id equals the contact id, one raw contact per contact.
        row[2] = contactId;
        row[3] = mimeType;
        row[4] = 0;
        row[5] = 0;
        // Values fill data1 onward: a phone row given (number, 3, null) sets data1 to the number
        // and data2 to 3.
        System.arraycopy(values, 0, row, 6, values.length);
        // If the contact is not added yet, the joined columns stay null; if its id occurs twice,
        // the last match wins.
        for (Object[] contact : contacts) {
            if (contact[0].equals(contactId)) {
                row[21] = contact[1];
                row[22] = contact[2];
                row[23] = contact[3];
                row[24] = contact[8];
                row[25] = contact[4];
                row[26] = "com.google";
                row[27] = "me@example.com";
            }
        }
        data.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() >= 1 && "data".equals(seg.get(0))) {
            // Projection and sortOrder are ignored: the cursor always has every column, and rows
            // come in insertion order.
            MatrixCursor c = new MatrixCursor(DATA_COLUMNS);
            String sel = selection == null ? "" : selection;
            for (Object[] row : data) {
                boolean match = true;
                if (sel.contains("contact_id")) {
                    // With a contact_id selection, args[0] is the id as text. A mimetype=? clause
                    // then compares args[1], and an " IN (" clause accepts any mimetype found
                    // among all the args. Example: "contact_id=? AND mimetype=?" with args {"5",
                    // phone type} keeps only contact 5's phone rows.
                    match = String.valueOf(row[1]).equals(args[0]) && (!sel.contains("mimetype=?") || args[1].equals(row[3]))
                            && (!sel.contains(" IN (") || java.util.Arrays.asList(args).contains(row[3]));
                } else if (sel.contains(" IN (")) {
                    // Without contact_id, an IN list keeps the rows whose data1 is set and whose
                    // mimetype is among the args.
                    match = row[6] != null && java.util.Arrays.asList(args).contains(row[3]);
                } else if (sel.startsWith("mimetype=?")) {
                    // A leading mimetype=? matches args[0]; a second arg, if present, must equal
                    // data1 as text, so args {phone type, "0355551111"} finds the row for that
                    // number.
                    match = args[0].equals(row[3]) && (args.length < 2 || args[1].equals(String.valueOf(row[6])));
                }
                // Any other selection, including null (read as ""), leaves match true and keeps
                // every data row.
                if (match) c.addRow(row);
            }
            return c;
        }
        // Any first segment starting with "groups" returns all groups, whatever the selection is.
        if (seg.size() >= 1 && seg.get(0).startsWith("groups")) {
            MatrixCursor c = new MatrixCursor(GROUP_COLUMNS);
            for (Object[] row : groups) c.addRow(row);
            return c;
        }
        if (seg.size() >= 1 && "contacts".equals(seg.get(0))) {
            MatrixCursor c = new MatrixCursor(CONTACT_COLUMNS);
            // A lookup URI (contacts/lookup/<key>/<id>) filters by the lookup key only; any other
            // contacts path returns every contact.
            String key = seg.size() >= 3 && "lookup".equals(seg.get(1)) ? seg.get(2) : null;
            for (Object[] row : contacts) {
                if (key == null || key.equals(row[1])) c.addRow(row);
            }
            return c;
        }
        // Any other first segment returns null.
        return null;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes the caller makes to its ContentValues do not
        // alter the record.
        inserted.add(new android.util.Pair<>(uri.getPathSegments().get(0), new ContentValues(values)));
        return android.content.ContentUris.withAppendedId(uri, nextId++);
    }
    /** The URIs the app deleted. */
    public final List<Uri> deleted = new ArrayList<>();

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        deleted.add(uri);
        if ("groups".equals(uri.getPathSegments().get(0))) {
            // args[0] is compared with the id as text. Deletes on other tables are only recorded;
            // every delete reports 1 row.
            groups.removeIf(row -> String.valueOf(row[0]).equals(args[0]));
        }
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        updated.add(new android.util.Pair<>(uri.getPathSegments().get(0), new ContentValues(values)));
        for (Object[] row : groups) {
            // Only the title is written back; values without a TITLE key set it to null.
            if ("groups".equals(uri.getPathSegments().get(0)) && String.valueOf(row[0]).equals(args[0])) {
                row[1] = values.getAsString(ContactsContract.Groups.TITLE);
            }
        }
        return 1;
    }
}
