#!/usr/bin/env python3
"""Stand-in for the skin gallery server (the app's SkinsBaseUrl, default https://www.app-host.example/api/v1).

Serves what SkinStoreApi, GalleryApi and the skin calls of BookApi make: /gallery/login|register,
/skins (browse, search, sort), /skins/my-skins, /skins/{id}, download, rate, fork, PATCH, DELETE,
customizations, and /skins/upload (multipart zip). Accounts, skins and ratings live in memory.
Uploads stay "waiting for review" (galleryApproved false) unless --auto-approve is given.
--seed DIR adds every sub-folder of DIR that holds a manifest.json as an approved skin.

Start:  python3 stubs/gallery_server.py [--port 8402] [--auto-approve] [--seed DIR]
Then start the app with -Dlibrarian.skinsBaseUrl=http://127.0.0.1:8402/api/v1 (the desktop skins URL).
"""
import argparse
import io
import json
import os
import zipfile

from common import Reply, Router, new_token, now_iso, page_of, serve

app = Router("skin-gallery", prefixes=("/api/v1",))
S = {"accounts": {}, "tokens": {}, "skins": {}, "next": 0, "auto_approve": False}


def account(req, required=True):
    acc = S["accounts"].get(S["tokens"].get(req.bearer() or ""))
    if required and not acc:
        raise Reply(401, {"error": "Sign in to the gallery first."})
    return acc


def add_skin(owner, name, author, version, description, data, approved, forked_from=None):
    S["next"] += 1
    sid = S["next"]
    S["skins"][sid] = {"id": sid, "name": name, "author": author, "version": version or "1.0", "description": description,
                       "data": data, "ratings": {}, "downloadCount": 0, "createdAt": now_iso(), "owner_id": owner,
                       "is_public": True, "forked_from": forked_from, "galleryApproved": approved, "custom": []}
    return S["skins"][sid]


def skin_dto(s, req, acc):
    mine = bool(acc and s["owner_id"] == acc["email"])
    base = "http://%s/api/v1" % req.headers.get("Host", "127.0.0.1")
    return {"id": s["id"], "name": s["name"], "author": s["author"], "version": s["version"], "description": s["description"],
            "previewUrl": None, "downloadUrl": "%s/skins/%d/download" % (base, s["id"]),
            "averageRating": round(sum(s["ratings"].values()) / len(s["ratings"]), 2) if s["ratings"] else 0.0,
            "ratingCount": len(s["ratings"]), "downloadCount": s["downloadCount"], "galleryApproved": s["galleryApproved"],
            "createdAt": s["createdAt"], "owner_id": s["owner_id"], "is_public": s["is_public"],
            "forked_from": str(s["forked_from"]) if s["forked_from"] else None, "is_owner": mine, "can_edit": mine,
            "can_delete": mine, "fork_count": sum(1 for o in S["skins"].values() if o["forked_from"] == s["id"]),
            "priceCents": 0, "currency": None, "availability": "free", "ruleCount": 0}


def skin_or_404(req, acc=None, own=False):
    s = S["skins"].get(int(req.params[0])) if req.params[0].isdigit() else None
    visible = s and ((s["galleryApproved"] and s["is_public"]) or (acc and s["owner_id"] == acc["email"]))
    if not visible:
        raise Reply(404, {"error": "Skin not found"})
    if own and s["owner_id"] != acc["email"]:
        raise Reply(403, {"error": "Only the owner may change this skin."})
    return s


def listing(req, rows, acc, size_param="per_page"):
    term = (req.q("search") or req.q("q") or "").lower()
    if term:
        rows = [s for s in rows if term in (s["name"] + " " + (s["author"] or "") + " " + (s["description"] or "")).lower()]
    sort = req.q("sort", "recent")
    if sort == "popular":
        rows.sort(key=lambda s: (-s["downloadCount"], -len(s["ratings"])))
    elif sort in ("rating", "top_rated"):
        rows.sort(key=lambda s: -(sum(s["ratings"].values()) / len(s["ratings"]) if s["ratings"] else 0))
    elif sort == "name":
        rows.sort(key=lambda s: s["name"].lower())
    else:
        rows.sort(key=lambda s: s["createdAt"], reverse=True)
    items, meta = page_of(rows, req.qi("page", 1), req.qi(size_param, req.qi("page_size", 20)))
    return {"data": [skin_dto(s, req, acc) for s in items],
            "pagination": {k: meta[k] for k in ("total", "per_page", "current_page", "last_page")}}


@app.route("POST", "/gallery/(login|register)")
def gallery_auth(req):
    b = req.json
    email, password = (b.get("email") or "").strip().lower(), b.get("password") or ""
    if not email or not password:
        raise Reply(422, {"error": "Email and password are required."})
    if req.params[0] == "register":
        if email in S["accounts"]:
            raise Reply(409, {"error": "That email is already registered."})
        if not b.get("name"):
            raise Reply(422, {"error": "A name is required."})
        S["accounts"][email] = {"email": email, "password": password, "name": b["name"], "approved": True}
    acc = S["accounts"].get(email)
    if not acc or acc["password"] != password:
        raise Reply(401, {"error": "Wrong email or password."})
    token = new_token()
    S["tokens"][token] = email
    return {"token": token, "account_approved": acc["approved"]}


@app.route("GET", "/skins(?:/search)?")
def browse(req):
    acc = account(req, required=False)
    return listing(req, [s for s in S["skins"].values() if s["galleryApproved"] and s["is_public"]], acc)


