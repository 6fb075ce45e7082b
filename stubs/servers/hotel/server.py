#!/usr/bin/env python3
"""Stand-in for the hotel cloud (https://www.tenant-cloud.example/tenant/...) used by
jp.brariro.utils.HotelCloudUtils: api/checkLoginAuth.php, api/getTelInformation.php,
hot_tel/getInformationUrl.php, getTermsUrl.php, getMovieUrl.php, and the web pages they name
(sp/home.php, sp/lostitem.php, hot_tel/news.php, hot_tel/page.php). A small working HTTPS server on
127.0.0.1 that keeps its accounts and hotel directories in memory (seeded from data.json), answers from
them and keeps every request in STORE["requests"].

The app fixes the host and the scheme. So the port also takes a plain-HTTP proxy CONNECT (a client
whose proxy is this server, or a hosts entry mapping the name here plus a port map). TLS uses
cert.pem/key.pem of this folder (www.tenant-cloud.example, localhost, 127.0.0.1)."""
import base64, html, json, os, socket, socketserver, ssl, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    STORE = json.load(f)
STORE["requests"] = []
LOCK = threading.Lock()
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
BASE = "https://www.tenant-cloud.example/tenant/"


def decode_pw(pw):
    try:
        return base64.b64decode(pw or "").decode("utf-8")
    except ValueError:
        return None


def authorized(p):
    pw = decode_pw(p.get("pw"))
    return any(a["ContClientCd"] == p.get("ContClientCd") and a["uid"] == p.get("uid") and a["pw"] == pw
               for a in STORE["accounts"])


def login(p):
    if authorized(p):
        return {"result": True}
    return {"result": False, "error": "The client code, login ID or password is incorrect."}


def tel_information(p):
    if not authorized(p):
        return login(p)
    return {"result": True, "TelNoList": STORE["contacts"].get(p.get("ContClientCd"), [])}


def page_url(kind):
    def handler(p):
        if p.get("ContClientCd") not in STORE["hotels"]:
            return {"result": False, "error": "Unknown hotel."}
        query = urllib.parse.urlencode({"kind": kind, "ContClientCd": p.get("ContClientCd"),
                                        "hotel_id": p.get("hotel_id") or ""})
        return {"result": True, "url": BASE + "hot_tel/page.php?" + query}
    return handler


API = {"api/checkLoginAuth.php": login, "api/getTelInformation.php": tel_information,
       "hot_tel/getInformationUrl.php": page_url("guide"), "hot_tel/getTermsUrl.php": page_url("terms"),
       "hot_tel/getMovieUrl.php": page_url("movie")}
PAGES = {"sp/home.php": "Home", "sp/lostitem.php": "Lost and found", "hot_tel/news.php": "News",
         "hot_tel/page.php": "Hotel information"}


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

    def handle_any(self):
        parts = urllib.parse.urlsplit(self.path)
        params = {k: v[0] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if body:
            text = body.decode("utf-8", "replace")
            try:
                params.update(json.loads(text))
            except ValueError:
                params.update({k: v[0] for k, v in urllib.parse.parse_qs(text, keep_blank_values=True).items()})
        if parts.path == "/requests.json":
            with LOCK:
                self.reply(json.dumps(STORE["requests"], ensure_ascii=False), "application/json")
            return
        name = parts.path[len("/tenant/"):] if parts.path.startswith("/tenant/") else None
        with LOCK:
            STORE["requests"].append({"path": parts.path, "params": params})
            if name in API:
                self.reply(json.dumps(API[name](params), ensure_ascii=False), "application/json")
            elif name in PAGES:
                ok = name.startswith("hot_tel/") or authorized(params)
                title = PAGES[name] if ok else "Login failed"
                self.reply("<html><head><title>%s</title></head><body><h1>%s</h1></body></html>"
                           % (html.escape(title), html.escape(title)), "text/html")
            else:
                self.send_error(404)

    do_GET = do_POST = handle_any

    def reply(self, text, ctype):
        data = text.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("hotel: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(os.environ.get("HOTEL_PORT", "18084"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
