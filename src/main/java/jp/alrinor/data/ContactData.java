/*
 * Loads one contact from the Android contacts provider into memory and writes it out as vCard 2.1
 * text, a generic CSV row or an Outlook-style CSV row. The first constructor reads the contact row
 * through its lookup URI, then reads every Data row of that contact, and addData sorts each row by
 * MIME type into typed lists of LabeledText subclasses. Those subclasses turn custom labels back
 * into built-in types by matching them against the static label caches that getTypeLabelList
 * fills, so the caches for a kind must be filled before its entries are built for that matching to
 * happen. createCSVHeader and createCSV must be given the same fieldCount array so that the padded
 * repeating columns of every row line up with the header.
 */
package jp.alrinor.data;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.alrinor.PhoneUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;

/**
 * Holds one contact's fields and the typed entry lists that the export methods read; an instance
 * is either filled from the provider or created empty for a given account.
 */
public class ContactData {
    private long contactId;
    private String accountType = null;
    private String accountName = null;
    private String lookupKey = null;
    private String displayName = null;
    private String phoneticName = null;
    /**
     * Raw image bytes from the Photo row's data15 column; getPhoto decodes them again on every
     * call rather than keeping a Bitmap.
     */
    private byte[] photoBlob = null;
    /**
     * Only the last StructuredName row that addData sees is kept, because each one replaces this
     * field.
     */
    private StructuredName structName = null;
    private List<Phone> phoneList = new ArrayList<Phone>();
    private List<Email> emailList = new ArrayList<Email>();
    private List<Nickname> nicknameList = new ArrayList<Nickname>();
    private List<Relation> relationList = new ArrayList<Relation>();
    private List<StructuredPostal> postalList = new ArrayList<StructuredPostal>();
    private List<Website> websiteList = new ArrayList<Website>();
    private List<Organization> organizationList = new ArrayList<Organization>();
    private List<Im> imList = new ArrayList<Im>();
    private List<Event> eventList = new ArrayList<Event>();
    /**
     * The last birthday row read; the same Event object also stays in eventList, so the exporters
     * treat it as both.
     */
    private Event birthday = null;
    private String note = null;
    private Set<Long> groupIDs = new HashSet<>();
    private boolean isFavorite;
    /**
     * Set either from the contact's custom ringtone column or, when that is null or missing, from
     * PhoneUtils.getDefaultRingtone.
     */
    private Uri ringtone;
    private long photoId;

    /**
     * The ordinals are part of the contract of fromOrdinal, so adding or reordering constants
     * changes the number that maps to each value.
     */
    public static enum Type {
        PHONE, SMS, EMAIL,
        POSTAL, WEBSITE, ORGANIZATION,
        NICKNAME, NOTE, IM, IM_PROTOCOL,
        GROUP,
        RINGTONE, EVENT, RELATION;

        /**
         * Maps a stored ordinal back to a constant by indexing getEnumConstants; with 14
         * constants, 0 gives PHONE, 13 gives RELATION, and 14 or -1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Type fromOrdinal(int id) throws ArrayIndexOutOfBoundsException {
            Type[] enums = Type.class.getEnumConstants();
            if (id < 0 || id >= enums.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return enums[id];
        }
    }

    /**
     * Process-wide label caches, one slot per provider type value, filled lazily by
     * getTypeLabelList; until then every slot is null, and initType cannot match any custom label
     * against them.
     */
    private static final String[] PHONE_TYPE_NAME = new String[20];
    private static final String[] EMAIL_TYPE_NAME = new String[5];
    private static final String[] POSTAL_TYPE_NAME = new String[4];
    private static final String[] WEBSITE_TYPE_NAME = new String[8];
    private static final String[] ORGANIZATION_TYPE_NAME = new String[3];
    private static final String[] NICKNAME_TYPE_NAME = new String[6];
    private static final String[] EVENT_TYPE_NAME = new String[4];
    private static final String[] IM_TYPE_NAME = new String[4];
    private static final String[] IM_PROTOCOL_TYPE_NAME = new String[10];
    private static final String[] RELATION_TYPE_NAME = new String[15];

    /**
     * Returns the shared cache for a kind, filling it on first use so that slot i holds the
     * localized label for type value i; for example PHONE_TYPE_NAME[2] becomes the label for Phone
     * type 2. The array itself is returned, so a caller that writes into it changes the labels
     * seen by every later caller and by initType. SMS, NOTE, GROUP and RINGTONE have no list and
     * return null.
     */
    public static String[] getTypeLabelList(Context context, Type type) {
        String[] typeName;
        switch (type) {
            case PHONE:
                typeName = PHONE_TYPE_NAME;
                // Slot 0 serves as the filled marker because the loop below always fills every
                // slot in one pass.
                if (PHONE_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        PHONE_TYPE_NAME[i] = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(i));
                    }
                }
                break;

