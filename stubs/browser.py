#!/usr/bin/env python3
"""Stand-in web browser for a machine without one (Python standard library only).

It opens a link the way a browser does for the sign-in steps of the stand-ins: it requests the page
and follows its redirects (so an OAuth authorize step of gdrive_server.py or dropbox_server.py lands
on the program's loopback callback). It runs no script: a link that keeps its parameters in a
"#?a=b" fragment for the page's script to read (the Plex PIN page, plex_server.py /auth) has them
sent as the query instead. Each step is printed and appended to /tmp/stand-in-browser.log.

Open a link:  python3 stubs/browser.py URL
Set it up as this machine's handler of http/https links:  python3 stubs/browser.py --install
  java.awt.Desktop.browse on Linux opens links through GTK's gtk_show_uri, that is GIO's default
  application for x-scheme-handler/http(s) (mimeapps.list); the JDK offers the BROWSE action only
  when GIO's virtual file system knows the http scheme (gvfs with its backends, which gvfs loads only
  when DBUS_SESSION_BUS_ADDRESS is set: start the app under `dbus-run-session -- java ...`).
  Compose's desktop URI handler calls Desktop.browse when BROWSE is offered, else `xdg-open URL`,
  which reads the same default. --install installs gvfs, gvfs-backends and xdg-utils when missing
  (apt-get, as root), writes ~/.local/share/applications/stand-in-browser.desktop and makes it the
  default for both schemes.
"""
import argparse
import os
import subprocess
import sys
import time
import urllib.error
import urllib.parse
import urllib.request

LOG = "/tmp/stand-in-browser.log"
DESKTOP_ID = "stand-in-browser.desktop"
PACKAGES = ["gvfs", "gvfs-backends", "xdg-utils"]


def say(text):
    line = time.strftime("%H:%M:%S ") + text
    print(line, flush=True)
    with open(LOG, "a") as log:
        log.write(line + "\n")


class ShowRedirects(urllib.request.HTTPRedirectHandler):
    def redirect_request(self, req, fp, code, msg, headers, newurl):
        say("%s -> %s" % (code, newurl))
        return super().redirect_request(req, fp, code, msg, headers, newurl)


def page_url(url):
    """The URL the page is requested at: "#?a=b" parameters join the query, any other fragment is dropped."""
    parts = urllib.parse.urlsplit(url)
    query = parts.query
    if parts.fragment.startswith("?"):
        query = "&".join(q for q in (query, parts.fragment[1:]) if q)
    return urllib.parse.urlunsplit((parts.scheme, parts.netloc, parts.path, query, ""))


def open_link(url):
    say("open " + url)
    opener = urllib.request.build_opener(urllib.request.ProxyHandler({}), ShowRedirects())
    try:
        with opener.open(page_url(url), timeout=30) as reply:
            body = reply.read(2000).decode("utf-8", "replace")
            say("%s %s: %s" % (reply.status, reply.url, " ".join(body.split())[:200]))
    except urllib.error.HTTPError as e:
        say("%s %s" % (e.code, e.url))
    except (urllib.error.URLError, OSError) as e:
        say("failed: %s" % e)
        return 1
    return 0


def install():
    missing = [p for p in PACKAGES if subprocess.run(["dpkg", "-s", p], capture_output=True).returncode != 0]
    if missing:
        subprocess.run(["apt-get", "update", "-qq"], check=True)
        subprocess.run(["apt-get", "install", "-y", "-qq", "--no-install-recommends"] + missing, check=True,
                       env=dict(os.environ, DEBIAN_FRONTEND="noninteractive"))
    apps = os.path.join(os.environ.get("XDG_DATA_HOME") or os.path.expanduser("~/.local/share"), "applications")
    os.makedirs(apps, exist_ok=True)
    with open(os.path.join(apps, DESKTOP_ID), "w") as f:
        f.write("[Desktop Entry]\nType=Application\nName=Stand-in browser\nNoDisplay=true\n"
                "Exec=%s %s %%u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n"
                % (sys.executable, os.path.abspath(__file__)))
    for scheme in ("http", "https"):
        subprocess.run(["gio", "mime", "x-scheme-handler/" + scheme, DESKTOP_ID], check=True)
    print("stand-in browser set up for http/https links; it logs to " + LOG)


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("url", nargs="?", help="the link to open")
    ap.add_argument("--install", action="store_true", help="set this script up as the http/https handler")
    args = ap.parse_args()
    if args.install:
        return install()
    if not args.url:
        ap.error("give a URL or --install")
    return open_link(args.url)


if __name__ == "__main__":
    sys.exit(main())
