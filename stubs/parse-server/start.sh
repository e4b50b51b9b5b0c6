#!/usr/bin/env bash
# Starts the backend stand-in (parse-server on PostgreSQL, see index.js) on this machine's
# loopback in the background, installing what is missing; does nothing when it already answers.
set -euo pipefail
cd "$(dirname "$0")"
answers() { curl -sf -H 'X-Parse-Application-Id: dalnera' http://127.0.0.1:1337/parse/health > /dev/null; }
answers && exit 0

command -v pg_ctlcluster > /dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql; }
service postgresql start
as_postgres() { su postgres -c "$1"; }
as_postgres "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'parse'\"" | grep -q 1 \
  || as_postgres "psql -c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
as_postgres "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'parse'\"" | grep -q 1 \
  || as_postgres "createdb -O parse parse"

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
nohup node index.js > server.log 2>&1 &
for _ in $(seq 60); do
  answers && exit 0
  sleep 1
done
cat server.log
exit 1
