CREATE TABLE IF NOT EXISTS CallLogs (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    number TEXT,
    date INTEGER,
    duration INTEGER,
    type INTEGER,
    new INTEGER,
    name TEXT,
    numbertype INTEGER,
    numberlabel TEXT,
    status INTEGER DEFAULT -1,
    rawNumber TEXT,
    isIpCall INTEGER DEFAULT 1,
    arrival_number TEXT DEFAULT '',
    answerer_number TEXT DEFAULT '',
    is_rejected INTEGER DEFAULT 0,
    is_updatable_callerinfo INTEGER DEFAULT 1
)
/
CREATE INDEX IF NOT EXISTS CallLogs_date ON CallLogs (date)
/
CREATE TABLE IF NOT EXISTS ContactData (
    _id INTEGER PRIMARY KEY,
    lookup TEXT,
    has_phone_number INTEGER DEFAULT 0,
    starred INTEGER DEFAULT 0,
    photo_id INTEGER,
    display_name TEXT,
    phonetic_name TEXT,
    sort_key TEXT,
    key_index INTEGER
)
/
CREATE TABLE IF NOT EXISTS ContactSearch (
    lookup TEXT,
    type INTEGER,
    data TEXT
)
/
CREATE INDEX IF NOT EXISTS ContactSearch_lookup ON ContactSearch (lookup)
/
CREATE TABLE IF NOT EXISTS ContactKey (
    key_value TEXT,
    key_index INTEGER,
    key_display TEXT
)
/
CREATE TABLE IF NOT EXISTS SharedContactData (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    contact_id TEXT,
    bizcard_id TEXT,
    has_phone_number INTEGER DEFAULT 0,
    note TEXT,
    display_name TEXT,
    phonetic_name TEXT,
    sort_key TEXT,
    key_index INTEGER,
    phone_number TEXT,
    phone_type INTEGER DEFAULT 0,
    short_number TEXT,
    onetouch_number TEXT,
    synced INTEGER DEFAULT 0
)
/
CREATE TABLE IF NOT EXISTS SharedContactSearch (
    contact_id INTEGER,
    type INTEGER,
    data TEXT,
    phoneType INTEGER DEFAULT 0
)
/
CREATE INDEX IF NOT EXISTS SharedContactSearch_id ON SharedContactSearch (contact_id)
/
CREATE TABLE IF NOT EXISTS SharedContactPhone (
    contact_id INTEGER,
    bizcard_id TEXT,
    has_phone_number INTEGER DEFAULT 0,
    display_name TEXT,
    phonetic_name TEXT,
    sort_key TEXT,
    key_index INTEGER,
    priority INTEGER DEFAULT 0,
    phone_type INTEGER DEFAULT 0,
    phone_number TEXT,
    short_number TEXT,
    onetouch_number TEXT
)
/
CREATE TABLE IF NOT EXISTS NoticeInCompany (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    s_tag TEXT,
    s_category TEXT,
    s_title TEXT
)
/
