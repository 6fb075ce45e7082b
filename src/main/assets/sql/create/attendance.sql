CREATE TABLE IF NOT EXISTS RestTimeSettings (
    StartTime TEXT,
    EndTime TEXT
)
/
CREATE TABLE IF NOT EXISTS AttendanceInfo (
    workdateMillis INTEGER,
    workdate TEXT,
    vacationflg INTEGER DEFAULT 0,
    tardyflg INTEGER DEFAULT 0,
    leaveearlyflg INTEGER DEFAULT 0,
    startdate TEXT,
    starttime TEXT,
    startlatitude REAL,
    startlongitude REAL,
    enddate TEXT,
    endtime TEXT,
    endlatitude REAL,
    endlongitude REAL,
    note TEXT,
    actualworkingtime INTEGER,
    updatableflg INTEGER DEFAULT 0,
    bodyTemp REAL,
    gostraightflg INTEGER DEFAULT 0,
    bounceflg INTEGER DEFAULT 0,
    todayAttendanceType INTEGER DEFAULT 0,
    todayStartTime TEXT,
    todayAMEndTime TEXT,
    todayPMStartTime TEXT,
    todayEndTime TEXT
)
/
CREATE INDEX IF NOT EXISTS AttendanceInfo_workdate ON AttendanceInfo (workdate)
/
CREATE TABLE IF NOT EXISTS AttendanceChangeReasonInfo (
    workdateMillis INTEGER,
    workdate TEXT,
    reason TEXT,
    editstaffname TEXT,
    editdatetime TEXT
)
/
CREATE TABLE IF NOT EXISTS AttendanceOutInfo (
    workdateMillis INTEGER,
    workdate TEXT,
    startdate TEXT,
    starttime TEXT,
    enddate TEXT,
    endtime TEXT,
    note TEXT,
    startlatitude REAL,
    startlongitude REAL,
    startlocation TEXT,
    endlatitude REAL,
    endlongitude REAL,
    endlocation TEXT
)
/
CREATE TABLE IF NOT EXISTS AttendanceRestInfo (
    workdateMillis INTEGER,
    workdate TEXT,
    startdate TEXT,
    starttime TEXT,
    enddate TEXT,
    endtime TEXT,
    note TEXT
)
/
