/*
 * Holds a display name and an extension number for one unlock target, with no setters; the list
 * screen shows the name and skips entries whose extension is empty.
 */
package jp.dranorel.smartentrance;

/**
 * 開錠先データモデル（名前と内線のみ）
 */
public class EntranceData {

    //名前
    private String mName;

    //内線
    private String mExtNum;

    public EntranceData(String name, String extNum){
        this.mName = name;
        this.mExtNum = extNum;
    }

    public String getName() {
        return mName;
    }

    public String getExtNum() {
        return mExtNum;
    }
}
