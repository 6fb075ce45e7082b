#!/usr/bin/env bash
# Starts the program: the stub servers, then the launcher activity under Robolectric (LaunchApp).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-servers.sh
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$PWD/target/screenshots/launch.png" "$@"
