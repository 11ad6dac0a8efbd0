#!/usr/bin/env python3
"""Stand-in for Plex: the plex.tv sign-in/resources API and a Plex Media Server, on one port.

plex.tv part (sign-in is not rebuilt): POST /api/v2/pins makes a PIN; opening /auth (the
app.plex.tv/auth page: code in the #fragment or ?code=) links it to the local account at once;
GET /api/v2/pins/{id} then carries authToken; GET /api/v2/resources lists this server;
GET /api/v2/user names the account.
Server part (JSON, as with Accept: application/json): /identity, /library/sections,
/library/sections/{id}/all (type=8 authors, 9 books, 10 chapters; title=, sort=, X-Plex-Container-Start/Size),
/library/metadata/{key[,key...]}[/children|/allLeaves], /library/parts/{id}/{ts}/{file},
/library/metadata/{key}/thumb, progress via /:/progress, /:/timeline, /:/scrobble, /:/unscrobble,
and /status/sessions/history/all.
Audiobooks are laid out as Plex music: author = artist, book = album, chapter = track.
Tokens: X-Plex-Token header or query parameter; viewOffset/viewCount kept in memory.

Start:  python3 stubs/plex_server.py [--port 8405] [--samples DIR]
The app reaches it once its plex.tv base URLs point at http://127.0.0.1:8405 (see /tmp/notes/stubs.md);
the server URL it then finds in /api/v2/resources is this same address.
"""
import argparse
import time

from common import DEFAULT_SAMPLES, Reply, Router, make_samples, new_token, serve

app = Router("plex")
MACHINE = "stand-in-pms-0001"
S = {"pins": {}, "token": None, "meta": {}, "parts": {}, "views": {}, "history": []}
ACCOUNT = {"id": 1, "uuid": "stand-in-user", "username": "demo", "title": "demo", "email": "demo@example.com"}


def need_token(req):
    if (req.headers.get("X-Plex-Token") or req.q("X-Plex-Token")) != S["token"]:
        raise Reply(401, "<html><head><title>Unauthorized</title></head><body><h1>401 Unauthorized</h1></body></html>", "text/html")


def container(rows=None, key="Metadata", **extra):
    mc = dict(size=len(rows or []), **extra)
    if rows is not None:
        mc[key] = rows
    return {"MediaContainer": mc}


def meta_or_404(key):
    m = S["meta"].get(str(key))
    if not m:
        raise Reply(404, "Not Found")
    return m


def view(m):
    out = {k: v for k, v in m.items() if not k.startswith("_")}
    state = S["views"].get(m["ratingKey"], {})
    if m["type"] == "album":
        tracks = [S["meta"][c] for c in m["_children"]]
        out["viewedLeafCount"] = sum(1 for t in tracks if S["views"].get(t["ratingKey"], {}).get("viewCount"))
    for k in ("viewOffset", "viewCount", "lastViewedAt"):
        if state.get(k):
            out[k] = state[k]
    return out


# ---- plex.tv

@app.route("POST", "/api/v2/pins")
def pin_create(req):
    if not req.headers.get("X-Plex-Client-Identifier") and not req.q("X-Plex-Client-Identifier"):
        raise Reply(400, {"errors": [{"code": 1000, "message": "X-Plex-Client-Identifier is missing"}]})
    pid = len(S["pins"]) + 1001
    now = int(time.time())
    S["pins"][pid] = {"id": pid, "code": new_token(2).upper(), "product": req.headers.get("X-Plex-Product", "Plex Web"),
                      "trusted": False, "qr": None, "clientIdentifier": req.headers.get("X-Plex-Client-Identifier") or req.q("X-Plex-Client-Identifier"),
                      "expiresIn": 1800, "createdAt": now, "expiresAt": now + 1800, "authToken": None, "newRegistration": None}
    return Reply(201, S["pins"][pid])


@app.route("GET", r"/api/v2/pins/(\d+)")
def pin_get(req):
    pin = S["pins"].get(int(req.params[0]))
    if not pin or pin["expiresAt"] < time.time():
        raise Reply(404, {"errors": [{"code": 1020, "message": "Code not found or expired"}]})
    return pin


