"""Stand-in for the app's game server (it cannot be had here): HTTPS REST under /api/v5/ for every host name the
app uses (stubs/hosts points them all at this machine) and the show's WebSocket on the same port (path /socket).

This file is the core: TLS with a self-signed certificate made at first start, the routing table, request parsing
(form, multipart, JSON), JSON replies with success/reason/data, the jwt -> user lookup, the in-memory store, the log
and the WebSocket (RFC 6455). The endpoints live in route modules next to it (routes_*.py, all imported at start):

    from server import route, reply, store, log

    @route("/api/v5/showRank{spins}/{id}/{date}", auth=True)      # {name} matches one path segment
    def show_rank(req):                                            # req.params, req.form, req.user, req.identity
        return reply(True, "", data=[...], mydata={...})           # or (status, dict) / (status, ctype, bytes)

    @ws_command("userChat")                                        # a JSON frame {"command": "userChat", ...}
    def chat(conn, msg):                                           # conn.user is set from the frame's "token"
        broadcast({"type": "UserChat", "sender": ..., "message": msg.get("message", "")})

on_ws_open / on_ws_close register hooks for connections, background(fn) starts fn in a thread at start.
Run: bash stubs/gameserver/start.sh (binds ${GAMESERVER_BIND:-127.0.0.1}:443); the log is stubs/.run/gameserver.log.
"""
import base64
import email.parser
import email.policy
import glob
import hashlib
import hmac
import importlib
import json
import os
import re
import secrets
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STUBS = os.path.dirname(HERE)
RUN = os.path.join(STUBS, ".run")
HOSTS_FILE = os.path.join(STUBS, "hosts")
BIND = os.environ.get("GAMESERVER_BIND", "127.0.0.1")
PORT = 443
WS_PATH = "/socket"
TRUSTSTORE_PASSWORD = "changeit"
OLD_JWT_GRACE = 300  # seconds a jwt stays valid after refreshJwt replaced it

_log_lock = threading.Lock()


def log(message):
    line = "%s %s" % (time.strftime("%Y-%m-%d %H:%M:%S"), message)
    with _log_lock:
        with open(os.path.join(RUN, "gameserver.log"), "a", encoding="utf-8") as f:
            f.write(line + "\n")


def reply(success, reason="", data="", **extra):
    """The reply every caller parses: success, reason and data are always there (the app reads some before success)."""
    body = {"success": bool(success), "reason": reason, "data": data}
    body.update(extra)
    return body


# ---------------------------------------------------------------------------------------------------------- store

class Store:
    """In-memory state: users by identity (countrycode + phonenumber, or the email), issued jwts, and `data` for the
    route modules' own state (e.g. data["futurequiz"])."""

    def __init__(self):
        self.lock = threading.RLock()
        self.users = {}
        self.tokens = {}  # jwt -> [identity, valid_until or None]
        self.data = {}
        self._secret = secrets.token_bytes(32)

    def issue_jwt(self, identity):
        def b64(raw):
            return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()
        head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
        body = b64(json.dumps({"sub": identity, "iat": int(time.time()), "jti": secrets.token_hex(8)}).encode())
        sig = b64(hmac.new(self._secret, (head + "." + body).encode(), hashlib.sha256).digest())
        token = head + "." + body + "." + sig
        with self.lock:
            self.tokens[token] = [identity, None]
        return token

    def identity_of(self, token):
        with self.lock:
            entry = self.tokens.get(token or "")
            if entry is None or (entry[1] is not None and entry[1] < time.time()):
                return None
            return entry[0]

    def user_by_jwt(self, token):
        identity = self.identity_of(token)
        with self.lock:
            return self.users.get(identity) if identity is not None else None

    def refresh_jwt(self, token):
        """A new jwt for the same user; the old one stays valid for OLD_JWT_GRACE seconds, since the app saves the
        new one only after the requests already queued have gone out with the old one."""
        identity = self.identity_of(token)
        if identity is None:
            return None
        with self.lock:
            if self.tokens[token][1] is None:
                self.tokens[token][1] = time.time() + OLD_JWT_GRACE
        return self.issue_jwt(identity)


store = Store()

# -------------------------------------------------------------------------------------------------------- routing

ROUTES = []  # (methods, regex, handler, auth)


def route(pattern, methods=("GET", "POST"), auth=False):
    """Registers handler(req) for a path pattern; {name} matches one (possibly empty) path segment. auth=True
    answers 401 unless the request carries a known jwt (Authorization: Bearer, or a form field jwt)."""
    regex = re.compile("^" + re.sub(r"\\{(\w+)\\}", r"(?P<\1>[^/]*)", re.escape(pattern)) + "$")

    def register(handler):
        ROUTES.append((tuple(methods), regex, handler, auth))
        return handler
    return register


