"""Cloud endpoints of the reception and attendance part (jp.mivero.CloudUtility's attendance and reception
directory calls, jp.raldatec.management.AsyncTaskUtils' settings-mode check).

  /outside_api/checkLoginAuth.aspx       ContClientCd, uid, pw, atp -> CloudApiInfo JSON (no kintaiapi_url, so the
                                          app goes to <domain>/<virtual>/outside_api/Attendance/)
  <domain>/<virtual>/outside_api/Attendance/ (JSON bodies with ContClientCd, uid, pw):
     getAttendanceSetting.aspx  -> {"setting": {...}}          getCurrentStatus.aspx -> {"currentstatus": {...}}
     setTimeStamp.aspx          StampType 1 in, 2 out, 3 go out, 4 back, 5 rest, 6 end rest, [Latitude, Longitude]
     getAttendance.aspx         AcquisitionUnit 0 (target yyyy/MM: the closing period ending in that month) or 1 (yyyy/MM/dd)
     editAttendance.aspx, delAttendance.aspx, setBodyTemp.aspx, setPaidLeave.aspx, setSpecialLeave.aspx, setGoStraight.aspx
     Errors come back as {"result": false, "errmsg": [server English text]}, which the app translates.
  <domain>/<virtual>/outside_api/Acceptance/get{Dept,Sect,Staff}InfoAction.aspx  ContClientCd, UserID, UserPW
  /dist/appsreg.aspx                     id, pw -> {"result": "success"} or {"result": "failure"}
Times: work days are local days of the account's time zone (JST, UTC+9 unless "UtcOffsetMinutes" is set);
punch/period date and time strings are UTC ("yyyy/MM/dd", "HH:mm:ss"), as the app reads them.
Set-up: POST /stub/cloud/attendance/account (JSON: ContClientCd, uid, and any "setting" keys to override,
"PunchInFrom"/"PunchInTo" "HH:MM" window, "UtcOffsetMinutes"); POST /stub/cloud/reception/directory (JSON:
ContClientCd, departments [{DeptCd, DeptName, DeptExtensionNo}], sections [{SectCd, DeptCd, SectName,
SectExtensionNo}], staffs [{StaffName, StaffKana, TelNo, ExtensionNo, DeptCd, SectCd}]) replaces that directory;
POST /stub/cloud/settingsmode (id, pw) adds a settings-mode login; GET /stub/cloud/attendance/applications.
Accounts are the contacts part's (accounts_contacts.json, /stub/cloud/account); reception_data.json here seeds
the directory and settings-mode logins at start."""
import datetime, json, os, threading

from handlers_contacts import _accounts
from handlers_locks import _params, _reply

HERE = os.path.dirname(os.path.abspath(__file__))
STORE = globals().get("STORE", {})
LOCK = threading.Lock()

DEFAULT_SETTING = {
    "ClosingDate": 0, "TightenDayTime": "00:00:00", "StartTime": "09:00", "AMEndTime": "12:00", "PMStartTime": "13:00",
    "EndTime": "18:00", "ReasonForChangeRequiredFlg": False, "TimeZone": "Tokyo Standard Time",
    "TimeZoneAbbreviation": "JST", "DaylightSavingTime": "", "RestTimeFlg": 0,
    "RestTime": [{"StartTime": "12:00", "EndTime": "13:00"}], "InputBodyTemp": False, "AttendanceType": 0,
}
# Status codes as the app reads them (CurrentStatus): 1 not clocked in, 2 at work (break not yet taken),
# 3 at work (break taken), 4 out (break not yet taken), 5 out (break taken), 6 on a break while out,
# 7 on a break, 8 left work, 9 day off.
NOT_IN, LEFT = 1, 8
# StampType -> {status it may come from: status it leads to}, and the message for any other status
STAMPS = {
    1: ({1: 2}, "You have already come to the office."),
    2: ({2: 8, 3: 8, 4: 8, 5: 8, 6: 8, 7: 8}, "You have already left the office."),
    3: ({2: 4, 3: 5}, "You have already been out of office."),
    4: ({4: 2, 5: 3, 6: 3}, "You have already been back to the office."),
    5: ({2: 7, 4: 6}, "You have already started break time."),
    6: ({7: 3, 6: 5}, "You have already finished break time."),
}


