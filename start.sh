#!/usr/bin/env bash
# Starts the local servers and the app's launcher activity under Robolectric, as the app starts;
# the screen is written to target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
stubs/server/start.sh
mvn -B -q test -Dtest=StartScreenshot -Dsurefire.failIfNoSpecifiedTests=false
echo "screen: $(pwd)/target/start.png"
