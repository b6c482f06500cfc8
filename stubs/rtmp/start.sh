#!/usr/bin/env bash
# Stand-in for the show's live video: nginx with the RTMP module (nginx.conf here) on 127.0.0.1:1935,
# fed by ffmpeg with a generated test picture (320x240, 25 fps, H.264 4:2:0 as phones decode) and a 440 Hz tone (AAC) as
# rtmp://127.0.0.1:1935/live/test. Idempotent: does nothing for a part that already runs.
set -e
cd "$(dirname "$0")"
RUN=/tmp/dategame-rtmp
mkdir -p "$RUN"

if ! { [ -f "$RUN/nginx.pid" ] && kill -0 "$(cat "$RUN/nginx.pid")" 2>/dev/null; }; then
    nginx -p "$RUN/" -c "$PWD/nginx.conf" -e "$RUN/error.log"
fi

if ! { [ -f "$RUN/ffmpeg.pid" ] && kill -0 "$(cat "$RUN/ffmpeg.pid")" 2>/dev/null; }; then
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/1935) 2>/dev/null && break
        sleep 0.1
    done
    nohup ffmpeg -nostdin -loglevel warning -re \
        -f lavfi -i testsrc=size=320x240:rate=25 -f lavfi -i sine=frequency=440 \
        -c:v libx264 -pix_fmt yuv420p -preset ultrafast -tune zerolatency -g 25 -c:a aac \
        -f flv rtmp://127.0.0.1:1935/live/test >"$RUN/ffmpeg.log" 2>&1 &
    echo $! > "$RUN/ffmpeg.pid"
fi
