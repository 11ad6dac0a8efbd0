#!/usr/bin/env python3
"""Stand-in for Dropbox sign-in and the Dropbox API v2, working on a local folder.

Sign-in is not rebuilt: /oauth2/authorize answers at once for one local account by redirecting
to redirect_uri (the app's loopback http://localhost:8181/auth/dropbox) with a code, or shows the
code when no redirect_uri is given; /oauth2/token swaps the code (PKCE S256 checked) or a
refresh token for tokens. API (one host here for api.dropboxapi.com and content.dropboxapi.com):
/2/files/list_folder[/continue], /2/files/get_temporary_link (link served at /temp/{token}),
/2/users/get_current_account, /2/files/upload and /2/files/download (Dropbox-API-Arg header).
Paths are matched case-insensitively inside the folder given with --root, like Dropbox does.
An access token for pasting into the app is printed at start.

Start:  python3 stubs/dropbox_server.py [--port 8407] [--root DIR] [--email demo@example.com]
(the default root is stubs/data/dropbox, filled with the sample books on first start).
The app reaches it once its Dropbox base URLs (www.dropbox.com, api.dropbox.com,
api.dropboxapi.com, content.dropboxapi.com) point at http://127.0.0.1:8407: start the app with -Dlibrarian.dropboxBaseUrl=http://127.0.0.1:8407.
"""
import argparse
import base64
import hashlib
import json
import os
import time
import urllib.parse
from datetime import datetime, timezone

from common import HERE, Reply, Router, make_samples, new_token, serve

app = Router("dropbox")
S = {"root": None, "email": None, "codes": {}, "access": {}, "refresh": {}, "links": {}, "page": 500}


def conflict(summary, tag="path", sub="not_found"):
    return Reply(409, {"error_summary": "%s/%s/.." % (tag, sub), "error": {".tag": tag, tag: {".tag": sub}}})


def auth(req):
    if (req.bearer() or "") not in S["access"]:
        raise Reply(401, {"error_summary": "invalid_access_token/..", "error": {".tag": "invalid_access_token"}})


def resolve(path, must_exist=True):
    """Dropbox path ("" or "/a/b") to (display path, local path), matching names without case."""
    parts = [p for p in (path or "").split("/") if p]
    if any(p in (".", "..") for p in parts):
        raise conflict("malformed", "path", "malformed_path")
    local, shown = S["root"], []
    for part in parts:
        hit = next((e for e in os.listdir(local) if e.lower() == part.lower()), None) if os.path.isdir(local) else None
        if hit is None:
            if must_exist:
                raise conflict("not found")
            hit = part
        local = os.path.join(local, hit)
        shown.append(hit)
    return "/" + "/".join(shown), local


