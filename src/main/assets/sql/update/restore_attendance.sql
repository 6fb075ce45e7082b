INSERT INTO RestTimeSettings (StartTime, EndTime) SELECT StartTime, EndTime FROM RestTimeSettings_TMP
/
DROP TABLE IF EXISTS RestTimeSettings_TMP
/
INSERT INTO AttendanceInfo (workdateMillis, workdate, vacationflg, tardyflg, leaveearlyflg, startdate, starttime, startlatitude, startlongitude, enddate, endtime, endlatitude, endlongitude, note, actualworkingtime, updatableflg, bodyTemp, gostraightflg, bounceflg, todayAttendanceType, todayStartTime, todayAMEndTime, todayPMStartTime, todayEndTime) SELECT workdateMillis, workdate, vacationflg, tardyflg, leaveearlyflg, startdate, starttime, startlatitude, startlongitude, enddate, endtime, endlatitude, endlongitude, note, actualworkingtime, updatableflg, bodyTemp, gostraightflg, bounceflg, todayAttendanceType, todayStartTime, todayAMEndTime, todayPMStartTime, todayEndTime FROM AttendanceInfo_TMP
/
DROP TABLE IF EXISTS AttendanceInfo_TMP
/
INSERT INTO AttendanceChangeReasonInfo (workdateMillis, workdate, reason, editstaffname, editdatetime) SELECT workdateMillis, workdate, reason, editstaffname, editdatetime FROM AttendanceChangeReasonInfo_TMP
/
DROP TABLE IF EXISTS AttendanceChangeReasonInfo_TMP
/
INSERT INTO AttendanceOutInfo (workdateMillis, workdate, startdate, starttime, enddate, endtime, note, startlatitude, startlongitude, startlocation, endlatitude, endlongitude, endlocation) SELECT workdateMillis, workdate, startdate, starttime, enddate, endtime, note, startlatitude, startlongitude, startlocation, endlatitude, endlongitude, endlocation FROM AttendanceOutInfo_TMP
/
DROP TABLE IF EXISTS AttendanceOutInfo_TMP
/
INSERT INTO AttendanceRestInfo (workdateMillis, workdate, startdate, starttime, enddate, endtime, note) SELECT workdateMillis, workdate, startdate, starttime, enddate, endtime, note FROM AttendanceRestInfo_TMP
/
DROP TABLE IF EXISTS AttendanceRestInfo_TMP
/
