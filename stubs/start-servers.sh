#!/usr/bin/env bash
# Starts every stub server under stubs/servers/*/ in the background (logs and pids in target/stubs/).
# Each server folder has a run.sh that starts it in the foreground.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
for run in stubs/servers/*/run.sh; do
  [ -e "$run" ] || continue
  name=$(basename "$(dirname "$run")")
  if [ -f "target/stubs/$name.pid" ] && kill -0 "$(cat "target/stubs/$name.pid")" 2>/dev/null; then continue; fi
  nohup bash "$run" > "target/stubs/$name.log" 2>&1 &
  echo $! > "target/stubs/$name.pid"
done
sleep 1
