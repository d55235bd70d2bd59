"""Stand-in for the content server (api.animoa.net, animoa.net, image.animoa.net).

The real servers can't be reached from here. This one serves the catalogue in content.json
over HTTPS, choosing the site by the request's Host header:
  api.animoa.net   : /api/home, /api/animes/popular|completed|search, /api/animes/{id},
                     /api/animes/{id}/episodes, /api/animes/{id}/episodes/{id or number}/m3u8
  animoa.net       : the watch page /anime/{id or slug}/watch/{n}, media at /media/...
  image.animoa.net : a solid placeholder PNG for any image path, WebVTT for /uploads/subtitles/...
Media are small MPEG-TS files: a PAT, a PMT naming one ADTS AAC stream, and one PES of short ADTS
frames (a header and zero bytes), its PTS at the segment's place in the playlist. They carry no
picture or sound; a player finds one audio track and runs its clock over the playlist's length.
Usage: content_server.py ADDRESS PORT CERT KEY
"""
import json
import os
import struct
import zlib
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

from https_server import serve

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "content.json"), encoding="utf-8"))
ANIMES = {a["id"]: a for a in DATA["animes"]}


def summary(anime):
    return {k: anime[k] for k in ("id", "title", "thumbnail_url", "current_episode")}


def listing(ids):
    return [summary(ANIMES[i]) for i in ids if i in ANIMES]


def find_anime(key):
    for anime in DATA["animes"]:
        if str(anime["id"]) == key or anime.get("slug") == key:
            return anime
    return None


def find_episode(anime, key, by_id=True):
    for ep in anime["episodes"]:
        if str(ep["episode_number"]) == key or (by_id and str(ep["id"]) == key):
            return ep
    return None


def playlist(anime, ep):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:10", "#EXT-X-MEDIA-SEQUENCE:0"]
    # 24 minutes, an episode's usual length.
    for part in range(144):
        lines += ["#EXTINF:10.0,", "https://animoa.net/media/%d-%d/%d.ts" % (anime["id"], ep["episode_number"], part)]
    return "\n".join(lines + ["#EXT-X-ENDLIST", ""])


def mpeg_crc(data):
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
    return crc


def ts_packets(pid, payload):
    """Splits a payload into 188-byte TS packets, the last one filled by adaptation-field stuffing."""
    packets = b""
    for counter, start in enumerate(range(0, len(payload), 184)):
        chunk = payload[start:start + 184]
        stuffing = 184 - len(chunk)
        header = bytes([0x47, (0x40 if start == 0 else 0) | pid >> 8, pid & 0xFF,
                        (0x30 if stuffing else 0x10) | counter % 16])
        adaptation = bytes([stuffing - 1, 0] + [0xFF] * (stuffing - 2))[:stuffing] if stuffing else b""
        packets += header + adaptation + chunk
    return packets


def psi(table_id, body):
    section = bytes([table_id]) + struct.pack(">H", 0xB000 | (len(body) + 4)) + body
    return b"\x00" + section + struct.pack(">I", mpeg_crc(section))


def media_segment(part):
    """One 10-second segment of the playlist (part 0 for a whole file), with one ADTS AAC stream on PID 0x100."""
    pts = part * 10 * 90000
    pts_bytes = bytes([0x21 | (pts >> 29) & 0x0E, (pts >> 22) & 0xFF, (pts >> 14) & 0xFE | 1,
                       (pts >> 7) & 0xFF, (pts << 1) & 0xFE | 1])
    # AAC LC, 48 kHz, stereo: frames of a 7-byte header and 9 zero bytes.
    frames = (b"\xff\xf1\x4c\x80\x02\x1f\xfc" + bytes(9)) * 40
    pes = b"\x00\x00\x01\xc0" + struct.pack(">H", 8 + len(frames)) + b"\x80\x80\x05" + pts_bytes + frames
    pat = psi(0x00, b"\x00\x01\xc1\x00\x00\x00\x01\xf0\x00")
    pmt = psi(0x02, b"\x00\x01\xc1\x00\x00\xe1\x00\xf0\x00\x0f\xe1\x00\xf0\x00")
    return ts_packets(0, pat) + ts_packets(0x1000, pmt) + ts_packets(0x100, pes)


def watch_page(anime, ep):
    # The page embeds its data as escaped JSON, the way a script payload carries it.
    payload = {
        "m3u8": "/api/animes/%d/episodes/%d/m3u8" % (anime["id"], ep["episode_number"]),
        "subtitle_url": ep.get("subtitle_url") or "",
    }
    escaped = json.dumps(payload).replace("/", "\\u002F")
    return "<html><head><title>%s %s</title></head><body><script>self.__data=%s</script></body></html>" % (
        anime["title"], ep["title"], escaped)


def png(path):
    colour = zlib.crc32(path.encode()).to_bytes(4, "big")[:3]
    width, height = 160, 240
    raw = b"".join(b"\x00" + colour * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def subtitle(path):
    name = os.path.basename(path)[:-4]
    return "WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n%s\n" % name


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, value):
        self.send(200, json.dumps({"data": value}, ensure_ascii=False), "application/json; charset=utf-8")

    def not_found(self):
        self.send(404, json.dumps({"error": "not found"}), "application/json")

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        if host == "api.animoa.net":
            self.api(parts, parse_qs(url.query))
        elif host == "image.animoa.net":
            if url.path.startswith("/uploads/subtitles/") and url.path.endswith(".vtt"):
                self.send(200, subtitle(url.path), "text/vtt; charset=utf-8")
            else:
                self.send(200, png(url.path), "image/png")
        elif host == "animoa.net" and parts[:1] == ["media"]:
            part = parts[-1][:-3] if parts[-1].endswith(".ts") else "0"
            self.send(200, media_segment(int(part)), "video/mp2t")
        elif host == "animoa.net" and len(parts) == 4 and parts[0] == "anime" and parts[2] == "watch":
            anime = find_anime(parts[1])
            ep = anime and find_episode(anime, parts[3], by_id=False)
            if not ep:
                return self.not_found()
            self.send(200, watch_page(anime, ep), "text/html; charset=utf-8")
        else:
            self.not_found()

    def api(self, parts, query):
        if parts == ["api", "home"]:
            return self.send_json({"latest": listing(DATA["home"]["latest"]),
                                   "featured": listing(DATA["home"]["featured"])})
        if parts in (["api", "animes", "popular"], ["api", "animes", "completed"]):
            return self.send_json(listing(DATA[parts[2]]))
        if parts == ["api", "animes", "search"]:
            keyword = query.get("keyword", [""])[0].strip().lower()
            found = [summary(a) for a in DATA["animes"] if keyword and keyword in a["title"].lower()]
            return self.send_json(found)
        anime = find_anime(parts[2]) if len(parts) >= 3 and parts[:2] == ["api", "animes"] else None
        if anime is None:
            return self.not_found()
        if len(parts) == 3:
            fields = ("id", "title", "thumbnail_url", "genre", "year", "details")
            return self.send_json({k: anime[k] for k in fields})
        if parts[3:] == ["episodes"]:
            return self.send_json(anime["episodes"])
        if len(parts) == 6 and parts[3] == "episodes" and parts[5] == "m3u8":
            ep = find_episode(anime, parts[4])
            if ep:
                return self.send(200, playlist(anime, ep), "application/vnd.apple.mpegurl")
        self.not_found()


if __name__ == "__main__":
    serve(Handler)
