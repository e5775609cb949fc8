#!/usr/bin/env bash
# Starts the app (AudioplayerActivity under Robolectric, the host) with the stand-in lectures host
# from stubs/ serving on this machine; prints the grid and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/serve-lectures.sh >/dev/null 2>&1 &
host=$!
trap 'kill $host' EXIT
sleep 1
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
