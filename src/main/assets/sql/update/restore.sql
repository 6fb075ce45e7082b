INSERT INTO CallLogs (_id, number, date, duration, type, new, name, numbertype, numberlabel, status, rawNumber, isIpCall, arrival_number, answerer_number, is_rejected, is_updatable_callerinfo)
    SELECT _id, number, date, duration, type, new, name, numbertype, numberlabel, status, rawNumber, isIpCall, arrival_number, answerer_number, is_rejected, is_updatable_callerinfo FROM CallLogs_TMP
/
INSERT INTO ContactData SELECT * FROM ContactData_TMP
/
INSERT INTO ContactSearch SELECT * FROM ContactSearch_TMP
/
INSERT INTO SharedContactData SELECT * FROM SharedContactData_TMP
/
INSERT INTO SharedContactSearch (contact_id, type, data, phoneType)
    SELECT contact_id, type, data, phoneType FROM SharedContactSearch_TMP
/
INSERT INTO SharedContactPhone SELECT * FROM SharedContactPhone_TMP
/
DROP TABLE IF EXISTS CallLogs_TMP
/
DROP TABLE IF EXISTS ContactData_TMP
/
DROP TABLE IF EXISTS ContactSearch_TMP
/
DROP TABLE IF EXISTS ContactKey_TMP
/
DROP TABLE IF EXISTS SharedContactData_TMP
/
DROP TABLE IF EXISTS SharedContactSearch_TMP
/
DROP TABLE IF EXISTS SharedContactPhone_TMP
/
