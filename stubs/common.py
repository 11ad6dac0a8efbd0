"""Shared helpers for the stand-in servers in stubs/ (not part of the app).

Holds the tiny HTTP router every stand-in uses, and the sample library: a few short
audiobooks made of generated tones (WAV) plus a one-colour PNG cover each, written
into a folder on first start. Python 3 standard library only.
"""
import base64
import hashlib
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import time
import urllib.parse
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_SAMPLES = os.path.join(HERE, "samples")

# The sample catalogue: (title, author, narrator, series, series number, genre, year, tone Hz, chapters)
SAMPLE_BOOKS = [
    ("The Quiet Harbour", "Ada Marlow", "Tom Reed", "Harbour Tales", "1", "Mystery", 2019, 330, 3),
    ("Storm over the Harbour", "Ada Marlow", "Tom Reed", "Harbour Tales", "2", "Mystery", 2021, 392, 2),
    ("A Short History of Clocks", "Ben Okafor", "Lena Vogt", None, None, "History", 2017, 440, 2),
    ("Stars for Beginners", "Chen Li", "Chen Li", None, None, "Science", 2022, 523, 3),
]
SECONDS_PER_CHAPTER = 3
SAMPLE_RATE = 8000
COVER_COLOURS = [(40, 90, 160), (160, 60, 40), (60, 140, 70), (120, 60, 150)]


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def now_ms():
    return int(time.time() * 1000)


def new_token(n=24):
    return secrets.token_hex(n)


def slug(text):
    return re.sub(r"[^A-Za-z0-9]+", "-", text).strip("-").lower()


def wav_tone(freq, seconds):
    """16-bit mono PCM WAV bytes of a sine tone."""
    frames = bytearray()
    for i in range(int(SAMPLE_RATE * seconds)):
        fade = min(1.0, i / 400.0, (SAMPLE_RATE * seconds - i) / 400.0)
        frames += struct.pack("<h", int(9000 * fade * math.sin(2 * math.pi * freq * i / SAMPLE_RATE)))
    header = b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVE"
    header += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, SAMPLE_RATE, SAMPLE_RATE * 2, 2, 16)
    header += b"data" + struct.pack("<I", len(frames))
    return header + bytes(frames)


