"""Google stand-in: OAuth 2.0 with PKCE (accounts.google.com consent, oauth2.googleapis.com token),
the userinfo endpoint and the Drive v3 files list and create of www.googleapis.com, on one https
port (stubs/hosts sends the three names to 127.0.0.3; routes check the Host header).

The consent page /o/oauth2/v2/auth checks the request as Google does (client id, https redirect,
code response, S256 challenge) and asks for an account; approving as an email of your choosing
makes the account with an empty My Drive and redirects with a one-time code. /token exchanges that
code once when the verifier matches the challenge (a refresh token too when offline access was
asked) and refreshes access tokens; tokens live 3599 s. Drive lists and creates files from each
account's own tree ('ID' in parents, name, mimeType and trashed terms of q; pages of 100 or
pageSize). State lives in memory.

usage: python3 stubs/google.py --host 127.0.0.3 --port 443 --tls DIR  (root, for port 443)
"""
import base64
import hashlib
import html
import re
import secrets
import time
from urllib.parse import urlencode, urlsplit

from standin import Response, route, run

ACCOUNTS, WEB, API = "accounts.google.com", "oauth2.googleapis.com", "www.googleapis.com"
FOLDER = "application/vnd.google-apps.folder"
LIFETIME = 3599
USERS = {}    # email -> account with its Drive files
CODES = {}    # authorization code -> pending grant
ACCESS = {}   # access token -> grant
REFRESH = {}  # refresh token -> grant


def on(host, method, pattern):
    """A route served for one host name only."""
    def register(fn):
        def handler(req):
            if req.headers.get("Host", "").split(":")[0] != host:
                return Response(404, {"error": "not_found"})
            return fn(req)
        return route(method, pattern)(handler)
    return register


def page(status, body):
    return Response(status, "<html><body>%s</body></html>" % body, content_type="text/html")


def oauth_error(code, description):
    return Response(400, {"error": code, "error_description": description})


def auth_request_error(params):
    if not params.get("client_id"):
        return "Missing required parameter: client_id"
    if urlsplit(params.get("redirect_uri", "")).scheme != "https":
        return "redirect_uri must be an https URL"
    if params.get("response_type") != "code":
        return "Unsupported response_type"
    if params.get("code_challenge_method") != "S256" or not params.get("code_challenge"):
        return "PKCE with code_challenge_method S256 is required"
    if "openid" not in params.get("scope", "").split():
        return "Some requested scopes were invalid"
    return None


@on(ACCOUNTS, "GET", r"/o/oauth2/v2/auth")
def consent_page(req):
    problem = auth_request_error(req.query)
    if problem:
        return page(400, "Error 400: invalid_request. %s" % html.escape(problem))
    hidden = "".join("<input type=hidden name='%s' value='%s'>" % (html.escape(k), html.escape(v))
                     for k, v in req.query.items())
    scopes = html.escape(req.query["scope"])
    return page(200, "<h1>Sign in with Google</h1><p>%s wants: %s</p><form method=post action=/o/oauth2/v2/auth>%s"
                     "<input name=email placeholder='email'> <button name=consent value=allow>Allow</button>"
                     " <button name=consent value=deny>Cancel</button></form>"
                % (html.escape(req.query["client_id"]), scopes, hidden))


@on(ACCOUNTS, "POST", r"/o/oauth2/v2/auth")
def consent(req):
    form = req.form()
    problem = auth_request_error(form)
    if problem:
        return page(400, "Error 400: invalid_request. %s" % html.escape(problem))
    state = {"state": form["state"]} if form.get("state") else {}
    if form.get("consent") != "allow":
        return Response(302, "", {"Location": form["redirect_uri"] + "?" + urlencode(dict(error="access_denied", **state))})
    email = form.get("email", "").strip().lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+", email):
        return page(422, "Choose an account.")
    if email not in USERS:
        root = "root-" + secrets.token_hex(6)
        USERS[email] = {"sub": str(100000 + len(USERS)), "email": email, "name": email.split("@")[0].title(),
                        "root": root, "files": {}}
    code = "4/" + secrets.token_urlsafe(24)
    CODES[code] = {"email": email, "client_id": form["client_id"], "redirect_uri": form["redirect_uri"],
                   "challenge": form["code_challenge"], "scope": form["scope"],
                   "offline": form.get("access_type") == "offline", "expires": time.time() + 600}
    return Response(302, "", {"Location": form["redirect_uri"] + "?" + urlencode(dict(code=code, scope=form["scope"], **state))})


def issue(grant):
    token = "ya29." + secrets.token_urlsafe(32)
    ACCESS[token] = dict(grant, expires=time.time() + LIFETIME)
    return {"access_token": token, "expires_in": LIFETIME, "token_type": "Bearer", "scope": grant["scope"]}


