#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate for the three placeholder hosts, and a
# truststore holding it, once per build folder. No key material is committed.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir"/*.p12 "$dir"/server.crt
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub -dname CN=catalog.example \
  -ext SAN=dns:catalog.example,dns:posters.example,dns:media-site.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias stub -file "$dir/server.crt" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit
