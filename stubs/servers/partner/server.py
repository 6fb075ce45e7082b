#!/usr/bin/env python3
"""Stand-in for the partner app's server (jp.garlerix.phoneappli.PhoneAppliManager), stdlib only.
Plain HTTP on 127.0.0.1; the app's setting (corpApp_phoneAppli_server) points at it.

  POST /api/sp/v1/login/       JSON {accountId, password[, deviceId]} -> {"result": true, "apiKey": K}
                               for a known account (a new key each login), else {"result": false}
  POST /api/sp/v1/called       form from, to; header x-pa-api-key: an incoming call's log
  POST /api/sp/v1/calling      form from, to; header x-pa-api-key: an outgoing call's log
                               -> {"result": true} (stored), or {"result": false, "message": ...}
  POST /api/sp/v1/called/search form fromNum; header x-pa-api-key -> the contact with that number
                               {"fullname", "contactType", "fromNum", "imageUrl", "label": [...]};
                               404 with an empty body when there is none
Set-up and inspection (tests, operators):
  POST /admin/account  form accountId, password      adds or replaces an account
  POST /admin/contact  JSON {fullname, contactType, fromNum, imageUrl, label}  adds a contact
  GET  /admin/state    JSON of accounts, keys, contacts and the call logs received
"""
import json, os, secrets, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API = "/api/sp/v1/"
LOCK = threading.Lock()
STATE = {"accounts": {}, "keys": {}, "contacts": [], "calls": []}


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj, status=200):
        body = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        if "json" in self.headers.get("Content-Type", ""):
            p = json.loads(raw or "{}")
        else:
            p = {k: v[0] for k, v in urllib.parse.parse_qs(raw, keep_blank_values=True).items()}
        with LOCK:
            if path == "/admin/account":
                STATE["accounts"][p["accountId"]] = p["password"]
                return self.reply({"result": True})
            if path == "/admin/contact":
                STATE["contacts"].append(p)
                return self.reply({"result": True})
            if path == API + "login/":
                if STATE["accounts"].get(p.get("accountId")) != p.get("password") or not p.get("password"):
                    return self.reply({"result": False, "message": "login failed"})
                key = secrets.token_hex(16)
                STATE["keys"][key] = {"accountId": p["accountId"], "deviceId": p.get("deviceId")}
                return self.reply({"result": True, "apiKey": key})
            account = STATE["keys"].get(self.headers.get("x-pa-api-key", ""))
            if account is None:
                return self.reply({"result": False, "message": "invalid api key"}, 401)
            if path in (API + "called", API + "calling"):
                STATE["calls"].append({"type": "incoming" if path.endswith("called") else "outgoing",
                                       "from": p.get("from"), "to": p.get("to"),
                                       "accountId": account["accountId"]})
                return self.reply({"result": True})
            if path == API + "called/search":
                found = next((c for c in STATE["contacts"] if c.get("fromNum") == p.get("fromNum")), None)
                return self.reply(found, 200 if found else 404)
        self.reply({"result": False, "message": "not found"}, 404)

    def do_GET(self):
        if self.path == "/admin/state":
            with LOCK:
                return self.reply(STATE)
        self.reply({"result": False, "message": "not found"}, 404)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("PARTNER_PORT", "18089"))), Handler).serve_forever()
