#!/usr/bin/env python3
"""Stand-in for the app's own API server (the one api/Api.kt calls), for runs and tests here.

It serves exactly the endpoints Api.kt calls, on 127.0.0.1 only, with state in memory:
accounts and credits from api_data.json beside this file, bearer tokens, a per-user ledger,
the app version and Play products from that file, and a few online songs whose audio (WAV tones)
and covers (PNG) it makes itself at start. Lyric recognition and cover generation cannot be had
here: their results are plain stand-ins computed from the upload or the prompt, but the costs,
the 409/402 rules and the charges are real. Google ID tokens and Play purchases cannot be
checked here, so those endpoints refuse.

    python3 stubs/api_server.py [--port 8765]    (--port 0 picks a free port)

It prints "listening on http://127.0.0.1:PORT" once it is ready.
"""
import argparse
import base64
import hashlib
import json
import math
import os
import re
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
COVER_COST = 2
lock = threading.Lock()


def load_data():
    with open(os.path.join(HERE, "api_data.json"), encoding="utf-8") as f:
        return json.load(f)


DATA = load_data()
users = {}      # username -> account dict
tokens = {}     # token -> username
ledger = {}     # username -> list of records, oldest first
next_record = [1]


def record(name, delta, kind, detail):
    u = users[name]
    u["credits"] += delta
    ledger.setdefault(name, []).append({
        "id": next_record[0], "delta": delta, "balance_after": u["credits"],
        "kind": kind, "detail": detail, "created_at": time.time(),
    })
    next_record[0] += 1


for i, acc in enumerate(DATA["accounts"], start=1):
    users[acc["username"]] = {"id": i, "username": acc["username"], "password": acc["password"],
                              "role": acc.get("role", "user"), "credits": 0}
    if acc.get("credits", 0):
        record(acc["username"], acc["credits"], "adjust", "Starting balance")


def user_json(u):
    return {"id": u["id"], "username": u["username"], "credits": u["credits"], "role": u["role"],
            "google_linked": False, "google_email": "", "billing_id": ""}


def png(width, height, rgb):
    """A PNG of one solid colour."""
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height, 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def wav(seconds, freq, rate=8000):
    """A mono 16-bit WAV tone."""
    n = int(seconds * rate)
    samples = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate * 2, 2, 16)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)


def wav_seconds(data):
    """Duration of a WAV upload; anything else is estimated at 128 kbit/s."""
    if data[:4] == b"RIFF" and data[8:12] == b"WAVE":
        pos, byte_rate = 12, 0
        while pos + 8 <= len(data):
            cid, size = data[pos:pos + 4], struct.unpack("<I", data[pos + 4:pos + 8])[0]
            if cid == b"fmt ":
                byte_rate = struct.unpack("<I", data[pos + 16:pos + 20])[0]
            elif cid == b"data" and byte_rate:
                return min(size, len(data) - pos - 8) / byte_rate
            pos += 8 + size + (size & 1)
    return len(data) / 16000


def multipart(raw, content_type):
    """Form fields of a multipart body: name -> (filename or None, bytes)."""
    boundary = content_type.split("boundary=", 1)[1].strip('"').encode()
    fields = {}
    for part in raw.split(b"--" + boundary)[1:-1]:
        head, _, body = part[2:].partition(b"\r\n\r\n")
        disposition = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', disposition)
        filename = re.search(r'filename="([^"]*)"', disposition)
        if name:
            fields[name.group(1)] = (filename and filename.group(1), body[:-2])
    return fields


