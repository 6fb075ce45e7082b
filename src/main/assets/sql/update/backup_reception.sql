DROP TABLE IF EXISTS ReceptionDepartment_TMP
/
CREATE TABLE ReceptionDepartment_TMP AS SELECT * FROM ReceptionDepartment
/
DROP TABLE IF EXISTS ReceptionSection_TMP
/
CREATE TABLE ReceptionSection_TMP AS SELECT * FROM ReceptionSection
/
DROP TABLE IF EXISTS ReceptionStaff_TMP
/
CREATE TABLE ReceptionStaff_TMP AS SELECT * FROM ReceptionStaff
/
DROP TABLE IF EXISTS ContactKey_TMP
/
CREATE TABLE ContactKey_TMP AS SELECT * FROM ContactKey
/
DROP TABLE IF EXISTS AT_UnSentAdmissionHistory_TMP
/
CREATE TABLE AT_UnSentAdmissionHistory_TMP AS SELECT * FROM AT_UnSentAdmissionHistory
/
DROP TABLE IF EXISTS AT_PreferAttendanceTime_TMP
/
CREATE TABLE AT_PreferAttendanceTime_TMP AS SELECT * FROM AT_PreferAttendanceTime
/
DROP TABLE IF EXISTS PositionInfo_TMP
/
CREATE TABLE PositionInfo_TMP AS SELECT * FROM PositionInfo
/
DROP TABLE IF EXISTS ProductInfo_TMP
/
CREATE TABLE ProductInfo_TMP AS SELECT * FROM ProductInfo
/
