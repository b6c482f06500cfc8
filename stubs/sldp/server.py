"""Stand-in for the SLDP live-stream server the player library plays from (com.dorsara.libsldp.SldpConnection; no
served package speaks this protocol): WebSocket on ${SLDP_BIND:-127.0.0.1}:${SLDP_PORT:-8081} (ws://, sldp://) and
TLS on :${SLDPS_PORT:-8443} (wss://, sldps://, with the certificate of the game server stand-in running on
${GAMESERVER_BIND:-127.0.0.1}, which names every host in stubs/hosts and is in the trust store the tests use).

It serves one live stream, /<app>/test (any app): the same test picture at 320x240 and 640x480 (H.264) and a 440 Hz
tone (AAC), made by ffmpeg at first start (stubs/.run/sldp/) and looped as a live source on the wall clock. The
protocol is the one SldpConnection's top comment defines: after the upgrade a "status" text frame lists the streams;
"play" starts streams (from the keyframe at or before live - offset - duration; duration 0 goes on in real time,
duration > 0 is a probe window, sent as fast as the link takes and then ended), "cancel" stops them; media go out as
binary frames (u8 stream id, u8 flags, u64 timestamp, s32 composition offset, frame). ?rate=<kbit/s> on the path
limits what this connection is sent per second (streams playing in real time go first, probe windows take the rest).
Other stream names get 404, requests that are no upgrade 400.
Run: bash stubs/sldp/start.sh
"""
import base64
import hashlib
import json
import os
import select
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(os.path.dirname(HERE), ".run")
MEDIA = os.path.join(RUN, "sldp")
# the game server stand-in on this address made the certificate the players' trust store holds
GAME_RUN = "/tmp/dategame-gameserver-%s.run" % os.environ.get("GAMESERVER_BIND", "127.0.0.1")
BIND = os.environ.get("SLDP_BIND", "127.0.0.1")
PORT = int(os.environ.get("SLDP_PORT", "8081"))
TLS_PORT = int(os.environ.get("SLDPS_PORT", "8443"))
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
FPS = 25
GOP = 12  # a keyframe about every 0.5 s: a new stream starts at one, ahead of what a player is decoding
SECONDS = 4
VIDEO = [(1, 320, 240, "150k"), (2, 640, 480, "900k")]
AUDIO_ID = 3
EPOCH = time.monotonic() - 60  # the live point starts a minute into the loop, so there is a past to send


def live_ms():
    return (time.monotonic() - EPOCH) * 1000


