#!/usr/bin/env bash
# Starts the stand-in game server (server.py: HTTPS + WebSocket on ${GAMESERVER_BIND:-127.0.0.1}:443) in the
# background. Idempotent: does nothing when a server already answers there. If that server was started from another
# checkout, its trust store and log are linked into this checkout's stubs/.run/ (the tests read both from there).
set -e
cd "$(dirname "$0")"
BIND=${GAMESERVER_BIND:-127.0.0.1}
RUN=$(cd .. && pwd)/.run
mkdir -p "$RUN"
answers() { curl -sk -o /dev/null --max-time 3 "https://$BIND/api/v5/"; }

if answers; then
    other=$(cat "/tmp/dategame-gameserver-$BIND.run" 2>/dev/null || true)
    if [ -n "$other" ] && [ "$other" != "$RUN" ]; then
        ln -sfn "$other/truststore.p12" "$RUN/truststore.p12"
        ln -sfn "$other/gameserver.log" "$RUN/gameserver.log"
        echo "game server on $BIND:443 was started from $other (its trust store and log are linked here)"
    fi
    exit 0
fi
for f in truststore.p12 gameserver.log; do
    if [ -L "$RUN/$f" ]; then rm "$RUN/$f"; fi
done
GAMESERVER_BIND=$BIND nohup python3 server.py >>"$RUN/gameserver.out" 2>&1 &
echo $! > "$RUN/gameserver-$BIND.pid"
for i in $(seq 100); do
    if answers; then
        echo "game server stand-in on https://$BIND:443 (log: $RUN/gameserver.log)"
        exit 0
    fi
    sleep 0.1
done
echo "game server stand-in did not start; see $RUN/gameserver.out" >&2
tail -5 "$RUN/gameserver.out" >&2
exit 1
