#!/usr/bin/env bash
# Notice-in-company server stand-in on 127.0.0.1:18086 (API under /internalNotification/smartPhone/),
# in the foreground. State in ./data unless --data DIR is given.
cd "$(dirname "$0")"
exec python3 server.py "$@"
