#!/usr/bin/env bash
# SIP peer for the start command (stand-in for the PBX): Debian's sipp as a registrar with digest
# auth that also answers SUBSCRIBE (with a NOTIFY), OPTIONS and INVITE (echoing RTP)
# (stubs/sipp/reg.xml), in the foreground on 127.0.0.1:5060.
# The account it accepts: SIPP_USER / SIPP_PASS (default 1001 / 1001), realm 127.0.0.1.
set -euo pipefail
root="$(cd "$(dirname "$0")/../../.." && pwd)"
mkdir -p "$root/target/stubs/sipp"
cd "$root/target/stubs/sipp"
exec sipp -sf "$root/stubs/sipp/reg.xml" -i 127.0.0.1 -p "${SIPP_PORT:-5060}" -deadcall_wait 0 \
  -key user "${SIPP_USER:-1001}" -key pass "${SIPP_PASS:-1001}" -key realm 127.0.0.1 \
  -key qopparam ',qop="auth"' -mi 127.0.0.1 -mp "${SIPP_MEDIA_PORT:-6000}" -rtp_echo -fd 60 -nostdin
