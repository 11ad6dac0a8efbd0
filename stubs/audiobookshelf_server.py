#!/usr/bin/env python3
"""Stand-in for an Audiobookshelf server (the calls AudiobookshelfBackend makes).

POST /login, GET /api/libraries, /api/libraries/{lib}/items (sort, desc, limit, 0-based page, search),
/api/items/{id}[?expanded=1], /api/items/{id}/cover?token=, /api/items/{id}/file/{ino},
PATCH /api/me/progress/{id}, GET /api/me, /api/me/listening-stats. One library holds the sample
books; progress and listening time (the forward moves of progress, per day) are kept in memory.
The user's API token is printed at start (Audiobookshelf shows it in the user's settings).

Start:  python3 stubs/audiobookshelf_server.py [--port 8403] [--user demo --password demo] [--samples DIR]
Then connect Audiobookshelf in the app with server URL http://127.0.0.1:8403 and that token.
"""
import argparse
import os
import time
from datetime import datetime, timezone

from common import DEFAULT_SAMPLES, Reply, Router, make_samples, new_token, serve, slug

app = Router("audiobookshelf")
LIB = {"id": "lib_audiobooks", "name": "Audiobooks", "mediaType": "book", "icon": "audiobookshelf", "displayOrder": 1}
S = {"users": {}, "items": {}}


def user_of(req):
    token = req.bearer() or req.q("token")
    user = next((u for u in S["users"].values() if u["token"] == token), None)
    if not user:
        raise Reply(401, "Unauthorized")
    return user


def item_or_404(item_id):
    item = S["items"].get(item_id)
    if not item:
        raise Reply(404, "Not Found")
    return item


def minified(item):
    b = item["book"]
    return {"id": item["id"], "ino": item["ino"], "libraryId": LIB["id"], "path": b["dir"], "relPath": b["rel"],
            "mediaType": "book", "addedAt": item["addedAt"], "updatedAt": item["addedAt"], "numFiles": len(b["files"]) + 1,
            "size": b["size"],
            "media": {"metadata": {"title": b["title"], "authorName": b["author"], "narratorName": b["narrator"],
                                   "seriesName": ("%s #%s" % (b["series"], b["series_number"])) if b["series"] else "",
                                   "genres": [b["genre"]], "publishedYear": str(b["year"]), "description": b["description"]},
                      "coverPath": b["cover"], "tags": [], "numTracks": len(b["files"]), "numAudioFiles": len(b["files"]),
                      "duration": b["duration_ms"] / 1000.0, "size": b["size"]}}


def expanded(item):
    out = minified(item)
    out["media"]["audioFiles"] = [{"index": n + 1, "ino": item["ino"] + "-%d" % (n + 1), "duration": f["duration_ms"] / 1000.0,
                                   "mimeType": "audio/wav", "metadata": {"filename": f["name"], "ext": ".wav", "path": f["path"],
                                                                         "relPath": f["name"], "size": f["size"]}}
                                  for n, f in enumerate(item["book"]["files"])]
    out["media"]["metadata"]["authors"] = [{"id": "aut_" + slug(item["book"]["author"]), "name": item["book"]["author"]}]
    return out


@app.route("POST", "/login")
def login(req):
    u = S["users"].get(req.json.get("username", ""))
    if not u or u["password"] != req.json.get("password"):
        raise Reply(401, "Invalid username or password")
    return {"user": public(u), "userDefaultLibraryId": LIB["id"], "serverSettings": {"version": "stand-in"}}


def public(u):
    return {"id": u["id"], "username": u["username"], "type": u["type"], "token": u["token"],
            "mediaProgress": list(u["progress"].values()), "isActive": True}


@app.route("GET", "/api/libraries")
def libraries(req):
    user_of(req)
    return {"libraries": [LIB]}


