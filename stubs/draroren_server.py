#!/usr/bin/env python3
"""Stand-in for the DraroRen Server (the program's own back end), and with --lite for the
DraroRen Lite server (only /health/*, /login and /sync/*).

Serves the REST paths the app's BookApi, BadgeApi, MessageApi, CommunityApi, ContributionApi and
the Auth/Admin/Book repositories call, under /api/v1 (a repeated /api/v1 is also accepted).
All state (users, tokens, progress, events, lists, ...) is kept in memory; the catalog is the
sample books that stubs/common.py writes. One-time codes (OTP, password reset, account
deletion) are printed on this server's console, which stands in for e-mail.

Start:  python3 stubs/draroren_server.py [--port 8400] [--lite] [--samples DIR]
        [--user demo --password demo --email demo@example.com] [--require-approval] [--extra-books N]
Then set the app's API URL to http://127.0.0.1:8400/api/v1 (Lite: server URL http://127.0.0.1:8401).
"""
import argparse
import base64
import hashlib
import json
import os
import random
import secrets
import urllib.parse
from collections import defaultdict
from datetime import datetime, timedelta, timezone

from common import Reply, Router, make_samples, new_token, now_iso, now_ms, page_of, serve, slug

ALL_CAPABILITIES = ["BROWSE", "DOWNLOAD", "HISTORY_SYNC", "STATS", "BOOKMARKS_SYNC", "RECOMMENDATIONS",
                    "METADATA_MATCH", "SKINS_GALLERY", "PLAYLISTS", "BADGES", "MESSAGING", "DIRECT_MESSAGING"]
LITE_CAPABILITIES = ["POSITION_SYNC", "STATS", "BOOKMARKS_SYNC", "ACHIEVEMENTS"]
# key, name, description, icon, category, tier, points, rule (kind, threshold)
BADGES = [
    ("first_steps", "First Steps", "Finish your first listening session", "🎧", "listening", "bronze", 10, ("sessions", 1)),
    ("hour_listener", "Hour Listener", "Listen for 60 minutes in total", "⏱", "listening", "silver", 25, ("minutes", 60)),
    ("finisher", "Finisher", "Finish a book", "📗", "completion", "bronze", 20, ("finished", 1)),
    ("bookworm", "Bookworm", "Finish three books", "📚", "completion", "gold", 50, ("finished", 3)),
    ("bookmarker", "Bookmarker", "Create a bookmark", "🔖", "engagement", "bronze", 5, ("bookmarks", 1)),
]
CATEGORY_NAMES = {"listening": "Listening", "completion": "Completion", "engagement": "Engagement"}

app = Router("draroren-server", prefixes=("/api/v1",))
S = {}  # all server state, filled by init()
ARGS = None


# ---------------------------------------------------------------- state and helpers

def init(args):
    global ARGS
    ARGS = args
    books = make_samples(args.samples)
    # Generated catalog books that share the first sample's files, so shelves can run past one page.
    books += [dict(books[0], id=len(books) + i, title="Extra Book %d" % i, author="Extra Author", series=None,
                   series_number=None, genre="Fiction", description="A generated catalog book.")
              for i in range(1, args.extra_books + 1)]
    genres, authors, series = {}, {}, {}
    for b in books:
        genres.setdefault(b["genre"], len(genres) + 1)
        authors.setdefault(b["author"], len(authors) + 1)
        if b["series"]:
            series.setdefault(b["series"], len(series) + 1)
        b["created_at"] = (datetime(2024, 1, 1, tzinfo=timezone.utc) + timedelta(days=b["id"])).strftime("%Y-%m-%dT%H:%M:%SZ")
    S.update(books={b["id"]: b for b in books}, genres=genres, authors=authors, series=series,
             users={}, tokens={}, refresh={}, codes={}, groups={1: {"id": 1, "name": "Family", "members": set()}},
             u=defaultdict(lambda: defaultdict(dict)), seq=defaultdict(int), recs={}, messages={}, notes=[],
             contributions={}, feedback=[], themes={}, events={})
    add_user(args.user, args.email, args.password, "Demo User", role="admin", verified=True)


def next_id(kind):
    S["seq"][kind] += 1
    return S["seq"][kind]


def add_user(username, email, password, name, role="user", verified=True, must_change=False):
    uid = next_id("user")
    S["users"][uid] = {"id": uid, "username": username, "email": email, "password": password, "name": name,
                       "role": role, "verified": verified, "must_change_password": must_change,
                       "created_at": now_iso(), "share_progress": False, "family_only": False}
    if uid == 1:
        S["groups"][1]["members"].add(uid)
    return S["users"][uid]


def base_url(req):
    return "http://%s/api/v1" % req.headers.get("Host", "127.0.0.1")


def auth(req):
    user = S["users"].get(S["tokens"].get(req.bearer() or ""))
    if not user:
        raise Reply(401, {"message": "Unauthenticated."})
    dev = req.headers.get("X-Device-ID")
    if dev:
        devices = S["u"][user["id"]]["devices"]
        d = devices.setdefault(dev, {"device_id": dev, "name": req.headers.get("X-Device-Name") or dev,
                                     "sync_enabled": True, "created_at": now_iso()})
        d["last_seen"] = now_iso()
    return user


def st(user, kind):
    """Per-user store of one kind (dict)."""
    return S["u"][user["id"]][kind]


def device_of(req):
    return req.headers.get("X-Device-ID") or "unknown_device"


def book_or_404(book_id):
    b = S["books"].get(int(book_id)) if str(book_id).lstrip("-").isdigit() else None
    if not b:
        raise Reply(404, {"message": "Book not found"})
    return b


def tokens_for(user):
    token, refresh = new_token(), new_token()
    S["tokens"][token] = user["id"]
    S["refresh"][refresh] = user["id"]
    expires = (datetime.now(timezone.utc) + timedelta(hours=12)).strftime("%Y-%m-%dT%H:%M:%SZ")
    return token, refresh, expires


def public_user(u):
    return {"id": u["id"], "name": u["name"], "username": u["username"], "email": u["email"], "role": u["role"],
            "profile_picture_url": None, "photoUrl": None, "joined_date": u["created_at"],
            "groups": [{"id": g["id"], "name": g["name"]} for g in S["groups"].values() if u["id"] in g["members"]]}


def auth_response(user):
    if not user["verified"]:
        raise Reply(403, {"code": "ACCOUNT_PENDING_APPROVAL", "message": "Your account is waiting for approval."})
    token, refresh, expires = tokens_for(user)
    return {"jwt_token": token, "refresh_token": refresh, "expires_at": expires, "id": user["id"],
            "email": user["email"], "username": user["username"], "name": user["name"], "role": user["role"],
            "must_change_password": user["must_change_password"], "user": public_user(user)}


def send_code(kind, key):
    code = "%06d" % random.randint(0, 999999)
    S["codes"][(kind, key)] = code
    print("[draroren-server] %s code for %s: %s" % (kind, key, code), flush=True)
    return code


def take_code(kind, key, code):
    if not code or S["codes"].get((kind, key)) != str(code):
        return False
    del S["codes"][(kind, key)]
    return True


def find_user(login):
    login = (login or "").strip().lower()
    return next((u for u in S["users"].values() if login in (u["email"].lower(), u["username"].lower())), None)


def validation(field, message):
    raise Reply(422, {"message": message, field: [message], "errors": {field: [message]}})


# ---------------------------------------------------------------- catalog views

def progress_of(user, book_id):
    return st(user, "progress").get(book_id)


