#!/usr/bin/env python3
"""Stand-in for the player server (it commands players, so it is not rebuilt here).

A plain HTTP server on 127.0.0.1 that answers the calls the Autumn player makes, serving from one
JSON data file of the run (see example-data.json beside this file):

  pairingCodes      codes that POST /api/player/pair accepts
  playlist          items {id, type, file, durationSeconds, name}; files are served from the data
                    file's folder under /media/, with their sha256
  orientation       PORTRAIT or LANDSCAPE
  template          the manifest's template; "/media/<file>" asset URLs are served like the media
  weather           {"temperature": 21.7} for GET /api/player/weather
  commands          runtime commands {id, type, payload} handed out once by /api/player/runtime
  qr                {"confirm": true} confirms each QR session at its first poll, as an admin's
                    scan would
  license           {"reason": "..."}: the reason the trial licence is refused

As the licence server it always refuses: every manifest carries an autumnLicense of kind "trial"
with allowed false. What the player posts (pairing, heartbeats, runtime payloads, command acks and
results, QR calls) is written to the log file as JSON lines.

Usage: player_server.py --port PORT --data FILE [--log FILE]
"""
import argparse
import base64
import datetime
import hashlib
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()


class State:
    def __init__(self, data_path, log_path):
        with open(data_path, encoding="utf-8") as source:
            self.data = json.load(source)
        self.folder = os.path.dirname(os.path.abspath(data_path))
        self.log_path = log_path
        self.tokens = set()
        self.recoveries = {}
        self.sessions = {}
        self.commands = list(self.data.get("commands", []))

    def log(self, kind, body):
        if not self.log_path:
            return
        with LOCK, open(self.log_path, "a", encoding="utf-8") as log:
            log.write(json.dumps({"at": time.time(), "call": kind, "body": body}) + "\n")

    def media_path(self, name):
        path = os.path.realpath(os.path.join(self.folder, name))
        if os.path.dirname(path) != os.path.realpath(self.folder) or not os.path.isfile(path):
            return None
        return path

    def sha256(self, name):
        path = self.media_path(name)
        if path is None:
            return ""
        with open(path, "rb") as media:
            return hashlib.sha256(media.read()).hexdigest()

    def license(self):
        now = datetime.datetime.now(datetime.timezone.utc)
        stamp = lambda moment: moment.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (moment.microsecond // 1000)
        reason = self.data.get("license", {}).get("reason", "")
        return {"kind": "trial", "allowed": False, "reason": reason,
                "serverTime": stamp(now), "expiresAt": stamp(now)}

    def manifest(self):
        items = [{"mediaId": item["id"], "url": "/media/" + item["file"], "type": item.get("type", "image"),
                  "durationSeconds": item.get("durationSeconds", 10), "name": item.get("name", item["id"]),
                  "sha256": self.sha256(item["file"])}
                 for item in self.data.get("playlist", [])]
        manifest = {"playlist": {"items": items}, "orientation": self.data.get("orientation", "LANDSCAPE"),
                    "autumnLicense": self.license()}
        if "template" in self.data:
            manifest["template"] = self.data["template"]
        return manifest

    def paired(self):
        token = secrets.token_hex(24)
        recovery = secrets.token_hex(32)
        self.tokens.add(token)
        self.recoveries[recovery] = token
        return {"deviceToken": token, "pairing": {"recoveryCredential": recovery}, "manifest": self.manifest()}


def gif(seed):
    """A small two-colour GIF drawn from the session's secret (a placeholder, not a real QR code)."""
    cells, scale = 21, 4
    bits = bin(int(hashlib.sha256(seed.encode()).hexdigest(), 16))[2:].zfill(256) * 2
    side = cells * scale
    pixels = [1 if bits[(y // scale) * cells + x // scale] == "1" else 0 for y in range(side) for x in range(side)]
    codes = []
    for start in range(0, len(pixels), 2):
        codes.append(4)  # clear code: the code width stays 3 bits
        codes.extend(pixels[start:start + 2])
    codes.append(5)
    stream, value, width = bytearray(), 0, 0
    for code in codes:
        value |= code << width
        width += 3
        while width >= 8:
            stream.append(value & 0xFF)
            value >>= 8
            width -= 8
    if width:
        stream.append(value & 0xFF)
    blocks = b"".join(bytes([len(stream[i:i + 255])]) + bytes(stream[i:i + 255]) for i in range(0, len(stream), 255))
    header = b"GIF89a" + side.to_bytes(2, "little") * 2 + bytes([0x80, 0, 0]) + b"\xff\xff\xff\x00\x00\x00"
    image = b"," + bytes(4) + side.to_bytes(2, "little") * 2 + b"\x00" + b"\x02" + blocks + b"\x00"
    return header + image + b";"


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        header = self.headers.get("Authorization", "")
        return header[len("Bearer device:"):] if header.startswith("Bearer device:") else ""

    def authorized(self):
        if self.token() in self.state.tokens:
            return True
        self.reply(401, {"code": "PAIRING_REVOKED", "error": "Unknown device token"})
        return False

    def do_GET(self):
        state = self.state
        if self.path == "/api/player/weather":
            if self.authorized():
                self.reply(200, {"temperature": state.data.get("weather", {}).get("temperature")})
        elif self.path.startswith("/media/"):
            if not self.authorized():
                return
            path = state.media_path(self.path[len("/media/"):])
            if path is None:
                self.reply(404, {"error": "Not found"})
                return
            with open(path, "rb") as media:
                data = media.read()
            self.send_response(200)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        else:
            self.reply(404, {"error": "Not found"})

    def do_POST(self):
        state = self.state
        length = int(self.headers.get("Content-Length", "0") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        path = self.path
        state.log(path, body)
        with LOCK:
            if path == "/api/player/pair":
                if body.get("code", "").strip().upper() in [c.upper() for c in state.data.get("pairingCodes", [])]:
                    self.reply(200, state.paired())
                else:
                    self.reply(400, {"code": "PAIRING_REQUIRED", "error": "Unknown pairing code"})
            elif path == "/api/player/recover":
                if body.get("recoveryCredential") in state.recoveries:
                    answer = state.paired()
                    answer["pairing"]["recoveryCredential"] = body["recoveryCredential"]
                    state.recoveries[body["recoveryCredential"]] = answer["deviceToken"]
                    self.reply(200, answer)
                else:
                    self.reply(401, {"code": "PAIRING_REVOKED", "error": "Unknown recovery credential"})
            elif path == "/api/player/heartbeat":
                if self.authorized():
                    self.reply(200, {"manifest": state.manifest()})
            elif path == "/api/player/runtime":
                if self.authorized():
                    commands, state.commands = state.commands, []
                    self.reply(200, {"commands": commands})
            elif path.startswith("/api/player/commands/"):
                if self.authorized():
                    self.reply(200, {"ok": True})
            elif path.startswith("/api/player/pairing-qr/"):
                self.qr(path.rsplit("/", 1)[1], body)
            else:
                self.reply(404, {"error": "Not found"})

    def qr(self, action, body):
        state = self.state
        if action == "start":
            claim, poll = secrets.token_hex(32), secrets.token_hex(32)
            state.sessions[claim] = {"poll": poll, "orientation": body.get("orientation", "LANDSCAPE"),
                                     "expires": time.time() + 600, "paired": None}
            image = "data:image/gif;base64," + base64.b64encode(gif(claim)).decode()
            self.reply(200, {"claimToken": claim, "pollSecret": poll, "qrImage": image,
                             "expiresAt": int((time.time() + 600) * 1000), "status": "PENDING"})
            return
        session = state.sessions.get(body.get("claimToken"))
        if session is None or session["poll"] != body.get("pollSecret") or session["expires"] < time.time():
            self.reply(410, {"error": "QR session expired"})
            return
        if action == "poll":
            if session["paired"] is None and state.data.get("qr", {}).get("confirm"):
                session["paired"] = state.paired()
            if session["paired"] is None:
                self.reply(200, {"status": "PENDING"})
            else:
                answer = dict(session["paired"], status="PAIRED",
                              screen={"orientation": session["orientation"], "playerPlatform": "ANDROID"})
                self.reply(200, answer)
        elif action == "cancel":
            del state.sessions[body["claimToken"]]
            self.reply(200, {"status": "CANCELLED"})
        elif action == "ack":
            del state.sessions[body["claimToken"]]
            self.reply(200, {"status": "ACKNOWLEDGED"})
        else:
            self.reply(404, {"error": "Not found"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", required=True)
    parser.add_argument("--log", default="")
    arguments = parser.parse_args()
    Handler.state = State(arguments.data, arguments.log)
    server = ThreadingHTTPServer(("127.0.0.1", arguments.port), Handler)
    server.serve_forever()


if __name__ == "__main__":
    main()
