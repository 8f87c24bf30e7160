#!/usr/bin/env bash
# Runs a command with the stand-in servers of stubs/StubServers.java up (catalogue, render and
# time servers on this machine), and stops them afterwards. Usage: stubs/with-stubs.sh mvn -B test
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
# A self-signed key for the stand-in downloads host, and a trust store holding only its
# certificate, which the tests' JVM trusts (javax.net.ssl.trustStore in pom.xml).
if [ ! -f target/stub-truststore.p12 ]; then
    rm -f target/stub-keystore.p12
    keytool -genkeypair -keystore target/stub-keystore.p12 -storetype PKCS12 -storepass stubpass \
        -alias downloads -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
        -ext SAN=dns:downloads.example >/dev/null 2>&1 || exit 1
    keytool -exportcert -keystore target/stub-keystore.p12 -storepass stubpass -alias downloads \
        -file target/stub-cert.der >/dev/null 2>&1 || exit 1
    keytool -importcert -noprompt -keystore target/stub-truststore.p12 -storetype PKCS12 \
        -storepass stubpass -alias downloads -file target/stub-cert.der >/dev/null 2>&1 || exit 1
fi
java stubs/StubServers.java stubs/catalogue target/stub-keystore.p12 > target/stub-servers.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 1 120); do
    grep -q "stub servers ready" target/stub-servers.log && break
    kill -0 $pid 2>/dev/null || { cat target/stub-servers.log; exit 1; }
    sleep 0.5
done
"$@"
