"""Stand-in for the watch-progress sync server (sync-server.example).

The real server can't be reached from here. This one keeps the rows in memory while it runs:
  POST   /sync/push              a JSON array of rows, each upserted by its watchUrl
  GET    /sync/pull              every row, as a JSON array
  DELETE /sync/delete?watchUrl=  removes that row
A request without an X-Api-Key header is refused with 401.
Usage: sync_server.py ADDRESS PORT CERT KEY
"""
import json
import threading
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

from https_server import serve

ROWS = {}
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, value):
        data = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        if not self.headers.get("X-Api-Key"):
            return self.send(401, {"error": "missing X-Api-Key"})
        url = urlparse(self.path)
        with LOCK:
            if method == "POST" and url.path == "/sync/push":
                length = int(self.headers.get("Content-Length") or 0)
                try:
                    rows = json.loads(self.rfile.read(length) or b"null")
                    assert isinstance(rows, list) and all(isinstance(r, dict) and r.get("watchUrl") for r in rows)
                except (ValueError, AssertionError):
                    return self.send(400, {"error": "expected an array of rows with watchUrl"})
                for row in rows:
                    ROWS[row["watchUrl"]] = row
                return self.send(200, {"saved": len(rows)})
            if method == "GET" and url.path == "/sync/pull":
                return self.send(200, list(ROWS.values()))
            if method == "DELETE" and url.path == "/sync/delete":
                watch_url = parse_qs(url.query).get("watchUrl", [""])[0]
                removed = ROWS.pop(watch_url, None)
                return self.send(200 if removed else 404, {"deleted": 1 if removed else 0})
        self.send(404, {"error": "not found"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")


if __name__ == "__main__":
    serve(Handler)
