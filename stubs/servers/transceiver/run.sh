#!/usr/bin/env bash
# Starts the transceiver conference server stand-in on 127.0.0.1:${TRANSCEIVER_PORT:-18085} (foreground, TLS).
exec python3 "$(dirname "$0")/server.py"
