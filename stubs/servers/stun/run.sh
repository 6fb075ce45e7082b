#!/usr/bin/env bash
# Loopback STUN server (RFC 3489 binding with change-request) on 127.0.0.1:3478 (alternate port 3479,
# alternate IP 127.0.0.2), in the foreground. Extra arguments go to stun_server.py.
cd "$(dirname "$0")"
exec python3 stun_server.py "$@"
