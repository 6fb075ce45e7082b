"""Cloud smart-lock API of the locks part (jp.mivero.CloudUtility's smart-lock calls).

  <domain>/<virtual>/outside_api/SmartLock/ (JSON bodies with ContClientCd, UserID, UserPW):
     getDoorInfo.aspx  -> {"DoorInfoResult": {"RetValue": "0", "RetErrMsg": "", "DoorInfo": [{DoorNo, DateFrom,
                          DateTo, SetFloor, SetPlace, Memo}, ...]}}: the doors the user holds a key for
     getKeyInfo.aspx   RequestType "1", DoorNo -> {"KeyInfoResult": {"RetValue": "0", "RetErrMsg": "", "DoorKey": key}}
                       (only for a door the user holds, within DateFrom..DateTo, "yyyy/MM/dd", empty = open)
                       RequestType "2", DoorNo, OpenResult (0 success, 1 failure), OpenErrMsg: the unlock report,
                       stored -> {"KeyInfoResult": {"RetValue": "0", "RetErrMsg": ""}}
     A refusal is RetValue "1" with RetErrMsg.
Set-up: POST /stub/cloud/smartlock/doors (JSON: ContClientCd, UserID, doors [{DoorNo, DateFrom, DateTo, SetFloor,
SetPlace, Memo, DoorKey}]) replaces that user's doors; GET /stub/cloud/smartlock/reports lists the unlock reports.
Accounts are the contacts part's (accounts_contacts.json, /stub/cloud/account); locks_data.json here seeds doors."""
import datetime, json, os, threading

from handlers_contacts import _accounts

HERE = os.path.dirname(os.path.abspath(__file__))
STORE = globals().get("STORE", {})
LOCK = threading.Lock()
DOOR_FIELDS = ["DoorNo", "DateFrom", "DateTo", "SetFloor", "SetPlace", "Memo"]


def _params(req):
    p = dict(req.form)
    data = req.json
    if data is None and req.body[:1] == b"{":
        try:
            data = json.loads(req.body.decode("utf-8"))
        except ValueError:
            data = None
    if isinstance(data, dict):
        p.update(data)
    return p


def _reply(obj):
    return 200, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode("utf-8")


def _doors():
    doors = STORE.setdefault("locks_doors", {})
    if not STORE.get("locks_seeded"):
        STORE["locks_seeded"] = True
        path = os.path.join(HERE, "locks_data.json")
        if os.path.exists(path):
            for d in json.load(open(path, encoding="utf-8")):
                doors[(str(d["ContClientCd"]), d["UserID"])] = d.get("doors", [])
    return doors


def _user(p):
    """The (cid, uid) of a valid ContClientCd/UserID/UserPW, or None."""
    cid = str(p.get("ContClientCd", ""))
    a = _accounts().get(cid)
    if a and a["uid"] == p.get("UserID") and a["pw"] == p.get("UserPW"):
        return cid, a["uid"]
    return None


def _refuse(tag, msg):
    return _reply({tag: {"RetValue": "1", "RetErrMsg": msg}})


def _in_period(door):
    today = datetime.date.today().strftime("%Y/%m/%d")
    return (not door.get("DateFrom") or door["DateFrom"] <= today) and (not door.get("DateTo") or today <= door["DateTo"])


def door_info(req):
    p = _params(req)
    with LOCK:
        user = _user(p)
        if user is None:
            return _refuse("DoorInfoResult", "Authentication failed.")
        doors = [{k: d.get(k, "") for k in DOOR_FIELDS} for d in _doors().get(user, [])]
    return _reply({"DoorInfoResult": {"RetValue": "0", "RetErrMsg": "", "DoorInfo": doors}})


def key_info(req):
    p = _params(req)
    with LOCK:
        user = _user(p)
        if user is None:
            return _refuse("KeyInfoResult", "Authentication failed.")
        door = next((d for d in _doors().get(user, []) if d.get("DoorNo") == p.get("DoorNo")), None)
        if door is None:
            return _refuse("KeyInfoResult", "No key for this door.")
        kind = str(p.get("RequestType", ""))
        if kind == "1":
            if not _in_period(door):
                return _refuse("KeyInfoResult", "The key is out of its period.")
            return _reply({"KeyInfoResult": {"RetValue": "0", "RetErrMsg": "", "DoorKey": door.get("DoorKey", "")}})
        if kind == "2":
            STORE.setdefault("locks_reports", []).append({
                "ContClientCd": user[0], "UserID": user[1], "DoorNo": door["DoorNo"],
                "OpenResult": int(p.get("OpenResult", 1)), "OpenErrMsg": p.get("OpenErrMsg") or "",
                "time": datetime.datetime.now().strftime("%Y/%m/%d %H:%M:%S")})
            return _reply({"KeyInfoResult": {"RetValue": "0", "RetErrMsg": ""}})
        return _refuse("KeyInfoResult", "Unknown RequestType.")


def set_doors(req):
    p = _params(req)
    with LOCK:
        _doors()[(str(p.get("ContClientCd", "")), p.get("UserID", ""))] = p.get("doors", [])
    return 200, "text/plain", b"ok"


def reports(req):
    with LOCK:
        return _reply(STORE.get("locks_reports", []))


ROUTES = {
    "/outside_api/SmartLock/getDoorInfo.aspx": door_info,
    "/outside_api/SmartLock/getKeyInfo.aspx": key_info,
    "/stub/cloud/smartlock/doors": set_doors,
    "/stub/cloud/smartlock/reports": reports,
}
