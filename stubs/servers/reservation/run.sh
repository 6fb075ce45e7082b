#!/usr/bin/env bash
# Starts the reservation/seminar cloud stand-in on 127.0.0.1:${RESERVATION_PORT:-18087} (foreground).
exec python3 "$(dirname "$0")/server.py"