def book_dto(b, user=None, req=None):
    base = base_url(req) if req else ""
    prog = progress_of(user, b["id"]) if user else None
    status = st(user, "status").get(b["id"]) if user else None
    tags = st(user, "tags").get(b["id"], []) if user else []
    recs = [r for r in S["recs"].values() if user and r["recipient_id"] == user["id"] and r["book_id"] == b["id"]]
    dto = {"id": b["id"], "title": b["title"], "author": [b["author"]],
           "authors": [{"id": S["authors"][b["author"]], "name": b["author"]}], "narrator": [b["narrator"]],
           "series": [{"id": S["series"][b["series"]], "name": b["series"], "series_number": b["series_number"]}] if b["series"] else [],
           "genre": [b["genre"]], "genres": [{"id": S["genres"][b["genre"]], "name": b["genre"]}], "year": b["year"],
           "duration": str(b["duration_ms"] // 1000), "description": b["description"], "file_count": len(b["files"]),
           "total_size": b["size"], "created_at": b["created_at"], "updated_at": b["created_at"],
           "cover_url": "%s/books/%d/cover" % (base, b["id"]), "tags": [b["genre"].lower()] + tags,
           "rating": 4.0, "source": "library", "author_id": S["authors"][b["author"]],
           "series_id": S["series"].get(b["series"]) if b["series"] else None}
    if user:
        dto["user_data"] = {
            "progress": {"position_ms": prog["position_ms"], "percentage": float(prog["progress_percentage"]),
                         "last_listened_at": prog["last_updated"], "is_completed": prog["is_finished"]} if prog else None,
            "status": {"is_queued": bool(status and status["status"] == "queue"),
                       "queue_order": status["order"] if status and status["status"] == "queue" else None,
                       "is_wishlisted": bool(status and status["status"] == "wishlist")},
            "tags": tags, "is_read": bool(status and status["status"] == "finished"),
            "finished_at": status.get("finished_at") if status else None,
            "recommendations": [{"id": str(r["id"]), "sender_name": S["users"][r["sender_id"]]["name"],
                                 "message": r["message"], "sent_at": r["createdAt"]} for r in recs]}
    return dto


def visible_books(user):
    hidden = {f["tag"].lower() for f in st(user, "tag_filters").values() if f["mode"] in ("exclude", "hide", "block")}
    blocked = st(user, "blocks").values()
    out = []
    for b in S["books"].values():
        tags = {b["genre"].lower(), *[t.lower() for t in st(user, "tags").get(b["id"], [])]}
        if tags & hidden:
            continue
        if any((x["entity_type"] == "author" and x["entity_value"] == b["author"]) or
               (x["entity_type"] == "book" and x.get("entity_ref_id") == b["id"]) or
               (x["entity_type"] == "series" and x["entity_value"] == b["series"]) for x in blocked):
            continue
        out.append(b)
    return out


def filter_tags(books, specs):
    """tags[] specs: "name" or "-name" (exclude)."""
    for spec in specs:
        neg = spec.startswith("-")
        name = spec.lstrip("-+").lower()
        books = [b for b in books if (b["genre"].lower() == name) != neg]
    return books


def books_page(req, books, user):
    items, meta = page_of(books, req.qi("page", 1), req.qi("per_page", 20))
    return {"data": [book_dto(b, user, req) for b in items], "meta": meta, "pagination": meta}


def author_dto(name, user):
    aid = S["authors"][name]
    own = [b for b in S["books"].values() if b["author"] == name]
    return {"id": aid, "name": name, "biography": None, "book_count": len(own), "book_count_in_genre": None,
            "image_url": None, "genres": sorted({b["genre"] for b in own}),
            "is_favorite": aid in st(user, "fav_authors"), "sample_book_titles": [b["title"] for b in own][:3]}


def series_dto(name, user, req):
    sid = S["series"][name]
    own = sorted((b for b in S["books"].values() if b["series"] == name), key=lambda b: b["series_number"])
    return {"id": sid, "name": name, "book_count": len(own), "book_count_by_author": len(own),
            "authors": sorted({b["author"] for b in own}), "is_favorite": sid in st(user, "fav_series"),
            "cover_urls": ["%s/books/%d/cover" % (base_url(req), b["id"]) for b in own]}


def by_id(mapping, ident):
    for name, i in mapping.items():
        if str(i) == str(ident) or name.lower() == str(ident).lower():
            return name, i
    raise Reply(404, {"message": "Not found"})


# ---------------------------------------------------------------- health

@app.route("GET", "/health/ping")
def ping(req):
    return {"status": "ok", "timestamp": now_ms()}


@app.route("GET", "/health")
def health(req):
    return {"database": "ok", "storage": "ok", "api": "ok"}


@app.route("GET", "/health/capabilities")
def capabilities(req):
    return {"capabilities": LITE_CAPABILITIES if ARGS.lite else ALL_CAPABILITIES,
            "community": {"enabled": not ARGS.lite, "mode": "off" if ARGS.lite else "community"}}


# ---------------------------------------------------------------- sign-in

@app.route("POST", "/login")
def login(req):
    body = req.json
    user = find_user(body.get("email") or body.get("username"))
    if not user or user["password"] != body.get("password"):
        raise Reply(401, {"message": "Invalid credentials"})
    return auth_response(user)


@app.route("POST", "/auth/register")
def register(req):
    b = req.json
    for field in ("email", "username", "password", "name"):
        if not b.get(field):
            validation(field, "The %s field is required." % field)
    if find_user(b["email"]):
        validation("email", "The email has already been taken.")
    if find_user(b["username"]):
        validation("username", "The username has already been taken.")
    add_user(b["username"], b["email"], b["password"], b["name"], verified=not ARGS.require_approval)
    return {"message": "Registration successful." + (" An administrator must approve the account." if ARGS.require_approval else "")}


@app.route("POST", "/auth/otp/request")
def otp_request(req):
    email = (req.json.get("email") or "").strip()
    if not email:
        validation("email", "The email field is required.")
    if not find_user(email):
        if not req.json.get("allow_signup"):
            validation("email", "No account uses this email.")
        add_user(email.split("@")[0], email, secrets.token_hex(8), email.split("@")[0], verified=not ARGS.require_approval)
    send_code("otp", email.lower())
    return {"message": "A sign-in code was sent to %s." % email}


@app.route("POST", "/auth/otp/verify")
def otp_verify(req):
    b = req.json
    if b.get("token"):
        uid = S["codes"].pop(("login", b["token"]), None)
        if uid is None:
            raise Reply(401, {"message": "This sign-in link is invalid or has expired."})
        return auth_response(S["users"][uid])
    email = (b.get("email") or "").strip().lower()
    if not take_code("otp", email, b.get("code")):
        raise Reply(401, {"message": "The code is wrong or has expired."})
    return auth_response(find_user(email))


@app.route("POST", "/auth/(google|apple|discord)")
def social_login(req):
    # Sign-in services are not rebuilt: the id token's payload (as the Google stand-in issues it)
    # names the account, which is created on first use.
    token = req.json.get("idToken") or req.json.get("identityToken") or req.json.get("accessToken") or ""
    try:
        claims = json.loads(base64.urlsafe_b64decode(token.split(".")[1] + "==="))
    except (IndexError, ValueError):
        claims = {}
    if not token:
        raise Reply(401, {"message": "Invalid %s token" % req.params[0]})
    email = claims.get("email") or req.json.get("email")
    if not email:
        raise Reply(401, {"message": "The token carries no email"})
    name = claims.get("name") or req.json.get("displayName") or req.json.get("name") or email
    user = find_user(email) or add_user(email.split("@")[0], email, secrets.token_hex(8), name)
    return auth_response(user)


@app.route("POST", "/auth/forgot-password")
def forgot(req):
    email = (req.json.get("email") or "").lower()
    if find_user(email):
        send_code("reset", email)
    return {"message": "If the account exists, a reset code was sent."}


@app.route("POST", "/auth/reset-password")
def reset(req):
    b = req.json
    email = (b.get("email") or "").lower()
    if not take_code("reset", email, b.get("token") or b.get("code")):
        validation("token", "This password reset token is invalid.")
    if b.get("password_confirmation") not in (None, b.get("password")):
        validation("password", "The password confirmation does not match.")
    find_user(email)["password"] = b["password"]
    return {"message": "Your password has been reset."}


@app.route("POST", "/auth/set-initial-password")
def set_initial_password(req):
    user, b = auth(req), req.json
    if not b.get("password") or b.get("password") != b.get("password_confirmation"):
        validation("password", "The password confirmation does not match.")
    user["password"], user["must_change_password"] = b["password"], False
    return {"message": "Password set."}


@app.route("POST", "/auth/refresh")
def refresh(req):
    b = req.json
    uid = S["refresh"].pop(b.get("refresh_token") or b.get("refreshToken") or "", None)
    if uid is None or uid not in S["users"]:
        raise Reply(401, {"message": "Invalid refresh token"})
    token, rt, expires = tokens_for(S["users"][uid])
    return {"jwt_token": token, "refresh_token": rt, "expires_at": expires}


@app.route("POST", "/auth/logout")
def logout(req):
    S["tokens"].pop(req.bearer() or "", None)
    return {"message": "Logged out"}


@app.route("GET", "/user")
def get_user(req):
    return public_user(auth(req))


@app.route("PUT", "/user")
def put_user(req):
    user = auth(req)
    for k in ("name", "email", "username"):
        if req.json.get(k):
            user[k] = req.json[k]
    return dict(public_user(user), message="Profile updated", user=public_user(user))


@app.route("POST", "/account")
def account_delete_request(req):
    send_code("delete", auth(req)["id"])
    return {"message": "A verification code was sent to your email."}


@app.route("DELETE", "/account")
def account_delete(req):
    user = auth(req)
    if not take_code("delete", user["id"], req.json.get("verification_code")):
        validation("verification_code", "The verification code is invalid.")
    del S["users"][user["id"]]
    for t in [t for t, u in S["tokens"].items() if u == user["id"]]:
        del S["tokens"][t]
    return {"message": "Your account will be deleted."}


# ---------------------------------------------------------------- catalog

SORTS = {"title": lambda b: b["title"].lower(), "created_at": lambda b: b["created_at"],
         "year": lambda b: b["year"], "duration": lambda b: b["duration_ms"], "author": lambda b: b["author"]}


@app.route("GET", "/books")
def books(req):
    user = auth(req)
    items = visible_books(user)
    term = (req.q("search") or "").lower()
    if term:
        items = [b for b in items if term in (b["title"] + " " + b["author"] + " " + (b["series"] or "")).lower()]
    for key, attr, table in (("genre_id", "genre", "genres"), ("author_id", "author", "authors"), ("series_id", "series", "series")):
        if req.q(key):
            items = [b for b in items if b[attr] and str(S[table].get(b[attr])) == req.q(key)]
    items = filter_tags(items, req.qlist("tags"))
    items = sorted(items, key=SORTS.get(req.q("sort"), SORTS["title"]), reverse=req.q("order") == "desc")
    return books_page(req, items, user)


@app.route("GET", r"/books/(\d+)")
def book(req):
    return book_dto(book_or_404(req.params[0]), auth(req), req)


@app.route("GET", r"/books/(\d+)/cover")
def cover(req):
    with open(book_or_404(req.params[0])["cover"], "rb") as f:
        return Reply(200, f.read(), "image/png")


@app.route("POST", "/books/batch")
def batch(req):
    user, out = auth(req), []
    wanted = [S["books"].get(i) for i in req.json.get("bookIds", [])]
    for q in req.json.get("queries", []):
        wanted.append(next((b for b in S["books"].values() if b["title"].lower() == q.get("title", "").lower()
                            and (not q.get("author") or q["author"].lower() in b["author"].lower())), None))
    for b in filter(None, wanted):
        out.append({"id": b["id"], "title": b["title"], "author": b["author"],
                    "coverImage": "%s/books/%d/cover" % (base_url(req), b["id"]), "is_client_book": False, "source": "library"})
    return out


def tags_response(user, b, title=None, author=None):
    groups = st(user, "group_tags").get(b["id"] if b else title, {})
    return {"bookId": b["id"] if b else None, "title": b["title"] if b else title, "author": b["author"] if b else author,
            "system": [b["genre"].lower()] if b else [],
            "groups": [{"groupId": g, "groupName": S["groups"].get(g, {}).get("name"), "tags": t} for g, t in groups.items()],
            "user": st(user, "tags").get(b["id"] if b else title, [])}


def book_by_title(title, author=None):
    return next((b for b in S["books"].values() if b["title"].lower() == (title or "").lower()
                 and (not author or author.lower() in b["author"].lower())), None)


@app.route("GET", r"/books/(\d+)/tags")
def book_tags(req):
    return tags_response(auth(req), book_or_404(req.params[0]))


@app.route("GET", "/(?:books/tags|tags/book)")
def book_tags_lookup(req):
    user = auth(req)
    b = S["books"].get(req.qi("book_id", 0)) or book_by_title(req.q("title"), req.q("author"))
    return tags_response(user, b, req.q("title"), req.q("author"))


@app.route("PUT", r"/(?:books/(\d+)/tags|books/tags|tags/book)")
def put_book_tags(req):
    user, body = auth(req), req.json
    bid = req.params[0] or body.get("book_id") or body.get("bookId")
    b = S["books"].get(int(bid)) if bid else book_by_title(body.get("title"), body.get("author"))
    key = b["id"] if b else body.get("title")
    tags = [t.strip() for t in body.get("tags", []) if t.strip()]
    if body.get("scope") == "group" and body.get("group_id"):
        st(user, "group_tags").setdefault(key, {})[body["group_id"]] = tags
    else:
        st(user, "tags")[key] = tags
    return {"success": True, "tags": tags}


def tag_counts():
    counts = defaultdict(int)
    for b in S["books"].values():
        counts[b["genre"].lower()] += 1
    for per_user in S["u"].values():
        for tags in per_user["tags"].values():
            for t in tags:
                counts[t] += 1
    return sorted(counts.items(), key=lambda kv: (-kv[1], kv[0]))


@app.route("GET", "/tags/all")
def tags_all(req):
    auth(req)
    return {"tags": [{"name": n, "count": c} for n, c in tag_counts()]}


@app.route("GET", "/tags/popular")
def tags_popular(req):
    auth(req)
    return {"tags": [n for n, _ in tag_counts()[:req.qi("limit", 20)]]}


@app.route("GET", "/authors")
def authors(req):
    user = auth(req)
    names = list(S["authors"])
    if req.q("search"):
        names = [n for n in names if req.q("search").lower() in n.lower()]
    if req.q("genre_id") or req.q("genre_name"):
        g = req.q("genre_name") or next((n for n, i in S["genres"].items() if str(i) == req.q("genre_id")), None)
        names = [n for n in names if any(b["author"] == n and b["genre"] == g for b in S["books"].values())]
    if req.q("favorites") in ("1", "true"):
        names = [n for n in names if S["authors"][n] in st(user, "fav_authors")]
    dtos = [author_dto(n, user) for n in names]
    sort = req.q("sort", "name_asc")
    dtos.sort(key=(lambda a: a["book_count"]) if sort.startswith("book") else (lambda a: a["name"].lower()),
              reverse=sort.endswith("desc"))
    items, meta = page_of(dtos, req.qi("page", 1), req.qi("per_page", 50))
    return {"authors": items, "pagination": meta}


@app.route("GET", r"/authors/(\d+)")
def author(req):
    return author_dto(by_id(S["authors"], req.params[0])[0], auth(req))


@app.route("POST", r"/authors/(\d+)/favorite")
def author_favorite(req):
    user = auth(req)
    _, aid = by_id(S["authors"], req.params[0])
    fav = req.json.get("is_favorite", True)
    (st(user, "fav_authors").__setitem__(aid, True) if fav else st(user, "fav_authors").pop(aid, None))
    return {"success": True, "is_favorite": bool(fav)}


@app.route("POST", r"/series/(\d+)/favorite")
def series_favorite(req):
    user = auth(req)
    _, sid = by_id(S["series"], req.params[0])
    fav = req.json.get("is_favorite", True)
    (st(user, "fav_series").__setitem__(sid, True) if fav else st(user, "fav_series").pop(sid, None))
    return {"success": True, "is_favorite": bool(fav)}


@app.route("GET", "/series")
def series_list(req):
    user = auth(req)
    dtos = [series_dto(n, user, req) for n in S["series"]]
    if req.q("favorites") in ("1", "true"):
        dtos = [d for d in dtos if d["is_favorite"]]
    items, meta = page_of(sorted(dtos, key=lambda d: d["name"].lower()), req.qi("page", 1), req.qi("per_page", 50))
    return {"series": items, "pagination": meta}


@app.route("GET", r"/series/(\d+)")
def series_one(req):
    return series_dto(by_id(S["series"], req.params[0])[0], auth(req), req)


@app.route("GET", r"/series/(\d+)/books")
def series_books(req):
    user = auth(req)
    name, sid = by_id(S["series"], req.params[0])
    items = sorted((b for b in visible_books(user) if b["series"] == name), key=lambda b: b["series_number"])
    items = filter_tags(items, req.qlist("tags"))
    out = books_page(req, items, user)
    out.update(series={"id": sid, "name": name},
               genres=[{"id": S["genres"][g], "name": g} for g in sorted({b["genre"] for b in items})])
    return out


@app.route("GET", "/genres")
def genres(req):
    auth(req)
    return [{"id": i, "name": n, "description": None, "book_count": sum(b["genre"] == n for b in S["books"].values()),
             "emoji": None, "icon_url": None} for n, i in S["genres"].items()]


@app.route("GET", "/genres/([^/]+)/books")
def genre_books(req):
    user = auth(req)
    name, gid = by_id(S["genres"], req.params[0])
    items = filter_tags([b for b in visible_books(user) if b["genre"] == name], req.qlist("tags"))
    items.sort(key=(lambda b: b["created_at"]) if req.q("sort", "recent") == "recent" else SORTS["title"],
               reverse=req.q("sort", "recent") == "recent")
    out = books_page(req, items, user)
    out["genre"] = {"id": gid, "name": name}
    return out


@app.route("GET", "/genres/([^/]+)/series")
def genre_series(req):
    user = auth(req)
    name, gid = by_id(S["genres"], req.params[0])
    rows = []
    for s in S["series"]:
        own = [b for b in S["books"].values() if b["series"] == s and b["genre"] == name]
        if own:
            rows.append({"id": S["series"][s], "name": s, "book_count_in_genre": len(own),
                         "cover_urls": ["%s/books/%d/cover" % (base_url(req), b["id"]) for b in own],
                         "authors": sorted({b["author"] for b in own})})
    items, meta = page_of(rows, req.qi("page", 1), req.qi("per_page", 24))
    return {"genre": {"id": gid, "name": name}, "data": items, "meta": meta}


def shelves(user):
    out = [("recently_added", "Recently added", sorted(visible_books(user), key=lambda b: b["created_at"], reverse=True)),
           ("continue_listening", "Continue listening",
            [b for b in visible_books(user) if (progress_of(user, b["id"]) or {}).get("is_finished") is False])]
    for g in S["genres"]:
        out.append(("genre_" + slug(g), g, [b for b in visible_books(user) if b["genre"] == g]))
    dismissed = st(user, "dismissed")
    return [(k, t, items) for k, t, items in out if items and k not in dismissed]


@app.route("GET", "/discovery/shelves")
def discovery(req):
    user, per = auth(req), req.qi("per_page", 10)
    return {"data": [{"shelf_key": k, "title": t, "sort_order": i, "books": [book_dto(b, user, req) for b in items[:per]],
                      "has_more": len(items) > per} for i, (k, t, items) in enumerate(shelves(user))]}


@app.route("GET", "/discovery/shelves/([^/]+)/books")
def shelf_books(req):
    user = auth(req)
    for k, t, items in shelves(user):
        if k == req.params[0]:
            out = books_page(req, filter_tags(items, req.qlist("tags")), user)
            out.update(shelf_key=k, title=t)
            return out
    raise Reply(404, {"message": "Shelf not found"})


@app.route("DELETE", "/discovery/shelves/([^/]+)")
def shelf_dismiss(req):
    st(auth(req), "dismissed")[req.params[0]] = True
    return {"success": True}


@app.route("POST", "/discovery/refresh")
def discovery_refresh(req):
    st(auth(req), "dismissed").clear()
    return {"success": True}


@app.route("GET", "/discovery/surprise")
def surprise(req):
    user = auth(req)
    pool = [b for b in visible_books(user) if not (progress_of(user, b["id"]) or {}).get("is_finished")]
    return {"data": book_dto(random.choice(pool), user, req) if pool else None}


# ---------------------------------------------------------------- download

def file_entry(req, b, f, with_sums, with_chunks, kind="audio"):
    chunk = 64 * 1024
    entry = {"filename": f["name"], "path": f["name"], "size": f["size"], "type": kind,
             "download_url": "%s/books/%d/download/%s" % (base_url(req), b["id"], urllib.parse.quote(f["name"])),
             "checksum": file_sha256(f["path"]) if with_sums else None, "chapter_number": f.get("chapter"),
             "duration_ms": f.get("duration_ms"), "is_fast_start_friendly": True}
    if with_chunks:
        entry.update(chunk_size=chunk, chunks=chunks_of(f["path"], chunk))
    return entry


def file_sha256(path):
    # The app checks downloaded files against a SHA-256.
    with open(path, "rb") as fh:
        return hashlib.sha256(fh.read()).hexdigest()


def chunks_of(path, size):
    with open(path, "rb") as fh:
        data = fh.read()
    out = []
    for i, off in enumerate(range(0, len(data), size)):
        piece = data[off:off + size]
        out.append({"index": i, "offset": off, "start": off, "end": off + len(piece) - 1, "size": len(piece),
                    "length": len(piece), "checksum": hashlib.md5(piece).hexdigest()})
    return out


@app.route("GET", r"/books/(\d+)/download(?:-manifest)?")
def manifest(req):
    auth(req)
    b = book_or_404(req.params[0])
    sums, chunks = req.q("include_checksums") == "true", req.q("include_chunks") == "true"
    files = [file_entry(req, b, f, sums, chunks) for f in b["files"]]
    files.append(file_entry(req, b, {"name": "cover.png", "path": b["cover"], "size": os.path.getsize(b["cover"])}, sums, chunks, "cover"))
    return {"book_id": b["id"], "title": b["title"], "total_files": len(files), "total_size": sum(f["size"] for f in files),
            "files": files, "generated_at": now_iso(), "source": "library"}


def book_file(b, name):
    path = os.path.normpath(os.path.join(b["dir"], name))
    if not path.startswith(b["dir"] + os.sep) or not os.path.isfile(path):
        raise Reply(404, {"message": "File not found"})
    return path


@app.route("GET", r"/books/(\d+)/download/(.+?)")
def download(req):
    auth(req)
    if req.params[1].endswith("/chunks"):
        return file_chunks(req)
    with open(book_file(book_or_404(req.params[0]), req.params[1]), "rb") as f:
        return Reply(200, f.read(), "image/png" if req.params[1].endswith(".png") else "audio/wav")


@app.route("GET", r"/books/(\d+)/files/(.+)/chunks")
def file_chunks(req):
    auth(req)
    name = req.params[1][:-len("/chunks")] if req.params[1].endswith("/chunks") else req.params[1]
    size = req.qi("chunk_size", 64 * 1024)
    return {"chunk_size": size, "chunks": chunks_of(book_file(book_or_404(req.params[0]), name), size)}


# ---------------------------------------------------------------- progress and sync

def set_progress(user, book_id, position_ms, percent=None, device="unknown_device", when=None, chapter=None, chapter_name=None, finished=None):
    b = S["books"].get(book_id)
    if percent is None:
        percent = min(100.0, 100.0 * position_ms / b["duration_ms"]) if b else 0.0
    finished = finished if finished is not None else percent >= 99.5
    when = when or now_iso()
    st(user, "progress")[book_id] = {"book_id": book_id, "position_ms": int(position_ms), "progress_percentage": int(percent),
                                     "last_updated": when, "is_finished": bool(finished)}
    st(user, "positions")[(book_id, device)] = {
        "book_id": book_id, "device_id": device, "device_name": st(user, "devices").get(device, {}).get("name"),
        "position_ms": int(position_ms), "progress_percentage": float(percent), "current_chapter": chapter,
        "current_chapter_name": chapter_name, "updated_at": when}
    if finished:
        mark_status(user, book_id, "finished")
    elif book_id not in st(user, "status"):
        mark_status(user, book_id, "reading")


@app.route("GET", "/progress")
def progress_all(req):
    return {"progress": list(st(auth(req), "progress").values())}


@app.route("GET", r"/progress/(\d+)")
def progress_one(req):
    p = st(auth(req), "progress").get(int(req.params[0]))
    if not p:
        raise Reply(404, {"message": "No progress for this book"})
    return p


@app.route("GET", "/progress/device/([^/]+)")
def progress_device(req):
    user = auth(req)
    rows = [p for (bid, dev), p in st(user, "positions").items() if dev == req.params[0]]
    return {"progress": [{"book_id": p["book_id"], "position_ms": p["position_ms"], "progress_percentage": int(p["progress_percentage"]),
                          "last_updated": p["updated_at"], "is_finished": p["progress_percentage"] >= 99.5} for p in rows]}


@app.route("PUT", r"/books/(\d+)/progress")
def put_progress(req):
    user, b = auth(req), req.json
    secs = b.get("current_position_seconds", b.get("position_seconds", 0))
    set_progress(user, int(req.params[0]), secs * 1000, device=b.get("device_id") or device_of(req),
                 chapter=b.get("current_chapter"), chapter_name=b.get("current_chapter_name"))
    return st(user, "progress")[int(req.params[0])]


@app.route("POST", "/sync/progress")
def sync_progress(req):
    user, body = auth(req), req.json
    seen = set()
    for item in body.get("progress") or body.get("items") or []:
        bid = item.get("bookId") or item.get("absBookId") or (book_by_title(item.get("title"), item.get("author")) or {}).get("id")
        if not bid:
            continue
        seen.add(bid)
        when = item.get("lastUpdated") or item.get("lastPlayed") or now_iso()
        current = st(user, "progress").get(bid)
        if not current or current["last_updated"] <= when:
            set_progress(user, bid, item.get("positionMs", 0), item.get("progressPercentage", item.get("progressPercent")),
                         device_of(req), when)
    updates = [{"bookId": p["book_id"], "title": S["books"].get(p["book_id"], {}).get("title"),
                "author": S["books"].get(p["book_id"], {}).get("author"), "positionMs": p["position_ms"],
                "progressPercentage": float(p["progress_percentage"]), "source": "server", "lastUpdated": p["last_updated"]}
               for p in st(user, "progress").values() if p["book_id"] not in seen]
    return {"serverTimestamp": now_iso(), "updates": updates}


@app.route("GET", "/devices")
def devices(req):
    return {"devices": list(st(auth(req), "devices").values())}


@app.route("PUT", "/devices/([^/]+)")
def device_rename(req):
    d = st(auth(req), "devices").get(req.params[0])
    if not d:
        raise Reply(404, {"message": "Unknown device"})
    d["name"] = req.json.get("name") or d["name"]
    return d


@app.route("DELETE", "/devices/([^/]+)")
def device_delete(req):
    if st(auth(req), "devices").pop(req.params[0], None) is None:
        raise Reply(404, {"message": "Unknown device"})
    return {"success": True}


def sessions(user):
    """Listening sessions from SESSION_END / PLAY_PAUSE / PLAY_STOP events and reported sessions."""
    out = []
    for e in S["events"].get(user["id"], {}).values():
        md = e.get("metadata") or {}
        dur = md.get("adjustedDurationMs") or md.get("listeningDurationMs") or md.get("sessionDurationMs")
        if e["eventType"] == "SESSION_END" and dur:
            out.append({"book_id": e.get("bookId") or 0, "title": e.get("bookTitle"), "end_ms": e["timestampMs"],
                        "start_ms": e["timestampMs"] - dur, "duration_ms": dur, "device_id": e.get("deviceId"),
                        "end_pos": e.get("positionMs", 0), "start_pos": max(0, e.get("positionMs", 0) - dur),
                        "chapter": md.get("chapterName"), "speed": md.get("playbackSpeed") or 1.0})
    out += st(user, "reports").values()
    return sorted(out, key=lambda s: s["end_ms"])


def finished_books(user):
    return {bid: s.get("finished_at") for bid, s in st(user, "status").items() if s["status"] == "finished"}


def award_badges(user):
    stats = {"sessions": len(sessions(user)), "minutes": sum(s["duration_ms"] for s in sessions(user)) // 60000,
             "finished": len(finished_books(user)), "bookmarks": len([b for b in st(user, "bookmarks").values() if not b.get("deleted")])}
    earned = st(user, "badges")
    new = []
    for i, (key, name, *_rest, rule) in enumerate(BADGES):
        if key not in earned and stats[rule[0]] >= rule[1]:
            earned[key] = {"earned_at": now_iso(), "notified": False}
            new.append(i + 1)
    user["badge_stats"] = stats
    return new


@app.route("POST", "/sync/events")
def sync_events(req):
    user, body = auth(req), req.json
    store = S["events"].setdefault(user["id"], {})
    received = 0
    for e in body.get("events", []):
        if e.get("id") and e["id"] not in store:
            e = dict(e, syncedAt=now_ms())
            store[e["id"]] = e
            received += 1
            if e["eventType"] in ("BOOK_FINISH", "BOOK_MARK_COMPLETE") and e.get("bookId"):
                mark_status(user, e["bookId"], "finished")
            elif e["eventType"] == "BOOK_UNMARK_COMPLETE" and e.get("bookId"):
                mark_status(user, e["bookId"], "reading")
    after = body.get("syncAfter") or body.get("lastSyncTimestamp") or 0
    device = device_of(req)
    remote = sorted((e for e in store.values() if e["syncedAt"] > after and e.get("deviceId") != device),
                    key=lambda e: e["syncedAt"])
    limit = 500
    new = award_badges(user)
    return {"success": True, "received": received, "remoteEvents": remote[:limit], "serverTimestamp": now_ms(),
            "hasMore": len(remote) > limit, "nextSyncAfter": remote[limit - 1]["syncedAt"] if len(remote) > limit else None,
            "badgesEarned": [earned_info(i) for i in new],
            "notifications": {"unread": sum(1 for n in S["notes"] if n["user_id"] == user["id"] and not n["read_at"]),
                              "cursor": max([n["cursor"] for n in S["notes"] if n["user_id"] == user["id"]], default=0)},
            "messages": {"unread": sum(1 for m in S["messages"].values() if m["recipient"]["id"] == user["id"] and not m["readAt"]),
                         "cursor": max([m["id"] for m in S["messages"].values() if m["recipient"]["id"] == user["id"]], default=0)}}


@app.route("GET", "/sync/positions")
def positions_get(req):
    user = auth(req)
    since = req.q("since") or ""
    return {"positions": [p for p in st(user, "positions").values() if p["updated_at"] > since], "server_timestamp": now_iso()}


@app.route("POST", "/sync/positions")
def positions_post(req):
    user, device = auth(req), device_of(req)
    synced, conflicts = [], []
    for p in req.json.get("positions", []):
        others = [o for (bid, dev), o in st(user, "positions").items() if bid == p["book_id"] and dev != device]
        newest = max(others, key=lambda o: o["updated_at"], default=None)
        if newest and newest["updated_at"] > p["updated_at"] and abs(newest["position_ms"] - p["position_ms"]) > 1000:
            conflicts.append({"book_id": p["book_id"], "local_position_ms": p["position_ms"], "remote_position_ms": newest["position_ms"],
                              "remote_device_id": newest["device_id"], "remote_device_name": newest.get("device_name"),
                              "remote_updated_at": newest["updated_at"]})
            continue
        set_progress(user, p["book_id"], p["position_ms"], p.get("progress_percentage"), device, p["updated_at"],
                     p.get("current_chapter"), p.get("current_chapter_name"), p.get("is_finished"))
        synced.append(p)
    return {"synced": synced, "conflicts": conflicts, "server_timestamp": now_iso()}


def clean(item):
    return {k: v for k, v in item.items() if not k.startswith("_")}


def bookmark_store(user):
    return st(user, "bookmarks")


@app.route("GET", "/sync/bookmarks")
def bookmarks_get(req):
    user = auth(req)
    since = req.q("since") or ""
    return {"synced": [], "remote": [clean(b) for b in bookmark_store(user).values() if b.get("_updated", "") > since],
            "server_timestamp": now_iso()}


@app.route("POST", "/sync/bookmarks")
def bookmarks_post(req):
    user = auth(req)
    store, synced, incoming = bookmark_store(user), [], set()
    for b in req.json.get("bookmarks", []):
        incoming.add(b["string_id"])
        b = dict(b, _updated=now_iso(), _num=store.get(b["string_id"], {}).get("_num") or next_id("bookmark"))
        store[b["string_id"]] = b
        synced.append(b)
    award_badges(user)
    return {"synced": [clean(b) for b in synced], "remote": [clean(b) for k, b in store.items() if k not in incoming],
            "server_timestamp": now_iso()}


def bookmark_dto(b):
    return {"id": b["_num"], "book_id": b["book_id"], "position_ms": b["position_ms"], "title": b.get("title"),
            "note": b.get("note"), "is_auto": b.get("is_auto", False), "created_at": b["created_at"]}


@app.route("GET", r"/bookmarks/(\d+)")
def bookmarks_of_book(req):
    user = auth(req)
    return {"bookmarks": [bookmark_dto(b) for b in bookmark_store(user).values()
                          if b["book_id"] == int(req.params[0]) and not b.get("deleted")]}


@app.route("POST", r"/bookmarks/(\d+)")
def bookmark_create(req):
    user, b = auth(req), req.json
    sid = "srv-%d" % next_id("bookmark")
    item = {"string_id": sid, "book_id": int(req.params[0]), "position_ms": b.get("position_ms", 0), "title": b.get("title"),
            "note": b.get("note"), "is_auto": b.get("is_auto", False), "created_at": now_iso(), "deleted": False,
            "_updated": now_iso(), "_num": S["seq"]["bookmark"]}
    bookmark_store(user)[sid] = item
    award_badges(user)
    return bookmark_dto(item)


@app.route("DELETE", r"/bookmarks/(\d+)")
def bookmark_delete(req):
    user = auth(req)
    for b in bookmark_store(user).values():
        if b["_num"] == int(req.params[0]):
            b.update(deleted=True, _updated=now_iso())
            return {"success": True}
    raise Reply(404, {"message": "Bookmark not found"})


def event_dto(e):
    md = {k: str(v) for k, v in (e.get("metadata") or {}).items() if v is not None and not isinstance(v, (dict, list))}
    return {"id": e["id"], "book_id": e.get("bookId") or 0, "timestamp": e["timestampMs"], "event_type": e["eventType"],
            "position_ms": e.get("positionMs", 0), "metadata": md,
            "duration_ms": (e.get("metadata") or {}).get("listeningDurationMs"), "device_id": e.get("deviceId")}


@app.route("GET", "/history")
def history(req):
    user = auth(req)
    events = sorted(S["events"].get(user["id"], {}).values(), key=lambda e: e["timestampMs"], reverse=True)
    items, _ = page_of(events, req.qi("page", 1), 50)
    return {"history": [event_dto(e) for e in items]}


# ---------------------------------------------------------------- status and reading goals

def mark_status(user, book_id, status, target_date=None):
    rows = st(user, "status")
    row = rows.setdefault(book_id, {"id": next_id("status"), "user_id": user["id"], "book_id": book_id, "order": 0,
                                    "started_at": None, "finished_at": None, "target_date": None})
    if status == "queue" and row.get("status") != "queue":
        row["order"] = 1 + max([r["order"] for r in rows.values() if r.get("status") == "queue"], default=0)
    if status == "reading" and not row["started_at"]:
        row["started_at"] = now_iso()
    if status == "finished":
        row["finished_at"] = row["finished_at"] or now_iso()
    row.update(status=status, updated_at=now_iso(), target_date=target_date or row["target_date"])
    return row


def status_dto(row, user, req):
    b = S["books"].get(row["book_id"]) or st(user, "non_library").get(row["book_id"])
    book = book_dto(b, user, req) if b and "files" in b else b
    return dict(row, book=book)


@app.route("POST", r"/status/(\d+)/set")
def status_set(req):
    user = auth(req)
    book_or_404(req.params[0])
    row = mark_status(user, int(req.params[0]), req.json.get("status", "not_started"), req.json.get("target_date"))
    return status_dto(row, user, req)


@app.route("POST", r"/status/(\d+)/read")
def status_read(req):
    user, bid = auth(req), int(req.params[0])
    book_or_404(bid)
    row = st(user, "status").get(bid)
    if req.json.get("is_read"):
        row = mark_status(user, bid, "finished")
    elif row and row["status"] == "finished":
        row = mark_status(user, bid, "not_started")
        row["finished_at"] = None
    return status_dto(row, user, req) if row else {"success": True}


@app.route("POST", "/status/non-library/set")
def status_non_library(req):
    user, b = auth(req), req.json
    bid = -next_id("nonlib")
    st(user, "non_library")[bid] = {"id": bid, "title": b["title"], "author": [b["author"]], "description": b.get("notes")}
    return status_dto(mark_status(user, bid, b["status"]), user, req)


@app.route("GET", "/status/list/queue")
def queue(req):
    user = auth(req)
    rows = sorted((r for r in st(user, "status").values() if r["status"] == "queue"), key=lambda r: r["order"])
    return [status_dto(r, user, req) for r in rows]


@app.route("POST", "/status/queue/reorder")
def queue_reorder(req):
    user = auth(req)
    by_row = {r["id"]: r for r in st(user, "status").values()}
    for item in req.json.get("queue_items", []):
        row = by_row.get(item["id"]) or st(user, "status").get(item["id"])
        if row:
            row["order"] = item["order"]
    return {"success": True}


@app.route("GET", "/status/history")
def status_history(req):
    user = auth(req)
    rows = sorted((r for r in st(user, "status").values() if r["status"] == "finished"), key=lambda r: r["finished_at"], reverse=True)
    items, meta = page_of(rows, req.qi("page", 1), 20)
    return {"data": [status_dto(r, user, req) for r in items], "current_page": meta["current_page"],
            "next_page_url": "%s/status/history?page=%d" % (base_url(req), meta["current_page"] + 1) if meta["has_more"] else None}


@app.route("GET", "/status/goals")
def reading_goals(req):
    user = auth(req)
    out = []
    for r in st(user, "status").values():
        if r.get("target_date") and r["status"] in ("queue", "reading"):
            p = progress_of(user, r["book_id"])
            out.append({"book_id": r["book_id"], "book": status_dto(r, user, req)["book"], "target_date": r["target_date"],
                        "status": r["status"], "progress_percentage": float(p["progress_percentage"]) if p else 0.0,
                        "started_at": r["started_at"]})
    return out


# ---------------------------------------------------------------- listening goals and statistics

def period_bounds(kind, start=None, end=None):
    today = datetime.now(timezone.utc).date()
    if start and end:
        return datetime.fromisoformat(start).date(), datetime.fromisoformat(end).date()
    if kind == "day" or kind == "daily":
        return today, today
    if kind in ("week", "weekly"):
        s = today - timedelta(days=today.weekday())
        return s, s + timedelta(days=6)
    if kind in ("year", "yearly"):
        return today.replace(month=1, day=1), today.replace(month=12, day=31)
    s = today.replace(day=1)
    return s, (s + timedelta(days=32)).replace(day=1) - timedelta(days=1)


def day_of(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).date()


def goal_matches(g, book_id):
    b = S["books"].get(book_id)
    if g.get("book_id") and g["book_id"] != book_id:
        return False
    if not b:
        return not any(g.get(k) for k in ("genre_id", "series_id", "author_id", "author_name", "playlist_id"))
    if g.get("genre_id") and S["genres"][b["genre"]] != g["genre_id"]:
        return False
    if g.get("series_id") and (not b["series"] or S["series"][b["series"]] != g["series_id"]):
        return False
    if (g.get("author_id") and S["authors"][b["author"]] != g["author_id"]) or (g.get("author_name") and g["author_name"] != b["author"]):
        return False
    return True


def goal_dto(user, g):
    s, e = period_bounds(g["period_type"], g.get("start_date"), g.get("end_date"))
    in_period = [x for x in sessions(user) if s <= day_of(x["end_ms"]) <= e and goal_matches(g, x["book_id"])]
    if g["metric"] in ("books", "books_finished"):
        done = sum(1 for bid, f in finished_books(user).items() if f and s <= datetime.fromisoformat(f[:10]).date() <= e and goal_matches(g, bid))
    else:
        done = sum(x["duration_ms"] for x in in_period) // 60000
    span = (e - s).days + 1
    elapsed = min(span, max(0, (datetime.now(timezone.utc).date() - s).days + 1))
    lookup = lambda table, key: next((n for n, i in S[table].items() if i == g.get(key)), None)
    return dict(g, progress_minutes=done, progress_percent=min(100.0, 100.0 * done / max(1, g["target_minutes"])),
                elapsed_percent=100.0 * elapsed / span, is_active=e >= datetime.now(timezone.utc).date(),
                genre_name=lookup("genres", "genre_id"), series_name=lookup("series", "series_id"),
                playlist_name=st(user, "playlists").get(g.get("playlist_id"), {}).get("name"),
                start_date=g.get("start_date") or s.isoformat(), end_date=g.get("end_date") or e.isoformat())


@app.route("GET", "/goals/listening(/history)?")
def goals(req):
    user = auth(req)
    dtos = [goal_dto(user, g) for g in st(user, "goals").values()]
    return {"goals": [d for d in dtos if d["is_active"] != bool(req.params[0])]}


@app.route("POST", "/goals/listening")
def goal_create(req):
    user = auth(req)
    g = dict(req.json, id=next_id("goal"), created_at=now_iso())
    st(user, "goals")[g["id"]] = g
    return {"goal": goal_dto(user, g)}


@app.route("PUT", r"/goals/listening/(\d+)")
def goal_update(req):
    user = auth(req)
    g = st(user, "goals").get(int(req.params[0]))
    if not g:
        raise Reply(404, {"message": "Goal not found"})
    g.update({k: v for k, v in req.json.items() if v is not None})
    return {"goal": goal_dto(user, g)}


@app.route("DELETE", r"/goals/listening/(\d+)")
def goal_delete(req):
    if st(auth(req), "goals").pop(int(req.params[0]), None) is None:
        raise Reply(404, {"message": "Goal not found"})
    return {"success": True}


@app.route("GET", r"/goals/listening/(\d+)/breakdown")
def goal_breakdown(req):
    user = auth(req)
    g = st(user, "goals").get(int(req.params[0])) or {}
    if not g:
        raise Reply(404, {"message": "Goal not found"})
    d = goal_dto(user, g)
    s, e = period_bounds(g["period_type"], g.get("start_date"), g.get("end_date"))
    per_day = defaultdict(lambda: defaultdict(int))
    for x in sessions(user):
        if s <= day_of(x["end_ms"]) <= e and goal_matches(g, x["book_id"]):
            per_day[day_of(x["end_ms"]).isoformat()][x["book_id"]] += x["duration_ms"]
    entries = [{"type": "day", "date": day, "minutes": sum(v.values()) // 60000,
                "books": [{"book_id": bid, "title": S["books"].get(bid, {}).get("title", "Unknown"), "minutes": ms // 60000} for bid, ms in v.items()]}
               for day, v in sorted(per_day.items())]
    entries += [{"type": "finished", "book_id": bid, "title": S["books"].get(bid, {}).get("title"), "finished_at": f}
                for bid, f in finished_books(user).items() if f and s.isoformat() <= f[:10] <= e.isoformat()]
    return {"period_start": s.isoformat(), "period_end": e.isoformat(), "elapsed_percent": d["elapsed_percent"],
            "progress_percent": d["progress_percent"], "metric": g["metric"], "entries": entries}


def daily(user, start=None, end=None):
    days = defaultdict(lambda: {"listening_time_ms": 0, "sessions_count": 0, "books_listened": set()})
    for x in sessions(user):
        d = day_of(x["end_ms"]).isoformat()
        if (start and d < start) or (end and d > end):
            continue
        days[d]["listening_time_ms"] += x["duration_ms"]
        days[d]["sessions_count"] += 1
        days[d]["books_listened"].add(x["book_id"])
    return [dict(date=d, listening_time_ms=v["listening_time_ms"], sessions_count=v["sessions_count"],
                 books_listened=sorted(v["books_listened"])) for d, v in sorted(days.items(), reverse=True)]


def streaks(days):
    dates = sorted({datetime.fromisoformat(d["date"]).date() for d in days})
    longest = run = 0
    prev = None
    for d in dates:
        run = run + 1 if prev and (d - prev).days == 1 else 1
        longest, prev = max(longest, run), d
    today = datetime.now(timezone.utc).date()
    current = run if prev and (today - prev).days <= 1 else 0
    return current, longest


@app.route("GET", "/statistics/overview")
def stats_overview(req):
    user = auth(req)
    s, e = period_bounds(req.q("period", "month"))
    all_sessions = sessions(user)
    chosen = all_sessions if req.q("period") in ("all", "all_time") else [x for x in all_sessions if s <= day_of(x["end_ms"]) <= e]
    total = sum(x["duration_ms"] for x in chosen)
    days = daily(user)
    current, longest = streaks(days)
    genres = defaultdict(int)
    for x in chosen:
        if x["book_id"] in S["books"]:
            genres[S["books"][x["book_id"]]["genre"]] += x["duration_ms"]
    mins = lambda kind: sum(x["duration_ms"] for x in all_sessions if period_bounds(kind)[0] <= day_of(x["end_ms"])) // 60000
    return {"total_listening_time_ms": total, "books_started": len({x["book_id"] for x in chosen}),
            "books_finished": len(finished_books(user)), "average_session_duration_ms": total // len(chosen) if chosen else 0,
            "favorite_genres": sorted(genres, key=genres.get, reverse=True), "current_streak": current, "longest_streak": longest,
            "daily_stats": days[:30], "recent_sessions": [event_dto(e) for e in sorted(S["events"].get(user["id"], {}).values(),
                                                                                      key=lambda e: -e["timestampMs"])[:10]],
            "listening_minutes": {"day": mins("day"), "week": mins("week"), "month": mins("month")}}


@app.route("GET", "/statistics/daily")
def stats_daily(req):
    user = auth(req)
    return {"success": True, "daily_stats": daily(user, req.q("start_date"), req.q("end_date"))[:req.qi("limit", 30)]}


def period_key(d, group):
    if group == "week":
        y, w, _ = d.isocalendar()
        return "%d-W%02d" % (y, w)
    if group == "month":
        return d.strftime("%Y-%m")
    if group == "year":
        return d.strftime("%Y")
    return d.isoformat()


@app.route("GET", "/statistics/timeline")
def stats_timeline(req):
    user = auth(req)
    group, weekdays = req.q("group_by", "day"), [int(w) for w in req.qlist("weekdays")]
    frm = req.q("from") or (datetime.now(timezone.utc).date() - timedelta(days=29)).isoformat()
    to = req.q("to") or datetime.now(timezone.utc).date().isoformat()
    bars = defaultdict(lambda: [0, 0])
    chosen = []
    for x in sessions(user):
        d = day_of(x["end_ms"])
        if not frm <= d.isoformat() <= to or (weekdays and d.isoweekday() % 7 not in weekdays):
            continue
        if req.q("day_filter") == "weekend" and d.weekday() < 5 or req.q("day_filter") == "weekday" and d.weekday() >= 5:
            continue
        bars[period_key(d, group)][0] += x["duration_ms"]
        bars[period_key(d, group)][1] += 1
        chosen.append((d, x))
    out = {"bars": [{"period": k, "listening_time_ms": v[0], "sessions_count": v[1]} for k, v in sorted(bars.items())],
           "summary": {"total_listening_time_ms": sum(v[0] for v in bars.values()), "total_sessions": sum(v[1] for v in bars.values()),
                       "from": frm, "to": to, "group_by": group, "day_filter": req.q("day_filter", "any"), "weekdays": weekdays}}
    if req.q("detail_period"):
        rows = [x for d, x in chosen if period_key(d, req.q("detail_period_type", group)) == req.q("detail_period")]
        per_book = defaultdict(lambda: [0, 0])
        for x in rows:
            per_book[x["book_id"]][0] += x["duration_ms"] // 1000
            per_book[x["book_id"]][1] += 1
        dates = [d for d, x in chosen if period_key(d, req.q("detail_period_type", group)) == req.q("detail_period")]
        secs = sum(v[0] for v in per_book.values())
        out["detail"] = {"period_type": req.q("detail_period_type", group), "period": req.q("detail_period"),
                         "start_date": min(dates).isoformat() if dates else frm, "end_date": max(dates).isoformat() if dates else to,
                         "total_seconds": secs, "total_minutes": secs // 60, "session_count": len(rows), "books_count": len(per_book),
                         "books": [{"book_id": bid, "title": S["books"].get(bid, {}).get("title"), "total_seconds": v[0],
                                    "total_minutes": v[0] // 60, "session_count": v[1]} for bid, v in per_book.items()]}
    return out


@app.route("GET", "/statistics/timeline/day")
def stats_day(req):
    user = auth(req)
    try:
        from zoneinfo import ZoneInfo
        tz = ZoneInfo(req.q("timezone", "UTC"))
    except Exception:
        tz = timezone.utc
    date = req.q("date") or datetime.now(tz).date().isoformat()
    segs = []
    for x in sessions(user):
        if datetime.fromtimestamp(x["end_ms"] / 1000, tz).date().isoformat() == date:
            segs.append({"book_id": x["book_id"], "book_title": x.get("title") or S["books"].get(x["book_id"], {}).get("title", "Unknown"),
                         "start_ms": x["start_ms"], "end_ms": x["end_ms"], "duration_ms": x["duration_ms"],
                         "start_position_ms": x.get("start_pos", 0), "end_position_ms": x.get("end_pos", 0),
                         "chapter_name": x.get("chapter"), "playback_speed": x.get("speed", 1.0),
                         "device_id": x.get("device_id") or "unknown_device", "is_orphaned": x["book_id"] not in S["books"]})
    return {"date": date, "timezone": req.q("timezone", "UTC"), "total_listening_ms": sum(s["duration_ms"] for s in segs), "segments": segs}


@app.route("GET", "/statistics/(?:reading-history|history)")
def reading_history(req):
    user = auth(req)
    group = req.q("group_by", "month")
    periods = defaultdict(lambda: {"books": [], "ms": 0})
    for bid, f in finished_books(user).items():
        if f and (not req.q("year") or f.startswith(req.q("year"))):
            periods[period_key(datetime.fromisoformat(f[:10]).date(), group)]["books"].append(bid)
    for x in sessions(user):
        periods[period_key(day_of(x["end_ms"]), group)]["ms"] += x["duration_ms"]
    keys = sorted(periods, reverse=True)[:req.qi("limit", 12)]
    events = sorted(S["events"].get(user["id"], {}).values(), key=lambda e: -e["timestampMs"])
    return {"periods": [{"period": k, "books_finished": len(periods[k]["books"]), "total_time_ms": periods[k]["ms"],
                         "books": [book_dto(S["books"][b], user, req) for b in periods[k]["books"] if b in S["books"]]} for k in keys],
            "history": [event_dto(e) for e in events[:req.qi("limit", 12) * 10]]}


@app.route("POST", "/statistics/report")
def stats_report(req):
    user, b = auth(req), req.json
    entries = b.get("daily_stats") or [b]
    for entry in entries:
        dur = entry.get("listening_time_ms") or entry.get("duration_ms") or entry.get("durationMs") or 0
        if not dur:
            continue
        end = entry.get("end_time_ms") or entry.get("endMs") or now_ms()
        if entry.get("date"):
            end = int(datetime.fromisoformat(entry["date"]).replace(hour=12, tzinfo=timezone.utc).timestamp() * 1000)
        books = entry.get("books_listened") or [entry.get("book_id") or entry.get("bookId") or 0]
        rid = "report-%d" % next_id("report")
        st(user, "reports")[rid] = {"book_id": books[0], "start_ms": end - dur, "end_ms": end, "duration_ms": dur,
                                    "device_id": device_of(req), "title": entry.get("book_title")}
    new = award_badges(user)
    return {"success": True, "message": "Recorded", "badges_earned": [earned_info(i) for i in new]}


@app.route("POST", "/analytics/event")
def analytics(req):
    user = auth(req)
    st(user, "analytics")[next_id("analytics")] = req.json
    new = award_badges(user)
    return {"success": True, "message": "Recorded",
            "badges_earned": [earned_info(i) for i in new]}


# ---------------------------------------------------------------- playlists, lists, blocks, tag filters

def playlist_dto(p, req):
    return {"id": p["id"], "name": p["name"], "description": p.get("description"), "sort_order": p.get("sort_order", 0),
            "book_count": len(p["items"]), "created_at": p["created_at"], "updated_at": p["updated_at"],
            "cover_urls": ["%s/books/%d/cover" % (base_url(req), i["book_id"]) for i in p["items"][:4]]}


def playlist_or_404(user, pid):
    p = st(user, "playlists").get(int(pid))
    if not p:
        raise Reply(404, {"message": "Playlist not found"})
    return p


@app.route("GET", "/playlists")
def playlists(req):
    user = auth(req)
    return {"playlists": [playlist_dto(p, req) for p in sorted(st(user, "playlists").values(), key=lambda p: p["sort_order"])]}


@app.route("POST", "/playlists")
def playlist_create(req):
    user, b = auth(req), req.json
    if not b.get("name"):
        validation("name", "The name field is required.")
    p = {"id": next_id("playlist"), "name": b["name"], "description": b.get("description"), "sort_order": b.get("sort_order", 0),
         "items": [], "created_at": now_iso(), "updated_at": now_iso()}
    st(user, "playlists")[p["id"]] = p
    return {"playlist": playlist_dto(p, req)}


@app.route("GET", r"/playlists/(\d+)")
def playlist_get(req):
    user = auth(req)
    p = playlist_or_404(user, req.params[0])
    return {"playlist": playlist_dto(p, req),
            "items": [dict(i, title=S["books"][i["book_id"]]["title"], author=S["books"][i["book_id"]]["author"],
                           is_read=st(user, "status").get(i["book_id"], {}).get("status") == "finished", presence_status="library")
                      for i in sorted(p["items"], key=lambda i: i["order"])]}


@app.route("PUT", r"/playlists/(\d+)")
def playlist_update(req):
    user = auth(req)
    p = playlist_or_404(user, req.params[0])
    p.update({k: v for k, v in req.json.items() if k in ("name", "description", "sort_order") and v is not None}, updated_at=now_iso())
    return {"playlist": playlist_dto(p, req)}


@app.route("DELETE", r"/playlists/(\d+)")
def playlist_delete(req):
    user = auth(req)
    playlist_or_404(user, req.params[0])
    del st(user, "playlists")[int(req.params[0])]
    return {"success": True}


@app.route("POST", r"/playlists/(\d+)/books")
def playlist_add(req):
    user = auth(req)
    p, b = playlist_or_404(user, req.params[0]), book_or_404(req.json.get("book_id"))
    if all(i["book_id"] != b["id"] for i in p["items"]):
        p["items"].append({"id": next_id("plitem"), "book_id": b["id"], "order": len(p["items"]) + 1, "added_at": now_iso()})
    p["updated_at"] = now_iso()
    return {"success": True}


@app.route("DELETE", r"/playlists/(\d+)/books/(\d+)")
def playlist_remove(req):
    user = auth(req)
    p = playlist_or_404(user, req.params[0])
    p["items"] = [i for i in p["items"] if i["book_id"] != int(req.params[1])]
    for n, i in enumerate(sorted(p["items"], key=lambda i: i["order"])):
        i["order"] = n + 1
    return {"success": True}


@app.route("POST", r"/playlists/(\d+)/reorder")
def playlist_reorder(req):
    user = auth(req)
    p = playlist_or_404(user, req.params[0])
    order = {x["book_id"]: x["order"] for x in req.json.get("items", [])}
    for i in p["items"]:
        i["order"] = order.get(i["book_id"], i["order"])
    return {"success": True}


def list_dto(lst):
    return {k: v for k, v in lst.items() if k != "items"} | {"item_count": len(lst["items"])}


def list_or_404(user, lid):
    lst = st(user, "lists").get(lid)
    if not lst:
        raise Reply(404, {"message": "List not found"})
    return lst


@app.route("GET", "/lists")
def lists(req):
    return {"lists": [list_dto(x) for x in st(auth(req), "lists").values()]}


@app.route("POST", "/lists")
def list_create(req):
    user, b = auth(req), req.json
    lst = {"id": b["string_id"], "string_id": b["string_id"], "name": b["name"], "is_default": b.get("is_default", False),
           "created_at": b.get("created_at", now_ms()), "updated_at": b.get("updated_at", now_ms()), "items": {}}
    st(user, "lists")[lst["id"]] = lst
    return {"list": list_dto(lst)}


@app.route("PATCH", "/lists/([^/]+)")
def list_rename(req):
    lst = list_or_404(auth(req), req.params[0])
    lst.update(name=req.json.get("name", lst["name"]), updated_at=now_ms())
    return {"list": list_dto(lst)}


@app.route("DELETE", "/lists/([^/]+)")
def list_delete(req):
    user = auth(req)
    list_or_404(user, req.params[0])
    del st(user, "lists")[req.params[0]]
    return {"success": True}


@app.route("GET", "/lists/([^/]+)/items")
def list_items(req):
    return {"items": list(list_or_404(auth(req), req.params[0])["items"].values())}


@app.route("POST", "/lists/([^/]+)/items")
def list_add(req):
    lst = list_or_404(auth(req), req.params[0])
    item = {"id": next_id("listitem"), "list_id": lst["id"], "book_id": req.json["book_id"], "added_at": req.json.get("added_at", now_ms())}
    lst["items"][item["book_id"]] = item
    lst["updated_at"] = now_ms()
    return {"item": item}


@app.route("DELETE", r"/lists/([^/]+)/items/(\d+)")
def list_remove(req):
    lst = list_or_404(auth(req), req.params[0])
    if lst["items"].pop(int(req.params[1]), None) is None:
        raise Reply(404, {"message": "Not in list"})
    return {"success": True}


@app.route("GET", "/blocks")
def blocks(req):
    return {"blocks": list(st(auth(req), "blocks").values())}


@app.route("POST", "/blocks")
def block_create(req):
    b = req.json
    block = {"id": b["string_id"], "entity_type": b["entity_type"], "entity_ref_id": b.get("entity_ref_id"),
             "entity_value": b["entity_value"], "entity_label": b["entity_label"], "created_at": b.get("created_at", now_ms())}
    st(auth(req), "blocks")[block["id"]] = block
    return {"block": block}


@app.route("DELETE", "/blocks/([^/]+)")
def block_delete(req):
    if st(auth(req), "blocks").pop(req.params[0], None) is None:
        raise Reply(404, {"message": "Block not found"})
    return {"success": True}


def add_tag_filter(user, b, locked=False):
    f = {"id": next_id("tagfilter"), "user_id": user["id"], "tag": b["tag"], "mode": b["mode"], "locked_by_admin": locked}
    st(user, "tag_filters")[f["id"]] = f
    return {"data": f}


def delete_tag_filter(user, fid, admin=False):
    f = st(user, "tag_filters").get(int(fid))
    if not f:
        raise Reply(404, {"message": "Filter not found"})
    if f["locked_by_admin"] and not admin:
        raise Reply(403, {"message": "This filter was set by an administrator."})
    del st(user, "tag_filters")[int(fid)]
    return {"success": True}


@app.route("GET", "/users/me/tag-filters")
def my_filters(req):
    return {"data": list(st(auth(req), "tag_filters").values())}


@app.route("POST", "/users/me/tag-filters")
def my_filter_add(req):
    return add_tag_filter(auth(req), req.json)


@app.route("DELETE", r"/users/me/tag-filters/(\d+)")
def my_filter_delete(req):
    return delete_tag_filter(auth(req), req.params[0])


# ---------------------------------------------------------------- badges

def badge_dto(user, index):
    key, name, desc, icon, cat, tier, points, rule = BADGES[index - 1]
    earned = st(user, "badges").get(key)
    have = (user.get("badge_stats") or {}).get(rule[0], 0)
    return {"id": index, "key": key, "name": name, "description": desc, "icon": icon, "category": cat, "tier": tier,
            "points": points, "earned": bool(earned), "earned_at": earned["earned_at"] if earned else None,
            "times_earned": 1 if earned else 0, "progress_percentage": min(100, 100 * have // rule[1]),
            "is_notified": bool(earned and earned["notified"]), "criteria_met": {rule[0]: have}}


def earned_info(index):
    return {"badge_id": index, "badge_name": BADGES[index - 1][1], "badge_key": BADGES[index - 1][0]}


def all_badges(user):
    award_badges(user)
    return [badge_dto(user, i + 1) for i in range(len(BADGES))]


@app.route("GET", "/badges")
def badges(req):
    items = all_badges(auth(req))
    if req.q("category"):
        items = [b for b in items if b["category"] == req.q("category")]
    if req.q("tier"):
        items = [b for b in items if b["tier"] == req.q("tier")]
    if req.q("earned_only") == "1":
        items = [b for b in items if b["earned"]]
    return {"badges": items, "total_badges": len(BADGES), "earned_badges": sum(b["earned"] for b in items)}


@app.route("GET", "/badges/user")
def badges_user(req):
    items = sorted((b for b in all_badges(auth(req)) if b["earned"]), key=lambda b: b["earned_at"], reverse=True)
    return {"badges": items[:req.qi("limit", len(items))], "total_earned": len(items)}


@app.route("GET", "/badges/stats")
def badges_stats(req):
    user = auth(req)
    items = [b for b in all_badges(user) if b["earned"]]
    cats, tiers = defaultdict(int), defaultdict(int)
    for b in items:
        cats[b["category"]] += 1
        tiers[b["tier"]] += 1
    latest = max(items, key=lambda b: b["earned_at"], default=None)
    return {"user_id": str(user["id"]), "stats": {"total_badges": len(items), "total_points": sum(b["points"] for b in items),
                                                 "categories": cats, "tiers": tiers, "recent_badges": len(items),
                                                 "latest_badge": latest["name"] if latest else None}}


@app.route("GET", "/badges/categories")
def badges_categories(req):
    items = all_badges(auth(req))
    return {"categories": [{"category": c, "category_name": n, "badges": [b for b in items if b["category"] == c],
                            "total_in_category": sum(b["category"] == c for b in items),
                            "earned_in_category": sum(b["category"] == c and b["earned"] for b in items)} for c, n in CATEGORY_NAMES.items()]}


@app.route("GET", "/badges/progress")
def badges_progress(req):
    items = all_badges(auth(req))
    rows = [b for b in items if (req.q("show_earned") == "true" or not b["earned"])
            and (not req.q("category") or b["category"] == req.q("category")) and b["progress_percentage"] >= req.qi("min_progress", 0)]
    return {"progress": [{"badge": b, "earned": b["earned"], "progress": b["progress_percentage"], "times_earned": b["times_earned"],
                          "can_earn_again": False} for b in rows], "total_badges": len(items), "filtered_count": len(rows)}


@app.route("GET", "/badges/unnotified")
def badges_unnotified(req):
    items = [b for b in all_badges(auth(req)) if b["earned"] and not b["is_notified"]]
    return {"badges": items, "count": len(items)}


@app.route("POST", "/badges/mark-notified")
def badges_mark(req):
    user, count = auth(req), 0
    for i in req.json.get("badge_ids", []):
        if 1 <= i <= len(BADGES) and BADGES[i - 1][0] in st(user, "badges"):
            st(user, "badges")[BADGES[i - 1][0]]["notified"] = True
            count += 1
    return {"success": True, "message": "Marked", "marked_count": count}


@app.route("GET", "/badges/leaderboard")
def leaderboard(req):
    auth(req)
    rows = []
    for u in S["users"].values():
        earned = [BADGES[i] for i in range(len(BADGES)) if BADGES[i][0] in S["u"][u["id"]]["badges"]]
        rows.append({"user_id": str(u["id"]), "device_id": None, "total_points": sum(b[6] for b in earned),
                     "total_badges": len(earned), "display_name": u["name"]})
    rows.sort(key=lambda r: -r["total_points"])
    rows = [dict(r, rank=n + 1) for n, r in enumerate(rows[:req.qi("limit", 10)])]
    return {"leaderboard": rows, "timeframe": req.q("timeframe", "month"), "total_entries": len(rows)}


# ---------------------------------------------------------------- messages, notifications, community

def person(uid):
    u = S["users"].get(uid, {})
    return {"id": uid, "name": u.get("name"), "username": u.get("username")}


def notify(uid, kind, title, body, actor):
    S["notes"].append({"id": next_id("note"), "user_id": uid, "type": kind, "payload": {"title": title, "body": body},
                       "delivery": "in_app", "actor": {"id": actor["id"], "name": actor["name"]}, "read_at": None,
                       "created_at": now_iso(), "cursor": now_ms() * 1000 + S["seq"]["note"]})


@app.route("GET", "/messages/history")
def messages_history(req):
    user = auth(req)
    box = req.q("box", "received")
    side = "recipient" if box == "received" else "sender"
    rows = [m for m in S["messages"].values() if m[side]["id"] == user["id"]]
    rows.sort(key=lambda m: m["createdAt"], reverse=True)
    items, meta = page_of(rows, req.qi("page", 1), req.qi("per_page", 50))
    unread = sum(1 for m in S["messages"].values() if m["recipient"]["id"] == user["id"] and not m["readAt"])
    return {"data": items, "meta": {"page": meta["page"], "perPage": meta["per_page"], "total": meta["total"], "unread": unread}}


@app.route("POST", "/messages")
def message_send(req):
    user, b = auth(req), req.json
    rid = b.get("recipient_id") or b.get("recipientId") or b.get("to") or (b.get("recipient_ids") or [None])[0]
    if rid is None and user["role"] != "admin":
        validation("recipient_id", "Pick a recipient.")
    targets = [int(rid)] if rid is not None else [u for u in S["users"] if u != user["id"]]
    last = None
    for t in targets:
        if t not in S["users"]:
            validation("recipient_id", "Unknown recipient.")
        last = next_id("message")
        S["messages"][last] = {"id": last, "type": b.get("type", "general"), "subject": b.get("subject"), "body": b.get("body") or b.get("message", ""),
                               "sender": person(user["id"]), "recipient": person(t), "readAt": None, "createdAt": now_iso()}
        notify(t, "message", b.get("subject") or "New message", S["messages"][last]["body"], user)
    return {"id": str(last)}


@app.route("POST", r"/messages/(\d+)/acknowledge")
def message_ack(req):
    user = auth(req)
    m = S["messages"].get(int(req.params[0]))
    if not m or m["recipient"]["id"] != user["id"]:
        raise Reply(404, {"message": "Message not found"})
    m["readAt"] = m["readAt"] or now_iso()
    return {"success": True}


@app.route("GET", "/(?:community/)?notifications")
def notifications(req):
    user = auth(req)
    since, limit = req.qi("after", req.qi("since", 0)), req.qi("limit", 50)
    mine = [n for n in S["notes"] if n["user_id"] == user["id"]]
    rows = [n for n in mine if n["cursor"] > since]
    return {"notifications": rows[:limit], "cursor": rows[:limit][-1]["cursor"] if rows else since,
            "has_more": len(rows) > limit, "unread_count": sum(1 for n in mine if not n["read_at"])}


@app.route("POST", "/(?:community/)?notifications/read")
def notifications_read(req):
    user, b = auth(req), req.json
    updated = 0
    for n in S["notes"]:
        if n["user_id"] == user["id"] and not n["read_at"] and (b.get("all") or n["id"] in (b.get("ids") or [])):
            n["read_at"] = now_iso()
            updated += 1
    return {"updated": updated, "unread_count": sum(1 for n in S["notes"] if n["user_id"] == user["id"] and not n["read_at"])}


@app.route("GET", "/(?:community/)?notifications/preferences")
def prefs_get(req):
    return {"preferences": st(auth(req), "prefs")}


@app.route("PUT", "/(?:community/)?notifications/preferences")
def prefs_put(req):
    p = st(auth(req), "prefs")
    p.update(req.json.get("preferences", {}))
    return {"preferences": p}


app.routes.append(("PATCH",) + app.routes[-1][1:])


@app.route("GET", "/community/capabilities")
def community_caps(req):
    auth(req)
    return {"community": {"enabled": True, "mode": "full"}}


@app.route("GET", "/community/people")
def people(req):
    user = auth(req)
    return {"users": [{"id": u["id"], "name": u["name"], "photo_url": None, "accepts_recommendations": True,
                       "is_family": any(user["id"] in g["members"] and u["id"] in g["members"] for g in S["groups"].values())}
                      for u in S["users"].values() if u["id"] != user["id"]],
            "groups": [{"id": g["id"], "name": g["name"], "member_count": len(g["members"]), "is_member": user["id"] in g["members"]}
                       for g in S["groups"].values()],
            "can_send_to_everyone": user["role"] == "admin"}


@app.route("GET", "/community/settings")
def settings_get(req):
    u = auth(req)
    return {"share_progress": u["share_progress"], "family_only": u["family_only"]}


@app.route("PUT", "/community/settings")
def settings_put(req):
    u = auth(req)
    for k in ("share_progress", "family_only"):
        if k in req.json:
            u[k] = bool(req.json[k])
    return {"share_progress": u["share_progress"], "family_only": u["family_only"]}


app.routes.append(("PATCH",) + app.routes[-1][1:])


def rec_dto(r, req):
    b = S["books"].get(r["book_id"], {})
    prog = S["u"][r["recipient_id"]]["progress"].get(r["book_id"])
    return {k: v for k, v in r.items() if not k.endswith("_id") or k == "batch_id"} | {
        "bookId": r["book_id"], "sender": {"id": r["sender_id"], "name": S["users"].get(r["sender_id"], {}).get("name")},
        "recipient": {"id": r["recipient_id"], "name": S["users"].get(r["recipient_id"], {}).get("name")},
        "book": {"id": r["book_id"], "title": b.get("title"), "coverImage": "%s/books/%d/cover" % (base_url(req), r["book_id"])},
        "group": {"id": r["group_id"], "name": S["groups"][r["group_id"]]["name"]} if r.get("group_id") else None,
        "recipientProgress": "%d%%" % prog["progress_percentage"] if prog else None}


@app.route("POST", r"/(?:recommendations|community/books)/(\d+)(?:/recommendations)?")
def recommend(req):
    user, b = auth(req), req.json
    book = book_or_404(req.params[0])
    targets = {t: ("user", None) for t in b.get("recipient_ids", [])}
    for gid in b.get("group_ids", []):
        for m in S["groups"].get(gid, {}).get("members", ()):
            targets.setdefault(m, ("group", gid))
    if b.get("everyone"):
        for uid in S["users"]:
            targets.setdefault(uid, ("everyone", None))
    batch, skipped, count = new_token(6), [], 0
    for uid, (aud, gid) in targets.items():
        if uid == user["id"] or uid not in S["users"]:
            skipped.append(uid)
            continue
        rid = next_id("rec")
        S["recs"][rid] = {"id": rid, "book_id": book["id"], "sender_id": user["id"], "recipient_id": uid, "group_id": gid,
                          "batch_id": batch, "message": b.get("message"), "audienceType": aud, "startPositionMs": b.get("start_position_ms"),
                          "createdAt": now_iso(), "seenAt": None, "dismissedAt": None, "acknowledgedAt": None, "reaction": None,
                          "reply": None, "respondedAt": None}
        notify(uid, "recommendation", "%s recommends %s" % (user["name"], book["title"]), b.get("message") or "", user)
        count += 1
    return {"message": "Sent to %d people" % count, "batchId": batch, "recipientCount": count, "skippedRecipientIds": skipped}


@app.route("GET", "/(?:community/)?recommendations/inbox")
def inbox(req):
    user = auth(req)
    everything = req.q("status") == "all" or req.q("include_resolved") == "true"
    return [rec_dto(r, req) for r in S["recs"].values() if r["recipient_id"] == user["id"] and (everything or not r["dismissedAt"])]


@app.route("GET", "/(?:community/)?recommendations/sent")
def sent(req):
    user = auth(req)
    return [rec_dto(r, req) for r in S["recs"].values() if r["sender_id"] == user["id"]]


@app.route("PATCH", r"/(?:community/)?recommendations/(\d+)")
def rec_update(req):
    user, b = auth(req), req.json
    r = S["recs"].get(int(req.params[0]))
    if not r or r["recipient_id"] != user["id"]:
        raise Reply(404, {"message": "Recommendation not found"})
    if b.get("seen"):
        r["seenAt"] = r["seenAt"] or now_iso()
    if b.get("dismissed"):
        r["dismissedAt"] = now_iso()
    if b.get("reaction") or b.get("reply"):
        r.update(reaction=b.get("reaction") or r["reaction"], reply=b.get("reply") or r["reply"], respondedAt=now_iso())
        notify(r["sender_id"], "recommendation_reply", "%s replied" % user["name"], b.get("reply") or b.get("reaction"), user)
    return {"recommendation": rec_dto(r, req)}


@app.route("POST", r"/recommendations/(\d+)/acknowledge")
def rec_ack(req):
    user = auth(req)
    r = S["recs"].get(int(req.params[0]))
    if not r or r["recipient_id"] != user["id"]:
        raise Reply(404, {"message": "Recommendation not found"})
    r["acknowledgedAt"] = now_iso()
    return {"success": True}


# ---------------------------------------------------------------- contributions and match

@app.route("POST", r"/books/(\d+)/contributions")
def contribute(req):
    user, b = auth(req), book_or_404(req.params[0])
    if not req.json.get("changes"):
        validation("changes", "Nothing to change.")
    c = {"id": next_id("contribution"), "book_id": b["id"], "book_title": b["title"], "changes": req.json["changes"],
         "status": "pending", "reviewer_notes": None, "created_at": now_iso(), "reviewed_at": None, "user_id": user["id"]}
    S["contributions"][c["id"]] = c
    return {"id": c["id"], "status": c["status"], "created_at": c["created_at"]}


@app.route("GET", "/contributions")
def contributions(req):
    user = auth(req)
    return {"data": [{k: v for k, v in c.items() if k != "user_id"} for c in S["contributions"].values() if c["user_id"] == user["id"]]}


@app.route("DELETE", r"/contributions/(\d+)")
def contribution_delete(req):
    user = auth(req)
    c = S["contributions"].get(int(req.params[0]))
    if not c or c["user_id"] != user["id"]:
        raise Reply(404, {"message": "Contribution not found"})
    del S["contributions"][c["id"]]
    return {"success": True}


def candidate(b, req, score):
    return {"id": b["id"], "title": b["title"], "author": [b["author"]], "narrator": [b["narrator"]],
            "series": [{"seriesName": b["series"], "number": b["series_number"]}] if b["series"] else [],
            "genres": [b["genre"]], "description": b["description"], "year": b["year"],
            "cover_image": "%s/books/%d/cover" % (base_url(req), b["id"]), "file_count": len(b["files"]),
            "audio_files": [{"fileName": f["name"], "format": "wav", "duration": f["duration_ms"] // 1000, "sizeBytes": f["size"],
                             "chapterNumber": f["chapter"]} for f in b["files"]], "match_confidence": score}


@app.route("POST", "/books/match/search")
def match_search(req):
    auth(req)
    words = set((req.json.get("title", "") + " " + (req.json.get("author") or "")).lower().split())
    scored = []
    for b in S["books"].values():
        have = set((b["title"] + " " + b["author"]).lower().split())
        score = 100 * len(words & have) / max(1, len(words))  # the app scores matches 0-100
        if score > 0:
            scored.append((score, b))
    scored.sort(key=lambda x: -x[0])
    return {"success": True, "candidates": [candidate(b, req, round(s)) for s, b in scored], "total": len(scored)}


@app.route("GET", r"/books/match/(\d+)/details")
def match_details(req):
    auth(req)
    return {"success": True, "book": candidate(book_or_404(req.params[0]), req, 100)}


@app.route("POST", "/books/match/reassign-events")
def reassign(req):
    user, b = auth(req), req.json
    n = 0
    for e in S["events"].get(user["id"], {}).values():
        if e.get("bookId") == b["oldBookId"]:
            e["bookId"] = b["newBookId"]
            n += 1
    return {"success": True, "eventsUpdated": n}


# ---------------------------------------------------------------- admin

def admin(req):
    user = auth(req)
    if user["role"] != "admin":
        raise Reply(403, {"message": "Administrators only."})
    return user


def admin_user_dto(u):
    return {"id": str(u["id"]), "name": u["name"], "email": u["email"], "username": u["username"], "role": u["role"],
            "is_verified": u["verified"], "must_change_password": u["must_change_password"],
            "created_at": u["created_at"]}


def user_or_404(uid):
    u = S["users"].get(int(uid))
    if not u:
        raise Reply(404, {"message": "User not found"})
    return u


@app.route("GET", "/admin/users")
def admin_users(req):
    admin(req)
    rows = [u for u in S["users"].values() if not req.q("search") or req.q("search").lower() in (u["name"] + u["email"] + u["username"]).lower()]
    items, meta = page_of([admin_user_dto(u) for u in rows], req.qi("page", 1), 20)
    return {"users": items, "total": meta["total"], "page": meta["current_page"], "pagination": meta}


@app.route("POST", "/admin/users")
def admin_create(req):
    admin(req)
    b = req.json
    if find_user(b["email"]) or find_user(b["username"]):
        validation("email", "The email has already been taken.")
    u = add_user(b["username"], b["email"], secrets.token_hex(8), b["name"], role=b.get("role", "user"), must_change=True)
    if b.get("send_otp_email", True):
        send_code("otp", u["email"].lower())
    return {"user": admin_user_dto(u), "message": "User created."}


@app.route("POST", r"/admin/users/(\d+)/verify")
def admin_verify(req):
    admin(req)
    u = user_or_404(req.params[0])
    u["verified"] = True
    u["role"] = req.json.get("role") or u["role"]
    return {"user": admin_user_dto(u), "message": "User verified."}


@app.route("POST", r"/admin/users/(\d+)/send-otp")
def admin_send_otp(req):
    admin(req)
    u = user_or_404(req.params[0])
    send_code("otp", u["email"].lower())
    return {"message": "Code sent to %s." % u["email"]}


@app.route("POST", r"/admin/users/(\d+)/login-qr")
def admin_login_qr(req):
    admin(req)
    u = user_or_404(req.params[0])
    token = new_token(16)
    S["codes"][("login", token)] = u["id"]
    link = "draroren://login?server=%s&token=%s" % (base_url(req), token)
    return {"token": token, "url": link, "login_url": link, "qr_payload": link,
            "expires_at": (datetime.now(timezone.utc) + timedelta(minutes=15)).strftime("%Y-%m-%dT%H:%M:%SZ")}


@app.route("GET", r"/admin/users/(\d+)/tag-filters")
def admin_filters(req):
    admin(req)
    return {"data": list(S["u"][user_or_404(req.params[0])["id"]]["tag_filters"].values())}


@app.route("POST", r"/admin/users/(\d+)/tag-filters")
def admin_filter_add(req):
    admin(req)
    return add_tag_filter(user_or_404(req.params[0]), req.json, locked=True)


@app.route("DELETE", r"/admin/users/(\d+)/tag-filters/(\d+)")
def admin_filter_delete(req):
    admin(req)
    return delete_tag_filter(user_or_404(req.params[0]), req.params[1], admin=True)


# ---------------------------------------------------------------- themes and feedback

def theme_dto(t):
    return {k: t[k] for k in ("id", "name", "author", "description", "colors", "download_count", "created_at")} | {
        "rating": sum(t["ratings"].values()) / len(t["ratings"]) if t["ratings"] else 0.0}


def themes_page(req, rows, size_param="per_page"):
    items, meta = page_of(rows, req.qi("page", 1), req.qi(size_param, req.qi("page_size", 20)))
    return {"data": [theme_dto(t) for t in items],
            "pagination": {k: meta[k] for k in ("total", "per_page", "current_page", "last_page")}}


@app.route("GET", "/themes(/recent|/search)?")
def themes(req):
    auth(req)
    rows = list(S["themes"].values())
    term = (req.q("search") or req.q("q") or "").lower()
    if term:
        rows = [t for t in rows if term in (t["name"] + " " + (t["author"] or "") + " " + t["description"]).lower()]
    if req.q("sort") == "popular":
        rows.sort(key=lambda t: (-theme_dto(t)["rating"], -t["download_count"]))
    else:
        rows.sort(key=lambda t: -t["created_at"])
    return themes_page(req, rows)


@app.route("POST", "/themes/upload")
def theme_upload(req):
    user, b = auth(req), req.json
    if not b.get("themeName") or not isinstance(b.get("colors"), dict):
        validation("themeName", "A theme needs a name and colours.")
    tid = "theme-%d" % next_id("theme")
    S["themes"][tid] = {"id": tid, "name": b["themeName"], "author": b.get("author") or user["name"], "description": b.get("description", ""),
                        "colors": b["colors"], "download_count": 0, "created_at": now_ms(), "ratings": {}}
    return {"id": tid, "message": "Theme uploaded"}


@app.route("POST", "/themes/([^/]+)/rate")
def theme_rate(req):
    user = auth(req)
    t = S["themes"].get(req.params[0])
    if not t:
        raise Reply(404, {"message": "Theme not found"})
    t["ratings"][user["id"]] = max(1, min(5, int(req.json.get("rating", 0))))
    return {"success": True}


@app.route("POST", "/feedback")
def feedback(req):
    user = auth(req)
    b = req.json
    if not b.get("message"):
        validation("message", "The message field is required.")
    S["feedback"].append(dict(b, user_id=user["id"], received_at=now_iso()))
    print("[draroren-server] feedback (%s) from %s: %s" % (b.get("category"), user["email"], b["message"]), flush=True)
    return {"success": True, "message": "Thanks for your feedback"}


LITE_PATHS = ("/health", "/login", "/sync/")


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=None)
    p.add_argument("--lite", action="store_true", help="serve only the Lite subset: /health/*, /login, /sync/*")
    p.add_argument("--samples", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "samples"))
    p.add_argument("--user", default="demo")
    p.add_argument("--email", default="demo@example.com")
    p.add_argument("--password", default="demo")
    p.add_argument("--require-approval", action="store_true", help="new accounts wait for an admin's verify")
    p.add_argument("--extra-books", type=int, default=0, metavar="N",
                   help="add N generated catalog books (genre Fiction) to the four samples")
    args = p.parse_args()
    init(args)
    if args.lite:
        app.name = "draroren-lite"
        app.routes[:] = [r for r in app.routes if r[1].pattern[1:].startswith(LITE_PATHS)]
    serve(app, (8401 if args.lite else 8400) if args.port is None else args.port)


if __name__ == "__main__":
    main()
