#!/usr/bin/env python3
"""Stand-in for a Jellyfin server (the public Jellyfin REST API the app's JellyfinBackend uses).

POST /Users/AuthenticateByName, GET /Users/{uid}/Views, /Users/{uid}/Items (ParentId, Ids,
IncludeItemTypes, Recursive, SearchTerm, SortBy, SortOrder, StartIndex, Limit), /Items/{id}/Download,
/Items/{id}/Images/Primary and POST /UserItems/{id}/UserData (position, played).
One music-type library holds the sample books: each book is a MusicAlbum whose children are Audio
items (one per chapter file), the usual way audiobooks sit in Jellyfin. Tokens come from AuthenticateByName and are accepted in
Authorization: MediaBrowser ... Token="...", X-Emby-Token, X-MediaBrowser-Token or api_key.
User data (position, played) is kept in memory.

Start:  python3 stubs/jellyfin_server.py [--port 8404] [--user demo --password demo] [--samples DIR]
Then connect Jellyfin in the app with server URL http://127.0.0.1:8404.
"""
import argparse
import hashlib
import re
import uuid
from datetime import datetime, timezone

from common import DEFAULT_SAMPLES, Reply, Router, make_samples, new_token, serve

app = Router("jellyfin")
SERVER_ID = uuid.uuid5(uuid.NAMESPACE_DNS, "jellyfin.stand-in").hex
LIBRARY_ID = uuid.uuid5(uuid.NAMESPACE_DNS, "library.stand-in").hex
S = {"users": {}, "tokens": {}, "items": {}}
TICKS = 10000  # Jellyfin ticks per millisecond


def uid_for(text):
    return hashlib.md5(text.encode()).hexdigest()


def token_of(req):
    header = req.headers.get("Authorization") or req.headers.get("X-Emby-Authorization") or ""
    m = re.search(r'Token="([^"]+)"', header)
    return (m.group(1) if m else None) or req.headers.get("X-Emby-Token") or req.headers.get("X-MediaBrowser-Token") \
        or req.q("api_key") or req.q("ApiKey")


def user_of(req, uid=None):
    user = S["users"].get(S["tokens"].get(token_of(req) or ""))
    if not user:
        raise Reply(401, "")
    if uid and uid.replace("-", "").lower() != user["Id"]:
        raise Reply(403, "")
    return user


def item_or_404(item_id):
    it = S["items"].get(item_id.replace("-", "").lower())
    if not it:
        raise Reply(404, "")
    return it


def dto(it, user):
    ud = user["data"].get(it["Id"], {})
    out = {k: v for k, v in it.items() if not k.startswith("_")}
    out.update(ServerId=SERVER_ID, UserData={"PlaybackPositionTicks": ud.get("ticks", 0), "PlayCount": ud.get("plays", 0),
                                             "IsFavorite": False, "Played": ud.get("played", False),
                                             "LastPlayedDate": ud.get("last"), "Key": it["Id"]})
    return out


@app.route("POST", "/Users/AuthenticateByName")
def authenticate(req):
    b = req.json
    user = next((u for u in S["users"].values() if u["Name"].lower() == (b.get("Username") or "").lower()), None)
    if not user or user["_pw"] != (b.get("Pw") or b.get("Password") or ""):
        raise Reply(401, "Error processing request.")
    token = new_token(16)
    S["tokens"][token] = user["Id"]
    public = {k: v for k, v in user.items() if not k.startswith("_") and k != "data"}
    return {"User": public, "SessionInfo": {"UserId": user["Id"], "UserName": user["Name"], "ServerId": SERVER_ID},
            "AccessToken": token, "ServerId": SERVER_ID}


@app.route("GET", "/Users/([^/]+)/Views")
def views(req):
    user_of(req, req.params[0])
    lib = {"Name": "Audiobooks", "Id": LIBRARY_ID, "ServerId": SERVER_ID, "Type": "CollectionFolder",
           "CollectionType": "music", "IsFolder": True}
    return {"Items": [lib], "TotalRecordCount": 1, "StartIndex": 0}