@on(WEB, "POST", r"/token")
def token(req):
    form = req.form()
    if form.get("grant_type") == "authorization_code":
        pending = CODES.pop(form.get("code", ""), None)
        if pending is None or time.time() > pending["expires"]:
            return oauth_error("invalid_grant", "Malformed auth code.")
        if pending["client_id"] != form.get("client_id") or pending["redirect_uri"] != form.get("redirect_uri"):
            return oauth_error("invalid_grant", "The client or redirect_uri is not the one the code was issued to.")
        digest = hashlib.sha256(form.get("code_verifier", "").encode()).digest()
        if base64.urlsafe_b64encode(digest).decode().rstrip("=") != pending["challenge"]:
            return oauth_error("invalid_grant", "Invalid code verifier.")
        grant = {"email": pending["email"], "client_id": pending["client_id"], "scope": pending["scope"]}
        answer = issue(grant)
        if pending["offline"]:
            refresh = "1//" + secrets.token_urlsafe(32)
            REFRESH[refresh] = grant
            answer["refresh_token"] = refresh
        return answer
    if form.get("grant_type") == "refresh_token":
        grant = REFRESH.get(form.get("refresh_token", ""))
        if grant is None:
            return oauth_error("invalid_grant", "Token has been expired or revoked.")
        if grant["client_id"] != form.get("client_id"):
            return oauth_error("unauthorized_client", "Unauthorized")
        return issue(grant)
    return oauth_error("unsupported_grant_type", "Invalid grant_type: %s" % form.get("grant_type", ""))


def caller(req, scope=None):
    grant = ACCESS.get(req.bearer() or "")
    if grant is None or time.time() > grant["expires"]:
        return None, Response(401, {"error": {"code": 401, "status": "UNAUTHENTICATED",
                                              "message": "Request had invalid authentication credentials."}})
    if scope and scope not in grant["scope"].split():
        return None, Response(403, {"error": {"code": 403, "status": "PERMISSION_DENIED",
                                              "message": "Request had insufficient authentication scopes."}})
    return USERS[grant["email"]], None


@on(API, "GET", r"/oauth2/v3/userinfo")
def userinfo(req):
    user, denied = caller(req)
    if denied:
        return denied
    return {"sub": user["sub"], "name": user["name"], "given_name": user["name"], "picture": None,
            "email": user["email"], "email_verified": True}


DRIVE_SCOPE = "https://www.googleapis.com/auth/drive"
TERM = re.compile(r"\s*(?:'((?:[^'\\]|\\.)*)'\s+in\s+parents|(name|mimeType)\s*=\s*'((?:[^'\\]|\\.)*)'|trashed\s*=\s*(true|false))\s*")


def matcher(user, q):
    """The files test of a q made of and-ed terms; None when a term is not understood."""
    tests = []
    for part in re.split(r"\s+and\s+", q.strip()) if q.strip() else []:
        term = TERM.fullmatch(part)
        if term is None:
            return None
        parent, field, value, trashed = term.groups()
        if parent is not None:
            folder = user["root"] if parent == "root" else parent.replace("\\'", "'")
            tests.append(lambda f, folder=folder: folder in f["parents"])
        elif field is not None:
            tests.append(lambda f, field=field, value=value.replace("\\'", "'"): f[field] == value)
        else:
            tests.append(lambda f, flag=trashed == "true": f["trashed"] == flag)
    return lambda f: all(t(f) for t in tests)


@on(API, "GET", r"/drive/v3/files")
def list_files(req):
    user, denied = caller(req, DRIVE_SCOPE)
    if denied:
        return denied
    test = matcher(user, req.query.get("q", ""))
    if test is None:
        return Response(400, {"error": {"code": 400, "message": "Invalid Value", "status": "INVALID_ARGUMENT"}})
    size = max(1, min(1000, int(req.query.get("pageSize") or 100)))
    start = int(req.query.get("pageToken") or 0)
    found = sorted((f for f in user["files"].values() if test(f)), key=lambda f: (f["mimeType"] != FOLDER, f["name"].lower()))
    answer = {"kind": "drive#fileList", "incompleteSearch": False,
              "files": [{"kind": "drive#file", "id": f["id"], "name": f["name"], "mimeType": f["mimeType"]}
                        for f in found[start:start + size]]}
    if start + size < len(found):
        answer["nextPageToken"] = str(start + size)
    return answer


@on(API, "POST", r"/drive/v3/files")
def create_file(req):
    user, denied = caller(req, DRIVE_SCOPE)
    if denied:
        return denied
    body = req.json()
    parents = [user["root"] if p == "root" else p for p in body.get("parents") or ["root"]]
    if any(p != user["root"] and user["files"].get(p, {}).get("mimeType") != FOLDER for p in parents):
        return Response(404, {"error": {"code": 404, "message": "File not found: %s." % parents[0], "status": "NOT_FOUND"}})
    entry = {"id": secrets.token_urlsafe(24), "name": body.get("name") or "Untitled",
             "mimeType": body.get("mimeType") or "application/octet-stream", "parents": parents, "trashed": False}
    user["files"][entry["id"]] = entry
    return {"kind": "drive#file", "id": entry["id"], "name": entry["name"], "mimeType": entry["mimeType"]}


if __name__ == "__main__":
    run(__doc__.splitlines()[0])
