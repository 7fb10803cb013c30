#!/usr/bin/env bash
# Starts and stops the local backend of stubs/server: a throwaway PostgreSQL 15 cluster with
# PostGIS on 127.0.0.1:5433 and the parse-server of index.js on 127.0.0.1:1337.
#   backend.sh start [--seed]   start both (with the demo data), wait until healthy
#   backend.sh stop             stop what start started, by process id
#   backend.sh test [ARGS]      start, run the app's tests (mvn test ARGS), stop
#   backend.sh app              start with the demo data, launch the app in its host, stop
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/.run"
pgbin=/usr/lib/postgresql/15/bin

start() {
    stop
    mkdir -p "$run"
    local data
    data=$(mktemp -d /tmp/aircab-pg.XXXXXX)
    echo "$data" > "$run/pgdata"
    chown postgres "$data"
    runuser -u postgres -- "$pgbin/initdb" -D "$data" -A trust -U postgres >/dev/null
    runuser -u postgres -- "$pgbin/pg_ctl" -D "$data" -w -l "$data/log" \
        -o "-h 127.0.0.1 -p 5433 -k $data -F" start >/dev/null
    runuser -u postgres -- psql -h 127.0.0.1 -p 5433 -q -c "CREATE DATABASE parse" postgres
    runuser -u postgres -- psql -h 127.0.0.1 -p 5433 -q -c "CREATE EXTENSION postgis" parse

    [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
    mkdir -p "$run/files"
    (cd "$run/files" && SEED="${1:-0}" exec node "$here/index.js" > "$run/server.log" 2>&1) &
    echo $! > "$run/server.pid"
    for _ in $(seq 1 120); do
        if curl -sf http://127.0.0.1:1337/parse/health | grep -q '"ok"'; then
            if [ "${1:-0}" != 1 ] || grep -q 'demo data loaded' "$run/server.log"; then return 0; fi
        fi
        if ! kill -0 "$(cat "$run/server.pid")" 2>/dev/null; then break; fi
        sleep 0.5
    done
    cat "$run/server.log" >&2
    echo "backend did not start" >&2
    return 1
}

stop() {
    if [ -f "$run/server.pid" ]; then
        kill "$(cat "$run/server.pid")" 2>/dev/null || true
        rm -f "$run/server.pid"
    fi
    if [ -f "$run/pgdata" ]; then
        local data
        data=$(cat "$run/pgdata")
        runuser -u postgres -- "$pgbin/pg_ctl" -D "$data" -m fast stop >/dev/null 2>&1 || true
        rm -rf "$data" "$run/pgdata"
    fi
}

case "${1:-}" in
    start) start "$([ "${2:-}" = --seed ] && echo 1 || echo 0)" ;;
    stop) stop ;;
    test)
        shift
        trap stop EXIT
        start 0
        (cd "$here/../.." && mvn -B test "$@")
        ;;
    app)
        trap stop EXIT
        start 1
        (cd "$here/../.." && mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
            -Dtest.redirect=false -DtrimStackTrace=true \
            -Drobolectric.logging="$here/.run/app.log")
        ;;
    *) echo "usage: $0 start [--seed] | stop | test [mvn args] | app" >&2; exit 2 ;;
esac
