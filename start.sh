#!/usr/bin/env bash
# Starts the app in its host: builds it, then runs com.galvibex.AppStart (src/test/java) by JUnitCore in a forked
# java, with the stand-in server's hosts file and trust store, under Robolectric. What each screen shows lands in
# target/start/ (NN-Screen.txt with its visible texts, NN-Screen.png). ./start.sh alice signs in as alice first.
# Needs ports 80 and 443 on 127.0.0.1 (the stand-in server): run as root, or in `unshare -n` (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath@start-classpath
rm -rf target/start
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dstart.user="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" org.junit.runner.JUnitCore com.galvibex.AppStart
