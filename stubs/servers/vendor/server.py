#!/usr/bin/env python3
"""Stand-in for the vendor's web services that the app reaches at fixed https hosts, stdlib only:

  news.example           GET /category/news/feed  the announcement RSS feed (CheckAnnounceManager):
                         the stored news items, newest first, each with its pubDate
  phone.service.example  POST /errlog.aspx        the debug-log upload (DLCenterUtils): a multipart
  soft.service.example                           form with the options (k, m, o, t, v) and the files
                         (c, l1, l2, l3). The access key k must be the one for the server's date
                         (or the day before/after): "KEYCHARS" with the digits of
                         30000000 - yyyymmdd, last digit first, one after each letter. Replies "0"
                         (stored), "1" (authentication error) or "3" (invalid access).
Set-up and inspection (tests, operators):
  POST /admin/news   title, pubDate (RFC 822, e.g. "Mon, 07 Dec 2026 10:00:00 GMT")  adds an item
  GET  /admin/state  JSON of the items, the uploads (fields and file names with sizes) and the
                     refused uploads
Uploaded files go to DATA/uploads/<n>/ (--data DIR or VENDOR_DATA, default ./data).

The app fixes the hosts and the scheme, so the port also takes a plain-HTTP proxy CONNECT (a
client whose proxy is this server). TLS uses cert.pem/key.pem of this folder (the hosts above,
localhost, 127.0.0.1)."""
import argparse, datetime, email.parser, email.policy, html, json, os, socket, socketserver, ssl
import threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
LOCK = threading.Lock()
STATE = {"news": [], "uploads": [], "rejected": []}
DATA = None


def access_key(day):
    digits = "%07d" % (30000000 - int(day.strftime("%Y%m%d")))
    rev = digits[::-1]
    return "".join(c + (rev[i] if i < len(rev) else "") for i, c in enumerate("KEYCHARS"))


def valid_key(k):
    today = datetime.date.today()
    return any(k == access_key(today + datetime.timedelta(days=d)) for d in (-1, 0, 1))


def feed():
    items = "".join("<item><title>%s</title><link>https://www.vendor.example/info</link>"
                    "<pubDate>%s</pubDate></item>" % (html.escape(n["title"]), html.escape(n["pubDate"]))
                    for n in reversed(STATE["news"]))
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>News</title>'
            + items + "</channel></rss>")


def parse_multipart(ctype, body):
    boundary = ctype.split("boundary=", 1)[1].split(";")[0].strip().strip('"').encode()
    fields, files = {}, {}
    for part in body.split(b"--" + boundary)[1:]:
        if part.startswith(b"--"):
            break
        head, _, content = part.partition(b"\r\n\r\n")
        content = content[:-2] if content.endswith(b"\r\n") else content
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head.strip() + b"\r\n\r\n")
        name = msg.get_param("name", header="content-disposition")
        filename = msg.get_param("filename", header="content-disposition")
        if filename is not None:
            files[name] = (filename, content)
        else:
            fields[name] = content.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        # A TLS ClientHello starts with byte 0x16; anything else is plain HTTP (a proxy CONNECT).
        if self.request.recv(1, socket.MSG_PEEK) == b"\x16":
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

    def reply(self, text, ctype="text/plain", status=200):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.urlsplit(self.path).path
        with LOCK:
            if path.rstrip("/") == "/category/news/feed":
                return self.reply(feed(), "application/rss+xml")
            if path == "/admin/state":
                return self.reply(json.dumps(STATE), "application/json")
        self.reply("not found", status=404)

    def body(self):
        if "chunked" not in self.headers.get("Transfer-Encoding", ""):
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if size == 0:
                self.rfile.readline()
                return data
            data += self.rfile.read(size)
            self.rfile.readline()

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        body = self.body()
        ctype = self.headers.get("Content-Type", "")
        with LOCK:
            if path == "/admin/news":
                form = {k: v[0] for k, v in urllib.parse.parse_qs(body.decode()).items()}
                STATE["news"].append({"title": form.get("title", ""), "pubDate": form.get("pubDate", "")})
                return self.reply("ok")
            if path == "/errlog.aspx":
                if not ctype.startswith("multipart/form-data"):
                    return self.reply("3")
                fields, files = parse_multipart(ctype, body)
                if not valid_key(fields.get("k", "")):
                    STATE["rejected"].append({"fields": fields, "files": sorted(files)})
                    return self.reply("1")
                folder = os.path.join(DATA, "uploads", str(len(STATE["uploads"])))
                os.makedirs(folder, exist_ok=True)
                stored = {}
                for name, (filename, content) in files.items():
                    with open(os.path.join(folder, name + "_" + os.path.basename(filename)), "wb") as f:
                        f.write(content)
                    stored[name] = {"filename": filename, "size": len(content)}
                STATE["uploads"].append({"fields": fields, "files": stored, "dir": folder})
                return self.reply("0")
        self.reply("not found", status=404)

    def log_message(self, fmt, *args):
        pass


def main():
    global DATA
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=int(os.environ.get("VENDOR_PORT", "18088")))
    parser.add_argument("--data", default=os.environ.get("VENDOR_DATA", os.path.join(HERE, "data")))
    args = parser.parse_args()
    DATA = args.data
    os.makedirs(DATA, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
