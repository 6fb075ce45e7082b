#!/usr/bin/env python3
"""Stand-in for the fax mail service's SMTP server (PDFViewerActivity sends a PDF with its cover
letter as a mail to it). It speaks plain SMTP with AUTH PLAIN/LOGIN (it keeps the user name it is
given and accepts it; there is no TLS) and stores each mail it receives as a .eml file in the
mail directory, with the envelope in a .json file next to it.

Usage: smtp_server.py [--port N] [--dir DIR]   (127.0.0.1 only; or FAXMAIL_STUB_PORT, FAXMAIL_STUB_DIR)
"""
import argparse
import base64
import json
import os
import socketserver
import time
import uuid


class Handler(socketserver.StreamRequestHandler):
    mail_dir = None

    def send(self, line):
        self.wfile.write((line + '\r\n').encode())
        self.wfile.flush()

    def handle(self):
        self.send('220 127.0.0.1 fax mail stand-in ready')
        env = {'from': None, 'to': [], 'user': None}
        while True:
            raw = self.rfile.readline()
            if not raw:
                return
            line = raw.decode('utf-8', 'replace').rstrip('\r\n')
            cmd = line.split(' ', 1)[0].upper()
            arg = line[len(cmd):].strip()
            if cmd in ('EHLO', 'HELO'):
                if cmd == 'EHLO':
                    self.send('250-127.0.0.1')
                    self.send('250-AUTH PLAIN LOGIN')
                    self.send('250 8BITMIME')
                else:
                    self.send('250 127.0.0.1')
            elif cmd == 'AUTH':
                parts = arg.split()
                if parts[0].upper() == 'PLAIN':
                    token = parts[1] if len(parts) > 1 else None
                    if token is None:
                        self.send('334 ')
                        token = self.rfile.readline().decode().strip()
                    fields = base64.b64decode(token).split(b'\0')
                    env['user'] = fields[1].decode() if len(fields) > 1 else ''
                else:
                    self.send('334 ' + base64.b64encode(b'Username:').decode())
                    env['user'] = base64.b64decode(self.rfile.readline().strip()).decode()
                    self.send('334 ' + base64.b64encode(b'Password:').decode())
                    self.rfile.readline()
                self.send('235 2.7.0 Authentication successful')
            elif cmd == 'MAIL':
                env['from'] = arg.split(':', 1)[1].strip().strip('<>')
                env['to'] = []
                self.send('250 OK')
            elif cmd == 'RCPT':
                env['to'].append(arg.split(':', 1)[1].strip().strip('<>'))
                self.send('250 OK')
            elif cmd == 'DATA':
                self.send('354 End data with <CR><LF>.<CR><LF>')
                data = []
                while True:
                    l = self.rfile.readline()
                    if not l or l in (b'.\r\n', b'.\n'):
                        break
                    data.append(l[1:] if l.startswith(b'..') else l)
                name = '%d_%s' % (int(time.time()), uuid.uuid4().hex[:8])
                with open(os.path.join(self.mail_dir, name + '.eml'), 'wb') as f:
                    f.write(b''.join(data))
                with open(os.path.join(self.mail_dir, name + '.json'), 'w') as f:
                    json.dump(env, f)
                print('stored mail %s from %s to %s' % (name, env['from'], env['to']), flush=True)
                self.send('250 OK stored')
            elif cmd == 'RSET':
                env = {'from': None, 'to': [], 'user': env['user']}
                self.send('250 OK')
            elif cmd == 'NOOP':
                self.send('250 OK')
            elif cmd == 'QUIT':
                self.send('221 Bye')
                return
            else:
                self.send('502 Command not implemented')


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=int(os.environ.get('FAXMAIL_STUB_PORT', 18625)))
    ap.add_argument('--dir', default=os.environ.get('FAXMAIL_STUB_DIR',
                                                    os.path.join(os.path.dirname(os.path.abspath(__file__)), 'mail')))
    a = ap.parse_args()
    os.makedirs(a.dir, exist_ok=True)
    Handler.mail_dir = a.dir
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(('127.0.0.1', a.port), Handler)
    print('fax mail SMTP stand-in on 127.0.0.1:%d (mail in %s)' % (a.port, a.dir), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
