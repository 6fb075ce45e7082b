#!/usr/bin/env bash
# Chat server stand-in (jp.dorleria chat) on 127.0.0.1:18610, API under /wwwroot/api/, in the
# foreground. Data (users, groups, messages, files, SMS outbox) in ./data unless --data DIR is given.
cd "$(dirname "$0")"
exec python3 chat_server.py "$@"
