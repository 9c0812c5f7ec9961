#!/usr/bin/env bash
# Builds the app and runs its tests against the local servers, which it starts and stops.
set -euo pipefail
cd "$(dirname "$0")"
stubs/server/start.sh
trap stubs/server/stop.sh EXIT
mvn -B clean test "$@"
