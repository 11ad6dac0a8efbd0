#!/usr/bin/env python3
"""Stand-in for Google Fonts (fonts.googleapis.com/css2 and the font files it links), Python 3 standard library only.

GET /css2?family=NAME answers the @font-face CSS that Google gives an old browser (a TrueType url(...));
that url serves a font file made from a TrueType font this machine has (--font, default DejaVu Serif,
else the first .ttf under /usr/share/fonts), the same file for every family.

Start:  python3 stubs/fonts_server.py [--port 8408] [--font FILE.ttf]
Then start the app with -Dlibrarian.googleFontsBaseUrl=http://127.0.0.1:8408
"""
import argparse
import os
import urllib.parse

from common import Reply, Router, serve, slug

app = Router("google-fonts")
S = {"font": b""}


def machine_font():
    preferred = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf"
    if os.path.isfile(preferred):
        return preferred
    for root, _dirs, files in sorted(os.walk("/usr/share/fonts")):
        for name in sorted(files):
            if name.lower().endswith(".ttf"):
                return os.path.join(root, name)
    raise SystemExit("No .ttf font on this machine; pass --font FILE.ttf")


@app.route("GET", "/css2")
def css2(req):
    family = (req.q("family") or "").split(":")[0].strip()
    if not family:
        raise Reply(400, "Missing font family", "text/plain")
    name = urllib.parse.quote(slug(family))
    url = "http://%s/s/%s/v1/%s.ttf" % (req.headers.get("Host", "127.0.0.1"), name, name)
    return Reply(200, "@font-face {\n  font-family: '%s';\n  font-style: normal;\n  font-weight: 400;\n  font-display: %s;\n"
                      "  src: url(%s) format('truetype');\n}\n" % (family, req.q("display", "auto"), url), "text/css; charset=utf-8")


@app.route("GET", r"/s/([^/]+)/v1/([^/]+)\.ttf")
def font_file(req):
    return Reply(200, S["font"], "font/ttf")


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8408)
    p.add_argument("--font", help="TrueType file served for every family (default: a font this machine has)")
    args = p.parse_args()
    with open(args.font or machine_font(), "rb") as f:
        S["font"] = f.read()
    serve(app, args.port)


if __name__ == "__main__":
    main()
