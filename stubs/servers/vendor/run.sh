#!/usr/bin/env bash
# Starts the vendor web stand-in (announcement feed, log upload) on 127.0.0.1:${VENDOR_PORT:-18088}
# (foreground, TLS and proxy CONNECT).
exec python3 "$(dirname "$0")/server.py"
