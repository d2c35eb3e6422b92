"""Shared base of the HTTP stand-ins in stubs/: a threading HTTP(S) server on a loopback address
whose handler dispatches by method and path pattern to functions that compute each answer from the
request and the stand-in's in-memory state. Each stand-in file defines its routes and calls run().

usage of a stand-in: python3 stubs/NAME.py --host 127.0.0.1 --port 8443 [--tls DIR]
(--tls DIR: the directory made by stubs/tls.sh; without it the stand-in speaks plain HTTP)
"""
import argparse
import json
import re
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Request:
    def __init__(self, handler, match):
        self.handler = handler
        self.method = handler.command
        url = urlsplit(handler.path)
        self.path = url.path
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.params = match.groupdict()
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""

    def json(self):
        return json.loads(self.body or b"{}")

    def form(self):
        return {k: v[-1] for k, v in parse_qs(self.body.decode()).items()}

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth.split(" ", 1)[1] if " " in auth else None


class Response:
    def __init__(self, status=200, body=None, headers=None, content_type="application/json"):
        self.status = status
        self.body = body
        self.headers = headers or {}
        self.content_type = content_type


ROUTES = []
LOCK = threading.RLock()


def route(method, pattern):
    """Registers fn(request) for METHOD and a path regex with named groups."""
    def register(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn))
        return fn
    return register


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def dispatch(self):
        path = urlsplit(self.path).path
        for method, pattern, fn in ROUTES:
            match = pattern.match(path)
            if match and method == self.command:
                with LOCK:
                    result = fn(Request(self, match))
                break
        else:
            result = Response(404, {"message": "Not Found", "path": path})
        if not isinstance(result, Response):
            result = Response(200, result)
        body = result.body
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        elif body is None:
            body = b""
        self.send_response(result.status)
        self.send_header("Content-Type", result.content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in result.headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = dispatch


def run(description):
    parser = argparse.ArgumentParser(description=description)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--tls", help="directory made by stubs/tls.sh")
    args = parser.parse_args()
    if not args.host.startswith("127."):
        sys.exit("stand-ins listen on loopback only")
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    if args.tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.tls + "/server-chain.pem", args.tls + "/server.key")
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print("listening", flush=True)
    server.serve_forever()
