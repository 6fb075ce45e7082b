"""Cloud phonebook of the contacts part (jp.alrinor.sharedcontacts.CloudUtility / CloudUserInfo).

Endpoints (POST, form encoded):
  /bizcard/LoginCheck.aspx       cid, uid, pw -> <return><result>0</result><staffcd/><domain/><virtual/></return>
  <domain>/<virtual>/outside_api/cloudphonebook/
     getCloudPhonebookListAction.aspx  ContClientCd, uid, pw, SortOrder, [CloudPhonebookCd], [LastUpdateTime]
     setCloudPhonebookAddAction.aspx   ... Name, NameKana, Tel, ShortNo, OnetouchNo, InOutType, Memo, ShareBizCardCd
     setCloudPhonebookEditAction.aspx  ... Cd + the same fields
     setCloudPhonebookDelAction.aspx   ... Cd or ShareBizCardCd
Accounts: POST /stub/cloud/account with cid, uid, pw (and optional virtual) stores one; the file
accounts_contacts.json next to this module (a list of such objects) is read at start.
The data server address given back is the Host the login came in on, so later calls reach this server."""
import json, os, threading, time, urllib.parse
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
STORE = globals().get("STORE", {})
LOCK = threading.Lock()
FIELDS = ["Cd", "ShareBizCardCd", "Name", "NameKana", "Tel", "InOutType", "ShortNo", "OnetouchNo", "Memo"]


def _accounts():
    acc = STORE.setdefault("contacts_accounts", {})
    if not STORE.get("contacts_accounts_loaded"):
        STORE["contacts_accounts_loaded"] = True
        path = os.path.join(HERE, "accounts_contacts.json")
        if os.path.exists(path):
            for a in json.load(open(path, encoding="utf-8")):
                _add_account(acc, a)
    return acc


def _add_account(acc, a):
    acc[a["cid"]] = {"uid": a["uid"], "pw": a["pw"], "virtual": a.get("virtual") or ("v" + a["cid"]),
                     "staffcd": a.get("staffcd") or ("S" + a["uid"])}


def _book(virtual):
    return STORE.setdefault("contacts_phonebook", {}).setdefault(virtual, [])


def _xml(tag, fields):
    body = "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in fields)
    return (200, "text/xml; charset=utf-8", ('<?xml version="1.0" encoding="utf-8"?><%s>%s</%s>' % (tag, body, tag)).encode("utf-8"))


def _auth(req):
    """The account of ContClientCd/uid/pw, or None."""
    a = _accounts().get(req.form.get("ContClientCd", ""))
    if a and a["uid"] == req.form.get("uid") and a["pw"] == req.form.get("pw"):
        return a
    return None


def account(req):
    with LOCK:
        _add_account(_accounts(), req.form)
    return 200, "text/plain", b"ok"


def login_check(req):
    a = _accounts().get(req.form.get("cid", ""))
    if not a or a["uid"] != req.form.get("uid") or a["pw"] != req.form.get("pw"):
        return _xml("return", [("result", "1"), ("errmsg", "Login failed: wrong customer code, user ID or password.")])
    host = req.headers.get("Host") or "127.0.0.1:18081"
    return _xml("return", [("result", "0"), ("staffcd", a["staffcd"]), ("domain", host), ("virtual", a["virtual"])])


def _sort_key(order):
    if order == "1":
        return lambda e: (e.get("ShortNo") == "", e.get("ShortNo", ""))
    if order == "2":
        return lambda e: (e.get("OnetouchNo") == "", e.get("OnetouchNo", ""))
    return lambda e: (e.get("NameKana") or e.get("Name") or "")


