#!/usr/bin/env bash
# Stops what stubs/icecast/start.sh started.
RUN=/tmp/dategame-icecast
for p in ffmpeg icecast; do
    [ -f "$RUN/$p.pid" ] && kill "$(cat "$RUN/$p.pid")" 2>/dev/null
    rm -f "$RUN/$p.pid"
done
true