def _auth(p, uid_key="uid", pw_key="pw"):
    a = _accounts().get(str(p.get("ContClientCd", "")))
    if a and a["uid"] == p.get(uid_key) and a["pw"] == p.get(pw_key):
        return a
    return None


def _att(cid, uid):
    """The attendance data of one staff: its settings and its days (local date 'YYYY/MM/DD' -> record)."""
    return STORE.setdefault("reception_attendance", {}).setdefault((cid, uid), {
        "setting": dict(DEFAULT_SETTING), "days": {}, "window": ("00:00", "23:59"), "offset": 540})


def _seed():
    if STORE.get("reception_seeded"):
        return
    STORE["reception_seeded"] = True
    path = os.path.join(HERE, "reception_data.json")
    if os.path.exists(path):
        data = json.load(open(path, encoding="utf-8"))
        for d in data.get("directories", []):
            _set_directory(d)
        for login in data.get("settingsMode", []):
            STORE.setdefault("reception_settingsmode", {})[login["id"]] = login["pw"]


def _set_directory(d):
    STORE.setdefault("reception_directory", {})[str(d.get("ContClientCd", ""))] = {
        "DeptInfo": d.get("departments", []), "SectInfo": d.get("sections", []), "StaffInfo": d.get("staffs", []),
        "time": datetime.datetime.now().strftime("%Y/%m/%d %H:%M:%S")}


def _now(att):
    utc = datetime.datetime.utcnow().replace(microsecond=0)
    return utc, utc + datetime.timedelta(minutes=att["offset"])


def _record(att, day):
    return att["days"].setdefault(day, {
        "workdate": day + " 00:00:00", "vacationflg": 0, "tardyflg": False, "leaveearlyflg": False,
        "startdate": "", "starttime": "", "enddate": "", "endtime": "", "note": "", "actualworkingtime": 0,
        "updatableflg": True, "gostraightflg": False, "bounceflg": False, "out": [], "rest": [],
        "ReasonForChange": [], "bodyTemp": "", "status": NOT_IN})


def _minutes(rec, offset):
    """Working minutes of a record: punch-out minus punch-in, less rest periods."""
    def at(d, t):
        try:
            return datetime.datetime.strptime(d + " " + t, "%Y/%m/%d %H:%M:%S")
        except ValueError:
            return None
    start, end = at(rec["startdate"], rec["starttime"]), at(rec["enddate"], rec["endtime"])
    if not start or not end:
        return 0
    total = (end - start).total_seconds() / 60
    for r in rec["rest"]:
        rs, re_ = at(r.get("startdate", ""), r.get("starttime", "")), at(r.get("enddate", ""), r.get("endtime", ""))
        if rs and re_:
            total -= (re_ - rs).total_seconds() / 60
    return max(0, int(total))


def _flags(att, rec):
    """Late / early-leave flags against the scheduled start and end (local wall clock)."""
    off = datetime.timedelta(minutes=att["offset"])
    s = att["setting"]
    if rec["startdate"]:
        local = datetime.datetime.strptime(rec["startdate"] + " " + rec["starttime"], "%Y/%m/%d %H:%M:%S") + off
        rec["tardyflg"] = local.strftime("%H:%M") > s["StartTime"]
    if rec["enddate"]:
        local = datetime.datetime.strptime(rec["enddate"] + " " + rec["endtime"], "%Y/%m/%d %H:%M:%S") + off
        rec["leaveearlyflg"] = local.strftime("%H:%M") < s["EndTime"]
    rec["actualworkingtime"] = _minutes(rec, att["offset"])


