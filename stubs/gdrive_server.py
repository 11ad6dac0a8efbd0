#!/usr/bin/env python3
"""Stand-in for Google sign-in and the Google Drive v3 API, working on a local folder.

Sign-in is not rebuilt: /o/oauth2/v2/auth answers at once for one local account by redirecting
to the app's loopback redirect_uri with a code (no login page), and /token swaps the code (PKCE
S256 checked) or a refresh token for tokens; id_token is an unsigned JWT naming the account.
Drive: GET /drive/v3/files (q: 'ID' in parents, name = / contains, mimeType =, trashed = false;
pageSize/pageToken), GET /drive/v3/files/{id}[?alt=media], POST /drive/v3/files (folders),
POST /upload/drive/v3/files?uploadType=multipart|media. "root" is the folder given with --root;
other ids encode the path inside it. An access token for pasting into the app is printed at start.

Start:  python3 stubs/gdrive_server.py [--port 8406] [--root DIR] [--email demo@example.com]
(the default root is stubs/data/drive, filled with the sample books on first start).
The app reaches it once its Google base URLs (accounts.google.com, oauth2.googleapis.com,
www.googleapis.com) point at http://127.0.0.1:8406: start the app with -Dlibrarian.googleBaseUrl=http://127.0.0.1:8406.
"""
import argparse
import base64
import hashlib
import json
import mimetypes
import os
import re
import urllib.parse
from datetime import datetime, timezone

from common import HERE, Reply, Router, b64id, make_samples, new_token, serve, unb64id

FOLDER = "application/vnd.google-apps.folder"
app = Router("google-drive")
S = {"root": None, "codes": {}, "access": {}, "refresh": {}, "email": None}


def err(status, message, reason="invalid"):
    return Reply(status, {"error": {"code": status, "message": message, "errors": [{"reason": reason, "message": message}]}})


def user(req):
    if (req.bearer() or "") not in S["access"]:
        raise err(401, "Request had invalid authentication credentials.", "authError")


def path_of(file_id):
    try:
        rel = unb64id(file_id)
    except (ValueError, UnicodeDecodeError):
        raise err(404, "File not found: %s." % file_id, "notFound")
    full = os.path.normpath(os.path.join(S["root"], rel))
    if not (full == S["root"] or full.startswith(S["root"] + os.sep)) or not os.path.exists(full):
        raise err(404, "File not found: %s." % file_id, "notFound")
    return rel, full


