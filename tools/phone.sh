#!/usr/bin/env bash
# Starts the app on the phone stand-in (stub.phone.Phone, on Robolectric); commands on stdin.
# The setting together.local points every server the app picks at this machine's stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile </dev/null >&2
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true -Dtogether.local=127.0.0.1 -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" stub.phone.Phone
