DROP TABLE IF EXISTS CallLogs_TMP
/
CREATE TABLE CallLogs_TMP AS SELECT * FROM CallLogs
/
DROP TABLE IF EXISTS ContactData_TMP
/
CREATE TABLE ContactData_TMP AS SELECT * FROM ContactData
/
DROP TABLE IF EXISTS ContactSearch_TMP
/
CREATE TABLE ContactSearch_TMP AS SELECT * FROM ContactSearch
/
DROP TABLE IF EXISTS ContactKey_TMP
/
CREATE TABLE ContactKey_TMP AS SELECT * FROM ContactKey
/
DROP TABLE IF EXISTS SharedContactData_TMP
/
CREATE TABLE SharedContactData_TMP AS SELECT * FROM SharedContactData
/
DROP TABLE IF EXISTS SharedContactSearch_TMP
/
CREATE TABLE SharedContactSearch_TMP AS SELECT * FROM SharedContactSearch
/
DROP TABLE IF EXISTS SharedContactPhone_TMP
/
CREATE TABLE SharedContactPhone_TMP AS SELECT * FROM SharedContactPhone
/
