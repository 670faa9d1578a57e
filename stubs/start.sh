#!/usr/bin/env bash
# The start: runs the player server stand-in with a data file, then the player under the host
# launcher pointed at it, and stops the server.
# Usage: stubs/start.sh [--data FILE] [--port PORT] [--seconds N] [--screenshot FILE]
set -euo pipefail
cd "$(dirname "$0")/.."
data=stubs/example/example-data.json port=8765 seconds=20 screenshot=target/screen.png
while [ $# -gt 0 ]; do
  case $1 in
    --data) data=$2 ;; --port) port=$2 ;; --seconds) seconds=$2 ;; --screenshot) screenshot=$2 ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
mkdir -p target
python3 stubs/player_server.py --port "$port" --data "$data" --log target/server-log.jsonl &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test-compile
mvn -B -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  -Dexec.args="-cp %classpath -Drobolectric.usePreinstrumentedJars=false -Dkotlinx.coroutines.main.delay=true -Dlauncher.endpoint=http://127.0.0.1:$port -Dlauncher.seconds=$seconds -Dlauncher.screenshot=$(realpath -m "$screenshot") com.altevel.player.host.PlayerLauncher"
echo "== Server log: target/server-log.jsonl"