def meta(rel):
    full = os.path.join(S["root"], rel)
    is_dir = os.path.isdir(full)
    parent = os.path.dirname(rel)
    out = {"kind": "drive#file", "id": b64id(rel), "name": os.path.basename(rel) or "My Drive",
           "mimeType": FOLDER if is_dir else (mimetypes.guess_type(full)[0] or "application/octet-stream"),
           "parents": [b64id(parent)] if rel else [],
           "modifiedTime": datetime.fromtimestamp(os.path.getmtime(full), timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"}
    if not is_dir:
        out["size"] = str(os.path.getsize(full))
    return out


CLAUSE = re.compile(r"""^\s*(?:'((?:[^'\\]|\\.)*)'\s+in\s+parents|(name|mimeType)\s*(=|!=|contains)\s*'((?:[^'\\]|\\.)*)'|trashed\s*=\s*(true|false))\s*$""", re.I)


def matches(query):
    tests = []
    for clause in re.split(r"\s+and\s+", query.strip(), flags=re.I) if query.strip() else []:
        m = CLAUSE.match(clause)
        if not m:
            raise err(400, "Invalid Value", "invalid")
        parent, field, op, value, trashed = m.groups()
        unescape = lambda v: re.sub(r"\\(.)", r"\1", v)
        if parent is not None:
            tests.append(lambda md, p=unescape(parent): (b64id("") if p == "root" else p) in md["parents"])
        elif field:
            v = unescape(value)
            tests.append({"=": lambda md, f=field, v=v: md[f] == v, "!=": lambda md, f=field, v=v: md[f] != v,
                          "contains": lambda md, f=field, v=v: v.lower() in md[f].lower()}[op.lower()])
        elif trashed == "true":
            tests.append(lambda md: False)
    return lambda md: all(t(md) for t in tests)


@app.route("GET", "/o/oauth2/v2/auth")
def authorize(req):
    redirect = req.q("redirect_uri", "")
    host = urllib.parse.urlsplit(redirect).hostname
    if host not in ("127.0.0.1", "localhost") or not req.q("client_id"):
        raise Reply(400, "redirect_uri must be a loopback address and client_id is required")
    code = new_token(12)
    S["codes"][code] = {k: req.q(k) for k in ("client_id", "redirect_uri", "code_challenge", "code_challenge_method", "scope")}
    query = urllib.parse.urlencode({k: v for k, v in (("code", code), ("state", req.q("state")), ("scope", req.q("scope"))) if v})
    return Reply(302, "", headers={"Location": redirect + ("&" if "?" in redirect else "?") + query})


def id_token(scope):
    part = lambda d: base64.urlsafe_b64encode(json.dumps(d).encode()).decode().rstrip("=")
    claims = {"iss": "stand-in", "sub": hashlib.sha1(S["email"].encode()).hexdigest()[:21], "email": S["email"],
              "email_verified": True, "name": S["email"].split("@")[0], "scope": scope}
    return part({"alg": "none", "typ": "JWT"}) + "." + part(claims) + "."


@app.route("POST", "/token")
def token(req):
    f = req.form
    if f.get("grant_type") == "authorization_code":
        c = S["codes"].pop(f.get("code", ""), None)
        if not c or c["client_id"] != f.get("client_id") or c["redirect_uri"] != f.get("redirect_uri"):
            raise Reply(400, {"error": "invalid_grant", "error_description": "Bad code, client or redirect_uri"})
        if c["code_challenge"]:
            digest = base64.urlsafe_b64encode(hashlib.sha256(f.get("code_verifier", "").encode()).digest()).decode().rstrip("=")
            if digest != c["code_challenge"]:
                raise Reply(400, {"error": "invalid_grant", "error_description": "code_verifier does not match"})
        scope, refresh = c["scope"] or "", new_token()
        S["refresh"][refresh] = scope
    elif f.get("grant_type") == "refresh_token" and f.get("refresh_token") in S["refresh"]:
        scope, refresh = S["refresh"][f["refresh_token"]], None
    else:
        raise Reply(400, {"error": "invalid_grant", "error_description": "Unknown grant"})
    access = new_token()
    S["access"][access] = scope
    out = {"access_token": access, "expires_in": 3599, "token_type": "Bearer", "scope": scope, "id_token": id_token(scope)}
    if refresh:
        out["refresh_token"] = refresh
    return out


@app.route("GET", "/drive/v3/files")
def list_files(req):
    user(req)
    test = matches(req.q("q", ""))
    rows = []
    for dirpath, dirnames, filenames in os.walk(S["root"]):
        for name in dirnames + filenames:
            md = meta(os.path.relpath(os.path.join(dirpath, name), S["root"]))
            if test(md):
                rows.append(md)
    rows.sort(key=lambda md: (md["mimeType"] != FOLDER, md["name"].lower()))
    start, size = int(req.q("pageToken") or 0), min(1000, req.qi("pageSize", 100))
    out = {"kind": "drive#fileList", "files": rows[start:start + size]}
    if start + size < len(rows):
        out["nextPageToken"] = str(start + size)
    return out


@app.route("GET", "/drive/v3/files/([^/]+)")
def get_file(req):
    user(req)
    rel, full = path_of(req.params[0])
    if req.q("alt") == "media":
        if os.path.isdir(full):
            raise err(403, "Only files with binary content can be downloaded.", "fileNotDownloadable")
        with open(full, "rb") as f:
            return Reply(200, f.read(), meta(rel)["mimeType"])
    return meta(rel)


def create(metadata, content):
    parents = metadata.get("parents") or ["root"]
    parent_rel, parent_full = path_of(parents[0])
    if not os.path.isdir(parent_full):
        raise err(400, "The parent is not a folder.", "invalidParent")
    name = metadata.get("name") or "Untitled"
    if "/" in name or name in (".", ".."):
        raise err(400, "Invalid file name.", "invalid")
    base, ext, n = os.path.splitext(name)[0], os.path.splitext(name)[1], 1
    while os.path.exists(os.path.join(parent_full, name)):  # Drive allows twins; a folder does not
        n += 1
        name = "%s (%d)%s" % (base, n, ext)
    full = os.path.join(parent_full, name)
    if metadata.get("mimeType") == FOLDER:
        os.makedirs(full)
    else:
        with open(full, "wb") as f:
            f.write(content or b"")
    return meta(os.path.relpath(full, S["root"]))


@app.route("POST", "/drive/v3/files")
def create_file(req):
    user(req)
    return create(req.json, b"")


@app.route("POST", "/upload/drive/v3/files")
def upload(req):
    user(req)
    if req.q("uploadType") == "multipart":
        parts = req.multipart()
        if len(parts) < 2:
            raise err(400, "A multipart upload needs metadata and media parts.", "badContent")
        return create(json.loads(parts[0][3].decode("utf-8")), parts[1][3])
    return create({"name": req.q("name") or "Untitled"}, req.raw)


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8406)
    p.add_argument("--root", default=os.path.join(HERE, "data", "drive"))
    p.add_argument("--email", default="demo@example.com")
    args = p.parse_args()
    S["root"], S["email"] = os.path.abspath(args.root), args.email
    if not os.path.isdir(S["root"]):
        make_samples(os.path.join(S["root"], "Audiobooks"))
    token = new_token()
    S["access"][token] = "https://www.googleapis.com/auth/drive.readonly https://www.googleapis.com/auth/drive.file"
    print("google-drive: root %s; access token %s" % (S["root"], token), flush=True)
    for name in sorted(os.listdir(S["root"])):
        if os.path.isdir(os.path.join(S["root"], name)):
            print("google-drive: folder id of %r: %s" % (name, b64id(name)), flush=True)
    serve(app, args.port)


if __name__ == "__main__":
    main()