class Stream:
    """One rendition: frames of one loop (timestamp, keyframe, payload), repeated with growing timestamps."""

    def __init__(self, sid, kind, codec, name, timescale, config, frames, frame_ticks, width=0, height=0):
        self.sid, self.kind, self.codec, self.name = sid, kind, codec, name
        self.timescale, self.config, self.frames = timescale, config, frames
        self.frame_ticks, self.width, self.height = frame_ticks, width, height

    def info(self):
        d = {"stream_id": self.sid, "type": self.kind, "codec": self.codec, "name": self.name,
             "timescale": self.timescale, "config": base64.b64encode(self.config).decode()}
        if self.kind == "video":
            d.update(width=self.width, height=self.height)
        return d

    def ticks(self, n):
        return n * self.frame_ticks

    def ms(self, n):
        return self.ticks(n) * 1000 / self.timescale

    def index_at(self, ms):
        return int(ms * self.timescale / 1000 // self.frame_ticks)

    def frame(self, n):
        return self.frames[n % len(self.frames)]

    def key_at_or_before(self, ms):
        n = self.index_at(ms)
        while not self.frame(n)[0]:
            n -= 1
        return n


def nal_units(data):
    """Annex B byte stream -> NAL units (start codes removed)."""
    starts = []
    i = data.find(b"\x00\x00\x01")
    while i >= 0:
        starts.append(i + 3)
        i = data.find(b"\x00\x00\x01", i + 3)
    units = []
    for k, s in enumerate(starts):
        end = starts[k + 1] - 3 if k + 1 < len(starts) else len(data)
        units.append(data[s:end].rstrip(b"\x00") if k + 1 < len(starts) else data[s:end])
    return units


def load_h264(path):
    """Access units split at each AUD -> (AVCDecoderConfigurationRecord, [(keyframe, 4-byte length-prefixed NALs)])."""
    sps = pps = None
    frames, current = [], None
    for nal in nal_units(open(path, "rb").read()):
        t = nal[0] & 0x1F
        if t == 9:
            current = [False, b""]
            frames.append(current)
        elif t == 7:
            sps = sps or nal
        elif t == 8:
            pps = pps or nal
        elif current is not None:
            current[0] |= t == 5
            current[1] += struct.pack(">I", len(nal)) + nal
    config = bytes([1, sps[1], sps[2], sps[3], 0xFF, 0xE1]) + struct.pack(">H", len(sps)) + sps + \
        b"\x01" + struct.pack(">H", len(pps)) + pps
    return config, [(key, data) for key, data in frames]


def load_adts(path):
    """ADTS stream -> (AudioSpecificConfig, sample rate, raw AAC frames)."""
    rates = [96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350]
    data, p, frames, config, rate = open(path, "rb").read(), 0, [], None, 0
    while p + 7 <= len(data):
        h = data[p:p + 7]
        header = 7 if h[1] & 1 else 9
        length = ((h[3] & 3) << 11) | (h[4] << 3) | (h[5] >> 5)
        profile, srate, channels = (h[2] >> 6) + 1, (h[2] >> 2) & 0xF, ((h[2] & 1) << 2) | (h[3] >> 6)
        config, rate = struct.pack(">H", (profile << 11) | (srate << 7) | (channels << 3)), rates[srate]
        frames.append((True, data[p + header:p + length]))
        p += length
    return config, rate, frames


def make_media():
    os.makedirs(MEDIA, exist_ok=True)
    streams = {}
    for sid, w, h, rate in VIDEO:
        path = os.path.join(MEDIA, "%dx%d.h264" % (w, h))
        if not os.path.exists(path):
            subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                            "-i", "testsrc=size=%dx%d:rate=%d:duration=%d" % (w, h, FPS, SECONDS),
                            "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-b:v", rate,
                            "-maxrate", rate, "-bufsize", rate, "-x264-params",
                            "keyint=%d:min-keyint=%d:scenecut=0:aud=1" % (GOP, GOP), "-f", "h264", path + ".tmp"],
                           check=True)
            os.replace(path + ".tmp", path)
        config, frames = load_h264(path)
        streams[sid] = Stream(sid, "video", "h264", "live/test_%dp" % h, 1000, config, frames, 1000 // FPS, w, h)
    path = os.path.join(MEDIA, "tone.aac")
    if not os.path.exists(path):
        subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                        "-i", "sine=frequency=440:sample_rate=44100:duration=%d" % SECONDS,
                        "-c:a", "aac", "-b:a", "64k", "-f", "adts", path + ".tmp"], check=True)
        os.replace(path + ".tmp", path)
    config, rate, frames = load_adts(path)
    streams[AUDIO_ID] = Stream(AUDIO_ID, "audio", "aac", "live/test_audio", rate, config, frames, 1024)
    return streams


STREAMS = {}


def ws_frame(opcode, payload):
    n = len(payload)
    head = bytes([0x80 | opcode])
    if n < 126:
        head += bytes([n])
    elif n < 65536:
        head += bytes([126]) + struct.pack(">H", n)
    else:
        head += bytes([127]) + struct.pack(">Q", n)
    return head + payload


class Play:
    def __init__(self, stream, offset, duration):
        now = live_ms()
        self.stream, self.delay = stream, offset
        self.next = stream.key_at_or_before(now - offset - duration)
        self.end = stream.index_at(now - offset) + 1 if duration > 0 else None

    def due(self):
        return self.stream.ms(self.next) + self.delay


