#!/bin/sh
# Makes the stand-in server's TLS files (keytool only), if missing, under target/standin/:
# server.p12 (RSA key, SAN = every name in stubs/server/hosts), truststore.p12 (its certificate),
# and dropbox/com/dropbox/core/trusted-certs.raw (the same certificate in the list format that
# dropbox-core-sdk's SSLConfig loads instead of the JVM trust store). Store passwords: standin.
set -e
cd "$(dirname "$0")/../.."
out=target/standin
[ -f $out/server.p12 ] && [ -f $out/truststore.p12 ] && [ -f $out/dropbox/com/dropbox/core/trusted-certs.raw ] && exit 0
mkdir -p $out/dropbox/com/dropbox/core
rm -f $out/server.p12 $out/truststore.p12 $out/standin.der
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/server/hosts)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in server" \
  -ext "SAN=$san" -keystore $out/server.p12 -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore $out/server.p12 -storepass standin -file $out/standin.der
keytool -importcert -noprompt -alias standin -file $out/standin.der -keystore $out/truststore.p12 \
  -storetype PKCS12 -storepass standin
len=$(wc -c < $out/standin.der)
{ printf "\\$(printf %03o $((len / 256)))\\$(printf %03o $((len % 256)))"; cat $out/standin.der; printf '\000\000'; } \
  > $out/dropbox/com/dropbox/core/trusted-certs.raw
