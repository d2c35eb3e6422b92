"""Stand-in for VM Project Hub, the WordPress REST plugin at <hubBaseUrl>/wp-json/xcodes/v1.

It keeps one workspace in memory (projects, tasks, the credentials bundle, chats, a shared Drive
folder tree and a server file tree) and computes every answer from the request and that state:
project progress is counted from the tasks, a task status change is kept, chats are stored as
uploaded and listed, read and deleted from that store, a Google code is exchanged once for a
session token that works as a hub key until it is logged out, the GitHub OAuth client's config is
given out, and listings are paged or filtered from the trees. The VPS in the credentials is on
loopback: host 127.0.0.1, port HUB_VPS_PORT (default 22), user vmtest, password vmtest-pass
(stubs/sshd.sh's throwaway user).

usage: python3 stubs/hub.py --host 127.0.0.1 --port 8443 --tls DIR  (hub key: "hub-test-key", or
HUB_KEY in the environment); point the app's hubBaseUrl at https://127.0.0.1:8443
"""
import os
import re
import secrets
import time

from standin import Response, route, run

API = "/wp-json/xcodes/v1"
KEY = os.environ.get("HUB_KEY", "hub-test-key")
USER = {"id": 7, "email": "dev@example.com", "name": "Dev Example", "avatar_url": None, "workspace_id": 3}
STATUSES = {"todo", "in_progress", "blocked", "review", "done", "completed", "cancelled"}
PROJECTS = [
    {"id": "11", "name": "Storefront", "slug": "storefront", "stack": "kotlin", "status": "in_progress",
     "priority": "high", "server_path": "/home/vmtest/storefront", "live_url": "https://shop.example"},
    {"id": "12", "name": "Docs site", "slug": "docs-site", "stack": "", "status": "in_progress",
     "priority": "medium", "app_path": "/var/www/docs"},
    {"id": "13", "name": "Data pipeline", "slug": "data-pipeline", "stack": "python", "status": "planned",
     "priority": "low", "next_milestone": "First import"},
]
TASKS = [
    {"id": "101", "project_id": "11", "title": "Checkout page", "detail": "Card and wallet", "status": "in_progress",
     "priority": "high", "due_date": "2026-01-10"},
    {"id": "102", "project_id": "11", "title": "Product search", "detail": "", "status": "done", "priority": "medium"},
    {"id": "103", "project_id": "12", "title": "API reference", "detail": "From the OpenAPI file", "status": "todo",
     "priority": "medium", "due_date": "2026-02-01"},
    {"id": "104", "project_id": "", "title": "Renew certificates", "detail": "", "status": "todo", "priority": "high"},
]
CREDENTIALS = {
    "github_token": "ghp_standin0000000000000000000000000000",
    "omniroute_key": "sk-standin-omniroute",
    "omniroute_url": "https://127.0.0.1/v1",
    "default_model": "auto/best-coding",
    "vps_host": "127.0.0.1",
    "vps_port": int(os.environ.get("HUB_VPS_PORT", "22")),
    "vps_user": "vmtest",
    "vps_auth_method": "password",
    "vps_password": "vmtest-pass",
    "vps_name": "Stand-in VPS",
    "evolution_api_base_url": "https://wa.hub.example",
    "evolution_api_key": "evo-standin-key",
    "evolution_api_instance": "standin",
    "evolution_recipient": "15550100",
    "google_drive_token": "ya29.standin-drive",
    "google_drive_email": USER["email"],
}
FOLDER = "application/vnd.google-apps.folder"
DRIVE = {
    "root": [("fld-designs", "Designs", FOLDER), ("fld-contracts", "Contracts", FOLDER),
             ("doc-roadmap", "Roadmap.pdf", "application/pdf"), ("doc-budget", "Budget.xlsx", "application/vnd.ms-excel"),
             ("doc-notes", "Notes.txt", "text/plain")],
    "fld-designs": [("img-logo", "logo.svg", "image/svg+xml"), ("img-mockup", "mockup.png", "image/png")],
    "fld-contracts": [],
}
PAGE_SIZE = 3
FILES = {"/home": ["vmtest/", "dev/", "readme.txt"], "/home/vmtest": ["storefront/", "notes.md"],
         "/home/dev": [], "/home/vmtest/storefront": ["src/", "build.gradle"], "/var/www": ["docs/"]}
STATE = {"sessions": set(), "codes": set(), "chats": {}}


def authorized(req):
    key = req.headers.get("X-VMPJ-Key") or req.bearer()
    return key == KEY or key in STATE["sessions"]


def forbidden():
    return Response(401, {"code": "rest_forbidden", "message": "Invalid hub key.", "data": {"status": 401}})


def error(status, code, message):
    return Response(status, {"code": code, "message": message, "data": {"status": status}})


def project_json(project):
    tasks = [t for t in TASKS if t["project_id"] == project["id"]]
    done = sum(1 for t in tasks if t["status"] in ("done", "completed"))
    fields = ("repo_url", "app_urls", "server_path", "app_path", "live_url", "next_milestone")
    return dict(project, **{f: project.get(f) for f in fields},
                progress_percent=round(100 * done / len(tasks)) if tasks else 0,
                task_progress={"done": done, "total": len(tasks)})