def png_solid(rgb, size=64):
    """A small PNG of one solid colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * size
    raw = zlib.compress(row * size)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def make_samples(folder=DEFAULT_SAMPLES):
    """Writes the sample books into folder (once) and returns their descriptions.

    Layout: folder/<Author>/<Title>/NN - Chapter N.wav, cover.png, book.json.
    """
    books = []
    for index, (title, author, narrator, series, number, genre, year, freq, chapters) in enumerate(SAMPLE_BOOKS):
        rel = os.path.join(author, title)
        path = os.path.join(folder, rel)
        os.makedirs(path, exist_ok=True)
        files = []
        for ch in range(1, chapters + 1):
            name = "%02d - Chapter %d.wav" % (ch, ch)
            fpath = os.path.join(path, name)
            if not os.path.exists(fpath):
                with open(fpath, "wb") as f:
                    f.write(wav_tone(freq + 40 * (ch - 1), SECONDS_PER_CHAPTER))
            files.append({"name": name, "path": fpath, "size": os.path.getsize(fpath),
                          "duration_ms": SECONDS_PER_CHAPTER * 1000, "chapter": ch})
        cover = os.path.join(path, "cover.png")
        if not os.path.exists(cover):
            with open(cover, "wb") as f:
                f.write(png_solid(COVER_COLOURS[index % len(COVER_COLOURS)]))
        info = {"title": title, "author": author, "narrator": narrator, "series": series,
                "series_number": number, "genre": genre, "year": year,
                "description": "A sample book of %d short tone chapters." % chapters}
        meta = os.path.join(path, "book.json")
        if not os.path.exists(meta):
            with open(meta, "w") as f:
                json.dump(info, f, indent=1)
        info.update({"id": index + 1, "dir": path, "rel": rel, "files": files, "cover": cover,
                     "duration_ms": sum(f["duration_ms"] for f in files),
                     "size": sum(f["size"] for f in files)})
        books.append(info)
    return books


def file_md5(path):
    h = hashlib.md5()
    with open(path, "rb") as f:
        h.update(f.read())
    return h.hexdigest()


class Request:
    """What a route handler gets: method, path, query, headers, body and path groups."""

    def __init__(self, handler, method, path, query, params):
        self.handler = handler
        self.method = method
        self.path = path
        self.query = query  # dict of lists
        self.params = params
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.raw = handler.rfile.read(length) if length else b""
        self._json = None

    def q(self, name, default=None):
        values = self.query.get(name)
        return values[0] if values else default

    def qi(self, name, default):
        try:
            return int(self.q(name, default))
        except (TypeError, ValueError):
            return default

    def qlist(self, name):
        return self.query.get(name, []) + self.query.get(name + "[]", [])

    @property
    def json(self):
        if self._json is None:
            try:
                self._json = json.loads(self.raw.decode("utf-8")) if self.raw else {}
            except ValueError:
                self._json = {}
        return self._json

    @property
    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.raw.decode("utf-8")).items()}

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.lower().startswith("bearer ") else None

    def multipart(self):
        """Parses multipart/form-data or multipart/related: list of (headers dict, name, filename, bytes)."""
        ctype = self.headers.get("Content-Type", "")
        m = re.search(r'boundary="?([^";]+)"?', ctype)
        if not m:
            return []
        parts = []
        for piece in self.raw.split(b"--" + m.group(1).encode())[1:]:
            if piece.startswith(b"--"):
                break
            head, _, body = piece.lstrip(b"\r\n").partition(b"\r\n\r\n")
            if body.endswith(b"\r\n"):
                body = body[:-2]
            headers = {}
            for line in head.decode("utf-8", "replace").split("\r\n"):
                if ":" in line:
                    k, v = line.split(":", 1)
                    headers[k.strip().lower()] = v.strip()
            disp = headers.get("content-disposition", "")
            name = re.search(r'name="?([^";]+)"?', disp)
            fname = re.search(r'filename="?([^";]+)"?', disp)
            parts.append((headers, name.group(1) if name else None, fname.group(1) if fname else None, body))
        return parts


class Reply(Exception):
    """Raise to answer at once: Reply(status, body[, content_type, headers])."""

    def __init__(self, status, body=None, content_type=None, headers=None):
        super().__init__(status)
        self.status, self.body, self.content_type, self.headers = status, body, content_type, headers or {}


class Router:
    def __init__(self, name, prefixes=("",)):
        self.name = name
        self.prefixes = prefixes
        self.routes = []
        self.lock = threading.RLock()

    def route(self, method, pattern):
        def deco(fn):
            self.routes.append((method, re.compile("^" + pattern + "$"), fn))
            return fn
        return deco

    def strip(self, path):
        for prefix in self.prefixes:
            if prefix and path.startswith(prefix + "/"):
                return self.strip(path[len(prefix):])
        return path

    def handle(self, handler, method):
        parsed = urllib.parse.urlsplit(handler.path)
        path = self.strip(urllib.parse.unquote(parsed.path).rstrip("/") or "/")
        query = urllib.parse.parse_qs(parsed.query, keep_blank_values=True)
        allowed = False
        for m, rx, fn in self.routes:
            match = rx.match(path)
            if not match:
                continue
            if m != method and not (m == "GET" and method == "HEAD"):
                allowed = True
                continue
            req = Request(handler, method, path, query, match.groups())
            try:
                with self.lock:
                    result = fn(req)
                if isinstance(result, Reply):
                    raise result
                return send(handler, 200, result)
            except Reply as r:
                return send(handler, r.status, r.body, r.content_type, r.headers)
            except Exception as e:  # a fault in the stand-in answers 500 instead of dropping the connection
                import traceback
                traceback.print_exc()
                return send(handler, 500, {"message": "%s: %s" % (type(e).__name__, e)})
        Request(handler, method, path, query, ())  # reads the body, so the next request on the connection starts clean
        send(handler, 405 if allowed else 404, {"message": "Not found: %s %s" % (method, path)})


def send(handler, status, body, content_type=None, headers=None):
    if body is None and status == 200:
        body = {"success": True}
    if isinstance(body, (dict, list)):
        data, content_type = json.dumps(body).encode(), content_type or "application/json"
    elif isinstance(body, str):
        data, content_type = body.encode(), content_type or "text/plain; charset=utf-8"
    else:
        data = body or b""
        content_type = content_type or "application/octet-stream"
    rng = handler.headers.get("Range")
    if rng and status == 200 and isinstance(body, bytes):
        m = re.match(r"bytes=(\d*)-(\d*)", rng)
        if m:
            start = int(m.group(1) or 0)
            end = int(m.group(2)) if m.group(2) else len(data) - 1
            headers = dict(headers or {}, **{"Content-Range": "bytes %d-%d/%d" % (start, end, len(data))})
            data, status = data[start:end + 1], 206
    handler.send_response(status)
    handler.send_header("Content-Type", content_type)
    handler.send_header("Content-Length", str(len(data)))
    handler.send_header("Accept-Ranges", "bytes")
    for k, v in (headers or {}).items():
        handler.send_header(k, v)
    handler.end_headers()
    if handler.command != "HEAD":
        handler.wfile.write(data)


def serve(router, port, host="127.0.0.1"):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            sys.stdout.write("[%s] %s\n" % (router.name, fmt % args))
            sys.stdout.flush()

    for verb in ("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE"):
        setattr(Handler, "do_" + verb, lambda self, v=verb: router.handle(self, v))
    server = ThreadingHTTPServer((host, port), Handler)
    print("%s listening on http://%s:%d" % (router.name, host, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


def page_of(items, page, per_page):
    per_page = max(1, per_page)
    page = max(1, page)
    total = len(items)
    last = max(1, (total + per_page - 1) // per_page)
    return items[(page - 1) * per_page: page * per_page], {
        "total": total, "total_items": total, "per_page": per_page, "current_page": page, "last_page": last,
        "total_pages": last, "page": page, "perPage": per_page, "has_more": page < last, "has_next": page < last,
        "has_prev": page > 1}


def b64id(text):
    return base64.urlsafe_b64encode(text.encode()).decode().rstrip("=") or "root"


def unb64id(ident):
    if ident == "root":
        return ""
    return base64.urlsafe_b64decode(ident + "=" * (-len(ident) % 4)).decode()
