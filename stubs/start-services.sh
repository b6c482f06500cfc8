#!/usr/bin/env bash
# Starts every stand-in service the app and the tests talk to (each stubs/<name>/start.sh, each idempotent:
# it does nothing when its service already runs). `mvn test` runs this before the tests.
set -e
cd "$(dirname "$0")"
for s in */start.sh; do
    [ -e "$s" ] || continue
    bash "$s"
done
