#!/usr/bin/env python3
"""Stand-in for the transceiver conference server (https://<transceiver server>:3000/api/...) that
jp.weltenex.TransceiverUtils talks to. A small working HTTPS server on 127.0.0.1 that keeps the
conferences, their members and the users' permissions in memory (seeded from data.json) and answers
getPermission, getConferences, setConference, setConferenceMember, inviteMember and kickMember from them.
The conference bridge's SIP side (stubs/sipp/conference.xml) tells it, by GET /admin/join/<number>/<member>,
/admin/dtmf/<number>/<member>/<signal> and /admin/leave/<number>/<member>, who joined, pressed '*' (talk
on/off) or left a conference; GET /admin/invited/<number>/<member> tells whether a member was invited.
The join also gives the port of the member's RTP (/admin/join/<number>/<member>/<port>, from its SDP):
the bridge's SDP answer points that RTP at this port over UDP, where it is echoed and an RFC 2833
telephone-event (payload type 101, as the answer offers) from that port counts as that member's DTMF,
as the INFO path reports it.

The app fixes the port (3000) and the scheme (https). So the same port also takes a plain-HTTP proxy
CONNECT: a client whose proxy for <host>:3000 is this server gets its TLS session answered here.
TLS uses cert.pem/key.pem of this folder (CN and subjectAltName 127.0.0.1/localhost)."""
import json, os, socket, socketserver, ssl, sys, threading
from urllib.parse import unquote
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    STORE = json.load(f)
LOCK = threading.Lock()
MEDIA = {}  # the port of a member's RTP -> the join's number and member
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))


def find_conference(number):
    for conf in STORE["conferences"]:
        if conf["number"] == number:
            return conf
    return None


def member_numbers(text):
    return [n for n in (text or "").split(",") if n]


def get_permission(req):
    perm = STORE["permissions"].get(req.get("number") or "",
                                    {"conferenceEdit": False, "invite": False, "kick": False})
    return {"result": True, "permission": perm}


def get_conferences(req):
    return {"result": True, "conferences": STORE["conferences"]}


def set_conference(req):
    number = req.get("number")
    if not number:
        return {"result": False, "message": "number is required"}
    conf = find_conference(number)
    if conf is None:
        conf = {"number": number, "member": []}
        STORE["conferences"].append(conf)
    for key in ("name", "description", "password"):
        if key in req:
            conf[key] = req[key]
    if "option" in req:
        conf["option"] = str(req["option"]).lower() == "true"
    return {"result": True}


def set_conference_member(req):
    conf = find_conference(req.get("number"))
    if conf is None:
        return {"result": False, "message": "conference not found"}
    old = {m["number"]: m for m in conf["member"]}
    conf["member"] = [old.get(n) or {"number": n, "name": n, "kana": "", "status": "offline", "muted": True}
                      for n in member_numbers(req.get("member"))]
    return {"result": True}


def invite_member(req):
    conf = find_conference(req.get("number"))
    if conf is None:
        return {"result": False, "message": "conference not found"}
    numbers = [m["number"] for m in conf["member"]]
    for n in member_numbers(req.get("member")):
        if n not in numbers:
            conf["member"].append({"number": n, "name": n, "kana": "", "status": "offline", "muted": True})
        conf.setdefault("invited", []).append(n)
    return {"result": True}


def kick_member(req):
    conf = find_conference(req.get("number"))
    if conf is None:
        return {"result": False, "message": "conference not found"}
    kicked = member_numbers(req.get("member"))
    for m in conf["member"]:
        if m["number"] in kicked:
            m["status"] = "offline"
            m["muted"] = True
    return {"result": True}


def admin_event(event, req):
    conf = find_conference(req.get("number"))
    member = None if conf is None else next((m for m in conf["member"] if m["number"] == req.get("member")), None)
    if event == "invited":
        return {"result": conf is not None and req.get("member") in conf.get("invited", [])}
    if member is None:
        return {"result": False, "message": "not a member"}
    if event == "join":
        MEDIA[req.get("rtp")] = req
        member["status"] = "online"
        member["muted"] = True
    elif event == "leave":
        member["status"] = "offline"
        member["muted"] = True
    elif event == "dtmf" and req.get("signal") == "*":
        member["muted"] = not member["muted"]
    return {"result": True}


def bridge_rtp(sock):
    # Each RTP packet goes back to its sender; a telephone-event counts once, at its first end packet
    # (the end packets repeat with the event's timestamp).
    ended = {}
    while True:
        data, addr = sock.recvfrom(2048)
        sock.sendto(data, addr)
        key = str(addr[1])
        if len(data) >= 16 and data[1] & 0x7f == 101 and data[13] & 0x80 and data[12] < 16 \
                and ended.get(key) != data[4:8]:
            ended[key] = data[4:8]
            with LOCK:
                if key in MEDIA:
                    admin_event("dtmf", dict(MEDIA[key], signal="0123456789*#ABCD"[data[12]]))


ROUTES = {"getPermission": get_permission, "getConferences": get_conferences,
          "setConference": set_conference, "setConferenceMember": set_conference_member,
          "inviteMember": invite_member, "kickMember": kick_member}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        # A TLS ClientHello starts with byte 0x16; anything else is plain HTTP (a proxy CONNECT).
        first = self.request.recv(1, socket.MSG_PEEK)
        if first == b"\x16":
            self.request = TLS.wrap_socket(self.request, server_side=True)
        super().setup()

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.connection = self.request = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb", self.rbufsize)
        self.wfile = socketserver._SocketWriter(self.connection)
        self.close_connection = False

    def do_GET(self):
        parts = unquote(self.path).split("/")
        if len(parts) < 5 or parts[1] != "admin":
            self.send_error(404)
            return
        req = dict(zip(("number", "member", "rtp" if parts[2] == "join" else "signal"), parts[3:]))
        with LOCK:
            out = json.dumps(admin_event(parts[2], req)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            req = json.loads(body.decode("utf-8")) if body else {}
        except ValueError:
            req = {}
        route = ROUTES.get(self.path.split("?")[0].rsplit("/", 1)[-1])
        if route is None or not self.path.startswith("/api/"):
            self.send_error(404)
            return
        with LOCK:
            out = json.dumps(route(req), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        sys.stderr.write("transceiver: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(os.environ.get("TRANSCEIVER_PORT", "18085"))
    rtp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    rtp.bind(("127.0.0.1", port))
    threading.Thread(target=bridge_rtp, args=(rtp,), daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
