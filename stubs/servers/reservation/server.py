#!/usr/bin/env python3
"""Stand-in for the reservation cloud (jp.melrinor: LoginCheck.php, MelriNor.php, MobileLogin.php) and
the seminar cloud (jp.mirinor: LoginCheck.php, MobileLogin.php). A small working HTTP server on
127.0.0.1 that keeps its accounts and reservations in memory (seeded from data.json) and answers from
them. The app's server setting is the base URL (e.g. http://127.0.0.1:18087/site); a request matches
by the last path element, so any prefix is accepted.

LoginCheck.php: GET email/password (reservation) -> the member; POST form cd/email/password (seminar)
-> the management company. MelriNor.php: GET email/password -> the member's next reservation.
MobileLogin.php: the web page a login lands on (redirect names the page), or an error page.
Every request is kept in STORE["requests"]; GET /requests.json lists them."""
import html, json, os, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    STORE = json.load(f)
STORE["requests"] = []
LOCK = threading.Lock()
FAILED = {"result": False, "message": "The e-mail address or password is incorrect."}


def find_member(p):
    for m in STORE["members"]:
        if m["email"] == p.get("email") and m["password"] == p.get("password"):
            return m
    return None


def find_seminar_account(p):
    for a in STORE["seminar_accounts"]:
        if a["cd"] == p.get("cd") and a["email"] == p.get("email") and a["password"] == p.get("password"):
            return a
    return None


def login_check(p):
    if "cd" in p:
        acc = find_seminar_account(p)
        if acc is None:
            return FAILED
        return dict({"result": True, "message": ""},
                    **{k: acc[k] for k in ("company_name", "phone_num", "mot_phone_num")})
    m = find_member(p)
    if m is None:
        return FAILED
    return dict({"result": True, "message": ""}, **{k: v for k, v in m.items() if k not in ("email", "password")})


def recent_reserve(p):
    m = find_member(p)
    if m is None:
        return FAILED
    r = STORE["reservations"].get(m["client_id"])
    if r is None:
        return {"result": False, "message": "No reservation."}
    return dict({"result": True, "message": ""}, **r)


def mobile_login(p):
    ok = find_member(p) is not None or find_seminar_account(p) is not None
    title = ("Page: " + p.get("redirect", "home")) if ok else "Login failed"
    return "<html><head><title>%s</title></head><body><h1>%s</h1></body></html>" % (
        html.escape(title), html.escape(title))


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        parts = urllib.parse.urlsplit(self.path)
        params = {k: v[0] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if body:
            for k, v in urllib.parse.parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items():
                params[k] = v[0]
        name = parts.path.rsplit("/", 1)[-1]
        with LOCK:
            if parts.path == "/requests.json":
                self.reply(json.dumps(STORE["requests"], ensure_ascii=False), "application/json")
                return
            STORE["requests"].append({"path": parts.path, "params": params})
            if name == "LoginCheck.php":
                out, ctype = json.dumps(login_check(params), ensure_ascii=False), "application/json"
            elif name == "MelriNor.php":
                out, ctype = json.dumps(recent_reserve(params), ensure_ascii=False), "application/json"
            elif name in ("MobileLogin.php", "app_error.php"):
                out, ctype = mobile_login(params), "text/html"
            else:
                self.send_error(404)
                return
        self.reply(out, ctype)

    def reply(self, out, ctype):
        data = out.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("reservation: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(os.environ.get("RESERVATION_PORT", "18087"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
