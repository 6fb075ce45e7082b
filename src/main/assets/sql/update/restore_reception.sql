INSERT INTO ReceptionDepartment (departmentCd, name, subText, extension, departmentGroupId, idx) SELECT departmentCd, name, subText, extension, departmentGroupId, idx FROM ReceptionDepartment_TMP
/
DROP TABLE IF EXISTS ReceptionDepartment_TMP
/
INSERT INTO ReceptionSection (sectionCd, name, extension, departmentCd, idx) SELECT sectionCd, name, extension, departmentCd, idx FROM ReceptionSection_TMP
/
DROP TABLE IF EXISTS ReceptionSection_TMP
/
INSERT INTO ReceptionStaff (cloudStaffName, cloudStaffPhonetic, givenName, givenPhonetic, familyName, familyPhonetic, telNo, extension, departmentCd, sectionCd, sortKey, keyIndex) SELECT cloudStaffName, cloudStaffPhonetic, givenName, givenPhonetic, familyName, familyPhonetic, telNo, extension, departmentCd, sectionCd, sortKey, keyIndex FROM ReceptionStaff_TMP
/
DROP TABLE IF EXISTS ReceptionStaff_TMP
/
INSERT INTO AT_UnSentAdmissionHistory (_id, reserveCode, division, date, time, visitorName, visitorEmail, staffExtNum) SELECT _id, reserveCode, division, date, time, visitorName, visitorEmail, staffExtNum FROM AT_UnSentAdmissionHistory_TMP
/
DROP TABLE IF EXISTS AT_UnSentAdmissionHistory_TMP
/
INSERT INTO AT_PreferAttendanceTime (triggerHour, triggerMin, setOn) SELECT triggerHour, triggerMin, setOn FROM AT_PreferAttendanceTime_TMP
/
DROP TABLE IF EXISTS AT_PreferAttendanceTime_TMP
/
INSERT INTO PositionInfo (positionId, name) SELECT positionId, name FROM PositionInfo_TMP
/
DROP TABLE IF EXISTS PositionInfo_TMP
/
INSERT INTO ProductInfo (productId, name, positionId, isEntrance) SELECT productId, name, positionId, isEntrance FROM ProductInfo_TMP
/
DROP TABLE IF EXISTS ProductInfo_TMP
/
INSERT INTO ContactKey (key_value, key_index, key_display) SELECT key_value, key_index, key_display FROM ContactKey_TMP
/
DROP TABLE IF EXISTS ContactKey_TMP
/
