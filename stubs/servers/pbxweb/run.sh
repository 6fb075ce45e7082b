#!/usr/bin/env bash
# Starts the PBX web interface stand-in on 127.0.0.1:${PBXWEB_PORT:-18090} (foreground).
exec python3 "$(dirname "$0")/server.py"