            case EMAIL:
                typeName = EMAIL_TYPE_NAME;
                if (EMAIL_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        EMAIL_TYPE_NAME[i] = context.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(i));
                    }
                }
                break;

            case POSTAL:
                typeName = POSTAL_TYPE_NAME;
                if (POSTAL_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        POSTAL_TYPE_NAME[i] = context.getString(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(i));
                    }
                }
                break;

            case WEBSITE:
                typeName = WEBSITE_TYPE_NAME;
                if (WEBSITE_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        // Website, Nickname and Relation labels come from the app's own string
                        // arrays rather than platform resources, indexed by the same type value.
                        WEBSITE_TYPE_NAME[i] = Website.getTypeLabelResource(context, i);
                    }
                }
                break;

            case ORGANIZATION:
                typeName = ORGANIZATION_TYPE_NAME;
                if (ORGANIZATION_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        ORGANIZATION_TYPE_NAME[i] = context.getString(ContactsContract.CommonDataKinds.Organization.getTypeLabelResource(i));
                    }
                }
                break;

            case NICKNAME:
                typeName = NICKNAME_TYPE_NAME;
                if (NICKNAME_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        NICKNAME_TYPE_NAME[i] = Nickname.getTypeLabelResource(context, i);
                    }
                }
                break;

            case EVENT:
                typeName = EVENT_TYPE_NAME;
                if (EVENT_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        // Event goes through Event.getTypeLabelResource so that type 0 gets a
                        // custom-label resource instead of an Event type resource.
                        EVENT_TYPE_NAME[i] = context.getString(Event.getTypeLabelResource(i));
                    }
                }
                break;

            case IM:
                typeName = IM_TYPE_NAME;
                if (IM_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        IM_TYPE_NAME[i] = context.getString(ContactsContract.CommonDataKinds.Im.getTypeLabelResource(i));
                    }
                }
                break;

            case IM_PROTOCOL:
                typeName = IM_PROTOCOL_TYPE_NAME;
                if (IM_PROTOCOL_TYPE_NAME[0] == null) {
                    // Index 0 holds the custom protocol (-1)
                    for (int i = 0; i < typeName.length; i++) {
                        // With the offset, slot 1 holds protocol 0 and slot 9 holds protocol 8, so
                        // a protocol value p is found at index p + 1.
                        IM_PROTOCOL_TYPE_NAME[i] = context.getString(ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(i - 1));
                    }
                }
                break;

            case RELATION:
                typeName = RELATION_TYPE_NAME;
                if (RELATION_TYPE_NAME[0] == null) {
                    for (int i = 0; i < typeName.length; i++) {
                        RELATION_TYPE_NAME[i] = Relation.getTypeLabelResource(context, i);
                    }
                }
                break;

            default:
                return null;
        }

        return typeName;
    }

    /**
     * Each count equals the length of the label cache of the same kind declared above.
     */
    private static final int PHONE_TYPE_CNT = 20;
    private static final int EMAIL_TYPE_CNT = 5;
    private static final int POSTAL_TYPE_CNT = 4;
    private static final int WEBSITE_TYPE_CNT = 8;
    private static final int ORGANIZATION_TYPE_CNT = 3;
    private static final int NICKNAME_TYPE_CNT = 6;
    private static final int EVENT_TYPE_CNT = 4;
    private static final int IM_TYPE_CNT = 4;
    private static final int IM_PROTOCOL_TYPE_CNT = 10;
    private static final int RELATION_TYPE_CNT = 15;

    /**
     * Loads a contact for reading; without READ_CONTACTS it returns at once, leaving every list
     * empty and the names, photo and ringtone null.
     */
    public ContactData(Context context, long id, String lookupKey) {
        Cursor cursor;

        if (!PermissionUtils.isGranted(android.Manifest.permission.READ_CONTACTS)) {
            return;
        }

        // The lookup URI lets the provider find the contact by lookup key even when the numeric id
        // has changed, so only the first row of this query is read.
        Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
        cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The Data query below uses this resolved _ID, not the id argument, so it targets
            // whatever contact the lookup key resolved to.
            long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            this.lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
            displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            // The phonetic name comes from the sort key, passed through DranoRelApp.toHalfChar.
            // getPhoneticName only derives one when this is null.
            phoneticName = DranoRelApp.toHalfChar(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.SORT_KEY_PRIMARY)));
            // getColumnIndex returns -1 when the provider does not supply the column, so each
            // optional column is read only after a non-negative index check.
            int starredFlag = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);
            if (starredFlag >= 0) {
                isFavorite = cursor.getInt(starredFlag) == 1;
            }
            int ringerId = cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE);
            if (ringerId >= 0) {
                String ringerUriString = cursor.getString(ringerId);
                if (ringerUriString != null) {
                    ringtone = Uri.parse(ringerUriString);
                } else {
                    ringtone = PhoneUtils.getDefaultRingtone();
                }
            } else {
                ringtone = PhoneUtils.getDefaultRingtone();
            }
            int photoIdIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
            if (photoIdIndex >= 0) {
                photoId = cursor.getLong(photoIdIndex);
            }
            // Closed here because the same variable is reused for the Data query below.
            cursor.close();

            String[] selectionArgs = new String[] {String.valueOf(contactId)};
            // Rows come back ordered by DATA2, which for the common kinds is the type column; that
            // order decides which entry counts as the first of a type when the exporters keep only
            // one per type.
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID +  "=?", selectionArgs, ContactsContract.Data.DATA2);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        addData(cursor);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Starts an empty contact bound to an account, with empty lists and the default ringtone, for
     * building a new entry rather than reading one.
     */
    public ContactData(AccountData accountData) {
        this.accountType = accountData.getType();
        this.accountName = accountData.getName();
        this.ringtone = PhoneUtils.getDefaultRingtone();
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, so callers get null both for no photo
     * and for an unreadable one.
     */
    public Bitmap getPhoto() {
        if(photoBlob != null) {
            return BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
        }
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Uses the structured name's phonetic form only when no sort key was loaded, and stores the
     * result so later calls return it directly.
     */
    public String getPhoneticName() {
        if (phoneticName == null && structName != null) {
            phoneticName = structName.getPhoneticName();
        }
        return phoneticName;
    }

    public StructuredName getStructuredName() {
        return structName;
    }

    /**
     * The getters for the lists return the live lists, so adding or removing entries through them
     * changes what the export methods write.
     */
    public List<Nickname> getNicknameList() {
        return nicknameList;
    }

    public List<Relation> getRelationList() {
        return relationList;
    }

    public String getNote() {
        return note;
    }

    public List<Phone> getPhoneList() {
        return phoneList;
    }

    public List<Email> getEmailList() {
        return emailList;
    }

    public List<StructuredPostal> getPostalList() {
        return postalList;
    }

    public List<Website> getWebsiteList() {
        return websiteList;
    }

    public List<Organization> getOrganizationList() {
        return organizationList;
    }

    public Event getBirthday() {
        return birthday;
    }

    public List<Event> getEventList() {
        return eventList;
    }

    public List<Im> getImList() {
        return imList;
    }

    public String getAccountType() {
        return accountType;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    /**
     * The set ignores duplicates, so adding the same group id twice keeps one entry.
     */
    public void addGroupId(long groupId) {
        groupIDs.add(groupId);
    }

    /**
     * Sorts one Data row into the matching field by MIME type, and skips the row when the cursor
     * has no MIME type column; most kinds are kept only when their main value is non-empty.
     */
    private void addData(Cursor cursor) {
        if(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE) < 0) return;
        String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
        int index;
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            structName = new StructuredName(cursor);
        }
        else if(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType))
        {
            // data15 is the generic column that holds the image blob for photo rows.
            index = cursor.getColumnIndex("data15");
            if (index >= 0) {
                photoBlob = cursor.getBlob(index);
            }
        }
        else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
        {
            Phone phone = new Phone(cursor);
            // The check runs after Phone has stripped whitespace, so a number made only of spaces
            // becomes empty and is dropped.
            if (!TextUtils.isEmpty(phone.getNumber())) {
                phoneList.add(phone);
            }
        }
        else if(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Email email = new Email(cursor);
            if (!TextUtils.isEmpty(email.getAddress())) {
                emailList.add(email);
            }
        }
        else if(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Nickname nick = new Nickname(cursor);
            if (!TextUtils.isEmpty(nick.getName())) {
                nicknameList.add(nick);
            }
        }
        else if(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Relation relation = new Relation(cursor);
            if (!TextUtils.isEmpty(relation.getName())) {
                relationList.add(relation);
            }
        }
        else if(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // A later Note row replaces an earlier one, so only the last note survives.
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
            if (index >= 0) {
                note = cursor.getString(index);
            }
        }
        else if(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            StructuredPostal postal = new StructuredPostal(cursor);
            if (!TextUtils.isEmpty(postal.getAddress())) {
                postalList.add(postal);
            }
        }
        else if(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Website website = new Website(cursor);
            if (!TextUtils.isEmpty(website.getUrl())) {
                websiteList.add(website);
            }
        }
        else if(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Organization organization = new Organization(cursor);
            if (!TextUtils.isEmpty(organization.getCompany())) {
                organizationList.add(organization);
            }
        }
        else if(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Event event = new Event(cursor);
            if (!TextUtils.isEmpty(event.getStartDate())) {
                // The type already equals TYPE_BIRTHDAY here; the useful effect is clearing
                // typeLabel so the birthday carries no custom label, and because each birthday row
                // overwrites the field, the last one read wins.
                if (event.getType() == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    event.type = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                    event.typeLabel = null;
                    birthday = event;
                }
                // Birthdays are added to eventList as well, so both the birthday field and the
                // list hold them.
                eventList.add(event);
            }
        }
        else if(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Im im = new Im(cursor);
            if (!TextUtils.isEmpty(im.getAccount())) {
                imList.add(im);
            }
        }
        else if(ContactsContract.Contacts.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // Rows of the contact item MIME type override the starred flag and ringtone that the
            // constructor read from the contact row.
            index = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);
            if (index >= 0) {
                isFavorite = cursor.getInt(index) == 1;
            }
            index = cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE);
            if (index >= 0) {
                ringtone = Uri.parse(cursor.getString(index));
            }
        }
    }

    /**
     * Builds one vCard 2.1 block with "\n" line endings. Grouped properties share one running item
     * number, so each value line and its X-ABLabel line carry the same prefix; for example two
     * phones and one email give item1.TEL, item2.TEL and item3.EMAIL. forOutlook swaps the URL and
     * relation sections for fixed Outlook properties and adds the X-MS yomi lines.
     */
    public String createVCard(Context context, boolean forOutlook) {
        StringBuilder vCard = new StringBuilder();
        vCard.append("BEGIN:VCARD\n");
        vCard.append("VERSION:2.1\n");
        // vCardEscape turns a null display name into an empty string, so FN is always written,
        // possibly empty.
        vCard.append("FN:" + vCardEscape(displayName) + "\n");

        if (structName != null) {
            // names holds family, middle, given at 0, 1, 2, while N wants
            // family;given;middle;prefix;suffix, which is why the indexes go 0, 2, 1.
            String[] name = structName.getNames();
            vCard.append("N:");
            if(name[0] != null) vCard.append(vCardEscape(name[0]));
            vCard.append(";");
            if(name[2] != null) vCard.append(vCardEscape(name[2]));
            vCard.append(";");
            if(name[1] != null) vCard.append(vCardEscape(name[1]));
            vCard.append(";");
            if(structName.getPrefix() != null) vCard.append(vCardEscape(structName.getPrefix()));
            vCard.append(";");
            if(structName.getSuffix() != null) vCard.append(vCardEscape(structName.getSuffix()));
            vCard.append("\n");
            // The phonetic parts follow the same 0, 2, 1 order, and builder collects them as
            // last;first;middle; for Outlook; for example phonetic last "Yamada" and first "Taro"
            // give "X-MS-N-YOMI:Yamada;Taro;;".
            String[] phonetic = structName.getPhonetics();
            String[] values = new String[3];
            StringBuilder builder = new StringBuilder();
            boolean hasPhonetic = false;
            if (!TextUtils.isEmpty(phonetic[0])) {
                values[0] = vCardEscape(phonetic[0]);
                vCard.append("X-PHONETIC-LAST-NAME:" + values[0] + "\n");
                builder.append(values[0]);
                hasPhonetic = true;
            }
            builder.append(";");
            if (!TextUtils.isEmpty(phonetic[2])) {
                values[2] = vCardEscape(phonetic[2]);
                vCard.append("X-PHONETIC-FIRST-NAME:" + values[2] + "\n");
                builder.append(values[2]);
                hasPhonetic = true;
            }
            builder.append(";");
            if (!TextUtils.isEmpty(phonetic[1])) {
                values[1] = vCardEscape(phonetic[1]);
                vCard.append("X-PHONETIC-MIDDLE-NAME:" + values[1] + "\n");
                builder.append(values[1]);
                hasPhonetic = true;
            }
            builder.append(";");
            if (forOutlook && hasPhonetic) {
                vCard.append("X-MS-N-YOMI:" + builder.toString() + "\n");
            }
        } else {
            // Without a structured name the display name fills the family slot and the other four
            // fields stay empty, for example "N:Alice;;;;".
            vCard.append("N:");
            vCard.append(vCardEscape(displayName) + ";;;;");
            vCard.append("\n");
        }

        // Photo
        if (getPhoto() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The photo is re-encoded as JPEG at quality 100 whatever format it was stored in, and
            // getPhoto decodes the blob again for this second call.
            getPhoto().compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // Base64 flag 0 is DEFAULT, which wraps the output into lines; the trailing newline is
            // removed and every remaining newline is followed by a space so the continuation lines
            // fold into one vCard property.
            String image = new String(Base64.encode(baos.toByteArray(), 0)).replaceAll("\r\n", "\n");
            if (image.endsWith("\n")) image = image.substring(0, image.length() - 1);
            image = image.replaceAll("\n", "\n ");
            vCard.append("PHOTO;TYPE=JPEG;ENCODING=b:" + image + "\n");
        }

        // Nickname, Maiden name
        SparseArray<String> nameList = new SparseArray<>();
        {
            for (Nickname nickname : nicknameList) {
                // Only the first name of each type is kept, so with two default nicknames just the
                // earlier one is exported.
                if (nameList.indexOfKey(nickname.getType()) < 0) {
                    nameList.put(nickname.getType(), nickname.getName());
                }
            }
            // Only the default nickname and the maiden name are written; initials, short names and
            // other types are left out of the vCard.
            String nickname = nameList.get(ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
            String maidenname = nameList.get(ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME);
            if (nickname != null) {
                vCard.append("NICKNAME:" + vCardEscape(nickname) + "\n");
            }
            if (maidenname != null) {
                vCard.append("X-MAIDENNAME:" + vCardEscape(maidenname) + "\n");
            }
            nameList.clear();
        }

        // Item number shared by all grouped entries
        int id = 1;

        // Phone Numbers
        {
            // Indexed directly by the provider phone type value, 0 through 20; for example type 2
            // (mobile) maps to "cell" and type 17 (work mobile) to "work,cell", while a null entry
            // means no vCard TYPE word for that phone type.
            final String[] VCARD_PHONE_LABELS = new String[] {
                    null,
                    "home",
                    "cell",
                    "work",
                    "work,fax",
                    "home,fax",
                    "pager",
                    null,
                    null,
                    "car",
                    null,
                    "isdn",
                    null,
                    "fax",
                    null,
                    null,
                    null,
                    "work,cell",
                    "work,pager",
                    null,
                    null,
            };
            for (Phone phone : phoneList) {
                vCard.append("item" + id + ".TEL");
                String label = VCARD_PHONE_LABELS[phone.getType()];
                boolean isPrimary = phone.isPrimary();
                // For example a primary mobile gives ";TYPE=cell,pref", a primary number with a
                // null label gives ";TYPE=pref", and a non-primary one with a null label gets no
                // TYPE parameter.
                if (isPrimary || label != null) {
                    vCard.append(";TYPE=");
                    if (label != null) {
                        vCard.append(label);
                        if (isPrimary) {
                            vCard.append(",pref");
                        }
                    } else if (isPrimary) {
                        vCard.append("pref");
                    }
                }
                vCard.append(":" + vCardEscape(phone.getNumber()) + "\n");
                // The platform getTypeLabel returns the custom label when the type is custom and
                // the localized type name otherwise, so every number gets a readable label.
                vCard.append("item" + id + ".X-ABLabel:"
                        + vCardEscape(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                                        phone.getType(), phone.getLabel()).toString())
                        + "\n");
                id++;
            }
        }

        // Emails
        {
            for (Email email : emailList) {
                boolean isPrimary = email.isPrimary();
                // Every address is tagged INTERNET, and pref is added only for the super-primary
                // one.
                vCard.append("item" + id + ".EMAIL;TYPE=INTERNET");
                if (isPrimary) vCard.append(",pref");
                vCard.append(":" + vCardEscape(email.getAddress()) + "\n");
                vCard.append("item" + id + ".X-ABLabel:"
                        + vCardEscape(ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                                email.getType(), email.getLabel()).toString())
                        + "\n");
                id++;
            }
        }

        // Postal Addresses
        {
            for (StructuredPostal postal : postalList) {
                // ADR fields go postbox;extended;street;city;region;postcode;country, with the
                // neighborhood in the extended slot; separators are written even for null parts so
                // the positions stay fixed.
                vCard.append("item" + id + ".ADR:");

                if(postal.getPostbox() != null) vCard.append(vCardEscape(postal.getPostbox()));
                vCard.append(";");
                if(postal.getNeighborhood() != null) vCard.append(vCardEscape(postal.getNeighborhood()));
                vCard.append(";");
                if(postal.getStreet() != null) vCard.append(vCardEscape(postal.getStreet()));
                vCard.append(";");
                if(postal.getCity() != null) vCard.append(vCardEscape(postal.getCity()));
                vCard.append(";");
                if(postal.getRegion() != null) vCard.append(vCardEscape(postal.getRegion()));
                vCard.append(";");
                if(postal.getPostcode() != null) vCard.append(vCardEscape(postal.getPostcode()));
                vCard.append(";");
                if(postal.getCountry() != null) vCard.append(vCardEscape(postal.getCountry()));
                vCard.append("\n");
                vCard.append("item" + id + ".X-ABLabel:"
                        + vCardEscape(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(),
						postal.getType(), postal.getLabel()).toString())
                        + "\n");
                id++;
            }
        }

        // URLs
        if (forOutlook) { // Outlook
            for (Website website : websiteList) {
                if (nameList.indexOfKey(website.getType()) < 0) {
                    nameList.put(website.getType(), website.getUrl());
                }
            }
            String homepage = nameList.get(ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
            String home = nameList.get(ContactsContract.CommonDataKinds.Website.TYPE_HOME);
            String work = nameList.get(ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            nameList.clear();
            if (homepage != null || home != null || work != null) {
                if (home == null) {
                    home = (homepage != null) ? homepage : work;
                }
                if (work == null) {
                    work = (homepage != null) ? homepage : home;
                }
                vCard.append("URL:" + vCardEscape(home) + "\n");
                vCard.append("URL:" + vCardEscape(work) + "\n");
            }
        } else { // Common
            // Every website is written with its own item number and a label from the app's website
            // label array.
            for (Website website : websiteList) {
                vCard.append("item" + id + ".URL:" + vCardEscape(website.getUrl()) + "\n");
                vCard.append("item" + id + ".X-ABLabel:" + vCardEscape(Website.getTypeLabel(context.getResources(), website.getType(), website.getLabel())) + "\n");
                id++;
            }
        }

        // Organizations
        if (organizationList.size() > 0) {
            Organization organization = organizationList.get(0);
            for (Organization org : organizationList) {
                if (org.getType() == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                    organization = org;
                    break;
                }
            }
            // The type label goes in a LABEL parameter, and the value lists
            // company;department;location;job description, with empty slots kept for null parts.
            vCard.append("ORG;LABEL="
                    + vCardEscape(ContactsContract.CommonDataKinds.Organization.getTypeLabel(context.getResources(),
                    organization.getType(), organization.getLabel()).toString())
                    + ":");
            vCard.append(vCardEscape(organization.getCompany()) + ";");
            if (organization.getDepartment() != null) vCard.append(vCardEscape(organization.getDepartment()));
            vCard.append(";");
            if (organization.getLocation() != null) vCard.append(vCardEscape(organization.getLocation()));
            vCard.append(";");
            if (organization.getJobDescription() != null) vCard.append(vCardEscape(organization.getJobDescription()));
            vCard.append("\n");
            if (organization.getTitle() != null) {
                vCard.append("TITLE:" + vCardEscape(organization.getTitle()) + "\n");
            }
            if (forOutlook) { // Outlook
                if (organization.getPhoneticName() != null) {
                    vCard.append("X-MS-ORG-YOMI:" + vCardEscape(organization.getPhoneticName()) + "\n");
                }
            }
        }

        // Notes
        if (!TextUtils.isEmpty(note)) {
            vCard.append("NOTE:" + vCardEscape(note) + "\n");
        }

        // Events
        {
            // Each birthday becomes a BDAY line, only the first anniversary becomes
            // X-MS-ANNIVERSARY, and every other event, later anniversaries included, gets its own
            // item number with an X-ABDATE line and label; dates are written as stored, without
            // escaping.
            boolean hasAnniversary = false;
            for(Event event : eventList) {
                if(event.getType() == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    vCard.append("BDAY:" + event.getStartDate() + "\n");
                } else if (event.getType() == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY && !hasAnniversary) {
                    vCard.append("X-MS-ANNIVERSARY:" + event.getStartDate() + "\n");
                    hasAnniversary = true;
                } else {
                    vCard.append("item" + id + ".X-ABDATE:" + event.getStartDate() + "\n");
                    vCard.append("item" + id + ".X-ABLabel:" + vCardEscape(Event.getTypeLabel(context.getResources(), event.getType(), event.getLabel())) + "\n");
                    id++;
                }
            }
        }

        // Relations
        if (forOutlook) { // Outlook
            // Names of the same relation type are joined with commas before escaping, so two
            // managers "A" and "B" come out as "X-MS-MANAGER:A\,B".
            for (Relation relation : relationList) {
                int type = relation.getType();
                if (nameList.indexOfKey(type) >= 0) {
                    nameList.put(type, nameList.get(type) + "," + relation.getName());
                } else {
                    nameList.append(type, relation.getName());
                }
            }
            String manager = nameList.get(ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER);
            if (manager != null) {
                vCard.append("X-MS-MANAGER:" + vCardEscape(manager) + "\n");
            }
            String assistant = nameList.get(ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT);
            if (assistant != null) {
                vCard.append("X-MS-ASSISTANT:" + vCardEscape(assistant) + "\n");
            }
            String spouse = nameList.get(ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE);
            // When there is no spouse, the partner names are used for X-MS-SPOUSE.
            if (spouse == null) {
                spouse = nameList.get(ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER);
            }
            if (spouse != null) {
                vCard.append("X-MS-SPOUSE:" + vCardEscape(spouse) + "\n");
            }
            nameList.clear();
        } else { // Common
            // Every relation gets its own item number, with a label from the app's relation label
            // array.
            for(Relation relation : relationList) {
                vCard.append("item" + id + ".X-ABRELATEDNAMES:" + vCardEscape(relation.getName()) + "\n");
                vCard.append("item" + id + ".X-ABLabel:" + vCardEscape(Relation.getTypeLabel(context, relation.getType(), relation.getLabel())) + "\n");
                id++;
            }
        }

        // IMs
        for (Im im : imList) {
        }

        vCard.append("END:VCARD\n");

        return vCard.toString();
    }

    /**
     * The whole Outlook header is one string resource; its columns must stay in the order that
     * createCSVforOutlook writes fields.
     */
    public static String createCSVHeaderForOutlook(Context context) {
        StringBuilder csvHeaderForOutlook = new StringBuilder();
        csvHeaderForOutlook.append(context.getString(R.string.csvheader_for_outlook));
        csvHeaderForOutlook.append('\n');
        return csvHeaderForOutlook.toString();
    }

    /**
     * fieldCount gives how many repeating groups to emit: [0] phones, [1] emails, [2] addresses,
     * [3] relations, [4] websites, [5] non-birthday events. For example fieldCount[0] = 2 adds
     * "Phone 1 - Type,Phone 1 - Value,Phone 2 - Type,Phone 2 - Value,". Pass the same array to
     * createCSV for every row, with each count at least the largest list across the exported
     * contacts, so the padding keeps rows aligned.
     */
    public static String createCSVHeader(Context context, int[] fieldCount) {
        StringBuilder csvHeader = new StringBuilder();
        int id;
        // These fifteen fixed name, nickname and notes columns match, in order, the fields
        // createCSV writes before the phone groups.
        csvHeader.append("Name,"
                + "Family Name,Additional Name,Given Name,Yomi Name,Family Name Yomi,Additional Name Yomi,Given Name Yomi,"
                + "Name Prefix,Name Suffix,"
                + "Initials,Nickname,Short Name,Maiden Name,"
                + "Notes,");
        for (id = 0; id < fieldCount[0]; id++) csvHeader.append("Phone " + (id + 1) + " - Type,Phone " + (id + 1) + " - Value,");
        for (id = 0; id < fieldCount[1]; id++) csvHeader.append("E-mail " + (id + 1) + " - Type,E-mail " + (id + 1) + " - Value,");
        // Each address group has nine columns, the count createCSV writes per address and pads
        // with nine commas.
        for (id = 0; id < fieldCount[2]; id++) csvHeader.append("Address " + (id + 1) + " - Type,Address " + (id + 1) + " - Formatted,Address " + (id + 1) + " - Street,"
                        + "Address " + (id + 1) + " - City,Address " + (id + 1) + " - PO Box,Address " + (id + 1) + " - Region,"
                        + "Address " + (id + 1) + " - Postal Code,Address " + (id + 1) + " - Country,Address " + (id + 1) + " - Extended Address,");
        csvHeader.append("Organization 1 - Type,Organization 1 - Name,Organization 1 - Yomi Name,Organization 1 - Title,"
                + "Organization 1 - Department,Organization 1 - Location,Organization 1 - Job Description,");
        for (id = 0; id < fieldCount[3]; id++) csvHeader.append("Relation " + (id + 1) + " - Type,Relation " + (id + 1) + " - Value,");
        for (id = 0; id < fieldCount[4]; id++) csvHeader.append("Website " + (id + 1) + " - Type,Website " + (id + 1) + " - Value,");
        csvHeader.append("Birthday,");
        for (id = 0; id < fieldCount[5]; id++) csvHeader.append("Event " + (id + 1) + " - Type,Event " + (id + 1) + " - Value,");

        String line = csvHeader.toString();
        // Every group above ends with a comma, so the last character is dropped before the newline
        // is added.
        line = line.substring(0, line.length() - 1);
        line += '\n';
        return line;
    }

    /**
     * Backslash-escapes colons and commas only, for example "a,b" becomes "a\,b"; null becomes an
     * empty string so callers can append the result directly.
     */
    private String vCardEscape(String value) {
        if (value == null) return "";
        value = value.replace(":", "\\:").replace(",", "\\,");
        return value;
    }

    /**
     * Writes one generic CSV row whose columns follow createCSVHeader for the same fieldCount.
     * Present fields are quoted by csvEscape, missing ones are left as bare empty fields, and each
     * repeating list is padded with empty groups up to its count.
     */
    public String createCSV(Context context, int[] fieldCount) {
        StringBuilder csv = new StringBuilder();
        csv.append(csvEscape(getDisplayName()) + ",");
        StructuredName structName = getStructuredName();
        if (structName != null) {
            String[] names = structName.getNames();
            for (int i = 0; i < 3; i++) {
                if (names[i] != null) {
                    csv.append(csvEscape(names[i]));
                }
                csv.append(",");
            }
            // getPhoneticName may fill and cache phoneticName here, falling back to the structured
            // display name when no phonetic parts exist.
            csv.append(csvEscape(getPhoneticName()) + ",");
            String[] phonetics = structName.getPhonetics();
            for (int i = 0; i < 3; i++) {
                if (phonetics[i] != null) {
                    csv.append(csvEscape(phonetics[i]));
                }
                csv.append(",");
            }
            if (structName.getPrefix() != null) {
                csv.append(csvEscape(structName.getPrefix()));
            }
            csv.append(",");
            if (structName.getSuffix() != null) {
                csv.append(csvEscape(structName.getSuffix()));
            }
            csv.append(",");
        } else {
            // Without a structured name the display name also fills the Family Name column,
            // followed by eight empty fields up to Name Suffix.
            csv.append(csvEscape(getDisplayName()) + ",,,,,,,,,");
        }

        SparseArray<String> nameList = new SparseArray<>();
        // Nicknames
        {
            for (Nickname nickname : nicknameList) {
                int type = nickname.getType();
                if (nameList.indexOfKey(type) < 0) {
                    nameList.append(type, nickname.getName());
                }
            }

            // This order follows the Initials, Nickname, Short Name and Maiden Name header
            // columns; a missing type leaves its column empty.
            int[] labelType = new int[] {
                    ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME,
            };
            for (int i = 0; i < labelType.length; i++) {
                int type = labelType[i];
                if (nameList.indexOfKey(type) < 0) {
                    csv.append(",");
                    continue;
                }
                csv.append(csvEscape(nameList.get(type)));
                csv.append(",");
            }
            nameList.clear();
        }

        // Notes
        {
            if (note != null) {
                csv.append(csvEscape(note));
            }
            csv.append(",");
        }

        // Phone Numbers
        {
            int fillCnt = 0;
            for (Phone phone : phoneList) {
                csv.append(csvEscape(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                                phone.getType(), phone.getLabel()).toString())
                        + ",");
                csv.append(csvEscape(phone.getNumber()) + ",");
                fillCnt++;
            }
            // Pads with two empty fields per missing phone; for example fieldCount[0] = 3 with one
            // phone appends ",,,,".
            for(int id = fillCnt; id < fieldCount[0]; id++) csv.append(",,");
        }

        // Emails
        {
            int fillCnt = 0;
            for (Email email : emailList) {
                csv.append(csvEscape(ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                                email.getType(), email.getLabel()).toString())
                        + ",");
                csv.append(csvEscape(email.getAddress()) + ",");
                fillCnt++;
            }
            for(int id = fillCnt; id < fieldCount[1]; id++) csv.append(",,");
        }

        // Postal Addresses
        {
            int fillCnt = 0;
            for (StructuredPostal postal : postalList) {
                csv.append(csvEscape(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(),
                                postal.getType(), postal.getLabel()).toString())
                        + ",");
                // Writes the formatted address and then its parts in header order: street, city,
                // PO box, region, postcode, country, and neighborhood in the extended-address
                // column.
                csv.append(csvEscape(postal.getAddress()) + ",");
                if(postal.getStreet() != null) csv.append(csvEscape(postal.getStreet()));
                csv.append(",");
                if(postal.getCity() != null) csv.append(csvEscape(postal.getCity()));
                csv.append(",");
                if(postal.getPostbox() != null) csv.append(csvEscape(postal.getPostbox()));
                csv.append(",");
                if(postal.getRegion() != null) csv.append(csvEscape(postal.getRegion()));
                csv.append(",");
                if(postal.getPostcode() != null) csv.append(csvEscape(postal.getPostcode()));
                csv.append(",");
                if(postal.getCountry() != null) csv.append(csvEscape(postal.getCountry()));
                csv.append(",");
                if(postal.getNeighborhood() != null) csv.append(csvEscape(postal.getNeighborhood()));
                csv.append(",");
                fillCnt++;
            }
            // Nine commas per missing address, matching the nine columns of each address group.
            for(int id = fillCnt; id < fieldCount[2]; id++) csv.append(",,,,,,,,,");
        }

        // Organization
        if (organizationList.size() > 0) {
            // Picks the same organization as the vCard export: the first work one, else the first
            // entry.
            Organization organization = organizationList.get(0);
            for (Organization org : organizationList) {
                if (org.getType() == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                    organization = org;
                    break;
                }
            }
            csv.append(csvEscape(ContactsContract.CommonDataKinds.Organization.getTypeLabel(context.getResources(),
                                organization.getType(), organization.getLabel()).toString())
                    + ",");
            csv.append(csvEscape(organization.getCompany()) + ",");
            if(organization.getPhoneticName() != null) csv.append(csvEscape(organization.getPhoneticName()));
            csv.append(",");
            if(organization.getTitle() != null) csv.append(csvEscape(organization.getTitle()));
            csv.append(",");
            if(organization.getDepartment() != null) csv.append(csvEscape(organization.getDepartment()));
            csv.append(",");
            if(organization.getLocation() != null) csv.append(csvEscape(organization.getLocation()));
            csv.append(",");
            if(organization.getJobDescription() != null) csv.append(csvEscape(organization.getJobDescription()));
            csv.append(",");
        } else {
            // Seven empty fields stand in for the seven organization columns.
            csv.append(",,,,,,,");
        }

        // Relations
        {
            int fillCnt = 0;
            for (Relation relation : relationList) {
                csv.append(csvEscape(Relation.getTypeLabel(context, relation.getType(), relation.getLabel())) + ",");
                csv.append(csvEscape(relation.getName()) + ",");
                fillCnt++;
            }
            for(int id = fillCnt; id < fieldCount[3]; id++) csv.append(",,");
        }

        // Websites
        {
            int fillCnt = 0;
            for (Website website : websiteList) {
                csv.append(csvEscape(Website.getTypeLabel(context.getResources(), website.getType(), website.getLabel())) + ",");
                csv.append(csvEscape(website.getUrl()) + ",");
                fillCnt++;
            }
            for(int id = fillCnt; id < fieldCount[4]; id++) csv.append(",,");
        }

        // Event
        if(birthday != null) csv.append(csvEscape(birthday.getStartDate()));
        csv.append(",");
        {
            // Birthdays are left out of this list because they already have their own column; this
            // local list hides the eventList field inside the block.
            List<String> eventList = new ArrayList<>();
            for (Event event : this.eventList) {
                String label = Event.getTypeLabel(context.getResources(), event.getType(), event.getLabel());
                if (event.getType() != ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    eventList.add(csvEscape(label) + "," + csvEscape(event.getStartDate()) + ",");
                }
            }
            int fillCnt = 0;
            for (String str : eventList) {
                csv.append(str);
                fillCnt++;
            }
            for(int id = fillCnt; id < fieldCount[5]; id++) csv.append(",,");
        }

        String line = csv.toString();
        line += '\n';
        return line;
    }

    /**
     * Writes one row in the fixed Outlook column order of the header resource: names, yomi,
     * nicknames, 18 phone slots, 3 emails, home/work/other addresses, organization, four
     * relations, one web page, birthday, anniversary and notes. Where a type repeats, usually only
     * the first value is used, and unmatched types are left out.
     */
    public String createCSVforOutlook(Context context) {
        StringBuilder csv = new StringBuilder();
        // Name
        StructuredName structName = getStructuredName();
        if (structName != null) {
            String[] names = structName.getNames();
            for (int i = 0; i < 3; i++) {
                if (names[i] != null) {
                    csv.append(csvEscape(names[i]));
                }
                csv.append(",");
            }
            // Only the phonetic family and given names are written; the phonetic middle name has
            // no column here.
            String[] phonetics = structName.getPhonetics();
            if (phonetics[0] != null) {
                csv.append(csvEscape(phonetics[0]));
            }
            csv.append(",");
            if (phonetics[2] != null) {
                csv.append(csvEscape(phonetics[2]));
            }
            csv.append(",");
            if (structName.getPrefix() != null) {
                csv.append(csvEscape(structName.getPrefix()));
            }
            csv.append(",");
            if (structName.getSuffix() != null) {
                csv.append(csvEscape(structName.getSuffix()));
            }
            csv.append(",");
        } else {
            // With no structured name, the display name takes the first name column and six empty
            // fields cover the rest of the name block.
            csv.append(csvEscape(getDisplayName()) + ",,,,,,,");
        }

        SparseArray<String> nameList = new SparseArray<>();
        // Nickname
        {
            for (Nickname nickname : nicknameList) {
                int type = nickname.getType();
                if (nameList.indexOfKey(type) < 0) {
                    nameList.put(type, nickname.getName());
                }
            }

            // Only initials and the default nickname have Outlook columns.
            int[] labelType = new int[] {
                    ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT,
            };
            for (int i = 0; i < labelType.length; i++) {
                int type = labelType[i];
                if (nameList.indexOfKey(type) < 0) {
                    csv.append(",");
                    continue;
                }
                csv.append(csvEscape(nameList.get(type)));
                csv.append(",");
            }
            nameList.clear();
        }

        // Phone
        {
            // A second home or work number is stored under its type + 100
            int[] VCARD_PHONE_LABELS = new int[] {
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME + 100,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK + 100,
                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX,
                    ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
                    ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT,
                    ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
                    ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
                    ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
                    ContactsContract.CommonDataKinds.Phone.TYPE_ISDN,
                    ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
                    ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD,
                    ContactsContract.CommonDataKinds.Phone.TYPE_TELEX,
            };
            // The second home or second work number is moved to its +100 slot, while a third one
            // keeps the plain type, finds that slot taken and is dropped; for example home numbers
            // A, B and C end up as A in home, B in home 2, and C not exported.
            int homeCnt = 0, workCnt = 0;
            for (Phone phone : phoneList) {
                int type = phone.getType();
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                    if (homeCnt == 1) type += 100;
                    homeCnt++;
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                    if (workCnt == 1) type += 100;
                    workCnt++;
                }
                if (nameList.indexOfKey(type) < 0) {
                    nameList.put(type, phone.getNumber());
                }
            }

            // Writes one column per entry of the 18 slots in order, empty when no number of that
            // type was found.
            for (int i = 0; i < VCARD_PHONE_LABELS.length; i++) {
                int type = VCARD_PHONE_LABELS[i];
                if (nameList.indexOfKey(type) < 0) {
                    csv.append(",");
                    continue;
                }
                csv.append(csvEscape(nameList.get(type)));
                csv.append(",");
            }
            nameList.clear();
        }

        // Email
        {
            // Takes at most three non-empty addresses in list order and pads the rest so exactly
            // three email columns are written.
            int fillCnt = 0;
            for(Email email : emailList) {
                String address = email.getAddress();
                if (!TextUtils.isEmpty(address)) {
                    csv.append(csvEscape(address) + ",");
                    if (++fillCnt >= 3) break;
                }
            }
            for(int i = fillCnt; i < 3; i++) {
                csv.append(",");
            }
        }

        // Postal Address
        {
            int[] VCARD_POSTAL_LABELS = new int[] {
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER,
            };
            // Maps each address type to the list index of its first entry, so only the first home,
            // work and other address are exported.
            SparseIntArray indexList = new SparseIntArray();
            for (int i = 0; i < postalList.size(); i++) {
                StructuredPostal postal = postalList.get(i);
                int type = postal.getType();
                if (indexList.indexOfKey(type) < 0) {
                    indexList.put(type, i);
                }
            }

            for (int i = 0; i < VCARD_POSTAL_LABELS.length; i++) {
                int type = VCARD_POSTAL_LABELS[i];
                if (indexList.indexOfKey(type) < 0) {
                    // Eight empty fields stand in for a missing address type, the same count
                    // written for a present one.
                    csv.append(",,,,,,,,");
                    continue;
                }
                StructuredPostal postal = postalList.get(indexList.get(type));
                if (postal.getCountry() != null) csv.append(csvEscape(postal.getCountry()));
                csv.append(",");
                if (postal.getPostcode() != null) csv.append(csvEscape(postal.getPostcode()));
                csv.append(",");
                if (postal.getRegion() != null) csv.append(csvEscape(postal.getRegion()));
                csv.append(",");
                if (postal.getCity() != null) csv.append(csvEscape(postal.getCity()));
                csv.append(",");
                if (postal.getStreet() != null) csv.append(csvEscape(postal.getStreet()));
                csv.append(",");
                if (postal.getNeighborhood() != null) csv.append(csvEscape(postal.getNeighborhood()));
                csv.append(",");
                if (postal.getPostbox() != null) csv.append(csvEscape(postal.getPostbox()));
                csv.append(",");
                if (postal.getPostbox() != null) csv.append(csvEscape(postal.getPostbox()));
                csv.append(",");
            }
            indexList.clear();
        }

        // Organization
        if(organizationList.size() > 0) {
            Organization organization = organizationList.get(0);
            for (Organization org : organizationList) {
                if (org.getType() == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                    organization = org;
                    break;
                }
            }
            if(organization.getCompany() != null) csv.append(csvEscape(organization.getCompany()));
            csv.append(",");
            if(organization.getPhoneticName() != null) csv.append(csvEscape(organization.getPhoneticName()));
            csv.append(",");
            if(organization.getDepartment() != null) csv.append(csvEscape(organization.getDepartment()));
            csv.append(",");
            if(organization.getTitle() != null) csv.append(csvEscape(organization.getTitle()));
            csv.append(",");
            if(organization.getLocation() != null) csv.append(csvEscape(organization.getLocation()));
            csv.append(",");
        }
        else
        {
            // Five empty fields stand in for company, yomi, department, title and location.
            csv.append(",,,,,");
        }

        // Relation
        {
            for (Relation relation : relationList) {
                int type = relation.getType();
                if (nameList.indexOfKey(type) < 0) {
                    nameList.put(type, relation.getName());
                }
            }

            int[] VCARD_RELATION_LABELS = new int[] {
                    ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER,
                    ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT,
                    ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE,
                    ContactsContract.CommonDataKinds.Relation.TYPE_CHILD,
            };
            for (int i = 0; i < VCARD_RELATION_LABELS.length; i++) {
                int type = VCARD_RELATION_LABELS[i];
                if (nameList.indexOfKey(type) < 0) {
                    // When there is no spouse, the first partner's name is written in the spouse
                    // column.
                    if (type == ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE) {
                        if (nameList.indexOfKey(ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER) >= 0) {
                            csv.append(csvEscape(nameList.get(ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER)));
                        }
                    }
                    csv.append(",");
                    continue;
                }
                csv.append(csvEscape(nameList.get(type)));
                csv.append(",");
            }
            nameList.clear();
        }

        // Websites
        {
            // Writes the URL of the first homepage, home or work site that has a non-null URL,
            // checked in list order, into a single column.
            boolean found = false;
            for (Website website : websiteList) {
                int type = website.getType();
                if (type == ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE
                        || type == ContactsContract.CommonDataKinds.Website.TYPE_HOME
                        || type == ContactsContract.CommonDataKinds.Website.TYPE_WORK) {
                    if (website.getUrl() != null) {
                        csv.append(csvEscape(website.getUrl()));
                        found = true;
                    }
                }
                if (found) break;
            }
            csv.append(",");
        }

        // Event
        {
            // Keeps the first start date of each event type; only birthday and anniversary reach
            // the output.
            for (Event event : eventList) {
                int type = event.getType();
                if (nameList.indexOfKey(type) < 0) {
                    nameList.put(type, event.getStartDate());
                }
            }

            int[] VCARD_EVENT_LABELS = new int[] {
                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                    ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY,
            };
            for (int i = 0; i < VCARD_EVENT_LABELS.length; i++) {
                int type = VCARD_EVENT_LABELS[i];
                if (nameList.indexOfKey(type) < 0) {
                    csv.append(",");
                    continue;
                }
                csv.append(csvEscape(nameList.get(type)));
                csv.append(",");
            }
            nameList.clear();
        }

        // Notes
        {
            // Notes are the last field, written without a trailing comma.
            if (note != null) {
                csv.append(csvEscape(note));
            }
        }

        String line = csv.toString();
        line += '\n';
        return line;
    }

    /**
     * Doubles embedded quotes and wraps the value in quotes, for example He said "hi" becomes "He
     * said ""hi"""; null gives a pair of quotes, an empty quoted field.
     */
    private String csvEscape(String value) {
        if (value == null) {
            return "\"\"";
        }
        value = value.replaceAll("\"", "\"\"");
        return "\"" + value + "\"";
    }

    /**
     * Reads a contact photo for a row of a caller's cursor, which must include PHOTO_ID and be
     * positioned on the row. It returns null without READ_CONTACTS, when the photo id is not
     * positive, or when no photo row is found.
     */
    public static byte[] getPhotoData(Context context, Cursor cursor)
    {
        if (!PermissionUtils.isGranted(android.Manifest.permission.READ_CONTACTS)) {
            return null;
        }

        int photoId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID));
        if(photoId > 0)
        {
            Cursor photoCursor = null;
            final String[] projection= {	ContactsContract.CommonDataKinds.Photo.PHOTO };
            // When the cursor has a thumbnail URI column, that URI is queried and an empty URI
            // means no query; only without the column is the Data table searched by the photo row
            // id.
            if (cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI) >= 0) {
                String thumbnailUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                if (!TextUtils.isEmpty(thumbnailUri)) {
                    photoCursor = context.getContentResolver().query(Uri.parse(thumbnailUri), projection, null, null, null);
                }
            } else {
                String[] selection = new String[] {String.valueOf(photoId)};
                photoCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data._ID + "=?", selection, null);
            }
            byte[] photoBlob = null;
            if(photoCursor != null && photoCursor.moveToFirst()) {
                photoBlob = photoCursor.getBlob(0);
            }

            if(photoCursor != null) photoCursor.close();
            return photoBlob;
        }
        return null;
    }

    /**
     * Base of the typed entries: a provider type value, a custom label and a main value, where
     * type 0 is the provider's custom type whose text lives in typeLabel.
     */
    public abstract static class LabeledText implements Serializable {
        private static final long serialVersionUID = 4943320143917421655L;
        protected int type;
        protected String typeLabel;
        protected String text;
        private boolean isPrimary = false;

        public LabeledText(int type, String label, String text) {
            this.type = type;
            this.typeLabel = label;
            this.text = text;
        }

        /**
         * Arguments are column indexes, and -1 leaves that part at its default (type 0, null label
         * or text); the primary flag comes from IS_SUPER_PRIMARY when the column exists.
         */
        public LabeledText(Cursor cursor, int type, int label, int text) {
            if(type >= 0) this.type = cursor.getInt(type);
            if(label >= 0) this.typeLabel = cursor.getString(label);
            if(text >= 0) this.text = cursor.getString(text);
            int primaryIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.IS_SUPER_PRIMARY);
            if (primaryIndex >= 0) {
                this.isPrimary = (cursor.getInt(primaryIndex) == 1);
            }
        }

        /**
         * Turns a custom entry whose label equals a cached built-in label into that built-in type;
         * for example a custom label equal to PHONE_TYPE_NAME[2] becomes type 2 with a null label.
         * Built-in types and null labels are left alone, and unfilled caches hold only nulls, so
         * nothing matches.
         */
        public void initType(String[] typeList) {
            if (this.type != 0 || typeLabel == null) return;
            for (int i = 0; i < typeList.length; i++) {
                if (typeLabel.equals(typeList[i])) {
                    type = i;
                    typeLabel = null;
                    break;
                }
            }
        }

        public int getType() {
            return type;
        }

        /**
         * Non-custom entries return an empty string instead of their stored label, so the type
         * label helpers see a custom label only for type 0.
         */
        public String getLabel() {
            if(type == 0) return typeLabel;
            return "";
        }

        public boolean isPrimary() {
            return isPrimary;
        }

        public abstract CharSequence getTypeLabelText(Resources rs);
        public abstract String getValue();
    }

    /**
     * Phone numbers keep no whitespace after construction, which is why addData's empty check also
     * drops numbers made only of spaces.
     */
    public static class Phone extends LabeledText {
        public Phone(int type, String label, String text) {
            super(type, label, text);
            // Spaces are stripped after DranoRelApp.toHalfChar, so stored numbers never contain
            // whitespace.
            this.text = DranoRelApp.toHalfChar(this.text).replaceAll("\\s", "");
            initType(PHONE_TYPE_NAME);
        }

        public Phone(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            this.text = DranoRelApp.toHalfChar(this.text).replaceAll("\\s", "");
            initType(PHONE_TYPE_NAME);
        }

        public String getNumber() {
            return text;
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getNumber();
        }
    }

    /**
     * Email addresses are normalized like phone numbers, with all whitespace removed after
     * conversion.
     */
    public static class Email extends LabeledText {
        private String displayName;

        public Email(int type, String label, String text) {
            super(type, label, text);
            this.text = DranoRelApp.toHalfChar(this.text).replaceAll("\\s", "");
            initType(EMAIL_TYPE_NAME);
        }

        public Email(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
            this.text = DranoRelApp.toHalfChar(this.text).replaceAll("\\s", "");
            initType(EMAIL_TYPE_NAME);
            int index;
            // The display name column is optional and stays null when the cursor lacks it.
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
            if (index >= 0) {
                displayName = cursor.getString(index);
            }
        }

        public String getAddress() {
            return text;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return ContactsContract.CommonDataKinds.Email.getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getAddress();
        }
    }

    /**
     * The main value is the formatted address, while the separate parts are kept for the
     * exporters' fixed field positions.
     */
    public static class StructuredPostal extends LabeledText {
        private String postcode, country, region, city, street, neighborhood, postbox;

        public StructuredPostal(int type, String label, String text) {
            super(type, label, text);
            initType(POSTAL_TYPE_NAME);
        }

        public StructuredPostal(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
            initType(POSTAL_TYPE_NAME);
            int index;
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
            if(index >= 0) postcode = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
            if(index >= 0) country = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
            if(index >= 0) region = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
            if(index >= 0) city = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
            if(index >= 0) street = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
            if(index >= 0) neighborhood = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
            if(index >= 0) postbox = cursor.getString(index);
        }

        public String getAddress() {
            return text;
        }
        public String getPostcode() {
            return postcode;
        }
        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }
        public String getCountry() {
            return country;
        }
        public void setCountry(String country) {
            this.country = country;
        }
        public String getRegion() {
            return region;
        }
        public void setRegion(String region) {
            this.region = region;
        }
        public String getCity() {
            return city;
        }
        public void setCity(String city) {
            this.city = city;
        }
        public String getStreet() {
            return street;
        }
        public void setStreet(String street) {
            this.street = street;
        }
        public String getNeighborhood() {
            return neighborhood;
        }
        public void setNeightborhood(String neighbor) {
            this.neighborhood = neighbor;
        }
        public String getPostbox() {
            return postbox;
        }
        public void setPostbox(String postbox) {
            this.postbox = postbox;
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getAddress();
        }
    }

    /**
     * The main value is the URL; labels come from the app's website label array rather than the
     * platform.
     */
    public static class Website extends LabeledText {
        public Website(int type, String label, String text) {
            super(type, label, text);
            initType(WEBSITE_TYPE_NAME);
        }

        public Website(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
            initType(WEBSITE_TYPE_NAME);
        }

        public String getUrl() {
            return text;
        }

        /**
         * The array index is the type value itself, so a type past the end of
         * contactdata_label_website throws.
         */
        public static String getTypeLabelResource(Context context, int type) {
            return context.getResources().getStringArray(R.array.contactdata_label_website)[type];
        }

        public static String getTypeLabel(Resources res, int type) {
            return getTypeLabel(res, type, null);
        }

        /**
         * Custom type 0 returns its label or an empty string; any other type indexes the app array
         * directly.
         */
        public static String getTypeLabel(Resources res, int type, String label) {
            if (type == 0) {
                if (label != null) return label;
                else return "";
            }
            return res.getStringArray(R.array.contactdata_label_website)[type];
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getUrl();
        }
    }

    /**
     * The company name is the main value; the remaining organization columns are read into their
     * own fields when present.
     */
    public static class Organization extends LabeledText {
        private String phoneticName, phoneticStyle;
        private String department, title, location, symbol, jobDescription;

        public Organization(int type, String label, String text) {
            super(type, label, text);
            initType(ORGANIZATION_TYPE_NAME);
        }

        public Organization(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            initType(ORGANIZATION_TYPE_NAME);
            int index;
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME);
            if(index >= 0) phoneticName = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE);
            if(index >= 0) phoneticStyle = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
            if(index >= 0) department = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            if(index >= 0) title = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION);
            if(index >= 0) location = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL);
            if(index >= 0) symbol = cursor.getString(index);
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION);
            if(index >= 0) jobDescription = cursor.getString(index);
        }

        public String getCompany() {
            return text;
        }
        public void setCompany(String company) {
            this.text = company;
        }

        public String getPhoneticName() {
            return phoneticName;
        }
        public void setPhoneticName(String phoneticName) {
            this.phoneticName = phoneticName;
        }

        public String getDepartment() {
            return department;
        }
        public void setDepartment(String department) {
            this.department = department;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }

        public String getLocation() {
            return location;
        }
        public void setLocation(String location) {
            this.location = location;
        }

        public String getJobDescription() {
            return jobDescription;
        }
        public void setJobDescription(String jobDescription) {
            this.jobDescription = jobDescription;
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return ContactsContract.CommonDataKinds.Organization.getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getCompany();
        }
    }

    /**
     * The main value is the start date string, kept exactly as the provider stores it.
     */
    public static class Event extends LabeledText {
        public Event(int type, String label, String text) {
            super(type, label, text);
            initType(EVENT_TYPE_NAME);
        }

        public Event(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
            initType(EVENT_TYPE_NAME);
        }

        public String getStartDate() {
            return text;
        }

        /**
         * Type 0 borrows the Email custom label resource; every other value goes through the
         * platform Event.getTypeResource.
         */
        public static int getTypeLabelResource(int type) {
            if (type == 0) {
                return ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type);
            }
            return ContactsContract.CommonDataKinds.Event.getTypeResource(type);
        }

        public static String getTypeLabel(Resources resources, int type) {
            return getTypeLabel(resources, type, null);
        }

        /**
         * Custom events return their own label or an empty string; other types use the platform
         * event label resource.
         */
        public static String getTypeLabel(Resources resources, int type, String label) {
            if (type == 0) {
                if (label != null) return label;
                else return "";
            }
            return resources.getString(ContactsContract.CommonDataKinds.Event.getTypeResource(type));
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getStartDate();
        }
    }

    /**
     * Labels come from the app's nickname array, indexed by the type value, as with Website.
     */
    public static class Nickname extends LabeledText {
        public Nickname(int type, String label, String text) {
            super(type, label, text);
            initType(NICKNAME_TYPE_NAME);
        }

        public Nickname(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
            initType(NICKNAME_TYPE_NAME);
        }

        public String getName() {
            return text;
        }

        public static String getTypeLabelResource(Context context, int type) {
            return context.getResources().getStringArray(R.array.contactdata_label_nickname)[type];
        }

        public static String getTypeLabel(Resources res, int type) {
            return getTypeLabel(res, type, null);
        }

        public static String getTypeLabel(Resources res, int type, String label) {
            if (type == 0) {
                if (label != null) return label;
                return "";
            }
            return res.getStringArray(R.array.contactdata_label_nickname)[type];
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getName();
        }
    }

    /**
     * Relation exposes two label paths: getTypeLabel reads the app's relation array, while
     * getTypeLabelText uses the platform Relation.getTypeLabel, so the two can give different
     * wording for the same type.
     */
    public static class Relation extends LabeledText {
        public Relation(int type, String label, String text) {
            super(type, label, text);
            initType(RELATION_TYPE_NAME);
        }

        public Relation(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
            initType(RELATION_TYPE_NAME);
        }

        public String getName() {
            return text;
        }

        public static String getTypeLabelResource(Context context, int type) {
            return context.getResources().getStringArray(R.array.contactdata_label_relation)[type];
        }

        public static String getTypeLabel(Context context, int type) {
            return getTypeLabel(context, type, null);
        }

        public static String getTypeLabel(Context context, int type, String label) {
            if (type == 0) {
                if (label != null) return label;
                else return "";
            }
            return context.getResources().getStringArray(R.array.contactdata_label_relation)[type];
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            return ContactsContract.CommonDataKinds.Relation.getTypeLabel(rs, type, typeLabel);
        }

        @Override
        public String getValue() {
            return getName();
        }
    }

    public static class Im extends LabeledText {
        /**
         * Position i matches protocol value i, so AIM is 0 and NETMEETING is 8; the array sits on
         * each instance.
         */
        private String[] PROTOCOL_TYPE_NAME = new String[] {"aim", "msn", "yahoo", "skype", "qq", "gtalk", "icq", "jabber", "netmeeting"};
        private int protocol;
        private String protocolLabel;

        public Im(int type, String label, String text) {
            super(type, label, text);
            initType(IM_TYPE_NAME);
        }

        public Im(Cursor cursor) {
            super(cursor, cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL),
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
            initType(IM_TYPE_NAME);
            int protocolIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL);
            if (protocolIndex >= 0) {
                this.protocol = cursor.getInt(protocolIndex);
            }
            int protocolLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
            if (protocolLabelIndex >= 0) {
                this.protocolLabel = cursor.getString(protocolLabelIndex);
            }
            // Only a custom protocol with a label is matched, case-sensitively: a custom label
            // "skype" becomes protocol 3 with an empty label, while "Skype" stays custom.
            if (this.protocol != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM || protocolLabel == null) return;
            for (int i = 0; i < PROTOCOL_TYPE_NAME.length; i++) {
                if (protocolLabel.equals(PROTOCOL_TYPE_NAME[i])) {
                    this.protocol = i;
                    this.protocolLabel = "";
                    break;
                }
            }
        }

        public String getAccount() {
            return text;
        }
        public int getProtocol() {
            return protocol;
        }
        public void setProtocol(int protocol) {
            this.protocol = protocol;
        }
        public String getProtocolLabel() {
            return protocolLabel;
        }
        public void setProtocolLabel(String protocolLabel) {
            this.protocolLabel = protocolLabel;
        }
        /**
         * Values outside 0..8, including the custom value -1, return the custom protocol label
         * instead of a table name.
         */
        public String getProtocolString() {
            if (protocol < 0 || protocol >= PROTOCOL_TYPE_NAME.length) return protocolLabel;
            return PROTOCOL_TYPE_NAME[protocol];
        }

        @Override
        public CharSequence getTypeLabelText(Resources rs) {
            // Returns the protocol's label rather than the IM type label, so for IM the label
            // shown is the service name.
            return ContactsContract.CommonDataKinds.Im.getProtocolLabel(rs, protocol, protocolLabel);
        }

        @Override
        public String getValue() {
            return getAccount();
        }
    }

    /**
     * Parts are stored by position: index 0 family, 1 middle, 2 given, in both names and
     * phonetics.
     */
    public static class StructuredName {
        private String[] names = new String[3];
        private String[] phonetics = new String[3];
        private String suffix, prefix, displayName;

        public StructuredName(Cursor cursor) {
            int index;
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            if (index >= 0) {
                displayName = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            if (index >= 0) {
                names[0] = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
            if (index >= 0) {
                names[1] = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            if (index >= 0) {
                names[2] = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
            if (index >= 0) {
                phonetics[0] = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
            if (index >= 0) {
                phonetics[1] = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
            if (index >= 0) {
                phonetics[2] = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
            if (index >= 0) {
                prefix = cursor.getString(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
            if (index >= 0) {
                suffix = cursor.getString(index);
            }
        }

        /**
         * Builds an editable name with every part set to an empty string; the display name stays
         * null.
         */
        public StructuredName() {
            for (int i = 0; i < 3; i++) {
                names[i] = "";
                phonetics[i] = "";
            }
            suffix = "";
            prefix = "";
        }

        /**
         * Under a Japanese default locale the name is family then given with no middle name;
         * otherwise it is given, middle, family. For example family "Yamada" and given "Taro" give
         * "Yamada Taro" or "Taro Yamada". When all parts are empty the row's display name is
         * returned.
         */
        public String getDisplayName() {
            String lang = Locale.getDefault().getLanguage();
            int[] id;
            if (Locale.JAPANESE.getLanguage().equals(lang)) {
                id = new int[]{ 0, 2 };
            } else {
                id = new int[]{ 2, 1, 0 };
            }
            StringBuilder fullname = new StringBuilder();
            for (int i = 0; i < id.length; i++) {
                if (!TextUtils.isEmpty(names[id[i]])) {
                    if (fullname.length() > 0) {
                        fullname.append(" ");
                    }
                    fullname.append(names[id[i]]);
                }
            }
            if (fullname.length() > 0) {
                return fullname.toString();
            }
            return displayName;
        }

        /**
         * Joins the phonetic parts in the same locale-dependent order and falls back to
         * getDisplayName when all of them are empty.
         */
        public String getPhoneticName() {
            String lang = Locale.getDefault().getLanguage();
            int[] id;
            if (Locale.JAPANESE.getLanguage().equals(lang)) {
                id = new int[]{ 0, 2 };
            } else {
                id = new int[]{ 2, 1, 0 };
            }
            StringBuilder fullname = new StringBuilder();
            for (int i = 0; i < id.length; i++) {
                if (!TextUtils.isEmpty(phonetics[id[i]])) {
                    if (fullname.length() > 0) {
                        fullname.append(" ");
                    }
                    fullname.append(phonetics[id[i]]);
                }
            }
            if (fullname.length() > 0) {
                return fullname.toString();
            }
            return getDisplayName();
        }

        public String[] getNames() {
            return names;
        }
        public String[] getPhonetics() {
            return phonetics;
        }
        public String getPrefix() {
            return prefix;
        }
        public String getSuffix() {
            return suffix;
        }
        /**
         * The array is stored as given, and createOperation reads indexes 0 through 2, so it needs
         * at least three elements.
         */
        public void setNames(String[] names) {
            this.names = names;
        }
        public void setPhonetics(String[] phonetics) {
            this.phonetics = phonetics;
        }
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }
        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        /**
         * The raw contact id is taken by back-reference from the operation at this index in the
         * same batch, so the raw contact insert must come earlier in that applyBatch call.
         */
        private ContentProviderOperation insertOp(int index) {
            return createOperation(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
        }

        /**
         * The selection compares the given value with RAW_CONTACT_ID, so callers must pass a raw
         * contact id for the matching structured name row to be updated.
         */
        private ContentProviderOperation updateOp(long contactId) {
            return createOperation(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
                    new String[] {"" + contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}));
        }

        /**
         * All eight name columns are written, nulls included, so parts not set on this object are
         * stored as null; the display name is not written.
         */
        private ContentProviderOperation createOperation(ContentProviderOperation.Builder builder) {
            return builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, names[0])
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, names[1])
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, names[2])
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phonetics[0])
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phonetics[1])
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phonetics[2])
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix)
                    .build();
        }
    }

    /**
     * Group membership taken from a membership row: the group's row id and its source id.
     */
    public static class Group {
        private long rowId;
        private String srcId;

        public Group(long id, String label) {
            this.rowId = id;
            this.srcId = label;
        }
        /**
         * Columns missing from the cursor leave rowId 0 and srcId null.
         */
        public Group(Cursor cursor) {
            int index;
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
            if (index >= 0) {
                rowId = cursor.getLong(index);
            }
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
            if (index >= 0) {
                srcId = cursor.getString(index);
            }
        }

        public long getId() {
            return rowId;
        }
    }
}
