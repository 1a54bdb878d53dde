#!/bin/sh
# Starts the stand-in Spigot server (stubs/target/stand-in-server.jar, with its TeamSpeak and web
# stand-ins) with the built plug-in, in a run folder: stubs/start.sh [folder]  (default: run).
# Run from a checkout after `mvn package`. Not a real server: everything is local test stand-ins.
set -e
CHECKOUT=$(cd "$(dirname "$0")/.." && pwd)
DIR=${1:-run}
mkdir -p "$DIR/plugins" "$DIR/web"
DIR=$(cd "$DIR" && pwd)
for f in "$CHECKOUT/target/CBot-S.jar" "$CHECKOUT/stubs/target/stand-in-server.jar"; do
	[ -f "$f" ] || { echo "Missing $f - run 'mvn package' first." >&2; exit 1; }
done
cp "$CHECKOUT/target/CBot-S.jar" "$DIR/plugins/"
# Key pair + self-signed certificate for the web stand-in, made here at start (never committed).
# The same PKCS12 file is the stand-in's key store and the JVM's trust store.
STORE="$DIR/stand-in.p12"
PASS=stand-in
[ -f "$STORE" ] || keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=stand-in web endpoints" -ext SAN=dns:api.spiget.org,dns:plugin-data.example,dns:minotar.net \
	-storetype PKCS12 -keystore "$STORE" -storepass "$PASS" -keypass "$PASS" >/dev/null
echo "127.0.0.1 api.spiget.org plugin-data.example minotar.net localhost $(hostname)" > "$DIR/hosts"
cd "$DIR"
exec java -Dfile.encoding=UTF-8 -Djdk.net.hosts.file=hosts \
	-Djavax.net.ssl.trustStore="$STORE" -Djavax.net.ssl.trustStorePassword="$PASS" -Djavax.net.ssl.trustStoreType=PKCS12 \
	-Djavax.net.ssl.keyStore="$STORE" -Djavax.net.ssl.keyStorePassword="$PASS" -Djavax.net.ssl.keyStoreType=PKCS12 \
	-Dweb.folder=web -Dplaceholderapi="${PLACEHOLDERAPI:-false}" -Dts.port="${TS_PORT:-10011}" -Dts.ftport="${TS_FTPORT:-30033}" \
	-Dts.user="${TS_USER:-serveradmin}" -Dts.password="${TS_PASSWORD:-YourQueryPassword}" \
	-jar "$CHECKOUT/stubs/target/stand-in-server.jar"