@app.route("GET", "/api/libraries/([^/]+)/items")
def library_items(req):
    user_of(req)
    if req.params[0] != LIB["id"]:
        raise Reply(404, "Library not found")
    rows = list(S["items"].values())
    term = (req.q("search") or "").lower()
    if term:
        rows = [i for i in rows if term in (i["book"]["title"] + " " + i["book"]["author"]).lower()]
    key = {"addedAt": lambda i: i["addedAt"], "media.metadata.title": lambda i: i["book"]["title"].lower(),
           "media.duration": lambda i: i["book"]["duration_ms"]}.get(req.q("sort"), lambda i: i["book"]["title"].lower())
    rows.sort(key=key, reverse=req.q("desc") == "1")
    limit, page = req.qi("limit", 0), req.qi("page", 0)
    shown = rows[page * limit:(page + 1) * limit] if limit else rows
    return {"results": [minified(i) for i in shown], "total": len(rows), "limit": limit, "page": page,
            "sortBy": req.q("sort"), "sortDesc": req.q("desc") == "1", "mediaType": "book", "minified": False}


@app.route("GET", "/api/items/([^/]+)")
def item(req):
    user_of(req)
    it = item_or_404(req.params[0])
    return expanded(it) if req.q("expanded") == "1" else minified(it)


@app.route("GET", "/api/items/([^/]+)/cover")
def cover(req):
    user_of(req)
    with open(item_or_404(req.params[0])["book"]["cover"], "rb") as f:
        return Reply(200, f.read(), "image/png")


@app.route("GET", "/api/items/([^/]+)/file/([^/]+)")
def file(req):
    user_of(req)
    it = item_or_404(req.params[0])
    for n, f in enumerate(it["book"]["files"]):
        if it["ino"] + "-%d" % (n + 1) == req.params[1]:
            with open(f["path"], "rb") as fh:
                return Reply(200, fh.read(), "audio/wav")
    raise Reply(404, "File not found")


@app.route("PATCH", "/api/me/progress/([^/]+)")
def progress(req):
    u = user_of(req)
    it = item_or_404(req.params[0])
    b, now = req.json, int(time.time() * 1000)
    old = u["progress"].get(it["id"])
    current = float(b.get("currentTime", old["currentTime"] if old else 0))
    duration = float(b.get("duration") or it["book"]["duration_ms"] / 1000.0)
    moved = current - (old["currentTime"] if old else 0.0)
    if 0 < moved <= 3600:
        day = datetime.now(timezone.utc).strftime("%Y-%m-%d")
        u["days"][day] = u["days"].get(day, 0.0) + moved
        u["items"][it["id"]] = u["items"].get(it["id"], 0.0) + moved
    finished = bool(b.get("isFinished", False))
    u["progress"][it["id"]] = {"id": "%s-%s" % (u["id"], it["id"]), "libraryItemId": it["id"], "episodeId": None,
                               "duration": duration, "progress": min(1.0, current / duration) if duration else 0.0,
                               "currentTime": current, "isFinished": finished, "hideFromContinueListening": False,
                               "lastUpdate": now, "startedAt": old["startedAt"] if old else now,
                               "finishedAt": now if finished else None}
    return Reply(200, "OK")


@app.route("GET", "/api/me")
def me(req):
    return public(user_of(req))


@app.route("GET", "/api/me/listening-stats")
def listening_stats(req):
    u = user_of(req)
    today = datetime.now(timezone.utc).strftime("%Y-%m-%d")
    return {"totalTime": sum(u["days"].values()), "items": dict(u["items"]), "days": dict(u["days"]),
            "today": u["days"].get(today, 0.0), "recentSessions": []}


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8403)
    p.add_argument("--user", default="demo")
    p.add_argument("--password", default="demo")
    p.add_argument("--samples", default=DEFAULT_SAMPLES)
    args = p.parse_args()
    for b in make_samples(args.samples):
        iid = "li_" + slug(b["title"])
        S["items"][iid] = {"id": iid, "ino": str(1000 + b["id"]), "addedAt": int(os.path.getmtime(b["dir"]) * 1000) + b["id"], "book": b}
    S["users"][args.user] = {"id": "usr_" + slug(args.user), "username": args.user, "password": args.password, "type": "root",
                             "token": new_token(), "progress": {}, "days": {}, "items": {}}
    print("audiobookshelf: API token for %s: %s" % (args.user, S["users"][args.user]["token"]), flush=True)
    serve(app, args.port)


if __name__ == "__main__":
    main()
