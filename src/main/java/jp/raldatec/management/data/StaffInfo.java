/*
 * Represents one phonebook staff entry, filled from a local database cursor or from explicit
 * values, with Gson mapping the annotated fields to JSON names such as StaffName. Display name,
 * phonetic name, subtext, sort key and ordering are computed on each call from the stored names
 * and the current preferences, so their results change when the preferences do. Department and
 * section names for the subtext are looked up through ReceptionDBUtils and memoised in static maps
 * shared by all instances. Only the sort key index is resolved once, at construction, through
 * setSortKeyIndex.
 */
package jp.raldatec.management.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.preference.PreferenceUtils;

public class StaffInfo implements Comparable<StaffInfo> {
    @Expose
    @SerializedName("StaffName")
    private String mCloudStaffName;
    @Expose
    @SerializedName("StaffKana")
    private String mCloudStaffPhonetic;
    private String mGivenName = null;
    private String mGivenPhonetic = null;
    private String mFamilyName = null;
    private String mFamilyPhonetic = null;
    @Expose
    @SerializedName("TelNo")
    private String mTelNum;
    @Expose
    @SerializedName("ExtensionNo")
    private String mExtensionNum;
    @Expose
    @SerializedName("DeptCd")
    private String mDeptCd;
    @Expose
    @SerializedName("SectCd")
    private String mSectionCd = null;

    /**
     * Holds -1 only until a constructor calls setSortKeyIndex, which replaces it with the lookup
     * result for the current sort key.
     */
    private int mKeyIndex = -1;
    /**
     * Nothing in this class changes it, so department lookups in getSubText pass group id 0.
     */
    private int mDeptGroupId = 0;

    // work area
    private static Map<String, String> mDepartmentNameTbl = new HashMap<String, String>();
    /**
     * Both static maps cache code-to-name lookups across every instance. A code whose lookup
     * failed is stored with a null value, so later calls return null without querying the database
     * again. Nothing here ever clears either map.
     */
    private static Map<String, String> mSectionNameTbl = new HashMap<String, String>();

