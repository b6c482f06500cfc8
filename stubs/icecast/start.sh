#!/usr/bin/env bash
# Stand-in for the show's Icecast audio: Debian's icecast2 (icecast.xml here) on 127.0.0.1:8000, fed by ffmpeg
# with a generated 440 Hz tone as MP3 on /tone.mp3 and /locked.mp3 (listener user "listener", password
# "letmein") and as AAC ADTS (audio/aac) on /tone.aac; each mount's stream title is then set through icecast's
# admin metadata update, so listeners asking for Icy-MetaData get StreamTitle='Test tone 440 Hz'.
# Idempotent: does nothing for a part that already runs.
set -e
cd "$(dirname "$0")"
RUN=/tmp/dategame-icecast
TITLE="Test tone 440 Hz"
SRC=icecast://source:sourcepw@127.0.0.1:8000
mkdir -p "$RUN"
exec 9>"$RUN/start.lock"
flock 9    # runs from several checkouts at once start one server and one source
running() { [ -f "$RUN/$1" ] && kill -0 "$(cat "$RUN/$1")" 2>/dev/null; }

if ! running icecast.pid; then
    # the MD5 form of icecast's htpasswd files
    echo "listener:$(printf %s letmein | md5sum | cut -d' ' -f1)" > "$RUN/listeners.htpasswd"
    # as root icecast2 changes to its own user (icecast.xml), which must write the logs
    if [ "$(id -u)" = 0 ]; then chown -R icecast2:icecast "$RUN"; fi
    icecast2 -b -c "$PWD/icecast.xml" >"$RUN/icecast.out" 2>&1 9>&-
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null && break
        sleep 0.1
    done
fi

if ! running ffmpeg.pid; then
    nohup ffmpeg -nostdin -loglevel warning -re -f lavfi -i sine=frequency=440:sample_rate=44100 \
        -c:a libmp3lame -b:a 64k -content_type audio/mpeg -ice_name "Date Game tone" -f mp3 "$SRC/tone.mp3" \
        -c:a libmp3lame -b:a 64k -content_type audio/mpeg -ice_name "Date Game tone" -f mp3 "$SRC/locked.mp3" \
        -c:a aac -b:a 64k -content_type audio/aac -ice_name "Date Game tone" -f adts "$SRC/tone.aac" \
        >"$RUN/ffmpeg.log" 2>&1 9>&- &
    echo $! > "$RUN/ffmpeg.pid"
    for mount in tone.mp3 locked.mp3 tone.aac; do
        for i in $(seq 50); do
            curl -sf -o /dev/null -u admin:adminpw -G "http://127.0.0.1:8000/admin/metadata" \
                --data-urlencode "mount=/$mount" -d mode=updinfo --data-urlencode "song=$TITLE" && break
            sleep 0.1
        done
    done
fi