def query_items(req, user):
    parent = (req.q("ParentId") or req.q("parentId") or "").replace("-", "").lower()
    types = [t.lower() for t in (req.q("IncludeItemTypes") or req.q("includeItemTypes") or "").split(",") if t]
    recursive = (req.q("Recursive") or req.q("recursive") or "").lower() == "true"
    rows = list(S["items"].values())
    ids = [i.replace("-", "").lower() for i in (req.q("Ids") or req.q("ids") or "").split(",") if i]
    if ids:
        rows = [i for i in rows if i["Id"] in ids]
    elif parent and parent != LIBRARY_ID:
        rows = [i for i in rows if i.get("ParentId") == parent]
    elif not recursive:
        rows = [i for i in rows if i["_kind"] == "book"]
    if types:
        rows = [i for i in rows if i["Type"].lower() in types]
    term = (req.q("SearchTerm") or req.q("searchTerm") or "").lower()
    if term:
        rows = [i for i in rows if term in (i["Name"] + " " + " ".join(i.get("Artists", []))).lower()]
    sort = (req.q("SortBy") or req.q("sortBy") or "SortName").split(",")[0]
    by_index = lambda i: i.get("IndexNumber") or 0
    key = {"DateCreated": lambda i: i["DateCreated"], "IndexNumber": by_index, "ParentIndexNumber": by_index}.get(sort, lambda i: i["SortName"])
    rows.sort(key=key, reverse=(req.q("SortOrder") or req.q("sortOrder") or "").startswith("Desc"))
    start, limit = req.qi("StartIndex", req.qi("startIndex", 0)), req.qi("Limit", req.qi("limit", 0))
    shown = rows[start:start + limit] if limit else rows[start:]
    return {"Items": [dto(i, user) for i in shown], "TotalRecordCount": len(rows), "StartIndex": start}


@app.route("GET", "/Users/([^/]+)/Items")
def user_items(req):
    return query_items(req, user_of(req, req.params[0]))


@app.route("GET", "/Items/([^/]+)/Download")
def download(req):
    user_of(req)
    it = item_or_404(req.params[0])
    if it["_kind"] != "file":
        raise Reply(400, "Item is not a file")
    with open(it["Path"], "rb") as f:
        return Reply(200, f.read(), "audio/wav", {"Content-Disposition": 'attachment; filename="%s"' % it["_filename"]})


@app.route("GET", "/Items/([^/]+)/Images/Primary")
def image(req):
    it = item_or_404(req.params[0])
    book = it if it["_kind"] == "book" else S["items"][it["ParentId"]]
    with open(book["_cover"], "rb") as f:
        return Reply(200, f.read(), "image/png")


@app.route("POST", "/UserItems/([^/]+)/UserData")
def user_data(req):
    user = user_of(req, req.q("userId") or req.q("UserId"))
    it, b = item_or_404(req.params[0]), req.json
    ud = user["data"].setdefault(it["Id"], {})
    if b.get("Played") and not ud.get("played"):
        ud["plays"] = ud.get("plays", 0) + 1
    ud["played"] = bool(b.get("Played", ud.get("played", False)))
    ud["ticks"] = int(b.get("PlaybackPositionTicks", ud.get("ticks", 0)))
    ud["last"] = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.0000000Z")
    return dto(it, user)["UserData"]


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8404)
    p.add_argument("--user", default="demo")
    p.add_argument("--password", default="demo")
    p.add_argument("--samples", default=DEFAULT_SAMPLES)
    args = p.parse_args()
    for b in make_samples(args.samples):
        bid = uid_for("book:" + b["title"])
        created = "2024-01-%02dT00:00:00.0000000Z" % b["id"]
        children = []
        for f in b["files"]:
            fid = uid_for("file:%s:%s" % (b["title"], f["name"]))
            children.append(fid)
            S["items"][fid] = {"Id": fid, "Name": "%s - Chapter %d" % (b["title"], f["chapter"]), "SortName": "%s %03d" % (b["title"], f["chapter"]),
                               "Type": "Audio", "MediaType": "Audio", "IsFolder": False, "ParentId": bid, "Album": b["title"],
                               "AlbumArtist": b["author"], "Artists": [b["author"]], "IndexNumber": f["chapter"], "Container": "wav",
                               "RunTimeTicks": f["duration_ms"] * TICKS, "Path": f["path"], "DateCreated": created,
                               "MediaSources": [{"Id": fid, "Path": f["path"], "Protocol": "File", "Container": "wav", "Size": f["size"],
                                                 "Name": f["name"], "RunTimeTicks": f["duration_ms"] * TICKS}],
                               "_kind": "file", "_filename": f["name"]}
        S["items"][bid] = {"Id": bid, "Name": b["title"], "SortName": b["title"].lower(), "Type": "MusicAlbum", "IsFolder": True,
                           "ParentId": LIBRARY_ID, "AlbumArtist": b["author"], "Artists": [b["author"]], "Overview": b["description"],
                           "ProductionYear": b["year"], "Genres": [b["genre"]], "RunTimeTicks": b["duration_ms"] * TICKS,
                           "ChildCount": len(children), "DateCreated": created, "ImageTags": {"Primary": bid[:8]},
                           "Path": b["dir"], "_kind": "book", "_cover": b["cover"]}
    uid = uid_for("user:" + args.user)
    S["users"][uid] = {"Id": uid, "Name": args.user, "ServerId": SERVER_ID, "HasPassword": True,
                       "Policy": {"IsAdministrator": True}, "_pw": args.password, "data": {}}
    serve(app, args.port)


if __name__ == "__main__":
    main()
