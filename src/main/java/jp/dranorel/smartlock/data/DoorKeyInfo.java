/*
 * Carries the single operation key string for a lock, mapped by Gson from the JSON key DoorKey;
 * getKey returns null when that key was absent.
 */
package jp.dranorel.smartlock.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * スマートロックに対する操作キーの情報を保持するクラス。
 */
public class DoorKeyInfo {
    @Expose
    @SerializedName("DoorKey")
    private String mDoorKey;

    public DoorKeyInfo() {
        mDoorKey = null;
    }

    /**
     * デバイスに対する操作キーを取得する。
     * @return 操作キー
     */
    public String getKey() {
        return mDoorKey;
    }
}
