#!/usr/bin/env bash
# Starts the stand-in SLDP server (server.py: ws:// on ${SLDP_BIND:-127.0.0.1}:${SLDP_PORT:-8081}, wss:// on
# :${SLDPS_PORT:-8443}) in the background. Idempotent: does nothing when a server already answers there. Its TLS
# certificate is the running game server stand-in's (the one stubs/.run/truststore.p12 holds), so that one starts first.
set -e
cd "$(dirname "$0")"
BIND=${SLDP_BIND:-127.0.0.1}
PORT=${SLDP_PORT:-8081}
RUN=$(cd .. && pwd)/.run
answers() { curl -s -o /dev/null --max-time 3 "http://$BIND:$PORT/"; }

if answers; then
    exit 0
fi
bash ../gameserver/start.sh >/dev/null
SLDP_BIND=$BIND nohup python3 server.py >>"$RUN/sldp.out" 2>&1 &
echo $! > "$RUN/sldp-$BIND.pid"
for i in $(seq 300); do
    if answers; then
        echo "SLDP stand-in on ws://$BIND:$PORT/live/test and wss://<a name in stubs/hosts>:${SLDPS_PORT:-8443}/live/test"
        exit 0
    fi
    sleep 0.1
done
echo "SLDP stand-in did not start; see $RUN/sldp.out" >&2
tail -5 "$RUN/sldp.out" >&2
exit 1
