DROP TABLE IF EXISTS ReceptionDepartment
/
DROP TABLE IF EXISTS ReceptionSection
/
DROP TABLE IF EXISTS ReceptionStaff
/
DROP TABLE IF EXISTS ContactKey
/
DROP TABLE IF EXISTS AT_UnSentAdmissionHistory
/
DROP TABLE IF EXISTS AT_PreferAttendanceTime
/
DROP TABLE IF EXISTS PositionInfo
/
DROP TABLE IF EXISTS ProductInfo
/