@app.route("GET", "/auth")
def auth_page(req):
    code = req.q("code")
    if code:
        pin = next((p for p in S["pins"].values() if p["code"] == code), None)
        if not pin:
            raise Reply(404, "Unknown code")
        pin["authToken"] = S["token"]
        return Reply(200, "<html><body><p>Signed in to Plex. You can close this window.</p></body></html>", "text/html")
    # app.plex.tv/auth#?clientID=...&code=... keeps its parameters in the fragment.
    page = ("<html><body><p>Signing in...</p><script>"
            "var p=new URLSearchParams(location.hash.replace(/^#\\??/,''));"
            "location.replace('/auth?code='+encodeURIComponent(p.get('code')||''));</script></body></html>")
    return Reply(200, page, "text/html")


@app.route("GET", "/api/v2/resources")
def resources(req):
    need_token(req)
    host, port = (req.headers.get("Host", "127.0.0.1:8405").split(":") + ["80"])[:2]
    uri = "http://%s:%s" % (host, port)
    return [{"name": "Plex stand-in", "product": "Plex Media Server", "productVersion": "1.40.0", "platform": "Linux",
             "clientIdentifier": MACHINE, "provides": "server", "owned": True, "accessToken": S["token"], "publicAddress": host,
             "httpsRequired": False, "presence": True,
             "connections": [{"protocol": "http", "address": host, "port": int(port), "uri": uri, "local": True,
                              "relay": False, "IPv6": False}]}]


@app.route("GET", "/api/v2/user")
def user(req):
    need_token(req)
    return dict(ACCOUNT, authToken=S["token"])


# ---- media server

@app.route("GET", "/identity")
def identity(req):
    return container(machineIdentifier=MACHINE, version="1.40.0", claimed=True)


@app.route("GET", "/library/sections")
def sections(req):
    need_token(req)
    return container([{"key": "1", "type": "artist", "title": "Audiobooks", "agent": "tv.plex.agents.music",
                       "scanner": "Plex Music", "language": "en", "uuid": "stand-in-section-1"}], key="Directory")


@app.route("GET", r"/library/sections/(\d+)/all")
def section_all(req):
    need_token(req)
    if req.params[0] != "1":
        raise Reply(404, "Not Found")
    kind = {"8": "artist", "9": "album", "10": "track"}.get(req.q("type", "8"), "artist")
    rows = [m for m in S["meta"].values() if m["type"] == kind]
    title = (req.q("title") or "").lower()
    if title:
        rows = [m for m in rows if title in m["title"].lower()]
    sort = (req.q("sort") or "titleSort").split(":")
    rows.sort(key=lambda m: m.get(sort[0], m["titleSort"]), reverse=len(sort) > 1 and sort[1] == "desc")
    start = int(req.headers.get("X-Plex-Container-Start") or req.q("X-Plex-Container-Start") or 0)
    size = int(req.headers.get("X-Plex-Container-Size") or req.q("X-Plex-Container-Size") or len(rows))
    return container([view(m) for m in rows[start:start + size]], totalSize=len(rows), offset=start,
                     librarySectionID=1, librarySectionTitle="Audiobooks")


@app.route("GET", r"/library/metadata/([\d,]+)")
def metadata(req):
    need_token(req)
    return container([view(meta_or_404(k)) for k in req.params[0].split(",") if k])


@app.route("GET", r"/library/metadata/(\d+)/allLeaves")
def all_leaves(req):
    need_token(req)
    todo, leaves = [meta_or_404(req.params[0])], []
    while todo:
        m = todo.pop(0)
        if m["type"] == "track":
            leaves.append(view(m))
        todo += [S["meta"][c] for c in m.get("_children", [])]
    return container(leaves)


@app.route("GET", r"/library/metadata/(\d+)/children")
def children(req):
    need_token(req)
    m = meta_or_404(req.params[0])
    return container([view(S["meta"][c]) for c in m.get("_children", [])], key="Metadata", parentRatingKey=m["ratingKey"])


@app.route("GET", r"/library/metadata/(\d+)/thumb(?:/\d+)?")
def thumb(req):
    need_token(req)
    m = meta_or_404(req.params[0])
    with open(m["_cover"], "rb") as f:
        return Reply(200, f.read(), "image/png")


@app.route("GET", r"/library/parts/(\d+)/(\d+)/(.+)")
def part(req):
    need_token(req)
    path = S["parts"].get(req.params[0])
    if not path:
        raise Reply(404, "Not Found")
    with open(path, "rb") as f:
        return Reply(200, f.read(), "audio/wav")


def key_of(req):
    key = req.q("ratingKey") or (req.q("key") or "").rsplit("/", 1)[-1]
    return meta_or_404(key)


