#!/usr/bin/env bash
# Stops the servers that start.sh started (by their pid files); PostgreSQL is left running.
cd "$(dirname "$0")"
for f in parse-server firebase-server pubnub-relay campaign-monitor; do
  [ -f "$f.pid" ] && kill "$(cat "$f.pid")" 2>/dev/null
  rm -f "$f.pid"
done
exit 0
