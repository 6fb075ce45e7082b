#!/usr/bin/env bash
# Starts the cloud stand-in on 127.0.0.1:${CLOUD_PORT:-18081} (foreground).
exec python3 "$(dirname "$0")/server.py"
