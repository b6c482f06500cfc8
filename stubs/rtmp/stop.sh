#!/usr/bin/env bash
# Stops what stubs/rtmp/start.sh started.
RUN=/tmp/dategame-rtmp
[ -f "$RUN/ffmpeg.pid" ] && kill "$(cat "$RUN/ffmpeg.pid")" 2>/dev/null
[ -f "$RUN/nginx.pid" ] && kill "$(cat "$RUN/nginx.pid")" 2>/dev/null
rm -f "$RUN/ffmpeg.pid"
true
