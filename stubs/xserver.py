"""X-Server node stand-in: a phone node's control port (TLS, /info and /heartbeat with a Bearer
pairing token), as the app's X-Server connector pairs with and probes it.

Like a node, it presents its own self-signed certificate and signs each heartbeat with its device
key (ECDSA P-256, SHA-256), both made with openssl at start, so every start is a node with a new
certificate and key under the same node id. /info reports the node id, role, name, control port and
the SHA-256 fingerprints of the certificate and the device key; /heartbeat signs a fresh payload of
the machine's free storage and memory, the time and the address it was reached on.

usage: python3 stubs/xserver.py --host 127.0.0.6 --port 19091  (the app always dials port 19091;
pairing token "xserver-pairing-token", node id "standin-node", or XSERVER_TOKEN and XSERVER_NODE_ID
in the environment); set the X-Server host in the app to 127.0.0.6. With --tls DIR it presents that
certificate instead of making one.
"""
import atexit
import base64
import hashlib
import json
import os
import shutil
import signal
import ssl
import subprocess
import sys
import tempfile
import time

from standin import Response, route, run

TOKEN = os.environ.get("XSERVER_TOKEN", "xserver-pairing-token")
NODE_ID = os.environ.get("XSERVER_NODE_ID", "standin-node")
KEYS = tempfile.mkdtemp(prefix="xserver-")
atexit.register(shutil.rmtree, KEYS, True)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))


def openssl(*args, data=None):
    return subprocess.run(("openssl",) + args, input=data, check=True, capture_output=True).stdout


def fingerprint(der):
    return "SHA256:" + base64.b64encode(hashlib.sha256(der).digest()).decode().rstrip("=")


if "--tls" not in sys.argv:
    openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-days", "30",
            "-subj", "/CN=X-Server node " + NODE_ID, "-keyout", KEYS + "/server.key", "-out", KEYS + "/server-chain.pem")
    sys.argv += ["--tls", KEYS]
TLS_DIR = sys.argv[sys.argv.index("--tls") + 1]
with open(TLS_DIR + "/server-chain.pem") as chain:
    CERT_SHA256 = fingerprint(ssl.PEM_cert_to_DER_cert(chain.read()))
openssl("genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256", "-out", KEYS + "/device.pem")
DEVICE_SPKI = openssl("pkey", "-in", KEYS + "/device.pem", "-pubout", "-outform", "DER")


def authorized(req):
    return req.bearer() == TOKEN


def unauthorized():
    return Response(401, {"error": "invalid pairing token"})


@route("GET", r"/info")
def info(req):
    if not authorized(req):
        return unauthorized()
    return {"product": "X-Server", "protocol": "xserver-v1", "nodeId": NODE_ID, "role": "worker",
            "deviceName": "Stand-in node", "controlPort": req.handler.server.server_address[1],
            "tlsFingerprint": CERT_SHA256, "deviceKeySha256": fingerprint(DEVICE_SPKI),
            "deviceKeySpkiBase64": base64.b64encode(DEVICE_SPKI).decode()}


def available_memory():
    with open("/proc/meminfo") as meminfo:
        fields = dict(line.split(":", 1) for line in meminfo)
    return int(fields["MemAvailable"].split()[0]) * 1024


@route("GET", r"/heartbeat")
def heartbeat(req):
    if not authorized(req):
        return unauthorized()
    payload = {"protocol": "xserver-v1", "nodeId": NODE_ID, "role": "worker", "batteryPercent": -1,
               "batteryCharging": False, "availableStorageBytes": shutil.disk_usage(KEYS).free,
               "availableMemoryBytes": available_memory(), "timestampMillis": int(time.time() * 1000),
               "lanAddresses": [req.handler.server.server_address[0]]}
    payload_json = json.dumps(payload, separators=(",", ":"))
    signature = openssl("dgst", "-sha256", "-sign", KEYS + "/device.pem", data=payload_json.encode())
    return {"payload": payload, "payloadJson": payload_json, "signature": base64.b64encode(signature).decode(),
            "publicKeySha256": fingerprint(DEVICE_SPKI), "publicKeySpkiBase64": base64.b64encode(DEVICE_SPKI).decode()}


if __name__ == "__main__":
    run(__doc__.splitlines()[0])
