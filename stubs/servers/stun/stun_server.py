#!/usr/bin/env python3
"""Loopback STUN server (RFC 3489 Binding) standing in for the public STUN server the app uses.

Listens on four UDP sockets: primary IP/port, primary IP/alternate port, alternate IP/primary port
and alternate IP/alternate port. A Binding Request is answered with MAPPED-ADDRESS (the source
seen), SOURCE-ADDRESS (the socket that answers) and CHANGED-ADDRESS (alternate IP and port); a
CHANGE-REQUEST attribute makes the answer come from the other IP and/or port. Every request is
appended to requests.log (time, source, transaction id, change flags).
Usage: stun_server.py [--ip 127.0.0.1] [--ip2 127.0.0.2] [--port 3478] [--port2 3479] [--log FILE]
"""
import argparse, os, select, socket, struct, time

BINDING_REQUEST, BINDING_RESPONSE, BINDING_ERROR = 0x0001, 0x0101, 0x0111
MAPPED, RESPONSE_ADDRESS, CHANGE_REQUEST, SOURCE, CHANGED, ERROR_CODE = 1, 2, 3, 4, 5, 9


def addr_attr(t, ip, port):
    return struct.pack('!HHBBH4s', t, 8, 0, 1, port, socket.inet_aton(ip))


def error_attr(code, reason):
    r = reason.encode()
    r += b'\0' * (-len(r) % 4)
    return struct.pack('!HHHBB', ERROR_CODE, 4 + len(r), 0, code // 100, code % 100) + r


def parse(data):
    if len(data) < 20:
        return None
    mtype, length = struct.unpack('!HH', data[:4])
    tid = data[4:20]
    attrs, pos, end = {}, 20, min(len(data), 20 + length)
    while pos + 4 <= end:
        t, l = struct.unpack('!HH', data[pos:pos + 4])
        attrs[t] = data[pos + 4:pos + 4 + l]
        pos += 4 + l
    return mtype, tid, attrs


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--ip', default='127.0.0.1')
    ap.add_argument('--ip2', default='127.0.0.2')
    ap.add_argument('--port', type=int, default=int(os.environ.get('STUN_PORT', 3478)))
    ap.add_argument('--port2', type=int, default=0)
    ap.add_argument('--log', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'requests.log'))
    a = ap.parse_args()
    port2 = a.port2 or a.port + 1
    ips = [a.ip, a.ip2]
    socks = {}
    for i, ip in enumerate(ips):
        for j, port in enumerate((a.port, port2)):
            s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            try:
                s.bind((ip, port))
            except OSError:
                if i == 0:
                    raise
                # no second loopback address here: the alternate IP is the primary one
                ips[1] = a.ip
                s.close()
                s = None
            if s:
                socks[(i, j)] = s
    for j in (0, 1):
        socks.setdefault((1, j), socks[(0, j)])
    ports = (a.port, port2)
    print('STUN server on %s:%d (alternate %s:%d)' % (ips[0], ports[0], ips[1], ports[1]), flush=True)
    where = {s: k for k, s in socks.items()}
    while True:
        ready, _, _ = select.select(list(where), [], [])
        for s in ready:
            data, src = s.recvfrom(2048)
            msg = parse(data)
            if not msg or msg[0] != BINDING_REQUEST:
                continue
            mtype, tid, attrs = msg
            i, j = where[s]
            flags = attrs.get(CHANGE_REQUEST, b'\0\0\0\0')
            change_ip = len(flags) == 4 and bool(flags[3] & 4)
            change_port = len(flags) == 4 and bool(flags[3] & 2)
            with open(a.log, 'a') as f:
                f.write('%s %s:%d %s ip=%d port=%d\n' % (time.strftime('%Y-%m-%dT%H:%M:%S'), src[0], src[1],
                                                         tid.hex(), change_ip, change_port))
            unknown = [t for t in attrs if t <= 0x7fff and t not in (RESPONSE_ADDRESS, CHANGE_REQUEST)]
            if unknown:
                body = error_attr(420, 'Unknown Attribute')
                reply = struct.pack('!HH', BINDING_ERROR, len(body)) + tid + body
                s.sendto(reply, src)
                continue
            oi, oj = (1 - i if change_ip else i), (1 - j if change_port else j)
            out = socks[(oi, oj)]
            body = (addr_attr(MAPPED, src[0], src[1]) + addr_attr(SOURCE, ips[oi], ports[oj])
                    + addr_attr(CHANGED, ips[1 - i], ports[1 - j]))
            out.sendto(struct.pack('!HH', BINDING_RESPONSE, len(body)) + tid + body, src)


if __name__ == '__main__':
    main()