def _out_record(att, rec):
    out = {k: v for k, v in rec.items() if k != "status"}
    s = att["setting"]
    out["setting"] = {"AttendanceType": s["AttendanceType"], "StartTime": s["StartTime"], "AMEndTime": s["AMEndTime"],
                      "PMStartTime": s["PMStartTime"], "EndTime": s["EndTime"]}
    for k in ("startlatitude", "startlongitude", "endlatitude", "endlongitude"):
        out.setdefault(k, "")
    return out


def _att_auth(req):
    p = _params(req)
    a = _auth(p)
    if a is None:
        return p, None, _reply({"result": False, "errmsg": ["Login ID or Password is wrong."]})
    return p, _att(str(p["ContClientCd"]), p["uid"]), None


def check_login_auth(req):
    p = _params(req)
    a = _auth(p)
    if a is None:
        return _reply({"errmsg": ["Login ID or Password is wrong."]})
    with LOCK:
        s = _att(str(p["ContClientCd"]), p["uid"])["setting"]
    return _reply({"motcha_domain": req.headers.get("Host") or "127.0.0.1:18081", "kintaiapi_url": "",
                   "kintai_systemkbn": 2, "contclientname": "Customer " + p["ContClientCd"], "staffcd": a["staffcd"],
                   "staffname": p["uid"], "kintai_usebodytempflg": 1 if s["InputBodyTemp"] else 0,
                   "kintai_attendanceeditprohibitedflg": 0})


def get_setting(req):
    p, att, err = _att_auth(req)
    return err or _reply({"setting": att["setting"]})


def get_current_status(req):
    p, att, err = _att_auth(req)
    if err:
        return err
    with LOCK:
        utc, local = _now(att)
        rec = att["days"].get(local.strftime("%Y/%m/%d"))
        status = rec["status"] if rec else NOT_IN
        if rec and rec["vacationflg"] == 1:
            status = 9
    # The app offers a punch-in (e.g. on an entrance unlock) while not clocked in, a punch-out while one is possible.
    return _reply({"currentstatus": {"status": status, "reqattending": status == NOT_IN,
                                     "reqleaving": status in STAMPS[2][0], "message": ""}})


def set_time_stamp(req):
    p, att, err = _att_auth(req)
    if err:
        return err
    stamp = int(p.get("StampType") or 0)
    if stamp not in STAMPS:
        return _reply({"result": False, "errmsg": ["Please input needed parameters."]})
    with LOCK:
        utc, local = _now(att)
        rec = _record(att, local.strftime("%Y/%m/%d"))
        moves, done_msg = STAMPS[stamp]
        status = rec["status"]
        if status not in moves:
            if stamp == 1 and status == LEFT:
                done_msg = "You have already had a record of attendance and leaving to the same day."
            elif status == NOT_IN:
                done_msg = "Unexpected access."
            return _reply({"result": False, "errmsg": [done_msg]})
        nxt = moves[status]
        if stamp == 1 and not (att["window"][0] <= local.strftime("%H:%M") <= att["window"][1]):
            return _reply({"result": False, "errmsg": ["The start of working day and time is out of order."]})
        d, t = utc.strftime("%Y/%m/%d"), utc.strftime("%H:%M:%S")
        lat, lon = p.get("Latitude", ""), p.get("Longitude", "")
        if stamp == 1:
            rec.update(startdate=d, starttime=t, startlatitude=lat, startlongitude=lon)
        elif stamp == 3:
            rec["out"].append({"startdate": d, "starttime": t, "enddate": "", "endtime": "", "note": "",
                               "startlatitude": lat, "startlongitude": lon, "startlocation": ""})
        elif stamp == 5:
            rec["rest"].append({"startdate": d, "starttime": t, "enddate": "", "endtime": "", "note": ""})
        # Punch-out closes whatever is open; back to the office closes the go-out (and a break taken
        # while out); end of break closes the break.
        if stamp in (2, 4, 6):
            lists = {2: (rec["out"], rec["rest"]), 4: (rec["out"], rec["rest"]), 6: (rec["rest"],)}[stamp]
            for periods in lists:
                if periods and not periods[-1]["enddate"]:
                    periods[-1].update(enddate=d, endtime=t)
                    if periods is rec["out"]:
                        periods[-1].update(endlatitude=lat, endlongitude=lon, endlocation="")
        if stamp == 2:
            rec.update(enddate=d, endtime=t, endlatitude=lat, endlongitude=lon)
        rec["status"] = nxt
        _flags(att, rec)
    return _reply({"result": True})


