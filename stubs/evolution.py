"""Evolution API stand-in (WhatsApp gateway) at the app's Evolution base URL setting.

It keeps its instances and every message it is sent in memory. Each call needs the global API key
in the apikey header. The instance "standin" is linked to a phone (state "open"); one made with
POST /instance/create stays "close" (no phone here scans its QR code), and sending through it fails
as on a closed connection. sendText and sendMedia record the message for the number (base64 media,
with or without a data: prefix, is decoded and its size and SHA-256 kept); findMessages lists what
was recorded, newest first, optionally for one remoteJid.

usage: python3 stubs/evolution.py --host 127.0.0.1 --port 8443 --tls DIR  (API key:
"evo-standin-key", or EVOLUTION_KEY in the environment); set the WhatsApp connector's base URL to
https://127.0.0.1:8443, instance "standin"
"""
import base64
import binascii
import hashlib
import os
import secrets
import time
from urllib.parse import unquote

from standin import Response, route, run

KEY = os.environ.get("EVOLUTION_KEY", "evo-standin-key")
INSTANCES = {"standin": {"state": "open", "owner": "15550100@s.whatsapp.net"}}
MESSAGES = {}  # instance -> recorded messages


def problem(status, error, message):
    return Response(status, {"status": status, "error": error, "response": {"message": message}})


def instance_of(req):
    if req.headers.get("apikey") != KEY:
        return None, problem(401, "Unauthorized", "Unauthorized")
    name = unquote(req.params["instance"])
    if name not in INSTANCES:
        return None, problem(404, "Not Found", ['The "%s" instance does not exist' % name])
    return name, None


@route("POST", r"/instance/create")
def create(req):
    if req.headers.get("apikey") != KEY:
        return problem(401, "Unauthorized", "Unauthorized")
    name = str(req.json().get("instanceName", "")).strip()
    if not name or name in INSTANCES:
        return problem(403, "Forbidden", ['This name "%s" is already in use.' % name] if name else ["instanceName is required"])
    INSTANCES[name] = {"state": "close", "owner": None}
    return Response(201, {"instance": {"instanceName": name, "status": "created"}, "hash": secrets.token_hex(16)})


@route("GET", r"/instance/connectionState/(?P<instance>[^/]+)")
def connection_state(req):
    name, denied = instance_of(req)
    if denied:
        return denied
    return {"instance": {"instanceName": name, "state": INSTANCES[name]["state"]}}


def record(req, content):
    """Keeps a message built by content(body) (a Response when the body is refused) for the number."""
    name, denied = instance_of(req)
    if denied:
        return denied
    body = req.json()
    number = "".join(c for c in str(body.get("number", "")) if c.isdigit())
    if not number:
        return problem(400, "Bad Request", ["number is required"])
    if INSTANCES[name]["state"] != "open":
        return problem(400, "Bad Request", ["Connection Closed"])
    content = content(body)
    if isinstance(content, Response):
        return content
    message = {"key": {"remoteJid": number + "@s.whatsapp.net", "fromMe": True, "id": secrets.token_hex(10).upper()},
               "message": content, "messageTimestamp": int(time.time()), "status": "PENDING"}
    MESSAGES.setdefault(name, []).append(message)
    return Response(201, message)


@route("POST", r"/message/sendText/(?P<instance>[^/]+)")
def send_text(req):
    def content(body):
        text = body.get("text")
        if not isinstance(text, str) or not text:
            return problem(400, "Bad Request", ["text is required"])
        return {"conversation": text}
    return record(req, content)


@route("POST", r"/message/sendMedia/(?P<instance>[^/]+)")
def send_media(req):
    def content(body):
        media = str(body.get("media", ""))
        data = None
        if not media.startswith(("http://", "https://")):
            try:
                data = base64.b64decode(media.split("base64,", 1)[-1], validate=True)
            except (binascii.Error, ValueError):
                return problem(400, "Bad Request", ["media must be a URL or base64"])
        return {body.get("mediatype", "document") + "Message": {
            "mimetype": body.get("mimetype"), "fileName": body.get("fileName"), "caption": body.get("caption"),
            "url": media if data is None else None, "fileLength": None if data is None else len(data),
            "fileSha256": None if data is None else base64.b64encode(hashlib.sha256(data).digest()).decode()}}
    return record(req, content)


@route("POST", r"/chat/findMessages/(?P<instance>[^/]+)")
def find_messages(req):
    name, denied = instance_of(req)
    if denied:
        return denied
    jid = ((req.json().get("where") or {}).get("key") or {}).get("remoteJid")
    found = [m for m in reversed(MESSAGES.get(name, [])) if jid in (None, m["key"]["remoteJid"])]
    return {"messages": {"total": len(found), "pages": 1, "currentPage": 1, "records": found}}


if __name__ == "__main__":
    run(__doc__.splitlines()[0])
