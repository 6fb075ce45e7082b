#!/usr/bin/env bash
# Starts the facility-reserve cloud stand-in on 127.0.0.1:${FACILITY_PORT:-18083} (foreground).
exec python3 "$(dirname "$0")/server.py"
