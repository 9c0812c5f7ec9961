#!/usr/bin/env bash
# Starts the local servers on 127.0.0.1 (idempotent): PostgreSQL + parse-server (1337),
# firebase-server (5000), the PubNub relay (8091) and the Campaign Monitor stand-in (8092).
set -euo pipefail
cd "$(dirname "$0")"
command -v pg_ctlcluster >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql; }
PGVER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$PGVER main .* online" || pg_ctlcluster "$PGVER" main start
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='parse'\"" | grep -q 1 \
  || su postgres -c "createdb -O parse parse"
[ -d node_modules/parse-server ] && [ -d node_modules/firebase-server ] || npm ci --no-audit --no-fund

start() { # name, port, command...
  local name=$1 port=$2; shift 2
  if [ -f "$name.pid" ] && kill -0 "$(cat "$name.pid")" 2>/dev/null; then return; fi
  nohup "$@" > "$name.log" 2>&1 &
  echo $! > "$name.pid"
  for i in $(seq 1 120); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && { echo "$name up on 127.0.0.1:$port"; return; }
    kill -0 "$(cat "$name.pid")" 2>/dev/null || break
    sleep 0.5
  done
  echo "$name did not start"; cat "$name.log"; exit 1
}
start parse-server 1337 node index.js
start firebase-server 5000 node firebase.js
start pubnub-relay 8091 node pubnub-relay.js 8091
start campaign-monitor 8092 node campaign-monitor.js
for i in $(seq 1 60); do grep -q "parse-server ready" parse-server.log && exit 0; sleep 0.5; done
echo "parse-server not ready"; cat parse-server.log; exit 1
