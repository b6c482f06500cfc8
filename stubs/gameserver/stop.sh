#!/usr/bin/env bash
# Stops the stand-in game server this checkout started on ${GAMESERVER_BIND:-127.0.0.1}.
RUN=$(cd "$(dirname "$0")/.." && pwd)/.run
PIDFILE=$RUN/gameserver-${GAMESERVER_BIND:-127.0.0.1}.pid
if [ -f "$PIDFILE" ]; then kill "$(cat "$PIDFILE")" 2>/dev/null || true; rm -f "$PIDFILE"; fi
