"""GitHub stand-in: the REST API of api.github.com and the parts of github.com the app calls, on one
https port (stubs/hosts sends both names to 127.0.0.2; routes check the Host header).

api.github.com: /user, /user/repos (list, create), contents read, write and delete, git refs,
commits, blobs and trees, zipball, Actions (workflows read from .github/workflows/*.yml of the
default branch, dispatch, runs, jobs, job logs, rerun, cancel, artifacts and their zips), releases
(create, list, upload an asset; the real upload host is uploads.github.com).
github.com: the device flow (/login/device/code, /login/oauth/access_token, and the /login/device
page where the user enters the code and approves as a login of their choosing, which makes the
account), the public archive /{o}/{r}/archive/refs/heads/{branch}.zip and release downloads
/{o}/{r}/releases/download/{tag}/{name}.

State lives in memory: accounts, tokens, device codes, repositories as content-addressed blobs,
flat trees and commits, workflow runs and releases. A dispatched run is queued for 0.3 s, runs
for RUN_SECONDS and then succeeds; its jobs, steps, log lines and artifacts come from the
workflow file (jobs, step names, run/uses lines, upload-artifact name and path).

usage: python3 stubs/github.py --host 127.0.0.2 --port 443 --tls DIR
"""
import base64
import fnmatch
import hashlib
import io
import itertools
import json
import secrets
import string
import time
import zipfile
from urllib.parse import unquote

from standin import Response, route, run

RUN_SECONDS = 2.0
API, WEB = "api.github.com", "github.com"

USERS = {}         # login -> user
TOKENS = {}        # access token -> login
DEVICE_CODES = {}  # device code -> pending authorization
REPOS = {}         # "owner/name" -> repository
OBJECTS = {}       # sha -> ("blob", bytes) | ("tree", {path: (mode, sha)}) | ("commit", dict)
RUNS = {}          # run id -> workflow run
ARTIFACTS = {}     # artifact id -> artifact
IDS = itertools.count(1001)


def on(host, method, pattern):
    """A route served for one host name only; the other host gets GitHub's 404."""
    def register(fn):
        def handler(req):
            if req.headers.get("Host", "").split(":")[0] != host:
                return Response(404, {"message": "Not Found"})
            return fn(req)
        return route(method, pattern)(handler)
    return register