def metadata(display, local):
    name = os.path.basename(display)
    out = {"name": name, "path_lower": display.lower(), "path_display": display,
           "id": "id:" + hashlib.sha1(display.lower().encode()).hexdigest()[:16]}
    if os.path.isdir(local):
        out[".tag"] = "folder"
    else:
        stamp = datetime.fromtimestamp(os.path.getmtime(local), timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
        with open(local, "rb") as f:
            digest = hashlib.sha256(f.read()).hexdigest()
        out.update({".tag": "file", "size": os.path.getsize(local), "server_modified": stamp, "client_modified": stamp,
                    "rev": "%x" % int(os.path.getmtime(local) * 1000), "content_hash": digest, "is_downloadable": True})
    return out


def listing(path, recursive):
    display, local = resolve(path)
    if not os.path.isdir(local):
        raise conflict("not a folder", "path", "not_folder")
    rows = []
    for dirpath, dirnames, filenames in os.walk(local):
        for name in sorted(dirnames) + sorted(filenames):
            sub = os.path.join(dirpath, name)
            rel = os.path.relpath(sub, S["root"]).replace(os.sep, "/")
            rows.append(metadata("/" + rel, sub))
        if not recursive:
            break
    return rows


def page(path, recursive, offset, size):
    rows = listing(path, recursive)
    cursor = base64.urlsafe_b64encode(json.dumps([path, recursive, offset + size, size]).encode()).decode()
    return {"entries": rows[offset:offset + size], "cursor": cursor, "has_more": offset + size < len(rows)}


@app.route("GET", "/oauth2/authorize")
def authorize(req):
    if not req.q("client_id") or req.q("response_type") != "code":
        raise Reply(400, "client_id and response_type=code are required")
    code = new_token(12)
    S["codes"][code] = {k: req.q(k) for k in ("client_id", "redirect_uri", "code_challenge")}
    redirect = req.q("redirect_uri")
    if not redirect:
        return Reply(200, "<html><body><p>Your Dropbox access code: <b>%s</b></p></body></html>" % code, "text/html")
    query = urllib.parse.urlencode({k: v for k, v in (("code", code), ("state", req.q("state"))) if v})
    return Reply(302, "", headers={"Location": redirect + ("&" if "?" in redirect else "?") + query})


@app.route("POST", "/oauth2/token")
def token(req):
    f = req.form
    if f.get("grant_type") == "authorization_code":
        c = S["codes"].pop(f.get("code", ""), None)
        if not c or c["client_id"] != f.get("client_id") or (c["redirect_uri"] or None) != (f.get("redirect_uri") or None):
            raise Reply(400, {"error": "invalid_grant", "error_description": "code doesn't exist or has expired"})
        if c["code_challenge"]:
            digest = base64.urlsafe_b64encode(hashlib.sha256(f.get("code_verifier", "").encode()).digest()).decode().rstrip("=")
            if digest != c["code_challenge"]:
                raise Reply(400, {"error": "invalid_grant", "error_description": "invalid code verifier"})
        refresh = new_token()
        S["refresh"][refresh] = True
    elif f.get("grant_type") == "refresh_token" and f.get("refresh_token") in S["refresh"]:
        refresh = None
    else:
        raise Reply(400, {"error": "invalid_grant", "error_description": "refresh token is malformed"})
    access = new_token()
    S["access"][access] = True
    out = {"access_token": access, "token_type": "bearer", "expires_in": 14400, "scope": "files.content.read files.content.write files.metadata.read account_info.read",
           "uid": "1", "account_id": "dbid:stand-in"}
    if refresh:
        out["refresh_token"] = refresh
    return out


@app.route("POST", "/2/files/list_folder")
def list_folder(req):
    auth(req)
    return page(req.json.get("path", ""), bool(req.json.get("recursive")), 0, int(req.json.get("limit") or S["page"]))


@app.route("POST", "/2/files/list_folder/continue")
def list_continue(req):
    auth(req)
    try:
        path, recursive, offset, size = json.loads(base64.urlsafe_b64decode(req.json.get("cursor", "")))
    except ValueError:
        raise conflict("bad cursor", "reset", "reset")
    return page(path, recursive, offset, size)


@app.route("POST", "/2/files/get_temporary_link")
def temporary_link(req):
    auth(req)
    display, local = resolve(req.json.get("path"))
    if os.path.isdir(local):
        raise conflict("folder", "path", "not_file")
    key = new_token(16)
    S["links"][key] = (local, time.time() + 4 * 3600)
    return {"metadata": metadata(display, local), "link": "http://%s/temp/%s" % (req.headers.get("Host"), key)}


@app.route("GET", "/temp/([0-9a-f]+)")
def temp(req):
    local, expires = S["links"].get(req.params[0], (None, 0))
    if not local or time.time() > expires or not os.path.isfile(local):
        raise Reply(410, "This link has expired")
    with open(local, "rb") as f:
        return Reply(200, f.read(), "application/octet-stream")


@app.route("POST", "/2/users/get_current_account")
def current_account(req):
    auth(req)
    name = S["email"].split("@")[0]
    return {"account_id": "dbid:stand-in", "name": {"given_name": name, "surname": "", "familiar_name": name,
                                                    "display_name": name, "abbreviated_name": name[:2].upper()},
            "email": S["email"], "email_verified": True, "disabled": False, "country": "US", "locale": "en",
            "account_type": {".tag": "basic"}}


def api_arg(req):
    try:
        return json.loads(req.headers.get("Dropbox-API-Arg") or req.q("arg") or "{}")
    except ValueError:
        raise Reply(400, "Error in call to API function: could not decode input as JSON")


@app.route("POST", "/2/files/upload")
def upload(req):
    auth(req)
    arg = api_arg(req)
    display, local = resolve(arg.get("path"), must_exist=False)
    mode = arg.get("mode", "add")
    mode = mode.get(".tag") if isinstance(mode, dict) else mode
    if os.path.exists(local) and mode != "overwrite":
        if not arg.get("autorename"):
            raise conflict("conflict", "path", "conflict")
        base, ext, n = os.path.splitext(local)[0], os.path.splitext(local)[1], 1
        while os.path.exists(local):
            local = "%s (%d)%s" % (base, n, ext)
            n += 1
        display = os.path.dirname(display) + "/" + os.path.basename(local)
    os.makedirs(os.path.dirname(local), exist_ok=True)
    with open(local, "wb") as f:
        f.write(req.raw)
    return metadata(display, local)


@app.route("POST", "/2/files/download")
def download(req):
    auth(req)
    display, local = resolve(api_arg(req).get("path"))
    if os.path.isdir(local):
        raise conflict("folder", "path", "not_file")
    with open(local, "rb") as f:
        return Reply(200, f.read(), "application/octet-stream", {"Dropbox-API-Result": json.dumps(metadata(display, local))})


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8407)
    p.add_argument("--root", default=os.path.join(HERE, "data", "dropbox"))
    p.add_argument("--email", default="demo@example.com")
    args = p.parse_args()
    S["root"], S["email"] = os.path.abspath(args.root), args.email
    if not os.path.isdir(S["root"]):
        make_samples(os.path.join(S["root"], "Audiobooks"))
    access = new_token()
    S["access"][access] = True
    print("dropbox: root %s; access token %s" % (S["root"], access), flush=True)
    serve(app, args.port)


if __name__ == "__main__":
    main()