@route("POST", API + r"/auth/google")
def google(req):
    body = req.json()
    code, verifier = body.get("code") or "", body.get("code_verifier") or ""
    if not re.fullmatch(r"[A-Za-z0-9._~-]{43,128}", verifier):
        return error(400, "invalid_request", "code_verifier must be 43 to 128 unreserved characters.")
    if not code.strip() or code in STATE["codes"]:
        return error(400, "invalid_grant", "The authorization code is missing or was already used.")
    STATE["codes"].add(code)
    token = "hubu_" + secrets.token_hex(16)
    STATE["sessions"].add(token)
    expires = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() + 30 * 86400))
    return {"ok": True, "access_token": token, "expires_at": expires, "user": USER}


@route("GET", API + r"/auth/github/config")
def github_config(req):
    return {"client_id": "Iv1.standinhub", "redirect_uri": "https://hub.example/auth/github/callback/"}


@route("POST", API + r"/auth/logout")
def logout(req):
    if not authorized(req):
        return forbidden()
    key = req.headers.get("X-VMPJ-Key") or req.bearer()
    STATE["sessions"].discard(key)
    return {"ok": True, "revoked": key != KEY}


@route("GET", API + r"/projects")
def projects(req):
    if not authorized(req):
        return forbidden()
    return {"projects": [project_json(p) for p in PROJECTS]}


@route("GET", API + r"/tasks")
def tasks(req):
    if not authorized(req):
        return forbidden()
    return {"tasks": [dict(t, due_date=t.get("due_date")) for t in TASKS]}


@route("POST", API + r"/tasks/(?P<id>[^/]+)")
def task_status(req):
    if not authorized(req):
        return forbidden()
    task = next((t for t in TASKS if t["id"] == req.params["id"]), None)
    if task is None:
        return error(404, "task_not_found", "No task has the id %s." % req.params["id"])
    status = str(req.json().get("status", "")).strip().lower()
    if status not in STATUSES:
        return error(400, "invalid_status", "Status must be one of: " + ", ".join(sorted(STATUSES)))
    task["status"] = status
    return {"ok": True, "task": task}


@route("GET", API + r"/credentials")
def credentials(req):
    if not authorized(req):
        return forbidden()
    return dict(CREDENTIALS, ok=True)


@route("GET", API + r"/chats")
def chats(req):
    if not authorized(req):
        return forbidden()
    rows = sorted(STATE["chats"].values(), key=lambda c: -c["conversation"].get("updatedAtMillis", 0))
    return [{"id": c["conversation"]["id"], "title": c["conversation"].get("title"),
             "updatedAtMillis": c["conversation"].get("updatedAtMillis", 0), "messageCount": len(c["messages"])}
            for c in rows]


@route("GET", API + r"/chats/(?P<id>[^/]+)")
def chat(req):
    if not authorized(req):
        return forbidden()
    stored = STATE["chats"].get(req.params["id"])
    return stored if stored else error(404, "chat_not_found", "No chat has the id %s." % req.params["id"])


@route("POST", API + r"/chats/sync")
def chat_sync(req):
    if not authorized(req):
        return forbidden()
    body = req.json()
    conversation, messages = body.get("conversation") or {}, body.get("messages") or []
    if not conversation.get("id"):
        return error(400, "invalid_chat", "The conversation needs an id.")
    if any(m.get("conversationId") != conversation["id"] for m in messages):
        return error(400, "invalid_chat", "Every message must belong to the conversation.")
    messages = sorted(messages, key=lambda m: (m.get("createdAtMillis", 0), m.get("sequence", 0)))
    STATE["chats"][conversation["id"]] = {"conversation": conversation, "messages": messages}
    return {"ok": True, "id": conversation["id"], "messages": len(messages)}


@route("DELETE", API + r"/chats/(?P<id>[^/]+)")
def chat_delete(req):
    if not authorized(req):
        return forbidden()
    if STATE["chats"].pop(req.params["id"], None) is None:
        return error(404, "chat_not_found", "No chat has the id %s." % req.params["id"])
    return {"ok": True, "deleted": req.params["id"]}


@route("GET", API + r"/drive/files")
def drive_files(req):
    if not authorized(req):
        return forbidden()
    folder = req.query.get("folderId", "root")
    if folder not in DRIVE:
        return error(404, "folder_not_found", "No Drive folder has the id %s." % folder)
    start = int(req.query.get("pageToken") or 0)
    page = DRIVE[folder][start:start + PAGE_SIZE]
    following = start + PAGE_SIZE
    return {"files": [{"id": i, "name": n, "mimeType": m} for i, n, m in page],
            "nextPageToken": str(following) if following < len(DRIVE[folder]) else None}


@route("GET", API + r"/fs/list")
def fs_list(req):
    if not authorized(req):
        return forbidden()
    path = "/" + req.query.get("path", "/home").strip("/")
    if path not in FILES:
        return error(404, "path_not_found", "%s is not a directory." % path)
    return {"path": path, "directories": [{"name": e.rstrip("/"), "is_dir": e.endswith("/")} for e in FILES[path]]}


if __name__ == "__main__":
    run("VM Project Hub stand-in")
