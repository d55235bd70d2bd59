#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (content and sync servers, HTTPS on port 443 of loopback
# addresses named in stubs/hosts), runs the given command, then stops them.
# The self-signed certificate and the trust store that the JVM reads are made in stubs/run/.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"
mkdir -p "$run"
if [ ! -f "$run/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=stubs" \
        -addext "subjectAltName=DNS:api.animoa.net,DNS:animoa.net,DNS:image.animoa.net,DNS:sync-server.example" \
        -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias stubs -file "$run/cert.pem" \
        -keystore "$run/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
python3 "$here/content_server.py" 127.0.0.2 443 "$run/cert.pem" "$run/key.pem" &
content=$!
python3 "$here/sync_server.py" 127.0.0.3 443 "$run/cert.pem" "$run/key.pem" &
sync=$!
trap 'kill $content $sync 2>/dev/null || true' EXIT
for address in 127.0.0.2 127.0.0.3; do
    for _ in $(seq 50); do
        (exec 3<>"/dev/tcp/$address/443") 2>/dev/null && break
        sleep 0.1
    done
done
"$@"
