#!/usr/bin/env python3
"""Stand-in for the notice-in-company server (jp.garlerix.noticeincompany), stdlib only.

The app POSTs forms to /internalNotification/smartPhone/:
  registPushToken.php    id, pass, osType, token -> {"result": true} (token stored) or
                         {"result": false, "errMsg": ...}
  getNewNotification.php id, pass -> {"result": true, "number": N, "notifications": [...]}: the
                         user's notices not fetched before (each {"tag","category","title"});
                         they count as fetched afterwards.
Set-up (tests, operators), form POSTs:
  /admin/user    id, pass                 adds or replaces a user
  /admin/notice  id, tag, category, title adds a new notice for the user
State is kept in DATA/state.json (--data DIR, default ./data).
"""
import argparse
import json
import os
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API = "/internalNotification/smartPhone/"
LOCK = threading.Lock()
STATE = {"users": {}, "tokens": {}, "notices": {}}
STATE_FILE = None


def save():
    with open(STATE_FILE, "w") as f:
        json.dump(STATE, f)


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj, status=200):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in urllib.parse.parse_qs(self.rfile.read(length).decode()).items()}
        path = urllib.parse.urlparse(self.path).path
        with LOCK:
            if path == "/admin/user":
                STATE["users"][form["id"]] = form["pass"]
                save()
                return self.reply({"result": True})
            if path == "/admin/notice":
                STATE["notices"].setdefault(form["id"], []).append(
                    {"tag": form.get("tag", ""), "category": form.get("category", ""),
                     "title": form.get("title", ""), "fetched": False})
                save()
                return self.reply({"result": True})
            if not path.startswith(API):
                return self.reply({"result": False, "errMsg": "not found"}, 404)
            user = form.get("id", "")
            if user not in STATE["users"] or STATE["users"][user] != form.get("pass"):
                return self.reply({"result": False, "errMsg": "Authentication failed."})
            name = path[len(API):]
            if name == "registPushToken.php":
                STATE["tokens"][user] = {"token": form.get("token", ""), "osType": form.get("osType", "")}
                save()
                return self.reply({"result": True})
            if name == "getNewNotification.php":
                new = [n for n in STATE["notices"].get(user, []) if not n["fetched"]]
                for n in new:
                    n["fetched"] = True
                save()
                return self.reply({"result": True, "number": len(new),
                                   "notifications": [{k: n[k] for k in ("tag", "category", "title")} for n in new]})
            return self.reply({"result": False, "errMsg": "unknown api"}, 404)

    def do_GET(self):
        # Lets a test or operator read what the app sent (tokens) and what is stored.
        if self.path == "/admin/state":
            with LOCK:
                return self.reply(STATE)
        self.reply({"result": False, "errMsg": "not found"}, 404)

    def log_message(self, fmt, *args):
        pass


def main():
    global STATE_FILE
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=int(os.environ.get("NOTICE_PORT", 18086)))
    parser.add_argument("--data", default=os.environ.get("NOTICE_DATA", os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")))
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    STATE_FILE = os.path.join(args.data, "state.json")
    if os.path.exists(STATE_FILE):
        with open(STATE_FILE) as f:
            STATE.update(json.load(f))
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