def stamp(seconds):
    cs = int(round(seconds * 100))
    return "[%02d:%02d.%02d]" % (cs // 6000, cs % 6000 // 100, cs % 100)


def sentences(name, seconds):
    """Stand-in lyrics: one sentence every 4 s, its words 0.5 s apart."""
    out = []
    for k in range(max(1, math.ceil(seconds / 4))):
        start = k * 4.0
        words = ("%s part %d" % (name, k + 1)).split()
        out.append({"text": " ".join(words), "startMs": int(start * 1000),
                    "words": [{"text": w, "startMs": int((start + j * 0.5) * 1000)} for j, w in enumerate(words)]})
    return out


def lrc(sents):
    line = "\n".join(stamp(s["startMs"] / 1000) + s["text"] for s in sents)
    word = "\n".join(" ".join(stamp(w["startMs"] / 1000) + w["text"] for w in s["words"]) for s in sents)
    return line, word


FILES = {}
for song in DATA["online_songs"]:
    FILES["song_%d.wav" % song["id"]] = ("audio/wav", wav(song["duration"], song["freq"]))
    FILES["cover_%d.png" % song["id"]] = ("image/png", png(64, 64, song["cover_rgb"]))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def refuse(self, code, detail):
        self.send(code, {"detail": detail})

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def user(self):
        auth = self.headers.get("Authorization") or ""
        name = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        if name not in users:
            self.refuse(401, "Invalid or expired token")
            return None
        return users[name]

    def song_json(self, s):
        return {"id": s["id"], "track_id": s["track_id"], "title": s["title"], "artist": s["artist"],
                "duration": s["duration"], "cover_url": "%s/files/cover_%d.png" % (self.base(), s["id"])}

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        with lock:
            if url.path == "/api/me":
                u = self.user()
                if u:
                    self.send(200, user_json(u))
            elif url.path == "/api/v1/credits/history":
                u = self.user()
                if u:
                    limit = int(q.get("limit", ["100"])[0])
                    self.send(200, {"records": list(reversed(ledger.get(u["username"], [])))[:limit]})
            elif url.path == "/api/app/version":
                info = DATA["app_versions"].get(q.get("pkg", [""])[0])
                self.send(200, info) if info else self.refuse(404, "Unknown package")
            elif url.path == "/api/v1/billing/play/products":
                self.send(200, {"products": DATA["play_products"]})
            elif url.path == "/api/online-songs":
                self.send(200, {"songs": [self.song_json(s) for s in DATA["online_songs"]]})
            elif url.path.startswith("/files/") and url.path[7:] in FILES:
                ctype, data = FILES[url.path[7:]]
                self.send(200, data, ctype)
            else:
                self.refuse(404, "Not found")

    def do_POST(self):
        path = urlparse(self.path).path
        raw = self.body()
        with lock:
            if path == "/api/login":
                self.login(json.loads(raw or b"{}"))
            elif path == "/api/me/delete":
                u = self.user()
                if u:
                    del users[u["username"]]
                    ledger.pop(u["username"], None)
                    for t in [t for t, n in tokens.items() if n == u["username"]]:
                        del tokens[t]
                    self.send(200, {"ok": True})
            elif path in ("/api/v1/auth/google", "/api/v1/auth/google/bind"):
                self.refuse(403, "Google sign-in cannot be verified by this stand-in")
            elif path == "/api/v1/billing/play/verify":
                self.refuse(403, "Google Play purchases cannot be verified by this stand-in")
            elif path == "/api/v1/lrc/extract":
                self.extract(raw)
            elif path == "/api/v1/cover/generate":
                self.cover(json.loads(raw or b"{}"))
            elif re.fullmatch(r"/api/online-songs/\d+/play", path):
                self.play(int(path.split("/")[3]))
            else:
                self.refuse(404, "Not found")

    def login(self, req):
        u = users.get(req.get("username", ""))
        if not u or u["password"] != req.get("password"):
            return self.refuse(401, "Wrong username or password")
        token = secrets.token_hex(16)
        tokens[token] = u["username"]
        self.send(200, {"token": token, "user": user_json(u)})

    def charge(self, u, cost, kind, detail, extra=None):
        """False (and a 402 sent) when the balance is short; otherwise charged and recorded."""
        if u["role"] != "admin" and u["credits"] < cost:
            self.send(402, {"detail": dict({"message": "Not enough credits", "required_cost": cost,
                                            "credits": u["credits"]}, **(extra or {}))})
            return False
        record(u["username"], -cost, kind, detail)
        return True

    def extract(self, raw):
        u = self.user()
        if not u:
            return
        parts = multipart(raw, self.headers["Content-Type"])
        if "file" not in parts:
            return self.refuse(400, "No file uploaded")
        filename, audio = parts["file"]
        name = os.path.splitext(filename or "audio")[0]
        seconds = wav_seconds(audio)
        cost = max(1, math.ceil(seconds / 60))
        confirmed = int(parts.get("confirmed_cost", (None, b"0"))[1] or 0)
        measured = {"duration_seconds": round(seconds, 1)}
        if confirmed != cost:
            return self.send(409, {"detail": dict({"message": "The cost changed, please confirm again",
                                                   "required_cost": cost, "credits": u["credits"]}, **measured)})
        if not self.charge(u, cost, "lyric", name, measured):
            return
        line, word = lrc(sentences(name, seconds))
        self.send(200, {"line": line, "word": word, "cost": cost, "credits": u["credits"]})

    def cover(self, req):
        u = self.user()
        if not u:
            return
        prompt = req.get("prompt", "")
        w, _, h = req.get("size", "1024*1024").partition("*")
        if not self.charge(u, COVER_COST, "cover", prompt):
            return
        rgb = hashlib.sha256(prompt.encode()).digest()[:3]
        image = png(int(w), int(h or w), rgb)
        self.send(200, {"image_b64": base64.b64encode(image).decode(), "cost": COVER_COST, "credits": u["credits"]})

    def play(self, song_id):
        song = next((s for s in DATA["online_songs"] if s["id"] == song_id), None)
        if not song:
            return self.refuse(404, "No such song")
        self.send(200, {"audio_url": "%s/files/song_%d.wav" % (self.base(), song_id), "song": self.song_json(song),
                        "lyrics": sentences(song["title"], song["duration"])})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    server = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
