/*
 * One hotel contact: phone, name, kana reading and an in/out type. Gson field annotations map the
 * JSON keys, and the constructor reads a database cursor row. The normalized first character of
 * the kana is stored in mFirstChara, and it is the only key compareTo uses.
 */
package jp.obdafen.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.brariro.utils.ItemFilter;

public class HotelContact implements Comparable<HotelContact>
{
    @SerializedName("Tel")
    @Expose
    private String mTelNumber;
    @SerializedName("Name")
    @Expose
    private String mName;
    @SerializedName("NameKana")
    @Expose
    private String mKana;
    @SerializedName("InOutType")
    @Expose
    private int mInOutType;

    /**
     * Empty when the kana is empty; isEmptyKana tests this field, not mKana.
     */
    public String mFirstChara;

    public HotelContact(Cursor cursor) {
        // getColumnIndexOrThrow throws when a column is missing, so the cursor must carry all four
        // columns.
        mTelNumber = cursor.getString(cursor.getColumnIndexOrThrow("s_telNum"));
        mName = cursor.getString(cursor.getColumnIndexOrThrow("s_name"));
        mKana = cursor.getString(cursor.getColumnIndexOrThrow("s_kana"));
        mInOutType = cursor.getInt(cursor.getColumnIndexOrThrow("i_inoutType"));
        // This has to come after mKana is read, since it is derived from it.
        mFirstChara = getFirstCharcter();
    }

    public String getTelNumber() { return mTelNumber; }
    public String getName() { return mName; }
    public String getKana() { return mKana; }
    public boolean isEmptyKana() { return TextUtils.isEmpty(mFirstChara); }
    public String getNameFirstChar() { return mFirstChara; }
    public int getInOutType() { return mInOutType; }

    @Override
    public int compareTo(HotelContact hotelContact) {
        // Only first characters are compared, so contacts that share one compare as 0, and an
        // empty key sorts before any non-empty one.
        return mFirstChara.compareTo(hotelContact.getNameFirstChar());
    }

    /**
     * Takes the first UTF-16 unit of the kana, runs it through the three ItemFilter conversions in
     * turn and uppercases it in between. An empty kana gives "".
     */
    private String getFirstCharcter() {
        if (TextUtils.isEmpty(mKana))
            return "";

        String first = mKana.substring(0, 1);
        first = ItemFilter.hankakuKatakanaToZenkakuKatakana(first);
        first = ItemFilter.hankakuAlphabetToZenkakuAlphabet(first);
        first = first.toUpperCase();
        first = ItemFilter.hankakuNumberToZenkakuNumber(first);
        return first;
    }

}
