#!/usr/bin/env bash
# start.sh - install what is missing and start PostgreSQL 15 + PostGIS and parse-server 9.10.0
# on http://127.0.0.1:1337/parse (app id "spotz"); waits until /parse/health answers.
# Idempotent: when the server is already up it exits 0 without starting another one.
# Needs root (apt-get, runuser) and node >= 20.19 with npm. Stop with ./stop.sh.
set -euo pipefail
export PATH="/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:${PATH:-}"

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CONFIG="$HERE/parse-config.json"
CLOUD="$HERE/cloud/main.js"
DATA_DIR="$HERE/data"        # parse-server's cwd: @parse/fs-files-adapter keeps uploads in ./files
LOG="$HERE/parse-server.log"
PIDFILE="$HERE/parse-server.pid"
HEALTH="http://127.0.0.1:1337/parse/health"
PG_VER=15; PG_CLUSTER=main; PG_PORT=5432
DB=parse; DB_USER=parse; DB_PASS=parse   # must match databaseURI in parse-config.json

log() { echo "[start.sh] $*" >&2; }
healthy() { curl -sf --max-time 2 "$HEALTH" >/dev/null 2>&1; }
our_pid() {   # the pid in $PIDFILE, if that process is still our parse-server
  local pid; pid="$(cat "$PIDFILE" 2>/dev/null || true)"
  [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null < "/proc/$pid/cmdline" | grep -q "parse-server.*$CONFIG" && echo "$pid"
}

# Already up: nothing more to do.
if command -v curl >/dev/null && command -v pg_isready >/dev/null \
   && pg_isready -q -h 127.0.0.1 -p "$PG_PORT" && healthy; then
  log "parse-server already up at $HEALTH"; exit 0
fi

# 1. Debian packages
need=()
[ -x "/usr/lib/postgresql/$PG_VER/bin/postgres" ] || need+=(postgresql "postgresql-$PG_VER")
[ -f "/usr/share/postgresql/$PG_VER/extension/postgis.control" ] || need+=("postgresql-$PG_VER-postgis-3")
command -v curl >/dev/null || need+=(curl ca-certificates)
if [ "${#need[@]}" -gt 0 ]; then
  log "apt-get install ${need[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get -o DPkg::Lock::Timeout=300 update -q >/dev/null
  apt-get -o DPkg::Lock::Timeout=300 install -y --no-install-recommends "${need[@]}" >/dev/null
fi

# 2. parse-server from npm (versions pinned by package-lock.json)
command -v node >/dev/null && command -v npm >/dev/null || { log "node/npm not found (need node >= 20.19)"; exit 1; }
node -e 'const [a,b]=process.versions.node.split(".").map(Number); process.exit(a>20||(a==20&&b>=19)?0:1)' \
  || { log "node $(node -v) is too old: parse-server 9 needs >= 20.19"; exit 1; }
if [ ! -f "$HERE/node_modules/parse-server/bin/parse-server" ]; then
  log "npm ci in $HERE"
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

# 3. PostgreSQL cluster, role, database, PostGIS
if ! pg_lsclusters -h | awk -v v="$PG_VER" -v c="$PG_CLUSTER" '$1==v && $2==c {f=1} END {exit !f}'; then
  log "pg_createcluster $PG_VER $PG_CLUSTER"
  pg_createcluster "$PG_VER" "$PG_CLUSTER" -p "$PG_PORT" >/dev/null
fi
if ! pg_ctlcluster "$PG_VER" "$PG_CLUSTER" status >/dev/null 2>&1; then
  log "starting PostgreSQL $PG_VER/$PG_CLUSTER"
  pg_ctlcluster "$PG_VER" "$PG_CLUSTER" start
fi
for _ in $(seq 1 100); do pg_isready -q -h 127.0.0.1 -p "$PG_PORT" && break; sleep 0.1; done
pg_isready -q -h 127.0.0.1 -p "$PG_PORT" || { log "PostgreSQL not ready on port $PG_PORT"; exit 1; }
psql_pg() { (cd / && runuser -u postgres -- psql -p "$PG_PORT" -qtAX -v ON_ERROR_STOP=1 "$@"); }
[ "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" = 1 ] \
  || psql_pg -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASS'"
[ "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname='$DB'")" = 1 ] \
  || psql_pg -c "CREATE DATABASE $DB OWNER $DB_USER"
psql_pg -d "$DB" -c "SET client_min_messages=warning; CREATE EXTENSION IF NOT EXISTS postgis"

# 4. parse-server, in the background
if healthy; then log "parse-server already up at $HEALTH"; exit 0; fi
pid="$(our_pid || true)"
if [ -z "$pid" ]; then
  mkdir -p "$DATA_DIR"
  log "starting parse-server (log: $LOG)"
  cd "$DATA_DIR"
  # --cloud is given as an absolute path: parse-server resolves it against its cwd.
  setsid nohup node "$HERE/node_modules/parse-server/bin/parse-server" "$CONFIG" --cloud "$CLOUD" \
    >>"$LOG" 2>&1 </dev/null &
  pid=$!
  echo "$pid" > "$PIDFILE"
fi
for _ in $(seq 1 600); do   # up to 60 s
  healthy && { log "parse-server up (pid $pid) at http://127.0.0.1:1337/parse"; exit 0; }
  kill -0 "$pid" 2>/dev/null || { log "parse-server exited; last log lines:"; tail -20 "$LOG" >&2; exit 1; }
  sleep 0.1
done
log "parse-server did not become healthy in 60 s"; tail -20 "$LOG" >&2; exit 1
