#!/usr/bin/env bash
# Stops the stand-in SLDP server this checkout started on ${SLDP_BIND:-127.0.0.1}.
RUN=$(cd "$(dirname "$0")/.." && pwd)/.run
PIDFILE=$RUN/sldp-${SLDP_BIND:-127.0.0.1}.pid
if [ -f "$PIDFILE" ]; then kill "$(cat "$PIDFILE")" 2>/dev/null || true; rm -f "$PIDFILE"; fi
