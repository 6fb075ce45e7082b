#!/usr/bin/env python3
"""Stand-in for the PBX's web interface that jp.alrinor.sharedcontacts.PbxUtility reads over HTTP:
  GET  /cgi-bin/phonebook_type.cgi?mode=3&ts=yyyyMMddHHmmss&auto=AT|MT&uid=..[&tid=..]
         -> "type=<nky|saxa|cti|...>" and "timeStamp=OK" when the phonebook changed after ts (else NG)
  GET  /cgi-bin/phonebook2.cgi?mode=3&cid=..&uid=..&type=..[&tid=..]
         -> the phonebook as CSV in the column order of that type, EUC-JP (UTF-8 for cti)
  GET  /cgi-bin/CTI/faxHeaderList.cgi           -> "NN,title" rows of the stored fax cover letters
  GET  /cgi-bin/CTI/faxHeaderPreview.cgi?id=NN  -> that cover letter's image
  GET  /cgi-bin/outside_api/getCertilimit.php   -> {"result":true,"rows":[{"type":..,"limit":..}]}
  POST /cgi-bin/outside_api/getCertifile.php    {"type":"1"(siptls)|"2"(https)} -> the certificate file
What it serves is what it was sent through its set-up endpoints (kept in memory while it runs):
  POST /stub/phonebook    JSON {"type":"saxa","entries":[{"id","name","phonetic","phone","short","onetouch"}]}
  POST /stub/faxheader?id=NN&title=..   body = image bytes
  POST /stub/cert?type=siptls|https&limit=yyyyMMddHHmmss   body = certificate bytes
Listens on 127.0.0.1:${PBXWEB_PORT:-18090}."""
import json, os, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
STATE = {"type": "saxa", "entries": [], "updated": 0.0, "fax": {}, "certs": {}}


def csv_field(v):
    v = "" if v is None else str(v)
    if any(c in v for c in ',"\n'):
        return '"' + v.replace('"', '""') + '"'
    return v


def phonebook_rows(pbtype, entries):
    rows = []
    for e in entries:
        g = lambda k: e.get(k, "")
        if pbtype == "nky":
            cols = [g("id"), g("phone"), g("phonetic"), g("name")]
        elif pbtype == "cti":
            cols = [g("id"), g("name"), g("phonetic"), "", g("phone")]
        else:
            cols = [g("id"), g("name"), g("phonetic"), "", g("phone"), g("short"), g("onetouch")]
        rows.append(",".join(csv_field(c) for c in cols))
    return "\r\n".join(rows) + ("\r\n" if rows else "")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_any(b"")

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.handle_any(self.rfile.read(n) if n else b"")

    def handle_any(self, body):
        u = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(u.query, keep_blank_values=True).items()}
        path = u.path
        with LOCK:
            if path == "/stub/phonebook":
                data = json.loads(body.decode("utf-8"))
                STATE["type"] = data.get("type", STATE["type"])
                STATE["entries"] = data.get("entries", [])
                STATE["updated"] = time.time()
                return self.reply(200, "text/plain", b"ok")
            if path == "/stub/faxheader":
                STATE["fax"][q["id"]] = (q.get("title", ""), body)
                return self.reply(200, "text/plain", b"ok")
            if path == "/stub/cert":
                STATE["certs"][q["type"].lower()] = (q["limit"], body)
                return self.reply(200, "text/plain", b"ok")
            if path == "/cgi-bin/phonebook_type.cgi":
                fresh = True
                ts = q.get("ts", "")
                try:
                    fresh = STATE["updated"] > time.mktime(time.strptime(ts, "%Y%m%d%H%M%S"))
                except ValueError:
                    pass
                text = "type=%s\ntimeStamp=%s\n" % (STATE["type"], "OK" if fresh else "NG")
                return self.reply(200, "text/plain", text.encode("ascii"))
            if path == "/cgi-bin/phonebook2.cgi":
                pbtype = q.get("type") or STATE["type"]
                charset = "utf-8" if pbtype == "cti" else "euc_jp"
                text = phonebook_rows(pbtype, STATE["entries"])
                return self.reply(200, "text/csv; charset=" + charset, text.encode(charset, "replace"))
            if path == "/cgi-bin/CTI/faxHeaderList.cgi":
                text = "".join("%s,%s\n" % (k, v[0]) for k, v in sorted(STATE["fax"].items()))
                return self.reply(200, "text/plain; charset=utf-8", text.encode("utf-8"))
            if path == "/cgi-bin/CTI/faxHeaderPreview.cgi":
                item = STATE["fax"].get(q.get("id", ""))
                if item is None:
                    return self.reply(404, "text/plain", b"not found")
                return self.reply(200, "application/octet-stream", item[1])
            if path == "/cgi-bin/outside_api/getCertilimit.php":
                rows = [{"type": k, "limit": v[0]} for k, v in sorted(STATE["certs"].items())]
                return self.reply(200, "application/json", json.dumps({"result": True, "rows": rows}).encode())
            if path == "/cgi-bin/outside_api/getCertifile.php":
                try:
                    t = str(json.loads(body.decode("utf-8") or "{}").get("type", ""))
                except ValueError:
                    t = urllib.parse.parse_qs(body.decode("utf-8", "replace")).get("type", [""])[0]
                item = STATE["certs"].get({"1": "siptls", "2": "https"}.get(t, ""))
                if item is None:
                    return self.reply(200, "application/json", json.dumps({"result": False, "errcode": "E404"}).encode())
                return self.reply(200, "application/octet-stream", item[1])
        self.reply(404, "text/plain", b"not found")

    def log_message(self, fmt, *args):
        sys.stderr.write("pbxweb: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(os.environ.get("PBXWEB_PORT", "18090"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
