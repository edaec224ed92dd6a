#!/usr/bin/env bash
# Starts the app on this host: the API server stand-in on 127.0.0.1:8765, then App and
# MainActivity under Robolectric, which writes a PNG of the screen to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
python3 stubs/api_server.py --port "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapi.baseUrl="http://127.0.0.1:$port" -Dscreen="$PWD/target/screen.png"
