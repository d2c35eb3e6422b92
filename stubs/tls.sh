#!/usr/bin/env bash
# TLS for the stand-ins of fixed https hosts: a throwaway CA, one server certificate for every host
# name in stubs/hosts (and 127.0.0.1), and a PKCS12 trust store holding only that CA, for the JVM's
# -Djavax.net.ssl.trustStore. Nothing is fetched and nothing outside DIR is touched.
# usage: stubs/tls.sh DIR   (does nothing when DIR/truststore.p12 exists)
set -euo pipefail
out=$(realpath -m "$1")
[ -f "$out/truststore.p12" ] && exit 0
hosts=$(dirname "$(realpath "$0")")/hosts
mkdir -p "$out"
cd "$out"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -keyout ca.key -out ca.pem -subj "/CN=VM Studio test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=stand-ins" 2>/dev/null
sans=$(awk '!/^#/ && NF >= 2 {print "DNS:" $2}' "$hosts" | sort -u | paste -sd, -)
printf 'basicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=%s,IP:127.0.0.1\n' "$sans" > server.ext
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 365 -sha256 -extfile server.ext -out server.pem 2>/dev/null
cat server.pem ca.pem > server-chain.pem
keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
