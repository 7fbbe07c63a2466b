#!/usr/bin/env bash
# The start command (README): builds, then starts the app under Robolectric as a tap on its icon
# would (ai.nreal.nebula.StartApp, on the test class path) and plays the Dart side from stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
  -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" ai.nreal.nebula.StartApp
