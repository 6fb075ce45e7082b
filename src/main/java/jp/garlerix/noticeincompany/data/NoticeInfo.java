/*
 * Holds one notice's tag, category and title, copied once from the current row of a database
 * cursor and read back only through getters; the Gson annotations give the same fields the JSON
 * keys tag, category and title.
 */
package jp.garlerix.noticeincompany.data;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * お知らせ(通知)情報の詳細を保持するクラス.
 */
public class NoticeInfo {

    private static final String TAG_NOTIFY_TAG      = "tag";
    private static final String TAG_NOTIFY_CATEGORY = "category";
    private static final String TAG_NOTIFY_TITLE    = "title";

    @SerializedName(TAG_NOTIFY_TAG)
    @Expose
    private String mTag;

    @SerializedName(TAG_NOTIFY_CATEGORY)
    @Expose
    private String mCategory;

    @SerializedName(TAG_NOTIFY_TITLE)
    @Expose
    private String mTitle;

    /**
     * DBカーソルからお知らせ情報の詳細を作成する.
     *
     * @param cursor
     */
    public NoticeInfo(Cursor cursor) {
        // The cursor must already sit on a row; getColumnIndexOrThrow raises
        // IllegalArgumentException if the s_tag, s_category or s_title column is missing from the
        // query.
        mTag = cursor.getString(cursor.getColumnIndexOrThrow("s_tag"));
        mCategory = cursor.getString(cursor.getColumnIndexOrThrow("s_category"));
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow("s_title"));
    }

    /**
     * タグを返す.
     *
     * @return タグ
     */
    public String getTag() {
        return mTag;
    }

    /**
     * カテゴリを返す.
     *
     * @return カテゴリ
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * タイトルを返す.
     *
     * @return タイトル
     */
    public String getTitle() {
        return mTitle;
    }
}
