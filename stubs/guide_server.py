#!/usr/bin/env python3
"""Stand-in for the flower guide's content server, which can't be had here.

Serves the calls that FlowerBaodianRepository makes, from guide_data.json beside this file:
  GET /modules                                    the guide's modules, in their sort order
  GET /categories?module=M                        the categories of module M
  GET /articles?channel=C&categoryId=N&pageSize=K a page of article summaries, filtered
  GET /articles/ID                                one article, or 404 with a message
  GET /calendar?module=M&region=R[&month=N]       calendar rows of one module and region
  GET /images/NAME                                the placeholder images in images/
Paths under /images/ in the data are answered as absolute URLs on this server.
Usage: python3 stubs/guide_server.py [--port 8091]   (listens on 127.0.0.1 only)
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "guide_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
CALENDAR_FIELDS = ("month", "sowing", "planting", "cutting", "transplant", "harvest")


class BadRequest(Exception):
    pass


def category_module(category_id):
    return next((c["module"] for c in DATA["categories"] if c["id"] == category_id), None)


def summary(article):
    return {"id": article["id"], "title": article["title"], "coverUrl": article["coverUrl"]}


def int_param(query, name, default=None):
    raw = query.get(name, [None])[0]
    if raw is None:
        return default
    try:
        return int(raw)
    except ValueError:
        raise BadRequest(f"{name} must be a whole number")


def required(query, name):
    value = query.get(name, [None])[0]
    if not value:
        raise BadRequest(f"{name} is required")
    return value


def route(path, query):
    """Returns (status, body) for a GET; body is JSON-ready, or a str for an error message."""
    parts = [p for p in path.split("/") if p]
    if parts == ["modules"]:
        return 200, sorted(DATA["modules"], key=lambda m: m["sort"])
    if parts == ["categories"]:
        module = required(query, "module")
        return 200, [{k: v for k, v in c.items() if k != "module"}
                     for c in DATA["categories"] if c["module"] == module]
    if parts == ["articles"]:
        channel = query.get("channel", [None])[0]
        category_id = int_param(query, "categoryId")
        page_size = int_param(query, "pageSize", 20)
        if page_size < 1:
            raise BadRequest("pageSize must be at least 1")
        found = [a for a in DATA["articles"]
                 if (channel is None or category_module(a["categoryId"]) == channel)
                 and (category_id is None or a["categoryId"] == category_id)]
        return 200, {"items": [summary(a) for a in found[:page_size]], "total": len(found)}
    if len(parts) == 2 and parts[0] == "articles":
        article_id = int_param({"id": [parts[1]]}, "id")
        article = next((a for a in DATA["articles"] if a["id"] == article_id), None)
        if article is None:
            return 404, f"文章 {article_id} 不存在"
        return 200, {k: v for k, v in article.items() if k != "categoryId"}
    if parts == ["calendar"]:
        module = required(query, "module")
        region = required(query, "region")
        month = int_param(query, "month")
        rows = DATA["calendar"].get(module, {}).get(region, [])
        return 200, [dict(zip(CALENDAR_FIELDS, r)) for r in rows if month is None or r[0] == month]
    return 404, f"no such path: {path}"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/images/"):
            return self.send_image(os.path.basename(url.path))
        try:
            status, body = route(url.path, parse_qs(url.query))
        except BadRequest as e:
            status, body = 400, str(e)
        if isinstance(body, str):
            return self.send(status, body.encode("utf-8"), "text/plain; charset=utf-8")
        text = json.dumps(body, ensure_ascii=False)
        text = text.replace('"/images/', f'"http://{self.headers.get("Host")}/images/')
        self.send(status, text.encode("utf-8"), "application/json; charset=utf-8")

    def send_image(self, name):
        path = os.path.join(HERE, "images", name)
        if not os.path.isfile(path):
            return self.send(404, b"no such image", "text/plain")
        with open(path, "rb") as f:
            self.send(200, f.read(), "image/png")

    def send(self, status, payload, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="guide server stand-in")
    parser.add_argument("--port", type=int, default=8091)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"guide stub listening on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()
