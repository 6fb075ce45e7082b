INSERT INTO HotelContact (s_telNum, s_kana, s_name, i_inoutType) SELECT s_telNum, s_kana, s_name, i_inoutType FROM HotelContact_TMP
/
DROP TABLE IF EXISTS HotelContact_TMP
/
