#!/usr/bin/env python3
"""Stand-in for the cloud service (login check, phonebook, attendance, reception directory, smart lock, ...)
that the app reaches through jp.mivero.CloudUtility and its neighbours. A small working HTTP server on
127.0.0.1 that stores what it is sent (in memory, per run) and answers from it.

Each part adds its endpoints in its own module here, named handlers_<part>.py, defining
ROUTES = {"/path/suffix.aspx": function(request) -> (status, content_type, body_bytes)}.
A route matches when the request path ends with its key, so <domain>/<virtual>/ prefixes are free.
request has .method, .path, .query (dict of lists), .form (dict of str), .json (dict or None),
.headers and .body (bytes); STORE is a dict shared by all modules.
The port also takes TLS (cert.pem/key.pem: phone.vendor.example, localhost, 127.0.0.1) and a proxy CONNECT,
for the hosts the app fixes (the reception settings-mode page https://phone.vendor.example/dist/appsreg.aspx)."""
import glob, importlib.util, json, os, socket, socketserver, ssl, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STORE = {}
ROUTES = {}
for path in sorted(glob.glob(os.path.join(HERE, "handlers_*.py"))):
    spec = importlib.util.spec_from_file_location(os.path.basename(path)[:-3], path)
    mod = importlib.util.module_from_spec(spec)
    mod.STORE = STORE
    sys.modules[spec.name] = mod  # a later module may import an earlier one's helpers
    spec.loader.exec_module(mod)
    ROUTES.update(getattr(mod, "ROUTES", {}))
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))


class Request:
    def __init__(self, handler, body):
        parts = urllib.parse.urlsplit(handler.path)
        self.method, self.path, self.headers, self.body = handler.command, parts.path, handler.headers, body
        self.query = urllib.parse.parse_qs(parts.query, keep_blank_values=True)
        self.form, self.json = {}, None
        ctype = handler.headers.get("Content-Type", "")
        if body and "json" in ctype:
            try:
                self.json = json.loads(body.decode("utf-8"))
            except ValueError:
                pass
        elif body and "multipart" not in ctype:
            for k, v in urllib.parse.parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items():
                self.form[k] = v[0]
        for k, v in self.query.items():
            self.form.setdefault(k, v[0])


class Handler(BaseHTTPRequestHandler):
    def setup(self):
        # A TLS ClientHello starts with byte 0x16; anything else is plain HTTP (or a proxy CONNECT).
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
        n = int(self.headers.get("Content-Length") or 0)
        req = Request(self, self.rfile.read(n) if n else b"")
        for key in sorted(ROUTES, key=len, reverse=True):
            if req.path.endswith(key):
                status, ctype, body = ROUTES[key](req)
                break
        else:
            status, ctype, body = 404, "text/plain", b"not found"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("cloud: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(os.environ.get("CLOUD_PORT", "18081"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
