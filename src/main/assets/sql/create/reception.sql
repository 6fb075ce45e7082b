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