    /**
     * Reads every name and number column from the current row, then computes the sort key index
     * last because getSortKey reads the phonetic fields set just above.
     */
    public StaffInfo(Cursor c)
    {
        mCloudStaffName = c.getString(c.getColumnIndexOrThrow("cloudStaffName"));
        mCloudStaffPhonetic = c.getString(c.getColumnIndexOrThrow("cloudStaffPhonetic"));
        mGivenName = c.getString(c.getColumnIndexOrThrow("givenName"));
        mGivenPhonetic = c.getString(c.getColumnIndexOrThrow("givenPhonetic"));
        mFamilyName = c.getString(c.getColumnIndexOrThrow("familyName"));
        mFamilyPhonetic = c.getString(c.getColumnIndexOrThrow("familyPhonetic"));
        mTelNum = c.getString(c.getColumnIndexOrThrow("telNo"));
        mExtensionNum = c.getString(c.getColumnIndexOrThrow("extension"));
        mDeptCd = c.getString(c.getColumnIndexOrThrow("departmentCd"));
        mSectionCd = c.getString(c.getColumnIndexOrThrow("sectionCd"));
        setSortKeyIndex();
    }
    /**
     * Field assignment must finish before setSortKeyIndex, since the key index is derived from
     * these names and the current preferences.
     */
    public StaffInfo(String cloudStaffName,
                     String cloudStaffPhonetic,
                     String givenName,
                     String givenPhonetic,
                     String familyName,
                     String familyPhonetic,
                     String telNum,
                     String extensionNum,
                     String deptCd,
                     String sectCd)
    {
        mCloudStaffName = cloudStaffName;
        mCloudStaffPhonetic = cloudStaffPhonetic;
        mGivenName = givenName;
        mGivenPhonetic = givenPhonetic;
        mFamilyName = familyName;
        mFamilyPhonetic = familyPhonetic;
        mTelNum = telNum;
        mExtensionNum = extensionNum;
        mDeptCd = deptCd;
        mSectionCd = sectCd;
        setSortKeyIndex();
    }
    /**
     * A non-empty cloud name always wins. Otherwise the contact order preference picks whether the
     * family or the given name comes first, and the parts are joined by one space with empty parts
     * dropped. Example: family Sato, given Ken and order FAMILY give "Sato Ken"; with an empty
     * given name it gives "Sato"; with both empty it gives an empty string, never null.
     */
    public String getDisplayName()
    {
        String primaryName = null;
        String secondaryName = null;

        // check Cloud PBX phonebook first.
        if (!TextUtils.isEmpty(mCloudStaffName)) {
            return mCloudStaffName;
        }

        switch (PreferenceUtils.getContactOrder()) {
            case FAMILY:
            case FAMILY_PHONETIC:
                primaryName = getFamilyName();
                secondaryName = getGivenName();
                break;
            case GIVEN:
            case GIVEN_PHONETIC:
                primaryName = getGivenName();
                secondaryName = getFamilyName();
                break;
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(primaryName)) {
            sb.append(primaryName);
        }
        if (!TextUtils.isEmpty(secondaryName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(secondaryName);
        }
        return sb.toString();
    }
    /**
     * Mirrors getDisplayName for the phonetic fields, but the cloud check tests the cloud name,
     * not the cloud phonetic. An entry with a cloud name therefore returns its cloud phonetic even
     * when that is null or empty.
     */
    public String getPhoneticName()
    {
        String primaryPhonetic = null;
        String secondaryPhonetic = null;

        // check Cloud PBX phonebook first.
        if (!TextUtils.isEmpty(mCloudStaffName)) {
            return mCloudStaffPhonetic;
        }

        switch (PreferenceUtils.getContactOrder()) {
            case FAMILY:
            case FAMILY_PHONETIC:
                primaryPhonetic = getFamilyPhonetic();
                secondaryPhonetic = getGivenPhonetic();
                break;
            case GIVEN:
            case GIVEN_PHONETIC:
                primaryPhonetic = getGivenPhonetic();
                secondaryPhonetic = getFamilyPhonetic();
                break;
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(primaryPhonetic)) {
            sb.append(primaryPhonetic);
        }
        if (!TextUtils.isEmpty(secondaryPhonetic)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(secondaryPhonetic);
        }
        return sb.toString();

    }
    
    /**
     * The person list subtext preference selects what is returned. Any branch may return null, for
     * example NONE, a missing code, or a phonetic order outside the four handled cases.
     */
    public String getSubText()
    {
        String ret = null;

        switch (PreferenceUtils.getPersonListSubtextType()) {
            case PHONETIC:
            {
                String primaryPhonetic = null;
                String SecondaryPhonetic = null;

                // check Cloud PBX phonebook
                if (!TextUtils.isEmpty(mCloudStaffPhonetic))  {
                    return mCloudStaffPhonetic;
                }

                switch (PreferenceUtils.getPersonListSubtextPhoneticType()) {
                    case GIVEN_FAMILY:
                        primaryPhonetic = getGivenPhonetic();
                        SecondaryPhonetic = getFamilyPhonetic();
                        break;
                    case FAMILY_GIVEN:
                        primaryPhonetic = getFamilyPhonetic();
                        SecondaryPhonetic = getGivenPhonetic();
                        break;
                    // Single-part orders leave the secondary null, so only one phonetic name is
                    // returned.
                    case GIVEN:
                        primaryPhonetic = getGivenPhonetic();
                        break;
                    case FAMILY:
                        primaryPhonetic = getFamilyPhonetic();
                        break;
                    default:
                        return null;
                }
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(primaryPhonetic)) {
                    sb.append(primaryPhonetic);
                }
                if (!TextUtils.isEmpty(SecondaryPhonetic)) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(SecondaryPhonetic);
                }
                ret = sb.toString();
                break;
            }
            // Names are cached by department code alone, so the first result stored for a code is
            // reused regardless of group id.
            case DEPARTMENT:
                if (!TextUtils.isEmpty(mDeptCd)) {
                    if (mDepartmentNameTbl.containsKey(mDeptCd)) {
                        ret = mDepartmentNameTbl.get(mDeptCd);
                    } else {
                        DepartmentInfo deptInfo = ReceptionDBUtils.getDepartmentInfo(mDeptCd, mDeptGroupId);
                        if (deptInfo != null) {
                            ret = deptInfo.getName();
                            mDepartmentNameTbl.put(mDeptCd, ret);
                        } else {
                            // not Found
                            mDepartmentNameTbl.put(mDeptCd, null);
                        }
                    }
                }
                break;
            case SECTION:
                // Section names are only offered for the cloud phonebook; other phonebook types
                // return null for this choice.
                if (PreferenceUtils.getPhoneBookType() != PreferenceUtils.PhoneBookType.CLOUD) {
                    break;
                }

                if (!TextUtils.isEmpty(mSectionCd)) {
                    if (mSectionNameTbl.containsKey(mSectionCd)) {
                        ret = mSectionNameTbl.get(mSectionCd);
                    }
                    else {
                        SectionInfo section = ReceptionDBUtils.getSectionInfo(mSectionCd);
                        if (section != null) {
                            ret = section.getName();
                            mSectionNameTbl.put(mSectionCd, ret);
                        } else {
                            // not found
                            mSectionNameTbl.put(mSectionCd, null);
                        }
                    }
                }
                break;

            // The full telephone number is preferred; an empty one falls back to the extension,
            // which may itself be null.
            case PHONENUM:
                if (!TextUtils.isEmpty(mTelNum)) {
                    ret = mTelNum;
                } else {
                    ret = mExtensionNum;
                }
                break;

            case NONE:
                break;
        }
        return ret;
    }
    public String getCloudStaffName()
    {
        return mCloudStaffName;
    }

    public String getCloudStaffPhonetic()
    {
        return mCloudStaffPhonetic;
    }

    public String getGivenName()
    {
        return mGivenName;
    }
    public String getGivenPhonetic()
    {
        return mGivenPhonetic;
    }
    public String getFamilyName()
    {
        return mFamilyName;
    }
    public String getFamilyPhonetic()
    {
        return mFamilyPhonetic;
    }
    public String getTelNum()
    {
        return mTelNum;
    }
    public String getExtensionNum()
    {
        return mExtensionNum;
    }
    public String getDepartmentCd()
    {
        return mDeptCd;
    }
    public void setDepartmentCd(String deptCd)
    {
        mDeptCd = deptCd;
    }
    public String getSectionCd()
    {
        return mSectionCd;
    }
    /**
     * The stored index reflects the phonebook type and contact order at the time of the call, so
     * it no longer matches those preferences after they change, until this is called again.
     */
    public void setSortKeyIndex()
    {
        mKeyIndex = ReceptionDBUtils.getKeyIndex(getSortKey());
    }
    /**
     * Cloud and PBX phonebooks sort by the cloud phonetic. Any other type sorts by the given
     * phonetic for GIVEN or GIVEN_PHONETIC order and by the family phonetic for every other order.
     * The result may be null when the chosen field is unset.
     */
    public String getSortKey()
    {
        String key = null;
        switch (PreferenceUtils.getPhoneBookType()) {
            case CLOUD:
            case PBX:
                key = this.getCloudStaffPhonetic();
                break;
            default:
                switch (PreferenceUtils.getContactOrder()) {
                    case GIVEN:
                    case GIVEN_PHONETIC:
                        key = this.getGivenPhonetic();
                        break;
                    default:
                        key = this.getFamilyPhonetic();
                        break;
                }
                break;
        }
        return key;
    }
    public int getKeyIndex()
    {
        return mKeyIndex;
    }

    /**
     * Which keys are compared depends only on whether this entry has a cloud name, and the other
     * entry's same field is read whatever kind it is. For cloud entries, FAMILY and GIVEN compare
     * names and every other order compares phonetics. A contact order outside the four local cases
     * makes local entries compare equal.
     */
    @Override
    public int compareTo(StaffInfo another) {
        String k1;
        String k2;
        if (!TextUtils.isEmpty(mCloudStaffName)) {
            switch (PreferenceUtils.getContactOrder()) {
                case FAMILY:
                    // fallthrough
                case GIVEN:
                    k1 = getCloudStaffName();
                    k2 = another != null ? another.getCloudStaffName() : null;
                    break;
                default:
                    k1 = getCloudStaffPhonetic();
                    k2 = another != null ? another.getCloudStaffPhonetic() : null;
                    break;
            }
        } else {
            switch (PreferenceUtils.getContactOrder()) {
                case GIVEN:
                    k1 = getGivenName();
                    k2 = another != null ? another.getGivenName() : null;
                    break;
                case GIVEN_PHONETIC:
                    k1 = getGivenPhonetic();
                    k2 = another != null ? another.getGivenPhonetic() : null;
                    break;
                case FAMILY:
                    k1 = getFamilyName();
                    k2 = another != null ? another.getFamilyName() : null;
                    break;
                case FAMILY_PHONETIC:
                    k1 = getFamilyPhonetic();
                    k2 = another != null ? another.getFamilyPhonetic() : null;
                    break;
                default:
                    return 0;
            }
        }
        // Null keys sort after non-null ones, and a null other entry counts as a null key.
        // Example: k1 null and k2 "Abe" return 1; k1 "Abe" and k2 null return -1; both null return
        // 0.
        if (k1 == null || k2 == null) {
            return k1 == null ? (k2 == null ? 0 : 1) : -1;
        }
        // String.compareTo orders by UTF-16 code units, so it is case-sensitive and puts an empty
        // key before any non-empty one.
        return k1.compareTo(k2);
    }
}