class Request:
    def __init__(self, method, host, path, query, headers, form, files, params):
        self.method, self.host, self.path, self.query, self.headers = method, host, path, query, headers
        self.form, self.files, self.params = form, files, params
        bearer = headers.get("Authorization", "")
        self.jwt = bearer[7:].strip() if bearer.lower().startswith("bearer ") else form.get("jwt", "")
        self.identity = store.identity_of(self.jwt)
        self.user = store.user_by_jwt(self.jwt)


def parse_body(ctype, body):
    """Form fields (urlencoded, multipart or a JSON object) as {name: str}, and uploaded files as
    {name: (filename, bytes)}."""
    form, files = {}, {}
    ctype = ctype or ""
    if ctype.startswith("multipart/form-data"):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            payload = part.get_payload(decode=True) or b""
            if part.get_filename():
                files[name] = (part.get_filename(), payload)
            else:
                form[name] = payload.decode("utf-8", "replace")
    elif ctype.startswith("application/json"):
        obj = json.loads(body.decode("utf-8") or "{}")
        form = {k: v if isinstance(v, str) else json.dumps(v) for k, v in obj.items()}
    else:
        form = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
    return form, files


# ------------------------------------------------------------------------------------------------------ websocket

WS_COMMANDS = {}
WS_OPEN_HOOKS = []
WS_CLOSE_HOOKS = []
_ws_clients = []
_ws_lock = threading.Lock()


def ws_command(name):
    """Registers handler(conn, msg) for JSON text frames whose "command" is name."""
    def register(handler):
        WS_COMMANDS[name] = handler
        return handler
    return register


def on_ws_open(hook):
    WS_OPEN_HOOKS.append(hook)
    return hook


def on_ws_close(hook):
    WS_CLOSE_HOOKS.append(hook)
    return hook


def ws_clients():
    with _ws_lock:
        return list(_ws_clients)


def broadcast(obj):
    for conn in ws_clients():
        conn.send(obj)