def _period_days(setting, target):
    """Local days of the closing period that ends in month `target` (yyyy/MM); ClosingDate 0 = month end."""
    year, month = int(target[:4]), int(target[5:7])
    closing = int(setting.get("ClosingDate") or 0)
    if closing == 0:
        first = datetime.date(year, month, 1)
        last = (first.replace(day=28) + datetime.timedelta(days=4)).replace(day=1) - datetime.timedelta(days=1)
    else:
        prev = datetime.date(year, month, 1) - datetime.timedelta(days=1)
        first = prev.replace(day=min(closing, prev.day)) + datetime.timedelta(days=1)
        last = datetime.date(year, month, 1).replace(day=closing)
    return first.strftime("%Y/%m/%d"), last.strftime("%Y/%m/%d")


def get_attendance(req):
    p, att, err = _att_auth(req)
    if err:
        return err
    target = str(p.get("target", "")).strip()
    with LOCK:
        if str(p.get("AcquisitionUnit")) == "1":
            days = [d for d in att["days"] if d == target]
        else:
            if len(target) < 7:
                return _reply({"errmsg": ["Please input needed parameters."]})
            first, last = _period_days(att["setting"], target)
            days = sorted(d for d in att["days"] if first <= d <= last)
        return _reply({"attendance": [_out_record(att, att["days"][d]) for d in days]})


def edit_attendance(req):
    p, att, err = _att_auth(req)
    if err:
        return err
    day = str(p.get("workdate", ""))[:10]
    start = (p.get("startdate") or "") + " " + (p.get("starttime") or "")
    end = (p.get("enddate") or "") + " " + (p.get("endtime") or "")
    if not p.get("startdate") or not p.get("starttime"):
        return _reply({"result": False, "errmsg": ["Please input start of working day and time."]})
    if p.get("enddate") and p.get("endtime") and end <= start:
        return _reply({"result": False, "errmsg": ["The end of working day and time must be after the start of working day and time."]})
    with LOCK:
        utc, local = _now(att)
        rec = _record(att, day)
        for k in ("startdate", "starttime", "enddate", "endtime", "note"):
            rec[k] = p.get(k) or ""
        rec["vacationflg"] = int(p.get("vacationflg") or 0)
        rec["out"] = list(p.get("out") or [])
        rec["rest"] = list(p.get("rest") or [])
        if p.get("ReasonForChange"):
            rec["ReasonForChange"].insert(0, {"reason": p["ReasonForChange"], "editstaffname": p["uid"],
                                              "editdatetime": utc.strftime("%Y/%m/%d %H:%M:%S")})
        if rec["status"] == NOT_IN:
            rec["status"] = LEFT if rec["enddate"] else (3 if rec["rest"] else 2)
        _flags(att, rec)
    return _reply({"result": True})


def del_attendance(req):
    p, att, err = _att_auth(req)
    if err:
        return err
    with LOCK:
        att["days"].pop(str(p.get("workdate", ""))[:10], None)
    return _reply({"result": True})


def set_body_temp(req):
    p, att, err = _att_auth(req)
    if err:
        return err
    try:
        temp = float(p.get("bodyTemp"))
    except (TypeError, ValueError):
        return _reply({"result": False, "errmsg": ["Please input needed parameters."]})
    with LOCK:
        # No date (the dialog shown at punch-in) means today.
        day = str(p.get("date") or "")[:10] or _now(att)[1].strftime("%Y/%m/%d")
        _record(att, day)["bodyTemp"] = temp
    return _reply({"result": True})


