CREATE TABLE IF NOT EXISTS HotelContact (
    s_telNum TEXT,
    s_kana TEXT,
    s_name TEXT,
    i_inoutType INTEGER DEFAULT 0
)
/
