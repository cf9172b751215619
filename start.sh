#!/usr/bin/env bash
# The start: builds the app, runs the stub portal as its own process, then launches PreviewActivity
# under Robolectric (src/test/java/.../Launch.java), which prints the texts of the screen and saves
# a PNG of it.
# Usage: ./start.sh [screen=NAME] [lang=en|ar] [dark=true|false] [client=EMAIL] [out=FILE.png]
set -euo pipefail
cd "$(dirname "$0")"
props=()
for arg in "$@"; do props+=("-D$arg"); done
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Djdk.net.hosts.file=stubs/portal/hosts -Dportal.keystore=target/portal/stub.p12 -Dportal.password=stubportal \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" portalstub.PortalStub > target/portal.log 2>&1 &
portal=$!
trap 'kill $portal 2>/dev/null' EXIT
until grep -qs "stub portal on" target/portal.log; do kill -0 $portal; sleep 0.3; done
mvn -q -B surefire:test -Dtest=Launch "${props[@]}"