class WsConnection:
    def __init__(self, sock, rfile, host):
        self.sock, self.rfile, self.host = sock, rfile, host
        self.user = None
        self.identity = None
        self._send_lock = threading.Lock()
        self.closed = False

    def send(self, obj, opcode=1):
        """Sends a text frame (a dict/list goes as JSON); server frames are not masked."""
        if isinstance(obj, (dict, list)):
            obj = json.dumps(obj, ensure_ascii=False)
        payload = obj.encode("utf-8") if isinstance(obj, str) else obj
        n = len(payload)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else
                                         struct.pack("!BH", 126, n) if n < 65536 else struct.pack("!BQ", 127, n))
        try:
            with self._send_lock:
                self.sock.sendall(head + payload)
        except OSError:
            self.closed = True

    def close(self, code=1000):
        self.send(struct.pack("!H", code), opcode=8)
        self.closed = True

    def read_frame(self):
        first = self.rfile.read(2)
        if len(first) < 2:
            return None, None
        fin, opcode, masked, n = first[0] & 0x80, first[0] & 0x0F, first[1] & 0x80, first[1] & 0x7F
        if n == 126:
            n = struct.unpack("!H", self.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack("!Q", self.rfile.read(8))[0]
        mask = self.rfile.read(4) if masked else b"\0\0\0\0"
        data = self.rfile.read(n)
        return (fin, opcode), bytes(b ^ mask[i % 4] for i, b in enumerate(data))

    def serve(self):
        with _ws_lock:
            _ws_clients.append(self)
        for hook in WS_OPEN_HOOKS:
            hook(self)
        message, msg_opcode = b"", 1
        try:
            while not self.closed:
                head, payload = self.read_frame()
                if head is None:
                    break
                fin, opcode = head
                if opcode == 8:
                    self.close()
                    break
                if opcode == 9:
                    self.send(payload, opcode=10)
                    continue
                if opcode == 10:
                    continue
                if opcode != 0:
                    message, msg_opcode = b"", opcode
                message += payload
                if fin and msg_opcode == 1:
                    self.on_text(message.decode("utf-8", "replace"))
        except (OSError, ValueError, struct.error):
            pass
        finally:
            with _ws_lock:
                if self in _ws_clients:
                    _ws_clients.remove(self)
            for hook in WS_CLOSE_HOOKS:
                hook(self)
            log("ws closed %s" % (self.identity or "-"))

    def on_text(self, text):
        try:
            msg = json.loads(text)
        except ValueError:
            msg = None
        if not isinstance(msg, dict):
            log("ws text %r" % text[:200])
            return
        if "token" in msg:
            self.identity = store.identity_of(msg["token"])
            self.user = store.user_by_jwt(msg["token"])
        command = msg.get("command", "")
        log("ws %s from %s" % (command, self.identity or "-"))
        handler = WS_COMMANDS.get(command)
        if handler is not None:
            try:
                handler(self, msg)
            except Exception:
                log("ws handler %s failed:\n%s" % (command, traceback.format_exc()))


# ----------------------------------------------------------------------------------------------------------- http

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "GameServerStandIn/1.0"

    def setup(self):
        self.request.do_handshake()  # here, in the connection's thread, not in the accept loop
        super().setup()

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def dispatch(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        if url.path == WS_PATH and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.upgrade(host)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        status, result = 404, reply(False, "Nieznany adres: " + url.path)
        try:
            form, files = parse_body(self.headers.get("Content-Type"), body)
            for methods, regex, handler, auth in ROUTES:
                m = regex.match(url.path)
                if m is None or self.command not in methods:
                    continue
                params = {k: unquote(v) for k, v in m.groupdict().items()}
                req = Request(self.command, host, url.path, parse_qs(url.query), self.headers, form, files, params)
                req.address = self.client_address[0]  # the caller, for api.ipify.org
                if auth and req.user is None:
                    status, result = 401, reply(False, "Sesja wygasła, zaloguj się ponownie")
                else:
                    status, result = 200, handler(req)
                    if isinstance(result, tuple) and len(result) == 2:
                        status, result = result
                break
        except Exception:
            log("error in %s %s:\n%s" % (self.command, url.path, traceback.format_exc()))
            status, result = 500, reply(False, "Błąd serwera")
        if isinstance(result, tuple):
            status, ctype, payload = result
        else:
            ctype, payload = "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode("utf-8")
        log("%s %s%s %d" % (self.command, host, self.path, status))
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def upgrade(self, host):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.wfile.flush()
        log("ws open %s%s" % (host, self.path))
        WsConnection(self.connection, self.rfile, host).serve()
        self.close_connection = True


# ------------------------------------------------------------------------------------------------------ tls/start

BACKGROUND = []


def background(fn):
    """Runs fn() in a daemon thread once the server listens (e.g. a periodic broadcast)."""
    BACKGROUND.append(fn)
    return fn


def host_names():
    names = []
    with open(HOSTS_FILE) as f:
        for line in f:
            for name in line.split("#")[0].split()[1:]:
                if name not in names:
                    names.append(name)
    return names


def ensure_certificate():
    """A self-signed certificate naming every host in stubs/hosts (made again when that list changes) and the JVM
    trust store holding it."""
    cert, key, store_file = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    names_file = os.path.join(RUN, "cert.hosts")
    names = host_names()
    old = open(names_file).read().split() if os.path.exists(names_file) else None
    if old != names or not os.path.exists(cert) or not os.path.exists(key):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=" + names[0], "-keyout", key, "-out", cert,
                        "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in names)],
                       check=True, capture_output=True)
        with open(names_file, "w") as f:
            f.write("\n".join(names) + "\n")
        if os.path.lexists(store_file):
            os.remove(store_file)
    if not os.path.exists(store_file):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-alias", "gameserver",
                        "-keystore", store_file, "-storepass", TRUSTSTORE_PASSWORD, "-file", cert],
                       check=True, capture_output=True)
    return cert, key


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def get_request(self):
        sock, addr = self.socket.accept()
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError, socket.timeout)):
            log("connection error:\n" + traceback.format_exc())


def load_routes():
    sys.path.insert(0, HERE)
    sys.modules.setdefault("server", sys.modules[__name__])
    for path in sorted(glob.glob(os.path.join(HERE, "routes_*.py"))):
        importlib.import_module(os.path.basename(path)[:-3])


def main():
    os.makedirs(RUN, exist_ok=True)
    cert, key = ensure_certificate()
    load_routes()
    httpd = Server((BIND, PORT), Handler)
    httpd.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    httpd.context.load_cert_chain(cert, key)
    # tells start.sh run from another checkout where this server's trust store and log are
    with open("/tmp/dategame-gameserver-%s.run" % BIND, "w") as f:
        f.write(RUN + "\n")
    for fn in BACKGROUND:
        threading.Thread(target=fn, daemon=True).start()
    log("game server stand-in listening on %s:%d (%d routes)" % (BIND, PORT, len(ROUTES)))
    httpd.serve_forever()


if __name__ == "__main__":
    main()