def stamp(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def error(status, message):
    return Response(status, {"message": message, "documentation_url": "https://docs.github.com/rest"})


# ---- objects -------------------------------------------------------------------------------------

def put_object(kind, value):
    data = value if kind == "blob" else json.dumps(value, sort_keys=True).encode()
    sha = hashlib.sha1(b"%s %d\0" % (kind.encode(), len(data)) + data).hexdigest()
    OBJECTS[sha] = (kind, value)
    return sha


def get_object(sha, kind):
    obj = OBJECTS.get(sha)
    return obj[1] if obj and obj[0] == kind else None


def commit_files(repo, branch, files, message, login):
    head = repo["branches"].get(branch)
    commit = {"tree": put_object("tree", files), "parents": [head] if head else [], "message": message,
              "author": login, "date": stamp(time.time())}
    sha = put_object("commit", commit)
    repo["branches"][branch] = sha
    repo["updated"] = time.time()
    return sha


def resolve(repo, ref):
    """(commit sha or None, {path: (mode, blob sha)}) for a branch, HEAD, a commit or a tree."""
    ref = ref or repo["default_branch"]
    if ref == "HEAD":
        ref = repo["default_branch"]
    sha = repo["branches"].get(ref.removeprefix("refs/heads/"), ref)
    commit = get_object(sha, "commit")
    if commit:
        return sha, get_object(commit["tree"], "tree")
    tree = get_object(sha, "tree")
    return (None, tree) if tree is not None else (None, None)


def is_ancestor(old, new):
    todo = [new]
    while todo:
        sha = todo.pop()
        if sha == old:
            return True
        todo += (get_object(sha, "commit") or {}).get("parents", [])
    return False


# ---- accounts and repositories -------------------------------------------------------------------

def user_of(req):
    auth = req.headers.get("Authorization", "")
    token = auth.split(" ", 1)[1].strip() if " " in auth else None
    return USERS.get(TOKENS.get(token)) if token else None


def signed_in(fn):
    def handler(req):
        if not req.headers.get("Authorization"):
            return error(401, "Requires authentication")
        user = user_of(req)
        return fn(req, user) if user else error(401, "Bad credentials")
    handler.__name__ = fn.__name__
    return handler


def repo_of(req, write=False):
    """The repository of the path, or None when the caller may not see it (or not change it)."""
    repo = REPOS.get("%s/%s" % (req.params["owner"], req.params["repo"]))
    user = user_of(req)
    if repo is None:
        return None
    mine = user is not None and user["login"] == repo["owner"]
    return repo if mine or (not write and not repo["private"]) else None


def repo_json(repo):
    full = "%s/%s" % (repo["owner"], repo["name"])
    return {"id": repo["id"], "name": repo["name"], "full_name": full, "private": repo["private"],
            "owner": {"login": repo["owner"], "id": USERS[repo["owner"]]["id"]},
            "description": repo["description"], "default_branch": repo["default_branch"],
            "html_url": "https://github.com/" + full, "clone_url": "https://github.com/%s.git" % full,
            "updated_at": stamp(repo["updated"]), "pushed_at": stamp(repo["updated"])}


@on(API, "GET", r"/user")
@signed_in
def get_user(req, user):
    return user


@on(API, "GET", r"/user/repos")
@signed_in
def list_repos(req, user):
    mine = sorted((r for r in REPOS.values() if r["owner"] == user["login"]), key=lambda r: -r["updated"])
    per_page = min(int(req.query.get("per_page", 30)), 100)
    page = max(int(req.query.get("page", 1)), 1)
    return [repo_json(r) for r in mine[(page - 1) * per_page:page * per_page]]


@on(API, "POST", r"/user/repos")
@signed_in
def create_repo(req, user):
    body = req.json()
    name = body.get("name", "")
    if not name or "/" in name:
        return error(422, "Repository creation failed: name is invalid")
    full = "%s/%s" % (user["login"], name)
    if full in REPOS:
        return error(422, "Repository creation failed: name already exists on this account")
    repo = REPOS[full] = {"id": next(IDS), "owner": user["login"], "name": name, "private": bool(body.get("private")),
                          "description": body.get("description"), "default_branch": "main", "branches": {},
                          "workflow_ids": {}, "releases": [], "updated": time.time()}
    if body.get("auto_init"):
        readme = put_object("blob", ("# %s\n" % name).encode())
        commit_files(repo, "main", {"README.md": ("100644", readme)}, "Initial commit", user["login"])
    return Response(201, repo_json(repo))


# ---- contents ------------------------------------------------------------------------------------

def entry_json(path, mode, sha):
    return {"name": path.rsplit("/", 1)[-1], "path": path, "sha": sha, "size": len(get_object(sha, "blob")),
            "type": "file", "mode": mode}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/contents(/(?P<path>.*))?")
def get_contents(req):
    repo = repo_of(req)
    if repo is None:
        return error(404, "Not Found")
    path = unquote(req.params["path"] or "").strip("/")
    _, files = resolve(repo, req.query.get("ref"))
    if files is None:
        return error(404, "No commit found for the ref %s" % req.query.get("ref", repo["default_branch"]))
    if path in files:
        mode, sha = files[path]
        data = get_object(sha, "blob")
        if "raw" in req.headers.get("Accept", ""):
            return Response(200, data, content_type="application/vnd.github.raw")
        return dict(entry_json(path, mode, sha), content=base64.encodebytes(data).decode(), encoding="base64")
    prefix = path + "/" if path else ""
    below = sorted({p[len(prefix):].split("/")[0] for p in files if p.startswith(prefix)})
    if not below:
        return error(404, "Not Found")
    return [entry_json(prefix + n, *files[prefix + n]) if prefix + n in files
            else {"name": n, "path": prefix + n, "type": "dir", "sha": None, "size": 0} for n in below]


@on(API, "PUT", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/contents/(?P<path>.+)")
@signed_in
def put_contents(req, user):
    repo = repo_of(req, write=True)
    if repo is None:
        return error(404, "Not Found")
    path, body = unquote(req.params["path"]).strip("/"), req.json()
    if not body.get("message") or "content" not in body:
        return error(422, "Invalid request: message and content are required")
    branch = body.get("branch") or repo["default_branch"]
    if repo["branches"] and branch not in repo["branches"]:
        return error(404, "Branch %s not found" % branch)
    _, files = resolve(repo, branch) if branch in repo["branches"] else (None, {})
    files = dict(files)
    if any(p.startswith(path + "/") for p in files):
        return error(422, "Invalid request: %s is a directory" % path)
    old = files.get(path)
    if old and body.get("sha") != old[1]:
        return error(409 if body.get("sha") else 422,
                     "%s does not match %s" % (path, body["sha"]) if body.get("sha") else "Invalid request: \"sha\" wasn't supplied.")
    sha = put_object("blob", base64.b64decode(body["content"]))
    files[path] = (old[0] if old else "100644", sha)
    commit = commit_files(repo, branch, files, body["message"], user["login"])
    return Response(200 if old else 201, {"content": entry_json(path, files[path][0], sha),
                                          "commit": {"sha": commit, "message": body["message"]}})


@on(API, "DELETE", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/contents/(?P<path>.+)")
@signed_in
def delete_contents(req, user):
    repo = repo_of(req, write=True)
    if repo is None:
        return error(404, "Not Found")
    path, body = unquote(req.params["path"]).strip("/"), req.json()
    branch = body.get("branch") or repo["default_branch"]
    _, files = resolve(repo, branch) if branch in repo["branches"] else (None, None)
    if files is None or path not in files:
        return error(404, "Not Found")
    if not body.get("message") or body.get("sha") != files[path][1]:
        return error(409 if body.get("sha") else 422, "Invalid request: message and the file's sha are required")
    files = {p: entry for p, entry in files.items() if p != path}
    commit = commit_files(repo, branch, files, body["message"], user["login"])
    return {"content": None, "commit": {"sha": commit, "message": body["message"]}}


# ---- git data ------------------------------------------------------------------------------------

def ref_json(repo, branch):
    return {"ref": "refs/heads/" + branch, "object": {"sha": repo["branches"][branch], "type": "commit"}}


def commit_json(sha, commit):
    return {"sha": sha, "message": commit["message"], "tree": {"sha": commit["tree"]},
            "parents": [{"sha": p} for p in commit["parents"]],
            "author": {"name": commit["author"], "date": commit["date"]}}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/ref/heads/(?P<branch>.+)")
def get_ref(req):
    repo = repo_of(req)
    branch = unquote(req.params["branch"])
    if repo is None or branch not in repo["branches"]:
        return error(404, "Not Found")
    return ref_json(repo, branch)


@on(API, "PATCH", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/refs/heads/(?P<branch>.+)")
@signed_in
def update_ref(req, user):
    repo = repo_of(req, write=True)
    branch, body = unquote(req.params["branch"]), req.json()
    if repo is None or branch not in repo["branches"]:
        return error(404, "Not Found")
    if get_object(body.get("sha"), "commit") is None:
        return error(422, "Object does not exist")
    if not body.get("force") and not is_ancestor(repo["branches"][branch], body["sha"]):
        return error(422, "Update is not a fast forward")
    repo["branches"][branch] = body["sha"]
    repo["updated"] = time.time()
    return ref_json(repo, branch)


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/commits/(?P<sha>[0-9a-f]+)")
def get_commit(req):
    repo, commit = repo_of(req), get_object(req.params["sha"], "commit")
    return commit_json(req.params["sha"], commit) if repo and commit else error(404, "Not Found")


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/blobs")
@signed_in
def create_blob(req, user):
    if repo_of(req, write=True) is None:
        return error(404, "Not Found")
    body = req.json()
    data = base64.b64decode(body["content"]) if body.get("encoding") == "base64" else body.get("content", "").encode()
    return Response(201, {"sha": put_object("blob", data), "size": len(data)})


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/trees")
@signed_in
def create_tree(req, user):
    if repo_of(req, write=True) is None:
        return error(404, "Not Found")
    body = req.json()
    files = dict(get_object(body.get("base_tree"), "tree") or {}) if body.get("base_tree") else {}
    if body.get("base_tree") and get_object(body["base_tree"], "tree") is None:
        return error(422, "Invalid tree info: base_tree does not exist")
    for item in body.get("tree", []):
        if item.get("sha") is None and "content" not in item:
            files.pop(item["path"], None)
        else:
            sha = item["sha"] if "content" not in item else put_object("blob", item["content"].encode())
            if get_object(sha, "blob") is None:
                return error(422, "Invalid tree info: %s is not a blob" % sha)
            files[item["path"]] = (item.get("mode", "100644"), sha)
    sha = put_object("tree", files)
    return Response(201, tree_json(sha, files, recursive=True))


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/commits")
@signed_in
def create_commit(req, user):
    if repo_of(req, write=True) is None:
        return error(404, "Not Found")
    body = req.json()
    if get_object(body.get("tree"), "tree") is None or any(get_object(p, "commit") is None for p in body.get("parents", [])):
        return error(422, "Invalid request: tree or parent does not exist")
    commit = {"tree": body["tree"], "parents": body.get("parents", []), "message": body.get("message", ""),
              "author": user["login"], "date": stamp(time.time())}
    sha = put_object("commit", commit)
    return Response(201, commit_json(sha, commit))


def tree_json(sha, files, recursive):
    entries, dirs = [], set()
    for path in sorted(files):
        parts = path.split("/")
        for i in range(1, len(parts)):
            dirs.add("/".join(parts[:i]))
        if recursive or len(parts) == 1:
            mode, blob = files[path]
            entries.append({"path": path, "mode": mode, "type": "blob", "sha": blob, "size": len(get_object(blob, "blob"))})
    for d in sorted(dirs):
        if recursive or "/" not in d:
            under = {p: v for p, v in files.items() if p.startswith(d + "/")}
            entries.append({"path": d, "mode": "040000", "type": "tree",
                            "sha": hashlib.sha1(json.dumps(under, sort_keys=True).encode()).hexdigest()})
    return {"sha": sha, "tree": sorted(entries, key=lambda e: e["path"]), "truncated": False}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/git/trees/(?P<ref>.+)")
def get_tree(req):
    repo = repo_of(req)
    if repo is None:
        return error(404, "Not Found")
    if not repo["branches"]:
        return error(409, "Git Repository is empty.")
    commit, files = resolve(repo, unquote(req.params["ref"]))
    if files is None:
        return error(404, "Not Found")
    sha = get_object(commit, "commit")["tree"] if commit else unquote(req.params["ref"])
    return tree_json(sha, files, recursive=req.query.get("recursive") not in (None, "", "0", "false"))


# ---- archives ------------------------------------------------------------------------------------

def zip_of(files, top):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as archive:
        if top:
            archive.writestr(top, b"")
        for path, (mode, sha) in sorted(files.items()):
            info = zipfile.ZipInfo(top + path)
            info.external_attr = (0o100755 if mode == "100755" else 0o100644) << 16
            archive.writestr(info, get_object(sha, "blob"))
    return out.getvalue()


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/zipball(/(?P<ref>.+))?")
def zipball(req):
    repo = repo_of(req)
    commit, files = resolve(repo, unquote(req.params["ref"] or "")) if repo else (None, None)
    if commit is None:
        return error(404, "Not Found")
    top = "%s-%s-%s/" % (repo["owner"], repo["name"], commit[:7])
    return Response(200, zip_of(files, top), content_type="application/zip")


@on(WEB, "GET", r"/(?P<owner>[^/]+)/(?P<repo>[^/]+)/archive/refs/heads/(?P<branch>.+)\.zip")
def archive(req):
    repo = REPOS.get("%s/%s" % (req.params["owner"], req.params["repo"]))
    branch = unquote(req.params["branch"])
    if repo is None or repo["private"] or branch not in repo["branches"]:
        return Response(404, "Not Found", content_type="text/plain")
    _, files = resolve(repo, branch)
    return Response(200, zip_of(files, "%s-%s/" % (repo["name"], branch.replace("/", "-"))), content_type="application/zip")


# ---- Actions -------------------------------------------------------------------------------------

def parse_yaml(text):
    """The block mappings, sequences and scalars of a workflow file (no anchors or flow maps)."""
    lines = []
    for raw in text.splitlines():
        if raw.strip() and not raw.lstrip().startswith("#"):
            lines.append([len(raw) - len(raw.lstrip()), raw.strip()])
    pos = 0

    def scalar(value):
        value = value.strip()
        if value.startswith("[") and value.endswith("]"):
            return [scalar(v) for v in value[1:-1].split(",") if v.strip()]
        return value[1:-1] if len(value) > 1 and value[0] == value[-1] and value[0] in "'\"" else value

    def block(indent):
        nonlocal pos
        if lines[pos][1].startswith("- "):
            items = []
            while pos < len(lines) and lines[pos][0] == indent and lines[pos][1].startswith("- "):
                rest = lines[pos][1][2:].strip()
                if ":" in rest and rest[0] not in "'\"":
                    # A mapping item: its first key sits on the dash line, the others below it.
                    lines[pos] = [indent + 2, rest]
                    items.append(block(indent + 2))
                else:
                    pos += 1
                    items.append(scalar(rest))
            return items
        mapping = {}
        while pos < len(lines) and lines[pos][0] == indent and not lines[pos][1].startswith("- "):
            key, _, value = lines[pos][1].partition(":")
            pos += 1
            value = value.strip()
            if value in ("|", ">", "|-", ">-"):
                text_lines = []
                while pos < len(lines) and lines[pos][0] > indent:
                    text_lines.append(lines[pos][1])
                    pos += 1
                mapping[key.strip()] = "\n".join(text_lines)
            elif value:
                mapping[key.strip()] = scalar(value)
            elif pos < len(lines) and (lines[pos][0] > indent or lines[pos][1].startswith("- ") and lines[pos][0] == indent):
                mapping[key.strip()] = block(lines[pos][0])
            else:
                mapping[key.strip()] = None
        return mapping

    return block(lines[0][0]) if lines else {}


def workflows_of(repo):
    """{path: (id, parsed workflow)} for the workflow files on the default branch."""
    _, files = resolve(repo, None) if repo["branches"] else (None, {})
    found = {}
    for path, (_, sha) in sorted(files.items()):
        if path.startswith(".github/workflows/") and path.endswith((".yml", ".yaml")) and path.count("/") == 2:
            wid = repo["workflow_ids"].setdefault(path, next(IDS))
            try:
                parsed = parse_yaml(get_object(sha, "blob").decode())
            except (ValueError, IndexError, UnicodeDecodeError):
                parsed = {}
            found[path] = (wid, parsed if isinstance(parsed, dict) else {})
    return found


def workflow_json(repo, path, wid, parsed):
    full = "%s/%s" % (repo["owner"], repo["name"])
    return {"id": wid, "name": parsed.get("name") or path, "path": path, "state": "active",
            "html_url": "https://github.com/%s/blob/%s/%s" % (full, repo["default_branch"], path),
            "badge_url": "https://github.com/%s/workflows/%s/badge.svg" % (full, path.rsplit("/", 1)[-1])}


def find_workflow(repo, key):
    for path, (wid, parsed) in workflows_of(repo).items():
        if key in (str(wid), path.rsplit("/", 1)[-1]):
            return path, wid, parsed
    return None


def run_view(run):
    """Status and conclusion of a run and of each of its steps, from the time it was started."""
    elapsed = time.time() - run["started"]
    steps = [s for job in run["jobs"] for s in job["steps"]]
    if run.get("cancelled") is not None:
        elapsed = min(elapsed, run["cancelled"] - run["started"])
    running = max(elapsed - 0.3, 0)
    done = len(steps) if running >= RUN_SECONDS else int(running / RUN_SECONDS * len(steps))
    if run.get("cancelled") is not None:
        status, conclusion = "completed", "cancelled"
    elif elapsed < 0.3:
        status, conclusion = "queued", None
    elif running < RUN_SECONDS:
        status, conclusion = "in_progress", None
    else:
        status, conclusion = "completed", "success"
    states = {}
    for i, step in enumerate(steps):
        if i < done:
            states[id(step)] = ("completed", "success")
        elif status == "completed":
            states[id(step)] = ("completed", "skipped" if conclusion == "cancelled" else "success")
        else:
            states[id(step)] = ("in_progress" if i == done and status == "in_progress" else "queued", None)
    return status, conclusion, states


def run_json(repo, run):
    status, conclusion, _ = run_view(run)
    full = "%s/%s" % (repo["owner"], repo["name"])
    return {"id": run["id"], "name": run["name"], "display_title": run["name"], "head_branch": run["branch"],
            "head_sha": run["sha"], "run_number": run["number"], "run_attempt": run["attempt"], "event": run["event"],
            "status": status, "conclusion": conclusion, "workflow_id": run["workflow_id"],
            "html_url": "https://github.com/%s/actions/runs/%d" % (full, run["id"]),
            "created_at": stamp(run["created"]), "updated_at": stamp(time.time() if conclusion is None else run["started"] + RUN_SECONDS)}


def job_json(run, job, states):
    steps = [{"name": s["name"], "number": n, "status": states[id(s)][0], "conclusion": states[id(s)][1]}
             for n, s in enumerate(job["steps"], 1)]
    finished = all(s["status"] == "completed" for s in steps)
    conclusion = "cancelled" if run.get("cancelled") is not None else ("success" if finished else None)
    status = "completed" if finished or conclusion else ("queued" if all(s["status"] == "queued" for s in steps) else "in_progress")
    return {"id": job["id"], "run_id": run["id"], "name": job["name"], "status": status, "conclusion": conclusion, "steps": steps}


def settle(repo, run):
    """Makes the artifacts of a successful run once it has completed."""
    if run["artifacts"] is not None or run_view(run)[1] != "success":
        return
    run["artifacts"] = []
    _, files = resolve(repo, run["sha"])
    for job in run["jobs"]:
        for step in job["steps"]:
            if str(step.get("uses", "")).startswith("actions/upload-artifact"):
                spec = step.get("with") or {}
                pattern = str(spec.get("path", "*")).strip("'\"").removeprefix("./")
                chosen = {p.rsplit("/", 1)[-1]: v for p, v in files.items() if fnmatch.fnmatch(p, pattern)}
                data = zip_of(chosen, "")
                aid = next(IDS)
                ARTIFACTS[aid] = {"id": aid, "name": str(spec.get("name", "artifact")), "repo": "%s/%s" % (repo["owner"], repo["name"]),
                                  "run": run["id"], "data": data, "created": time.time()}
                run["artifacts"].append(aid)


def artifact_json(artifact):
    run = RUNS[artifact["run"]]
    return {"id": artifact["id"], "name": artifact["name"], "size_in_bytes": len(artifact["data"]), "expired": False,
            "archive_download_url": "https://api.github.com/repos/%s/actions/artifacts/%d/zip" % (artifact["repo"], artifact["id"]),
            "created_at": stamp(artifact["created"]),
            "workflow_run": {"id": run["id"], "head_branch": run["branch"], "head_sha": run["sha"]}}


def repo_runs(repo, workflow_id=None):
    full = "%s/%s" % (repo["owner"], repo["name"])
    runs = [r for r in RUNS.values() if r["repo"] == full and workflow_id in (None, r["workflow_id"])]
    for r in runs:
        settle(repo, r)
    return sorted(runs, key=lambda r: -r["id"])


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/workflows")
def list_workflows(req):
    repo = repo_of(req)
    if repo is None:
        return error(404, "Not Found")
    flows = [workflow_json(repo, p, wid, parsed) for p, (wid, parsed) in workflows_of(repo).items()]
    return {"total_count": len(flows), "workflows": flows}


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/workflows/(?P<workflow>[^/]+)/dispatches")
@signed_in
def dispatch(req, user):
    repo = repo_of(req, write=True)
    found = find_workflow(repo, unquote(req.params["workflow"])) if repo else None
    if found is None:
        return error(404, "Not Found")
    path, wid, parsed = found
    ref = req.json().get("ref", "").removeprefix("refs/heads/")
    if ref not in repo["branches"]:
        return error(422, "No ref found for: %s" % ref)
    triggers = parsed.get("on") or {}
    if "workflow_dispatch" not in (triggers if isinstance(triggers, (dict, list)) else [triggers]):
        return error(422, "Workflow does not have 'workflow_dispatch' trigger")
    jobs = []
    for key, job in (parsed.get("jobs") or {}).items():
        job = job or {}
        steps = [dict(s, name=s.get("name") or "Run " + (str(s.get("uses") or s.get("run", "")).splitlines() or [""])[0])
                 for s in job.get("steps") or [] if isinstance(s, dict)]
        jobs.append({"id": next(IDS), "name": job.get("name") or key, "steps": [{"name": "Set up job"}] + steps + [{"name": "Complete job"}]})
    number = 1 + sum(1 for r in RUNS.values() if r["workflow_id"] == wid)
    rid = next(IDS)
    RUNS[rid] = {"id": rid, "repo": "%s/%s" % (repo["owner"], repo["name"]), "workflow_id": wid, "name": parsed.get("name") or path,
                 "branch": ref, "sha": repo["branches"][ref], "number": number, "attempt": 1, "event": "workflow_dispatch",
                 "created": time.time(), "started": time.time(), "cancelled": None, "jobs": jobs, "artifacts": None}
    return Response(204)


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/runs")
def list_runs(req):
    repo = repo_of(req)
    if repo is None:
        return error(404, "Not Found")
    runs = repo_runs(repo)
    return {"total_count": len(runs), "workflow_runs": [run_json(repo, r) for r in runs[:int(req.query.get("per_page", 30))]]}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/workflows/(?P<workflow>[^/]+)/runs")
def list_workflow_runs(req):
    repo = repo_of(req)
    found = find_workflow(repo, unquote(req.params["workflow"])) if repo else None
    if found is None:
        return error(404, "Not Found")
    runs = repo_runs(repo, found[1])
    return {"total_count": len(runs), "workflow_runs": [run_json(repo, r) for r in runs[:int(req.query.get("per_page", 30))]]}


def run_of(req, write=False):
    repo = repo_of(req, write)
    run = RUNS.get(int(req.params["run"]))
    return (repo, run) if repo and run and run["repo"] == "%s/%s" % (repo["owner"], repo["name"]) else (None, None)


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/runs/(?P<run>\d+)/jobs")
def list_jobs(req):
    repo, run = run_of(req)
    if run is None:
        return error(404, "Not Found")
    states = run_view(run)[2]
    return {"total_count": len(run["jobs"]), "jobs": [job_json(run, job, states) for job in run["jobs"]]}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/jobs/(?P<job>\d+)/logs")
@signed_in
def job_logs(req, user):
    repo = repo_of(req)
    for run in RUNS.values():
        for job in run["jobs"]:
            if repo and job["id"] == int(req.params["job"]) and run["repo"] == "%s/%s" % (repo["owner"], repo["name"]):
                states, at = run_view(run)[2], run["started"] + 0.3
                lines = []
                for step in job["steps"]:
                    status, conclusion = states[id(step)]
                    if status != "completed" or conclusion == "skipped":
                        continue
                    command = step.get("run") or step.get("uses") or step["name"]
                    lines.append("%s ##[group]%s" % (stamp(at), step["name"]))
                    lines += ["%s %s" % (stamp(at), line) for line in str(command).splitlines()]
                    lines.append("%s ##[endgroup]" % stamp(at))
                if not lines:
                    return error(404, "Not Found")
                return Response(200, "\n".join(lines) + "\n", content_type="text/plain")
    return error(404, "Not Found")


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/runs/(?P<run>\d+)/rerun")
@signed_in
def rerun(req, user):
    repo, run = run_of(req, write=True)
    if run is None:
        return error(404, "Not Found")
    if run_view(run)[0] != "completed":
        return error(403, "This workflow is already running")
    run.update(started=time.time(), cancelled=None, attempt=run["attempt"] + 1, artifacts=None)
    return Response(201, {})


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/runs/(?P<run>\d+)/cancel")
@signed_in
def cancel(req, user):
    repo, run = run_of(req, write=True)
    if run is None:
        return error(404, "Not Found")
    if run_view(run)[0] == "completed":
        return error(409, "Cannot cancel a workflow run that is completed.")
    run["cancelled"] = time.time()
    return Response(202, {})


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/artifacts")
def list_artifacts(req):
    repo = repo_of(req)
    if repo is None:
        return error(404, "Not Found")
    ids = [a for r in repo_runs(repo) for a in r["artifacts"] or []]
    return {"total_count": len(ids), "artifacts": [artifact_json(ARTIFACTS[a]) for a in ids[:int(req.query.get("per_page", 30))]]}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/actions/artifacts/(?P<artifact>\d+)/zip")
@signed_in
def artifact_zip(req, user):
    repo, artifact = repo_of(req), ARTIFACTS.get(int(req.params["artifact"]))
    if repo is None or artifact is None or artifact["repo"] != "%s/%s" % (repo["owner"], repo["name"]):
        return error(404, "Not Found")
    return Response(200, artifact["data"], content_type="application/zip")


# ---- releases ------------------------------------------------------------------------------------

def release_json(repo, release):
    full = "%s/%s" % (repo["owner"], repo["name"])
    return {"id": release["id"], "tag_name": release["tag"], "name": release["name"], "body": release["body"],
            "draft": release["draft"], "prerelease": release["prerelease"],
            "html_url": "https://github.com/%s/releases/tag/%s" % (full, release["tag"]),
            "upload_url": "https://uploads.github.com/repos/%s/releases/%d/assets{?name,label}" % (full, release["id"]),
            "assets": [{"id": a["id"], "name": a["name"], "size": len(a["data"]), "content_type": a["type"],
                        "browser_download_url": "https://github.com/%s/releases/download/%s/%s" % (full, release["tag"], a["name"])}
                       for a in release["assets"]]}


@on(API, "GET", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/releases")
def list_releases(req):
    repo = repo_of(req)
    if repo is None:
        return error(404, "Not Found")
    visible = [r for r in repo["releases"] if not r["draft"] or repo_of(req, write=True)]
    return [release_json(repo, r) for r in sorted(visible, key=lambda r: -r["id"])][:int(req.query.get("per_page", 30))]


@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/releases")
@signed_in
def create_release(req, user):
    repo = repo_of(req, write=True)
    if repo is None:
        return error(404, "Not Found")
    body = req.json()
    if not body.get("tag_name") or any(r["tag"] == body["tag_name"] for r in repo["releases"]):
        return error(422, "Validation Failed: tag_name is missing or already used")
    release = {"id": next(IDS), "tag": body["tag_name"], "name": body.get("name") or body["tag_name"], "body": body.get("body"),
               "draft": bool(body.get("draft")), "prerelease": bool(body.get("prerelease")), "assets": []}
    repo["releases"].append(release)
    return Response(201, release_json(repo, release))


# The real upload host is uploads.github.com; the stand-in takes the same path on api.github.com.
@on(API, "POST", r"/repos/(?P<owner>[^/]+)/(?P<repo>[^/]+)/releases/(?P<release>\d+)/assets")
@signed_in
def upload_asset(req, user):
    repo = repo_of(req, write=True)
    release = next((r for r in repo["releases"] if r["id"] == int(req.params["release"])), None) if repo else None
    name = req.query.get("name", "")
    if release is None:
        return error(404, "Not Found")
    if not name or any(a["name"] == name for a in release["assets"]):
        return error(422, "Validation Failed: name is missing or already used")
    release["assets"].append({"id": next(IDS), "name": name, "data": req.body,
                              "type": req.headers.get("Content-Type", "application/octet-stream")})
    return Response(201, [a for a in release_json(repo, release)["assets"] if a["name"] == name][0])


@on(WEB, "GET", r"/(?P<owner>[^/]+)/(?P<repo>[^/]+)/releases/download/(?P<tag>[^/]+)/(?P<name>[^/]+)")
def download_asset(req):
    repo = repo_of(req)
    release = next((r for r in repo["releases"] if r["tag"] == unquote(req.params["tag"]) and not r["draft"]), None) if repo else None
    asset = next((a for a in release["assets"] if a["name"] == unquote(req.params["name"])), None) if release else None
    if asset is None:
        return Response(404, "Not Found", content_type="text/plain")
    return Response(200, asset["data"], content_type="application/octet-stream")


# ---- device flow ---------------------------------------------------------------------------------

@on(WEB, "POST", r"/login/device/code")
def device_code(req):
    form = req.form()
    if not form.get("client_id"):
        return Response(400, {"error": "unauthorized_client", "error_description": "client_id is required"})
    code = secrets.token_hex(20)
    user_code = "-".join("".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(4)) for _ in range(2))
    DEVICE_CODES[code] = {"client_id": form["client_id"], "user_code": user_code, "scope": form.get("scope", ""),
                          "expires": time.time() + 900, "interval": 5, "login": None, "denied": False, "last_poll": None}
    return {"device_code": code, "user_code": user_code, "verification_uri": "https://github.com/login/device",
            "expires_in": 900, "interval": 5}


@on(WEB, "POST", r"/login/oauth/access_token")
def access_token(req):
    form = req.form()
    pending = DEVICE_CODES.get(form.get("device_code"))
    if form.get("grant_type") != "urn:ietf:params:oauth:grant-type:device_code":
        return {"error": "unsupported_grant_type", "error_description": "grant_type must be the device code grant"}
    if pending is None:
        return {"error": "incorrect_device_code", "error_description": "The device_code provided is not valid."}
    if pending["client_id"] != form.get("client_id"):
        return {"error": "incorrect_client_credentials", "error_description": "The client_id is not the one the code was issued to."}
    if time.time() > pending["expires"]:
        return {"error": "expired_token", "error_description": "The device_code has expired."}
    if pending["denied"]:
        return {"error": "access_denied", "error_description": "The authorization request was denied."}
    now, last = time.time(), pending["last_poll"]
    pending["last_poll"] = now
    if last is not None and now - last < pending["interval"] - 1:
        pending["interval"] += 5
        return {"error": "slow_down", "error_description": "Too many requests.", "interval": pending["interval"]}
    if pending["login"] is None:
        return {"error": "authorization_pending", "error_description": "The authorization request is still pending."}
    del DEVICE_CODES[form["device_code"]]
    token = "gho_" + secrets.token_hex(18)
    TOKENS[token] = pending["login"]
    return {"access_token": token, "token_type": "bearer", "scope": pending["scope"]}


@on(WEB, "GET", r"/login/device")
def device_page(req):
    code = req.query.get("user_code", "")
    page = ("<html><body><h1>Device activation</h1><form method=post action=/login/device>"
            "<input name=user_code value='%s'> <input name=login placeholder='account'>"
            "<button name=authorize value=yes>Authorize</button> <button name=authorize value=no>Cancel</button>"
            "</form></body></html>" % code.replace("'", ""))
    return Response(200, page, content_type="text/html")


@on(WEB, "POST", r"/login/device")
def device_approve(req):
    form = req.form()
    pending = next((p for p in DEVICE_CODES.values() if p["user_code"] == form.get("user_code", "").strip().upper()), None)
    login = form.get("login", "").strip()
    if pending is None or time.time() > pending["expires"]:
        return Response(404, "<html><body>That code is not valid.</body></html>", content_type="text/html")
    if form.get("authorize") == "no":
        pending["denied"] = True
        return Response(200, "<html><body>Authorization cancelled.</body></html>", content_type="text/html")
    if not login:
        return Response(422, "<html><body>Choose an account.</body></html>", content_type="text/html")
    USERS.setdefault(login, {"login": login, "id": next(IDS), "name": login, "type": "User"})
    pending["login"] = login
    return Response(200, "<html><body>Congratulations, you're all set! %s is authorized.</body></html>" % login,
                    content_type="text/html")


if __name__ == "__main__":
    run(__doc__.splitlines()[0])