@app.route("(?:GET|PUT)", "/:/(?:timeline|progress)")
def timeline(req):
    need_token(req)
    m = key_of(req)
    st = S["views"].setdefault(m["ratingKey"], {})
    st.update(viewOffset=int(req.q("time") or 0), lastViewedAt=int(time.time()))
    if req.q("state") == "stopped":
        S["history"].append({"ratingKey": m["ratingKey"], "viewedAt": int(time.time()), "time": int(req.q("time") or 0)})
    return container([])


@app.route("GET", "/:/(scrobble|unscrobble)")
def scrobble(req):
    need_token(req)
    m = key_of(req)
    st = S["views"].setdefault(m["ratingKey"], {})
    if req.params[0] == "scrobble":
        st.update(viewCount=st.get("viewCount", 0) + 1, viewOffset=0, lastViewedAt=int(time.time()))
        S["history"].append({"ratingKey": m["ratingKey"], "viewedAt": int(time.time()), "time": m.get("duration", 0)})
    else:
        st.update(viewCount=0, viewOffset=0)
    return container([])


@app.route("GET", "/status/sessions/history/all")
def history(req):
    need_token(req)
    rows = [{"historyKey": "/status/sessions/history/%d" % n, "ratingKey": h["ratingKey"], "title": S["meta"][h["ratingKey"]]["title"],
             "type": S["meta"][h["ratingKey"]]["type"], "viewedAt": h["viewedAt"], "viewOffset": h["time"], "accountID": 1,
             "deviceID": 1, "duration": S["meta"][h["ratingKey"]].get("duration", 0)} for n, h in enumerate(S["history"], 1)]
    return container(rows)


app.routes[:] = [(m if not m.startswith("(") else "GET", rx, fn) for m, rx, fn in app.routes] + \
    [("PUT", rx, fn) for m, rx, fn in app.routes if m.startswith("(")]


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8405)
    p.add_argument("--samples", default=DEFAULT_SAMPLES)
    args = p.parse_args()
    S["token"] = new_token(10)
    keys, authors = iter(range(100, 100000)), {}
    for b in make_samples(args.samples):
        if b["author"] not in authors:
            ak = str(next(keys))
            authors[b["author"]] = ak
            S["meta"][ak] = {"ratingKey": ak, "key": "/library/metadata/%s/children" % ak, "type": "artist", "title": b["author"],
                             "titleSort": b["author"].lower(), "_children": [], "_cover": b["cover"]}
        ak = authors[b["author"]]
        bk = str(next(keys))
        S["meta"][ak]["_children"].append(bk)
        album = {"ratingKey": bk, "key": "/library/metadata/%s/children" % bk, "parentRatingKey": ak, "type": "album",
                 "title": b["title"], "titleSort": b["title"].lower(), "parentTitle": b["author"], "summary": b["description"],
                 "year": b["year"], "thumb": "/library/metadata/%s/thumb/1" % bk, "leafCount": len(b["files"]),
                 "duration": b["duration_ms"], "addedAt": 1704067200 + b["id"], "Genre": [{"tag": b["genre"]}],
                 "_children": [], "_cover": b["cover"]}
        S["meta"][bk] = album
        for f in b["files"]:
            tk, pk = str(next(keys)), str(next(keys))
            S["parts"][pk] = f["path"]
            album["_children"].append(tk)
            S["meta"][tk] = {"ratingKey": tk, "key": "/library/metadata/%s" % tk, "parentRatingKey": bk, "grandparentRatingKey": ak,
                             "type": "track", "title": "Chapter %d" % f["chapter"], "titleSort": "%s %03d" % (b["title"].lower(), f["chapter"]),
                             "parentTitle": b["title"], "grandparentTitle": b["author"], "index": f["chapter"], "duration": f["duration_ms"],
                             "addedAt": album["addedAt"], "_cover": b["cover"],
                             "Media": [{"id": int(pk), "duration": f["duration_ms"], "audioChannels": 1, "audioCodec": "pcm", "container": "wav",
                                        "Part": [{"id": int(pk), "key": "/library/parts/%s/1704067200/file.wav" % pk, "duration": f["duration_ms"],
                                                  "file": f["path"], "size": f["size"], "container": "wav"}]}]}
    print("plex: account token %s (what a linked PIN hands out)" % S["token"], flush=True)
    serve(app, args.port)


if __name__ == "__main__":
    main()
