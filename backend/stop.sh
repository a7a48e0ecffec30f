#!/usr/bin/env bash
# stop.sh - stop the parse-server started by start.sh (found by its pid file), then the
# PostgreSQL 15/main cluster. Set KEEP_POSTGRES=1 to leave PostgreSQL running.
set -uo pipefail
export PATH="/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:${PATH:-}"
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$HERE/parse-server.pid"; CONFIG="$HERE/parse-config.json"
pid="$(cat "$PIDFILE" 2>/dev/null || true)"
if [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null < "/proc/$pid/cmdline" | grep -q "parse-server.*$CONFIG"; then
  kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  echo "[stop.sh] parse-server $pid stopped"
fi
rm -f "$PIDFILE"
if [ "${KEEP_POSTGRES:-0}" != 1 ] && pg_ctlcluster 15 main status >/dev/null 2>&1; then
  pg_ctlcluster 15 main stop && echo "[stop.sh] PostgreSQL 15/main stopped"
fi
exit 0
