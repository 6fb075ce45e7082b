DROP TABLE IF EXISTS RestTimeSettings
/
DROP TABLE IF EXISTS AttendanceInfo
/
DROP TABLE IF EXISTS AttendanceChangeReasonInfo
/
DROP TABLE IF EXISTS AttendanceOutInfo
/
DROP TABLE IF EXISTS AttendanceRestInfo
/
