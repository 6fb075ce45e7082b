CREATE TABLE IF NOT EXISTS ReceptionDepartment (
    departmentCd TEXT,
    name TEXT,
    subText TEXT,
    extension TEXT,
    departmentGroupId INTEGER DEFAULT 0,
    idx INTEGER DEFAULT 0
)
/
CREATE TABLE IF NOT EXISTS ReceptionSection (
    sectionCd TEXT,
    name TEXT,
    extension TEXT,
    departmentCd TEXT,
    idx INTEGER DEFAULT 0
)
/
CREATE TABLE IF NOT EXISTS ReceptionStaff (
    cloudStaffName TEXT,
    cloudStaffPhonetic TEXT,
    givenName TEXT,
    givenPhonetic TEXT,
    familyName TEXT,
    familyPhonetic TEXT,
    telNo TEXT,
    extension TEXT,
    departmentCd TEXT,
    sectionCd TEXT,
    sortKey TEXT,
    keyIndex INTEGER DEFAULT -1
)
/
CREATE TABLE IF NOT EXISTS ContactKey (
    key_value TEXT,
    key_index INTEGER,
    key_display TEXT
)
/
CREATE TABLE IF NOT EXISTS AT_UnSentAdmissionHistory (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    reserveCode TEXT,
    division INTEGER,
    date TEXT,
    time TEXT,
    visitorName TEXT,
    visitorEmail TEXT,
    staffExtNum TEXT
)
/
CREATE TABLE IF NOT EXISTS AT_PreferAttendanceTime (
    triggerHour INTEGER,
    triggerMin INTEGER,
    setOn INTEGER DEFAULT 0
)
/
CREATE TABLE IF NOT EXISTS PositionInfo (
    positionId TEXT,
    name TEXT
)
/
CREATE TABLE IF NOT EXISTS ProductInfo (
    productId TEXT,
    name TEXT,
    positionId TEXT,
    isEntrance INTEGER DEFAULT 0
)
/

DELETE FROM ContactKey
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぁ', 1, 'あ')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ァ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('あ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ア', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぃ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ィ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('い', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('イ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぅ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゥ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('う', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ウ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぇ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ェ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('え', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('エ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぉ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ォ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('お', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('オ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゔ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヴ', 1, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('か', 2, 'か')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('カ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('が', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ガ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('き', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('キ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぎ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ギ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('く', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ク', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぐ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('グ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('け', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ケ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('げ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゲ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('こ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('コ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ご', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゴ', 2, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('さ', 3, 'さ')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('サ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ざ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ザ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('し', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('シ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('じ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ジ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('す', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ス', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ず', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ズ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('せ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('セ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぜ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゼ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('そ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ソ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぞ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゾ', 3, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('た', 4, 'た')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('タ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('だ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ダ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ち', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('チ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぢ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヂ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('っ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ッ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('つ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ツ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('づ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヅ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('て', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('テ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('で', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('デ', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('と', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ト', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ど', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ド', 4, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('な', 5, 'な')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ナ', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('に', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ニ', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぬ', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヌ', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ね', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ネ', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('の', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ノ', 5, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('は', 6, 'は')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ハ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ば', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('バ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぱ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('パ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ひ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヒ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('び', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ビ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぴ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ピ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ふ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('フ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぶ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ブ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぷ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('プ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('へ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヘ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('べ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ベ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぺ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ペ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ほ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ホ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぼ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ボ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ぽ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ポ', 6, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ま', 7, 'ま')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('マ', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('み', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ミ', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('む', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ム', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('め', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('メ', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('も', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('モ', 7, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゃ', 8, 'や')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ャ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('や', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヤ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゅ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ュ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゆ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ユ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ょ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ョ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('よ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヨ', 8, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ら', 9, 'ら')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ラ', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('り', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('リ', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('る', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ル', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('れ', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('レ', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ろ', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ロ', 9, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゎ', 10, 'わ')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヮ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('わ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ワ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゐ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヰ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ゑ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヱ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('を', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ヲ', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ん', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('ン', 10, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('A', 11, 'A-Z')
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('a', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('B', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('b', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('C', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('c', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('D', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('d', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('E', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('e', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('F', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('f', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('G', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('g', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('H', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('h', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('I', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('i', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('J', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('j', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('K', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('k', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('L', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('l', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('M', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('m', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('N', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('n', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('O', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('o', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('P', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('p', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('Q', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('q', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('R', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('r', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('S', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('s', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('T', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('t', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('U', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('u', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('V', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('v', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('W', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('w', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('X', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('x', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('Y', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('y', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('Z', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES ('z', 11, NULL)
/
INSERT INTO ContactKey (key_value, key_index, key_display) VALUES (NULL, 12, '他')
/