class Session:
    """One client, served by one thread: reads commands between media frames it sends."""

    def __init__(self, sock, rate_kbps):
        self.sock, self.rate = sock, rate_kbps * 1000 / 8
        self.plays = {}
        self.next_send = time.monotonic()
        self.message, self.opcode = b"", 0

    def command(self, text):
        msg = json.loads(text)
        if msg.get("command") == "play":
            for s in msg.get("streams", []):
                stream = STREAMS.get(s.get("stream_id"))
                if stream:
                    self.plays[stream.sid] = Play(stream, int(s.get("offset", 0)), int(s.get("duration", 0)))
        elif msg.get("command") == "cancel":
            for sid in msg.get("streams", []):
                self.plays.pop(sid, None)

    def next_frame(self):
        """Real-time streams whose frame is due go first, then probe windows -> (media, seconds to wait)."""
        now = live_ms()
        due = min((p for p in self.plays.values() if p.end is None), key=Play.due, default=None)
        if due is not None and due.due() <= now:
            play = due
        else:
            play = min((p for p in self.plays.values() if p.end is not None),
                       key=lambda p: p.stream.ms(p.next), default=None)
        if play is None:
            return None, (due.due() - now) / 1000 if due else 0.05
        n, stream = play.next, play.stream
        play.next += 1
        if play.end is not None and play.next >= play.end:
            del self.plays[stream.sid]
        key, data = stream.frame(n)
        return struct.pack(">BBQi", stream.sid, 1 if key else 0, stream.ticks(n), 0) + data, 0

    def received(self, buf):
        """Handles the whole frames in buf -> (rest, still open)."""
        while len(buf) >= 2:
            fin, op, masked, n = buf[0] & 0x80, buf[0] & 0x0F, buf[1] & 0x80, buf[1] & 0x7F
            p = 2
            if n == 126:
                n, p = (struct.unpack(">H", buf[2:4])[0], 4) if len(buf) >= 4 else (None, 0)
            elif n == 127:
                n, p = (struct.unpack(">Q", buf[2:10])[0], 10) if len(buf) >= 10 else (None, 0)
            if n is None or len(buf) < p + 4 + n:
                break
            if not masked:  # clients must mask (RFC 6455 5.1)
                self.sock.sendall(ws_frame(8, struct.pack(">H", 1002)))
                return buf, False
            mask = buf[p:p + 4]
            payload = bytes(b ^ mask[i & 3] for i, b in enumerate(buf[p + 4:p + 4 + n]))
            buf = buf[p + 4 + n:]
            if op == 8:
                self.sock.sendall(ws_frame(8, payload[:2]))
                return buf, False
            if op == 9:
                self.sock.sendall(ws_frame(10, payload))
            elif op in (0, 1, 2):
                self.opcode, self.message = (op or self.opcode), (self.message if op == 0 else b"") + payload
                if fin and self.opcode == 1:
                    self.command(self.message.decode())
        return buf, True

    def run(self, buf):
        is_open = True
        buf, is_open = self.received(buf)
        while is_open:
            wait = self.next_send - time.monotonic()
            if wait <= 0:
                media, wait = self.next_frame()
                if media is not None:
                    frame = ws_frame(2, media)
                    self.sock.sendall(frame)
                    if self.rate:
                        self.next_send = max(time.monotonic(), self.next_send) + len(frame) / self.rate
            pending = isinstance(self.sock, ssl.SSLSocket) and self.sock.pending()
            if pending or select.select([self.sock], [], [], max(0, min(wait, 0.05)))[0]:
                try:
                    data = self.sock.recv(65536)
                except socket.timeout:
                    continue
                if not data:
                    return
                buf, is_open = self.received(buf + data)


def handle(sock, tls):
    try:
        sock.settimeout(10)
        if tls:
            ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            run = open(GAME_RUN).read().strip() if os.path.exists(GAME_RUN) else RUN
            ctx.load_cert_chain(os.path.join(run, "cert.pem"), os.path.join(run, "key.pem"))
            sock = ctx.wrap_socket(sock, server_side=True)
        data = b""
        while b"\r\n\r\n" not in data and len(data) < 65536:
            chunk = sock.recv(4096)
            if not chunk:
                return
            data += chunk
        head, _, rest = data.partition(b"\r\n\r\n")
        lines = head.decode("latin-1").split("\r\n")
        request, headers = lines[0].split(), {}
        for line in lines[1:]:
            name, _, value = line.partition(":")
            headers[name.strip().lower()] = value.strip()
        url = urlsplit(request[1] if len(request) > 1 else "/")
        parts = url.path.strip("/").split("/")
        key = headers.get("sec-websocket-key")
        if len(request) < 3 or request[0] != "GET" or headers.get("upgrade", "").lower() != "websocket" or not key:
            status = "400 Bad Request"
        elif len(parts) < 2 or parts[-1] != "test":
            status = "404 Not Found"
        else:
            status = None
        if status:
            body = status.encode()
            sock.sendall(b"HTTP/1.1 %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n%s" %
                         (status.encode(), len(body), body))
            return
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        sock.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                      "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        rate = int(parse_qs(url.query).get("rate", ["0"])[0])
        status = {"command": "status", "streams": [s.info() for s in STREAMS.values()]}
        sock.sendall(ws_frame(1, json.dumps(status).encode()))
        Session(sock, rate).run(rest)
    except (OSError, ValueError, ssl.SSLError):
        pass
    finally:
        try:
            sock.close()
        except OSError:
            pass


def serve(port, tls):
    server = socket.create_server((BIND, port))
    while True:
        sock, _ = server.accept()
        sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=handle, args=(sock, tls), daemon=True).start()


if __name__ == "__main__":
    STREAMS.update(make_media())
    print("SLDP stand-in on ws://%s:%d and wss://:%d, streams %s" % (BIND, PORT, TLS_PORT, list(STREAMS)),
          file=sys.stderr)
    threading.Thread(target=serve, args=(TLS_PORT, True), daemon=True).start()
    serve(PORT, False)
