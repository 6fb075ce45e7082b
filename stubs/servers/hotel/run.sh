#!/usr/bin/env bash
# Starts the hotel cloud stand-in on 127.0.0.1:${HOTEL_PORT:-18084} (foreground, TLS and proxy CONNECT).
exec python3 "$(dirname "$0")/server.py"