def get_list(req):
    a = _auth(req)
    if a is None:
        return _xml("MiveRo", [("Result", "false"), ("ResultCode", "6"), ("Message", "Authentication failed.")])
    with LOCK:
        book = list(_book(a["virtual"]))
    last = req.form.get("LastUpdateTime")
    if last:
        try:
            since = time.mktime(time.strptime(last, "%Y/%m/%d %H:%M:%S"))
        except ValueError:
            return _xml("MiveRo", [("Result", "false"), ("ResultCode", "7"), ("Message", "Invalid LastUpdateTime.")])
        if not any(e["_updated"] >= since for e in book) and not STORE.get("contacts_deleted_%s" % a["virtual"], 0) >= since:
            return _xml("MiveRo", [("Result", "false"), ("ResultCode", "8"), ("Message", "")])
    cd = req.form.get("CloudPhonebookCd")
    if cd:
        book = [e for e in book if e["Cd"] == cd]
    book.sort(key=_sort_key(req.form.get("SortOrder", "0")))
    if not book:
        return _xml("MiveRo", [("Result", "false"), ("ResultCode", "9"), ("Message", "")])
    head = ('<?xml version="1.0" encoding="utf-8"?><MiveRo><Result>true</Result><ResultCode>0</ResultCode>'
            '<Message></Message><CloudPhonebookCount>%d</CloudPhonebookCount>' % len(book))
    # fields the client never sent are left out of the entry
    rows = "".join("<CloudPhonebook>%s</CloudPhonebook>" % "".join(
        "<%s>%s</%s>" % (k, escape(e[k]), k) for k in FIELDS if e.get(k)) for e in book)
    return 200, "text/xml; charset=utf-8", (head + rows + "</MiveRo>").encode("utf-8")


def _values(req):
    # the app URL-encodes these fields itself before the form encoding
    return {k: urllib.parse.unquote_plus(req.form[k]) for k in FIELDS[2:] if k in req.form}


def add(req):
    a = _auth(req)
    if a is None:
        return _xml("return", [("result", "false"), ("errmsg", "Authentication failed.")])
    with LOCK:
        book = _book(a["virtual"])
        n = STORE.get("contacts_next_cd", 1)
        STORE["contacts_next_cd"] = n + 1
        e = dict(_values(req), Cd=str(n), ShareBizCardCd=req.form.get("ShareBizCardCd", ""), _updated=time.time())
        book.append(e)
    return _xml("return", [("result", "true"), ("Cd", e["Cd"])])


def edit(req):
    a = _auth(req)
    if a is None:
        return _xml("return", [("result", "false"), ("errmsg", "Authentication failed.")])
    with LOCK:
        for e in _book(a["virtual"]):
            if e["Cd"] == req.form.get("Cd"):
                e.update(_values(req))
                e["_updated"] = time.time()
                return _xml("return", [("result", "true"), ("Cd", e["Cd"])])
    return _xml("return", [("result", "false"), ("errmsg", "The contact does not exist.")])


def delete(req):
    a = _auth(req)
    if a is None:
        return _xml("return", [("result", "false"), ("errmsg", "Authentication failed.")])
    cd, biz = req.form.get("Cd"), req.form.get("ShareBizCardCd")
    with LOCK:
        book = _book(a["virtual"])
        keep = [e for e in book if not ((cd and e["Cd"] == cd) or (biz and e["ShareBizCardCd"] == biz))]
        if len(keep) == len(book):
            return _xml("return", [("result", "false"), ("errmsg", "The contact does not exist.")])
        book[:] = keep
        STORE["contacts_deleted_%s" % a["virtual"]] = time.time()
    return _xml("return", [("result", "true")])


ROUTES = {
    "/stub/cloud/account": account,
    "/bizcard/LoginCheck.aspx": login_check,
    "/outside_api/cloudphonebook/getCloudPhonebookListAction.aspx": get_list,
    "/outside_api/cloudphonebook/setCloudPhonebookAddAction.aspx": add,
    "/outside_api/cloudphonebook/setCloudPhonebookEditAction.aspx": edit,
    "/outside_api/cloudphonebook/setCloudPhonebookDelAction.aspx": delete,
}
