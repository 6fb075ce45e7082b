DROP TABLE IF EXISTS RestTimeSettings_TMP
/
CREATE TABLE RestTimeSettings_TMP AS SELECT * FROM RestTimeSettings
/
DROP TABLE IF EXISTS AttendanceInfo_TMP
/
CREATE TABLE AttendanceInfo_TMP AS SELECT * FROM AttendanceInfo
/
DROP TABLE IF EXISTS AttendanceChangeReasonInfo_TMP
/
CREATE TABLE AttendanceChangeReasonInfo_TMP AS SELECT * FROM AttendanceChangeReasonInfo
/
DROP TABLE IF EXISTS AttendanceOutInfo_TMP
/
CREATE TABLE AttendanceOutInfo_TMP AS SELECT * FROM AttendanceOutInfo
/
DROP TABLE IF EXISTS AttendanceRestInfo_TMP
/
CREATE TABLE AttendanceRestInfo_TMP AS SELECT * FROM AttendanceRestInfo
/
