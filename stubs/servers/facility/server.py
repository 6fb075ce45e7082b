#!/usr/bin/env python3
"""Stand-in for the facility-reserve cloud that the reception kiosk reaches through
jp.raldatec.facilityreserve.CloudUtils and AdmissionTimeclockUtils (webapi.asmx), and for the QR
attendance endpoint that a QR text names (QrAttendanceUtils). A small working HTTP server on
127.0.0.1:${FACILITY_PORT:-18083}; it keeps what it is sent in memory and answers from it.

POST (form encoded unless noted), CloudClientID picks the client:
  /webapi.asmx/GetPositionList                         -> [{"Key": id, "Values": name}, ...]
  /webapi.asmx/GetProductListNoEquipmentByPosition     position ("0" = all), withEntrance
       -> {"Result": true, "Products": [{"PRODUCT_ID", "PRODUCT_NAME", "POSITION_ID", "ENTRANCE"}]}
  /webapi.asmx/SetProductReserveEntranceCheck (also /entranceset, the check-reserve URL setting's path)
                                                       position, ProductID, ReservePWD, Type
       -> {"Result": bool, "FROM_DATE", "FROM_TIME", "TO_DATE", "TO_TIME", "unLock"}; the first check
          of a reservation starts its use (unLock false), later checks answer unLock true
  /webapi.asmx/GetReceptionTerminalSettings            TerminalCode
       -> {"Result": true, "AttendanceUseFlg": 0|1, "Value1".."Value6": "HH:MM"} or Result false + ErrorMessage
  /webapi.asmx/SetVisitorsHistory                      ReserveCode, AdmissionAndExitDiv, GuestCode, ... (stored)
       -> {"Result": true} or, while the client is set "busy", {"Result": false, "ErrorCd": "E21", ...}
  /qr/attendance   (JSON: ContClientCd, token)         -> {"result": true, "viewmsg": ...} or errmsg list
Set-up (used by tests and runs): POST /stub/facility/client with a JSON body
  {"CloudClientID", "positions": [{"Key","Values"}], "products": [...], "reservations":
   [{"position","ProductID","ReservePWD","FROM_DATE","FROM_TIME","TO_DATE","TO_TIME"}],
   "terminals": {"code": {"AttendanceUseFlg", "Value1".."Value6"}}, "qrTokens": {"token": "staff name"},
   "busy": false}
merges into the stored client; GET /stub/facility/history?CloudClientID=.. lists the stored histories.
data.json next to this file (same shape, a list of clients) is read at start."""
import json, os, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
CLIENTS = {}


def client(cid):
    return CLIENTS.setdefault(cid, {"positions": [], "products": [], "reservations": [], "terminals": {},
                                    "qrTokens": {}, "busy": False, "history": [], "stamps": []})


def merge(data):
    c = client(data.get("CloudClientID", ""))
    for k in ("positions", "products", "reservations"):
        c[k].extend(data.get(k, []))
    for k in ("terminals", "qrTokens"):
        c[k].update(data.get(k, {}))
    if "busy" in data:
        c["busy"] = bool(data["busy"])


def get_positions(p):
    return client(p.get("CloudClientID", ""))["positions"] if p.get("CloudClientID") in CLIENTS else []


def get_products(p):
    if p.get("CloudClientID") not in CLIENTS:
        return {"Result": False, "Message": "Invalid client."}
    pos = p.get("position", "0")
    with_entrance = p.get("withEntrance", "1") == "1"
    items = [x for x in CLIENTS[p["CloudClientID"]]["products"]
             if (pos == "0" or str(x.get("POSITION_ID")) == pos) and (with_entrance or not x.get("ENTRANCE"))]
    return {"Result": True, "Products": items}


