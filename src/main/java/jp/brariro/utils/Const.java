/*
 * Collects string keys used by the cloud code: POST parameter names such as ContClientCd, uid and
 * pw, response field names such as url and TelNoList, and, in the nested HotelContact class, names
 * grouped for contact records.
 */
package jp.brariro.utils;

public class Const {
    public static final String EMPTY = "";
    public static final String ERR_MSG = "error";
    public static final String TELNOLIST = "TelNoList";
    public static final String CLIENT_CD = "ContClientCd";

    public static final String USER_ID = "uid";
    public static final String USER_PWD = "pw";

    public static final String URL ="url";
    public static final String HOTEL_ID = "hotel_id";
    public static final String LANGUAGE = "disp_lang";
    public static final String RESULT = "result";

    public static class HotelContact {

        public static final String NAME = "Name";
        public static final String KANA = "NameKana";
        public static final String TEL = "Tel";
        public static final String INOUT_TYPE = "InOutType";


    }
}