def _apply(kind):
    def handler(req):
        p, att, err = _att_auth(req)
        if err:
            return err
        if not p.get("starttargetdate") or not p.get("permittype"):
            return _reply({"result": False, "errmsg": ["Please input needed parameters."]})
        with LOCK:
            STORE.setdefault("reception_applications", []).append(
                {"kind": kind, "ContClientCd": p["ContClientCd"], "uid": p["uid"],
                 **{k: p.get(k, "") for k in ("permittype", "starttargetdate", "endtargetdate", "applicantcomment",
                                               "applyStartDateTime", "applyEndDateTime")}})
        return _reply({"result": True})
    return handler


def _directory(kind):
    def handler(req):
        p = _params(req)
        root = kind + "Result"
        if _auth(p, "UserID", "UserPW") is None:
            return _reply({root: {"RetValue": 1, "RetErrMsg": "Authentication error."}})
        with LOCK:
            _seed()
            d = STORE.get("reception_directory", {}).get(str(p["ContClientCd"]))
        if d is None:
            return _reply({root: {"RetValue": 0, kind: [], "SendDateTime": ""}})
        return _reply({root: {"RetValue": 0, kind: d[kind], "SendDateTime": d["time"]}})
    return handler


def settings_mode_auth(req):
    p = _params(req)
    with LOCK:
        _seed()
        ok = p.get("id") and STORE.get("reception_settingsmode", {}).get(p.get("id")) == p.get("pw")
    return _reply({"result": "success" if ok else "failure"})


def stub_attendance_account(req):
    p = _params(req)
    with LOCK:
        att = _att(str(p.get("ContClientCd", "")), p.get("uid", ""))
        for k in DEFAULT_SETTING:
            if k in p:
                att["setting"][k] = p[k]
        if "PunchInFrom" in p or "PunchInTo" in p:
            att["window"] = (p.get("PunchInFrom", "00:00"), p.get("PunchInTo", "23:59"))
        if "UtcOffsetMinutes" in p:
            att["offset"] = int(p["UtcOffsetMinutes"])
    return _reply({"ok": True})


def stub_directory(req):
    with LOCK:
        _seed()
        _set_directory(_params(req))
    return _reply({"ok": True})


def stub_settings_mode(req):
    p = _params(req)
    with LOCK:
        _seed()
        STORE.setdefault("reception_settingsmode", {})[p.get("id", "")] = p.get("pw", "")
    return _reply({"ok": True})


def stub_applications(req):
    with LOCK:
        return _reply(list(STORE.get("reception_applications", [])))


ROUTES = {
    "/outside_api/checkLoginAuth.aspx": check_login_auth,
    "/outside_api/Attendance/getAttendanceSetting.aspx": get_setting,
    "/outside_api/Attendance/getCurrentStatus.aspx": get_current_status,
    "/outside_api/Attendance/setTimeStamp.aspx": set_time_stamp,
    "/outside_api/Attendance/getAttendance.aspx": get_attendance,
    "/outside_api/Attendance/editAttendance.aspx": edit_attendance,
    "/outside_api/Attendance/delAttendance.aspx": del_attendance,
    "/outside_api/Attendance/setBodyTemp.aspx": set_body_temp,
    "/outside_api/Attendance/setPaidLeave.aspx": _apply("paidLeave"),
    "/outside_api/Attendance/setSpecialLeave.aspx": _apply("specialLeave"),
    "/outside_api/Attendance/setGoStraight.aspx": _apply("goStraight"),
    "/outside_api/Acceptance/getDeptInfoAction.aspx": _directory("DeptInfo"),
    "/outside_api/Acceptance/getSectInfoAction.aspx": _directory("SectInfo"),
    "/outside_api/Acceptance/getStaffInfoAction.aspx": _directory("StaffInfo"),
    "/dist/appsreg.aspx": settings_mode_auth,
    "/stub/cloud/attendance/account": stub_attendance_account,
    "/stub/cloud/attendance/applications": stub_applications,
    "/stub/cloud/reception/directory": stub_directory,
    "/stub/cloud/settingsmode": stub_settings_mode,
}