@app.route("GET", "/skins/my-skins")
def my_skins(req):
    acc = account(req)
    return listing(req, [s for s in S["skins"].values() if s["owner_id"] == acc["email"]], acc)


@app.route("GET", r"/skins/(\d+)")
def details(req):
    acc = account(req, required=False)
    return skin_dto(skin_or_404(req, acc), req, acc)


@app.route("GET", r"/skins/(\d+)/download")
def download(req):
    s = skin_or_404(req, account(req, required=False))
    s["downloadCount"] += 1
    return Reply(200, s["data"], "application/zip", {"Content-Disposition": 'attachment; filename="skin-%d.zip"' % s["id"]})


@app.route("PATCH", r"/skins/(\d+)")
def update(req):
    acc = account(req)
    s = skin_or_404(req, acc, own=True)
    for key in ("name", "description", "is_public"):
        if key in req.json:
            s[key] = req.json[key]
    return skin_dto(s, req, acc)


@app.route("DELETE", r"/skins/(\d+)")
def delete(req):
    acc = account(req)
    del S["skins"][skin_or_404(req, acc, own=True)["id"]]
    return {"success": True}


@app.route("POST", r"/skins/(\d+)/rate")
def rate(req):
    acc = account(req)
    s = skin_or_404(req, acc)
    rating = int(req.json.get("rating", 0))
    if not 1 <= rating <= 5:
        raise Reply(422, {"error": "Rating must be 1 to 5."})
    s["ratings"][acc["email"]] = rating
    return {"success": True, "averageRating": skin_dto(s, req, acc)["averageRating"]}


@app.route("POST", r"/skins/(\d+)/fork")
def fork(req):
    acc = account(req)
    src = skin_or_404(req, acc)
    copy = add_skin(acc["email"], req.json.get("name") or src["name"] + " (fork)", acc["name"], src["version"],
                    req.json.get("description") or src["description"], src["data"], S["auto_approve"], src["id"])
    return skin_dto(copy, req, acc)


@app.route("GET", r"/skins/(\d+)/customizations")
def customizations(req):
    acc = account(req, required=False)
    s = skin_or_404(req, acc)
    return [{k: v for k, v in c.items() if not k.startswith("_")} for c in s["custom"]
            if c["visibility"] == "public" or (acc and c["author"] == acc["email"])]


@app.route("GET", r"/skins/(\d+)/customizations/([^/]+)/image")
def customization_image(req):
    s = skin_or_404(req)
    for c in s["custom"]:
        if c["id"] == req.params[1] and c.get("_image"):
            return Reply(200, c["_image"], "image/png")
    raise Reply(404, {"error": "No image"})


@app.route("POST", r"/skins/(\d+)/customizations")
def add_customization(req):
    acc = account(req)
    s = skin_or_404(req, acc)
    if req.headers.get("Content-Type", "").startswith("multipart/"):
        fields = {name: body for _h, name, _f, body in req.multipart()}
        kind, visibility, value, image = fields.get("type", b"image").decode(), fields.get("visibility", b"private").decode(), None, fields.get("file")
    else:
        kind, visibility, value, image = req.json.get("type"), req.json.get("visibility", "private"), req.json.get("value"), None
    cid = "c%d-%d" % (s["id"], len(s["custom"]) + 1)
    base = "http://%s/api/v1" % req.headers.get("Host", "127.0.0.1")
    url = "%s/skins/%d/customizations/%s/image" % (base, s["id"], cid) if image else None
    s["custom"].append({"id": cid, "type": kind, "value": value, "imageUrl": url, "visibility": visibility,
                        "author": acc["email"], "_image": image})
    return {"id": cid, "url": url}


@app.route("POST", "/skins/upload")
def upload(req):
    acc = account(req)
    fields = {name: (fname, body) for _h, name, fname, body in req.multipart()}
    data = fields.get("file", (None, b""))[1]
    try:
        names = zipfile.ZipFile(io.BytesIO(data)).namelist()
    except zipfile.BadZipFile:
        raise Reply(422, {"error": "The upload is not a zip archive."})
    if not any(n.endswith("manifest.json") for n in names):
        raise Reply(422, {"errors": {"file": ["The skin archive has no manifest.json."]}})
    text = lambda key: fields.get(key, (None, b""))[1].decode("utf-8")
    if not text("name"):
        raise Reply(422, {"errors": {"name": ["A name is required."]}})
    skin = add_skin(acc["email"], text("name"), text("author") or acc["name"], text("version"), text("description"),
                    data, S["auto_approve"])
    return Reply(201, {"id": skin["id"], "galleryApproved": skin["galleryApproved"]})


def seed(folder):
    for name in sorted(os.listdir(folder)):
        path = os.path.join(folder, name)
        manifest = os.path.join(path, "manifest.json")
        if not os.path.isfile(manifest):
            continue
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w") as z:
            for root, _dirs, files in os.walk(path):
                for f in files:
                    z.write(os.path.join(root, f), os.path.relpath(os.path.join(root, f), path))
        with open(manifest) as f:
            m = json.load(f)
        add_skin("gallery@example.com", m.get("skinName", name), m.get("author"), m.get("version"), m.get("description"),
                 buf.getvalue(), True)


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8402)
    p.add_argument("--auto-approve", action="store_true", help="publish uploads at once instead of leaving them in review")
    p.add_argument("--seed", help="folder whose sub-folders (each with manifest.json) become gallery skins")
    args = p.parse_args()
    S["auto_approve"] = args.auto_approve
    if args.seed:
        seed(args.seed)
    serve(app, args.port)


if __name__ == "__main__":
    main()
