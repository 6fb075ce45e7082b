#!/usr/bin/env bash
# Fax mail SMTP stand-in on 127.0.0.1:18625 in the foreground; received mail goes to ./mail.
cd "$(dirname "$0")"
exec python3 smtp_server.py "$@"
