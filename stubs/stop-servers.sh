#!/usr/bin/env bash
# Stops the stub servers that start-servers.sh started.
cd "$(dirname "$0")/.."
for pid in target/stubs/*.pid; do
  [ -e "$pid" ] || continue
  kill -- "$(cat "$pid")" 2>/dev/null; pkill -P "$(cat "$pid")" 2>/dev/null; rm -f "$pid"
done
exit 0
