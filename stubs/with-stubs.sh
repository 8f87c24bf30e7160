#!/usr/bin/env bash
# Runs a command with the stand-in servers of stubs/StubServers.java up (catalogue, render and
# time servers on this machine), and stops them afterwards. Usage: stubs/with-stubs.sh mvn -B test
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
java stubs/StubServers.java stubs/catalogue > target/stub-servers.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 1 120); do
    grep -q "stub servers ready" target/stub-servers.log && break
    kill -0 $pid 2>/dev/null || { cat target/stub-servers.log; exit 1; }
    sleep 0.5
done
"$@"