def check_reserve(p):
    c = CLIENTS.get(p.get("CloudClientID"))
    if c is None:
        return {"Result": False, "Message": "Invalid client."}
    now = time.strftime("%Y/%m/%d %H:%M")
    for r in c["reservations"]:
        if (r.get("ReservePWD") == p.get("ReservePWD") and str(r.get("ProductID")) == p.get("ProductID", "")
                and str(r.get("position")) == p.get("position", "")):
            if not (r["FROM_DATE"] + " " + r["FROM_TIME"] <= now <= r["TO_DATE"] + " " + r["TO_TIME"]):
                return {"Result": False, "Message": "Out of the reserved time."}
            started = r.get("started", False)
            r["started"] = True
            return {"Result": True, "FROM_DATE": r["FROM_DATE"], "FROM_TIME": r["FROM_TIME"],
                    "TO_DATE": r["TO_DATE"], "TO_TIME": r["TO_TIME"], "unLock": started}
    return {"Result": False, "Message": "No reservation."}


def terminal_settings(p):
    c = CLIENTS.get(p.get("CloudClientID"))
    t = c["terminals"].get(p.get("TerminalCode", "")) if c else None
    if t is None:
        return {"Result": False, "ErrorCd": "E01", "ErrorMessage": "Unknown terminal."}
    out = {"Result": True, "AttendanceUseFlg": int(t.get("AttendanceUseFlg", 0))}
    for i in range(1, 7):
        out["Value%d" % i] = t.get("Value%d" % i, "00:00")
    return out


def visitors_history(p):
    c = CLIENTS.get(p.get("CloudClientID"))
    if c is None:
        return {"Result": False, "ErrorCd": "E01", "ErrorMessage": "Invalid client."}
    if c["busy"]:
        return {"Result": False, "ErrorCd": "E21", "ErrorMessage": "Busy. Send again later."}
    c["history"].append(dict(p))
    return {"Result": True}


def qr_attendance(p):
    c = CLIENTS.get(p.get("ContClientCd"))
    name = c["qrTokens"].get(p.get("token", "")) if c else None
    if name is None:
        return {"result": False, "errmsg": ["Invalid QR code."]}
    c["stamps"].append({"token": p["token"], "time": time.strftime("%Y/%m/%d %H:%M:%S")})
    return {"result": True, "viewmsg": "%s: %s" % (name, time.strftime("%H:%M"))}


ROUTES = {
    "/webapi.asmx/GetPositionList": get_positions,
    "/webapi.asmx/GetProductListNoEquipmentByPosition": get_products,
    "/webapi.asmx/SetProductReserveEntranceCheck": check_reserve,
    "/entranceset": check_reserve,  # the path of the app's default check-reserve URL setting
    "/webapi.asmx/GetReceptionTerminalSettings": terminal_settings,
    "/webapi.asmx/SetVisitorsHistory": visitors_history,
    "/qr/attendance": qr_attendance,
}


class Handler(BaseHTTPRequestHandler):
    def params(self):
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        parts = urllib.parse.urlsplit(self.path)
        p = {k: v[0] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        if body.lstrip().startswith("{"):
            try:
                p.update(json.loads(body))
                return parts.path, p
            except ValueError:
                pass
        p.update({k: v[0] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()})
        return parts.path, p

    def reply(self, obj, status=200):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        path, p = self.params()
        with LOCK:
            if path == "/stub/facility/client":
                merge(p)
                return self.reply({"ok": True})
            if path == "/stub/facility/history":
                c = CLIENTS.get(p.get("CloudClientID"))
                return self.reply(c["history"] if c else [])
            for key, fn in ROUTES.items():
                if path.endswith(key):
                    return self.reply(fn(p))
        self.reply({"error": "not found"}, 404)

    do_GET = do_POST = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("facility: " + fmt % args + "\n")


if __name__ == "__main__":
    path = os.path.join(HERE, "data.json")
    if os.path.exists(path):
        for c in json.load(open(path, encoding="utf-8")):
            merge(c)
    ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("FACILITY_PORT", "18083"))), Handler).serve_forever()
