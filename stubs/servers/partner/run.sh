#!/usr/bin/env bash
# Starts the partner app server stand-in on 127.0.0.1:${PARTNER_PORT:-18089} (foreground).
exec python3 "$(dirname "$0")/server.py"
