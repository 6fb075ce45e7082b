/*
 * Gson fills each category from a view row in CouchDBHelper.parseMultiGroupCategoryObjects; the
 * four-argument constructor builds one by hand.
 */
package jp.dorleria.couchdb.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A group category (findAllGroupCategory).
 */
public class GroupCategory {

    @Expose
    @SerializedName("_id")
    private String mId;

    @Expose
    @SerializedName("_rev")
    private String mRev;

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("title")
    private String mTitle;

    public GroupCategory() {
    }

    public GroupCategory(String id, String rev, String type, String title) {
        mId = id;
        mRev = rev;
        mType = type;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getRev() {
        return mRev;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
