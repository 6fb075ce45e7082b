/*
 * Holds the names and codes shared with the servers. Tag and field names are grouped by feature
 * (cloud login, reception, smart lock, calendar, attendance), alongside numeric codes for
 * attendance states and actions and fixed English message texts. Several simple names repeat in
 * different nested classes with different text, so code must name the nested class to get the
 * right one. Two enums and the time-zone map do work when their class loads: the enums fetch their
 * labels from app resources, and a static block fills the map.
 */
package jp.mivero;

import java.util.HashMap;
import java.util.Map;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class Const {

	/**
	 * CloudUserInfo.setData matches reply tags against CMD_RESULT through VIRTUAL with a
	 * case-sensitive equals, so a tag spelled Result would be ignored.
	 */
	public static final String
		LOGINCHK_CODE 	= "cid",
		CMD_RESULT 		= "result",
		ERROR_MSG 		= "errmsg",
		CLIENT_CODE 	= "ContClientCd",
		CLIENT_NAME 	= "clientname",
		STAFF_CODE 		= "staffcd",
		DOMAIN 		= "domain",
		VIRTUAL 		= "virtual",
		USER_ID 		= "uid",
		PASSWD 		= "pw";

	/**
	 * USER_ID and PASSWORD here hold UserID and UserPW, not the top-level uid and pw. Writing
	 * Const.USER_ID where Const.Reception.USER_ID is meant therefore sends a different key.
	 */
	static public class Reception {
		public static final String
			SEND_TIME 			= "SendDateTime",
			USER_ID 			= "UserID",
			PASSWORD 			= "UserPW",
			LAST_UPDATE 		= "LastUpdateDateTime",

			RESULT 				= "RetValue",
			ERR_MSG 			= "RetErrMsg",

			DEPT_INFO 			= "DeptInfo",
			SECTION_INFO 		= "SectInfo",
			STAFF_INFO 			= "StaffInfo",

			DEPT_RESULT 		= "DeptInfoResult",
			SECTION_RESULT 		= "SectInfoResult",
			STAFF_RESULT 		= "StaffInfoResult",

			SORT_ORDER 			= "SortOrder";

	}

	/**
	 * RESULT and ERR_MSG hold the same text as in Reception. Opening a door reports through its
	 * own OpenResult and OpenErrMsg pair.
	 */
	static public class SmartLock {
		// smart key
		public static final String
			USER_ID 			= "UserID",
			PASSWORD 			= "UserPW",
			PHONE_NUM 			= "CellPhoneNum",
			REQUEST_TYPE 		= "RequestType",

			RESULT 				= "RetValue",
			ERR_MSG 			= "RetErrMsg",

			OPEN_RESULT 		= "OpenResult",
			OPEN_ERR_MSG 		= "OpenErrMsg";

		/**
		 * Nesting keeps this RESULT (KeyInfoResult) apart from SmartLock.RESULT, so callers write
		 * SmartLock.KeyInfo.RESULT.
		 */
		static public class KeyInfo {
			public static final String
				RESULT 			= "KeyInfoResult";

			// doorkeys
			public static final String DOOR_KEY 			= "DoorKey";

		}
		static public class DoorInfo {

			/**
			 * LIST holds the same text, DoorInfo, as this class's name. RESULT here is reached as
			 * SmartLock.DoorInfo.RESULT.
			 */
			public static final String
				RESULT 			= "DoorInfoResult",
				LIST 			= "DoorInfo",
				DOOR_NO 		= "DoorNo",
				PLACE 			= "SetPlace",
				FLOOR 			= "SetFloor",
				MEMO 			= "Memo",
				DATE_FROM 		= "DateFrom",
				DATE_TO 		= "DateTo";

		}

	}

	static public class Calendar {

		/**
		 * START_TIME and END_TIME here hold StartTime and EndTime, the same text as
		 * Attendance.SETTINGS_START_TIME and SETTINGS_END_TIME. Attendance.START_TIME, by
		 * contrast, is the lowercase starttime.
		 */
		public static final String
			IS_HOLIDAY 			= "IsHoliday",
			HOLIDAY_NAME 		= "HolidayName",
			SCHEDULE 			= "Schedule",
			TITLE 				= "Title",
			START_DATE 			= "StartDate",
			START_TIME 			= "StartTime",
			END_DATE 			= "EndDate",
			END_TIME 			= "EndTime",
			DATE_FROM 			= "DateFrom",
			DATE_TO 			= "DateTo",
			SCHEDULED_DATE 		= "ScheduledDate",
			TODO 				= "ToDo",
			TODO_NAME 			= "ToDoName",
			ACT 				= "Act",
			ACT_NAME 			= "ActName",
			LANGUAGE 			= "Language";

	}
	/**
	 * Attendance names fall into groups: reply sections, record fields, stamp request fields,
	 * settings and apply fields, plus numeric codes and error texts. Record fields are mostly
	 * lowercase while settings names are capitalized, so the two sets are not interchangeable.
	 */
	static public class Attendance {

		public static final String
			STATUS         		= "status",
			TARGET         		= "target",
			ATTENDANCE_INFO     = "attendance",
			REST_INFO      		= "rest",
			OUT_INFO       		= "out",
			CALENDAR       		= "calendar",
			SETTINGS       		= "setting",
			IS_SHOW_PUNCHIN_DIALOG  = "reqattending",
			IS_SHOW_PUNCHOUT_DIALOG = "reqleaving";


		/**
		 * DATE_FORMAT is a date pattern, not a key: year first, slash-separated date, then a
		 * 24-hour time (HH, not hh) with seconds.
		 */
		public static final String
			DATE_FORMAT 		= "yyyy/MM/dd HH:mm:ss",
			DATE    					= "date",

			MESSAGE_PUNCHIN_DIALOG  = "message",

			CURRENT_STATUS     	= "currentstatus",
			AUTH_TYPE     		= "atp",

			CHANGE_INFO    = "ReasonForChange",
			CHANGE_REASON  = "reason",
			CHANGE_STAFFNAME 	= "editstaffname",
			CHANGE_DATETIME 	= "editdatetime",
			DAYOFF_FLG 			= "vacationflg",
			TARDY_FLG 			= "tardyflg",
			EARLY_LEAVE_FLG 	= "leaveearlyflg",
			MEDICAL_CONSUL_URL 	= "medicalConsultationURL";

		/**
		 * LATITUDE and LONGITUDE are capitalized, unlike the record fields startlatitude and
		 * endlatitude below.
		 */
		public static final String
			STAMP_ACTION_TYPE 	= "StampType",
			DIRECT_GO_WORK 		= "gostraightflg",
			DIRECT_GO_HOME 		= "bounceflg",
			TODAY_ATTENDANCE_TYPE = "todayAttendanceType",
			TODAY_START_TIME    = "todayStartTime",
			TODAY_END_TIME      = "todayEndTime",
			TODAY_PM_START_TIME = "todayPMStartTime",
			TODAY_AM_END_TIME   = "todayAMEndTime",
			BODY_TEMPERATURE 	= "bodyTemp",
			LATITUDE 			= "Latitude",
			LONGITUDE 			= "Longitude";

		// attendance info
		public static final String
			WORK_DATE 			= "workdate",
			WORK_DATE_MILLISEC 	= "workdateMillis",
			START_DATE 			= "startdate",
			START_TIME 			= "starttime",
			END_DATE 			= "enddate",
			END_TIME 			= "endtime",
			LIST_ITEM_BGCOLOR 			= "",
			WORKING_DURATION 	= "actualworkingtime",
			NOTE           = "note",
			IS_EDITABLE    = "updatableflg",
			START_LOCATION      = "startlocation",
			START_LATITUDE	    = "startlatitude",
			START_LONGITUDE	    = "startlongitude",
			END_LOCATION   = "endlocation",
			END_LATITUDE   = "endlatitude",
			END_LONGITUDE  = "endlongitude";

		public static final String
			APPLY_TYPE 		    = "permittype",
			APPLY_HOURLY_OFF_START  = "applyStartDateTime",
			APPLY_HOURLY_OFF_END  = "applyEndDateTime";

		// settings
		public static final String
			SETTINGS_TIMEZONE 		  = "TimeZone",
			SETTINGS_END_TIME			  = "EndTime",
			SETTINGS_AM_END_TIME          = "AMEndTime",
			SETTINGS_PM_START_TIME        = "PMStartTime",
			SETTINGS_START_TIME		  = "StartTime",
			SETTINGS_NEED_BODY_TEMPERATURE = "InputBodyTemp",
			SETTINGS_NEED_CHANGE_REASON    = "ReasonForChangeRequiredFlg",
			SETTINGS_CLOSING_DATE          = "ClosingDate",
			SETTINGS_TIMEZONE_CODE    	  = "TimeZoneAbbreviation",
			SETTINGS_SUMMER_TIMEZONE_CODE = "DaylightSavingTime",
			SETTINGS_BASE_DAYTIME			= "TightenDayTime",
			SETTINGS_ATTENDANCE_TYPE = "AttendanceType",
			SETTINGS_REST_TIME_FLG	  = "RestTimeFlg",
			SETTINGS_REST_TIMES	  = "RestTime",
			SETTINGS_IS_EDITABLE_USER	  = "AttendanceEditable",
			SETTINGS_USE_APPLY_DAYOFF	  = "UseApplyDayOff";

		// apply(attendance)
		public static final String
			APPLY_START_DATE 	= "starttargetdate",
			APPLY_END_DATE 		= "endtargetdate",
			APPLY_COMMENT 		= "applicantcomment",
			ACQUISITION_UNIT 	= "AcquisitionUnit";


		// time zone
		public static final Map<String, String> TIMEZONE = new HashMap<String, String>();
		static {
			// The map is filled once when Attendance is initialized. It maps zone abbreviations to
			// time-zone IDs, so an abbreviation not listed here gets null from the HashMap.
			// Daylight and standard keys can point at different kinds of ID: PST gives
			// America/Los_Angeles while PDT gives PST8PDT. Etc/GMT+8 uses the POSIX sign, so it is
			// eight hours behind UTC, not ahead.
			TIMEZONE.put("HST", "US/Hawaii");
			TIMEZONE.put("AKST", "US/Alaska");
			TIMEZONE.put("AKDT", "Etc/GMT+8");
			TIMEZONE.put("PST", "America/Los_Angeles");
			TIMEZONE.put("PDT", "PST8PDT");
			TIMEZONE.put("MST", "America/Edmonton");
			TIMEZONE.put("MST_NODST", "US/Arizona");
			TIMEZONE.put("MDT", "MST7MDT");
			TIMEZONE.put("CST", "America/Chicago");
			TIMEZONE.put("CDT", "CST6CDT");
			TIMEZONE.put("EST", "America/New_York");
			TIMEZONE.put("EDT", "EST5EDT");
			TIMEZONE.put("HKT", "Asia/Taipei");
			TIMEZONE.put("KST", "Asia/Seoul");
			TIMEZONE.put("JST", "Asia/Tokyo");
		}

		public static class GetInfoUnit {
			public static final int
				MONTH = 0,
				DAY   = 1;
		}

		public static class RestTimeSettings{
			public static final int
				FIXED = 0,
				FREE  = 1;
		}

		/**
		 * NON_ATTENDANCE and ATTENDANCE_F reuse StampAction.PUNCH_IN and PUNCH_OUT (1 and 2), so
		 * the states run 1 to 9 without gaps, with -1 for no data. Changing those two StampAction
		 * values also shifts these states.
		 */
		public static class Status {
			public static final int NODATA = -1;
			public static final int NON_ATTENDANCE   = StampAction.PUNCH_IN;
			public static final int ATTENDANCE_F     = StampAction.PUNCH_OUT;
			public static final int ATTENDANCE       = 3;
			public static final int OUTING_F         = 4;
			public static final int OUTING           = 5;
			public static final int TAKING_REST_OUTING = 6;
			public static final int TAKING_REST        = 7;
			public static final int LEFT_WORK          = 8;
			public static final int DAYOFF             = 9;

		}

		/**
		 * The codes skip 8 to 10, so fromValue(8) gives NONE.
		 */
		public enum DayOff {
			NONE (0),
			WHOLE (1),
			AM   (2),
			PM   (3),
			COMPENSATION (4),
			CELEB_SORROW (5),
			SUBSTITUTE (6),
			ABSENCE (7),
			HOURLY_OFF (11),
			AM_AND_HOURLY_OFF (12),
			PM_AND_HOURLY_OFF (13);

			private int mValue;
			private String mText;
			/**
			 * This runs once per constant when the enum is first loaded, so labels are fixed from
			 * the resources at that moment and depend on DranoRelApp.getInstance() being usable
			 * then. The resource name is built from the code: HOURLY_OFF, for example, looks up
			 * attendance_info_dayoff_name_11. A lookup result of zero or below falls back to
			 * R.string.unknown.
			 */
			DayOff(int cateId) {
			    this.mValue = cateId;
			    int id = DranoRelApp.getResourceId("attendance_info_dayoff_name_" + cateId, "string");
			    if (id <= 0) {
			    	id = R.string.unknown;
			    }
			    mText = DranoRelApp.getInstance().getString(id);
			}

			public int getValue() {
				return mValue;
			}

			public String getText() {
				return mText;
			}

			/**
			 * Searches all constants in order. Any unmatched code, negative ones included, maps to
			 * NONE instead of failing.
			 */
			public static DayOff fromValue(int value){
				for (DayOff state:DayOff.values()) {
					if (state.getValue()==value)
						return state;
				}
				return DayOff.NONE;
			}

		}

		public static class StampAction {
			public static final int PUNCH_IN   = 1;
			public static final int PUNCH_OUT  = 2;
			public static final int GO_OUT  = 3;
			public static final int BACK_TO_OFFICE   = 4;
			public static final int TAKE_REST          = 5;
			public static final int END_REST         = 6;
		}

		/**
		 * Labels come from attendance_apply_direct_go_name_8 and
		 * attendance_apply_direct_go_name_9, built the same way as in DayOff.
		 */
		public enum DirectGo {
			GO_WORK (8),
			GO_HOME (9);

			private int mValue;
			private String mText;
			DirectGo(int cateId) {
			    this.mValue = cateId;
			    int id = DranoRelApp.getResourceId("attendance_apply_direct_go_name_" + cateId, "string");
			    if (id <= 0) {
			    	id = R.string.unknown;
			    }
			    mText = DranoRelApp.getInstance().getString(id);
			}

			public int getValue() {
				return mValue;
			}

			public String getText() {
				return mText;
			}

			/**
			 * Unlike DayOff, an unmatched code such as 0 falls back to GO_WORK rather than to a
			 * neutral value.
			 */
			public static DirectGo fromValue(int value){
				for (DirectGo state:DirectGo.values()) {
					if (state.getValue()==value)
						return state;
				}
				return DirectGo.GO_WORK;
			}

		}

		/**
		 * These are fixed English texts, not resources, so they do not follow the device language.
		 * Texts starting with ": ", and RANGE_IS_OVERLAPPED with its lowercase start, read as
		 * endings. Joined after STR_REST, INVALID_RANGE_PERIOD reads "Break time : The end day and
		 * time must be after the start day and time."
		 */
		public static class ErrorMsg {
			public static final String ALREADY_PUNCHIN  = "You have already come to the office.";
			public static final String ALREADY_PUNCHOUT = "You have already left the office.";

			public static final String ALREADY_GOOUT    = "You have already been out of office.";
			public static final String ALREADY_REGISTERED_SAME_DAY = "You have already had a record of attendance and leaving to the same day.";

			public static final String ALREADY_BACKOFFICE = "You have already been back to the office.";

			public static final String ALREADY_START_REST = "You have already started break time.";
			public static final String ALREADY_END_REST = "You have already finished break time.";
			public static final String NEED_SOME_PARAMETERS = "Please input needed parameters.";
			public static final String SERVICE_UNAVAILABLE = "Service unavailable.";
			public static final String INVALID_CUSTOMER_ID = "Invalid Customer ID.";
			public static final String AUTH_ERROR = "Authentication error.";
			public static final String WRONG_ID_OR_PASSWORD = "Login ID or Password is wrong.";
			public static final String UNEXPECTED_ACCESS  = "Unexpected access.";
			public static final String UNEXPECTED_ERROR  = "Unexpected error.";
			public static final String HAS_NO_ATTENDANCE_SETTINGS  = "This staff has no attendance setting.";
			public static final String ON_DUTY_IN_PAST_DAY  = "Not acceptable since you have been on duty in past days.";
			public static final String DATETIME_IS_EMPTY_PUNCHIN = "Please input start of working day and time.";
			public static final String DATETIME_IS_EMPTY_PUNCHOUT = "Please input the end of working day and time.";
			public static final String CANNOT_SET_FUTURE_TIME_PUNCHIN = "The start of working day and time in the future is invalid.";
			public static final String RANGE_IS_OVERLAPPED = "is duplicated with existing data.";
			public static final String INVALID_RANGE_PUNCHINOUT = "The end of working day and time must be after the start of working day and time.";
			public static final String CANNOT_SET_FUTURE_TIME_PUNCHOUT = "The end of working day and time in the future is invalid.";
			public static final String CANNOT_SET_INSIDE_OF_RESTTIME_PUNCHIN = "The start of working hours is inside break time.";
			public static final String CANNOT_SET_INSIDE_OF_RESTTIME_PUNCHOUT = "The end of working hours must be out of breaking time.";
			public static final String CANNOT_SET_INSIDE_OF_OFFHOURS_PUNCHIN = "The start of working day and time is out of order.";
			public static final String CANNOT_SET_IN_CURRENT_TIMEZONE_PUNCHIN = "The start of working day and time is invalid according to timezone.";
			public static final String CANNOT_SET_IN_CURRENT_TIMEZONE_PUNCHOUT = "The end of working day and time is invalid according to timezone.";
			public static final String DUPLICATED_WORKTIME = "The working time is duplicated with existing data.";

			public static final String DATETIME_IS_EMPTY_PERIOD_START = ": Please input the start day and time.";
			public static final String DATETIME_IS_EMPTY_PERIOD_END = ": Please input the end day and time.";
			public static final String CANNOT_SET_FUTURE_TIME_PERIOD_START = ": The start day and time in the future is invalid.";
			public static final String CANNOT_SET_FUTURE_TIME_PERIOD_END = ": The end day and time in the future is invalid.";
			public static final String INVALID_RANGE_PERIOD = ": The end day and time must be after the start day and time.";
			public static final String CANNOT_SET_IN_CURRENT_TIMEZONE_PEROID_START = ": The start day is invalid according to timezone.";
			public static final String CANNOT_SET_IN_CURRENT_TIMEZONE_PEROID_END = ": The end day is invalid according to timezone.";

			public static final String OUT_OF_WORKINGTIME_PERIOD_START = ": The end day and time must be inside of the working day and time.";
			public static final String OUT_OF_WORKINGTIME_PERIOD_END = ": The end day and time must be inside of the working day and time.";

			public static final String STR_GOOUT = "Out of office ";
			public static final String STR_REST = "Break time ";

		}

	}

}
