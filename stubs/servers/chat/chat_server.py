#!/usr/bin/env python3
"""Stand-in for the chat server the chat part (jp.dorleria.couchdb.CouchDB) talks to.

It answers the commands CouchDB sends under /wwwroot/api/ (JSON POSTs and GETs), storing users,
groups, messages, uploaded files and unread state in a JSON file (and files in a folder) under the
data directory, and answering from them. Requests carry the caller's token in a "token" header
(ConnectionHandler); the login commands hand tokens out.

A list reply is a CouchDB view: {"rows": [{"value": {...}}]}; a single object comes bare.
Security codes for SMS registration are "sent" by appending them to sms_outbox.json in the data
directory (there is no SMS gateway here).

Usage: chat_server.py [--port N] [--data DIR]   (127.0.0.1 only)
"""
import argparse
import json
import os
import random
import re
import threading
import time
import uuid
import zlib
import struct
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

API = '/wwwroot/api/'
LOCK = threading.RLock()
PUBLIC_USER_KEYS = ('_id', '_rev', 'type', 'name', 'name_kana', 'email', 'telno', 'countryCode', 'main_number',
                    'extension_number', 'about', 'language', 'gender', 'birthday', 'avatar_file_id',
                    'avatar_thumb_file_id', 'online_status', 'search_phone_num', 'mivero_Id', 'contract_Id', 'kbn',
                    'extension_num', 'mot_telno', 'mot_mobile_telno', 'mot_bu_name', 'mot_branch_name',
                    'mot_group_name', 'remarks', 'deleted', 'last_login', 'max_contact_count', 'max_favorite_count',
                    'contacts', 'subscribed_groups', 'invited_groups')


def now():
    return int(time.time())


def new_id():
    return uuid.uuid4().hex


def png(rgb, size=48):
    """A solid-colour PNG (emoticon pictures of the seeded set)."""
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        c = struct.pack('>I', len(data)) + kind + data
        return c + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Store:
    def __init__(self, data_dir):
        self.dir = data_dir
        os.makedirs(os.path.join(data_dir, 'files'), exist_ok=True)
        self.path = os.path.join(data_dir, 'state.json')
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.s = json.load(f)
        else:
            self.s = {'users': {}, 'groups': {}, 'messages': {}, 'tokens': {}, 'codes': {}, 'unread': {},
                      'categories': {}, 'emoticons': {}}
            self.seed()
            self.save()

    def seed(self):
        for title in ('public', 'general', 'hotel', 'fax'):
            cid = 'cat_' + title
            self.s['categories'][cid] = {'_id': cid, '_rev': '1', 'type': 'group_category', 'title': title}
        # one emoticon set "boss": its two group icons and three stickers (two of them come with the
        # app as drawables under the names the app maps these identifiers to), pictures kept as files
        seed = [('boss_on', 'boss', 'enabled', (30, 136, 229)), ('boss_off', 'boss', 'disabled', (158, 158, 158)),
                ('boss_1', 'boss_onegaiishimasu', 'item', (244, 67, 54)),
                ('boss_2', 'boss_tanishii', 'item', (76, 175, 80)),
                ('boss_3', 'boss_hai', 'item', (255, 193, 7))]
        for eid, identifier, index, rgb in seed:
            self.s['emoticons'][eid] = {'_id': eid, '_rev': '1', 'type': 'emoticon', 'identifier': identifier,
                                        'index': index, 'group': 'boss'}
            with open(os.path.join(self.dir, 'files', 'emoticon_' + eid), 'wb') as f:
                f.write(png(rgb))

    def save(self):
        tmp = self.path + '.tmp'
        with open(tmp, 'w') as f:
            json.dump(self.s, f)
        os.replace(tmp, self.path)

    # ---- helpers
    def user(self, uid):
        return self.s['users'].get(uid)

    def public_user(self, u):
        return {k: u[k] for k in PUBLIC_USER_KEYS if k in u}

    def new_user(self, **fields):
        uid = new_id()
        u = {'_id': uid, '_rev': '1', 'type': 'user', 'name': '', 'about': '', 'language': 'ja', 'deleted': False,
             'online_status': 'online', 'search_phone_num': 'ok', 'contacts': [], 'subscribed_groups': [],
             'invited_groups': [], 'max_contact_count': 1000, 'max_favorite_count': 1000, 'last_login': now()}
        u.update(fields)
        self.s['users'][uid] = u
        return u

    def new_token(self, uid):
        tok = uuid.uuid4().hex
        self.s['tokens'][tok] = uid
        return tok

    def bump(self, doc):
        n = int(str(doc.get('_rev', '0')).split('-')[0] or 0) + 1
        doc['_rev'] = '%d-%s' % (n, uuid.uuid4().hex[:8])

    def unread(self, uid):
        return self.s['unread'].setdefault(uid, {'user': {}, 'group': {}})


def rows(docs):
    return {'total_rows': len(docs), 'rows': [{'id': d.get('_id'), 'value': d} for d in docs]}


INVALID_TOKEN = {'error': 'API1_E5', 'message': 'Invalid token'}


class Handler(BaseHTTPRequestHandler):
    store = None
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        print('%s %s' % (self.address_string(), fmt % args), flush=True)

    # ---- plumbing
    def reply(self, obj, status=200):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply_bytes(self, data, ctype='application/octet-stream'):
        self.send_response(200)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n else b''

    def login(self):
        tok = self.headers.get('token')
        uid = self.store.s['tokens'].get(tok) if tok else None
        return self.store.user(uid) if uid else None

    def route(self):
        u = urlparse(self.path)
        if not u.path.startswith(API):
            return None, [], {}
        parts = [unquote(p) for p in u.path[len(API):].split('/')]
        return parts[0], parts[1:], parse_qs(u.query)

    def do_GET(self):
        cmd, args, query = self.route()
        if cmd is None:
            return self.reply({'error': 'not_found', 'message': 'unknown path'}, 404)
        with LOCK:
            try:
                self.handle_get(cmd, args, query)
            except Exception as e:  # report, keep serving
                self.reply({'error': 'API_ERR', 'message': str(e)}, 500)

    def do_POST(self):
        cmd, args, query = self.route()
        if cmd is None:
            return self.reply({'error': 'not_found', 'message': 'unknown path'}, 404)
        raw = self.body()
        with LOCK:
            try:
                if cmd == 'fileuploader':
                    return self.upload(raw)
                if cmd == 'registDeviceToken' and 'form-urlencoded' in self.headers.get('Content-Type', ''):
                    # a device's push token for its project (os, token, project), no login needed
                    form = {k: v[0] for k, v in parse_qs(raw.decode()).items()}
                    if not form.get('token'):
                        return self.reply({'error': 'API1_E1', 'message': 'no token'}, 400)
                    self.store.s.setdefault('devices', {})[form['token']] = {
                        'os': form.get('os'), 'project': form.get('project')}
                    return self.reply({'ok': True})
                params = json.loads(raw.decode() or '{}')
                self.handle_post(cmd, params)
            except Exception as e:
                self.reply({'error': 'API_ERR', 'message': str(e)}, 500)
            finally:
                self.store.save()

    # ---- GET commands
    def handle_get(self, cmd, args, query):
        st = self.store
        s = st.s
        if cmd == 'Emoticon':
            path = os.path.join(st.dir, 'files', 'emoticon_' + args[0])
            if not os.path.exists(path):
                return self.reply({'error': 'not_found', 'message': 'no such emoticon'}, 404)
            with open(path, 'rb') as f:
                return self.reply_bytes(f.read(), 'image/png')
        if cmd == 'IndexEmoticons':
            return self.reply(rows([e for e in s['emoticons'].values() if e['index'] in ('enabled', 'disabled')]))
        if cmd == 'IdentifierEmoticon':
            return self.reply(rows([e for e in s['emoticons'].values()
                                    if e.get('group') == args[0] and e['index'] == 'item']))
        me = self.login()
        if me is None:
            return self.reply(INVALID_TOKEN)
        if cmd == 'filedownloader':
            fid = (query.get('file') or [''])[0]
            path = os.path.join(st.dir, 'files', re.sub(r'[^0-9a-f]', '', fid))
            if not fid or not os.path.exists(path):
                return self.reply({'error': 'not_found', 'message': 'no such file'}, 404)
            with open(path, 'rb') as f:
                return self.reply_bytes(f.read())
        if cmd == 'unregistToken':
            me.pop('android_push_token', None)
            st.save()
            return self.reply({'ok': True})
        if cmd == 'findUserJson':      # findUserJson/id/<id>
            u = st.user(args[1])
            return self.reply(st.public_user(u) if u else {})
        if cmd == 'findUser':          # findUser/name/<name>
            for u in s['users'].values():
                if u.get('name') == args[1]:
                    return self.reply(st.public_user(u))
            return self.reply({})
        if cmd == 'GetAvatarFileId':
            u = st.user(args[0]) or {}
            return self.reply({'avatar_file_id': u.get('avatar_file_id', ''),
                               'avatar_thumb_file_id': u.get('avatar_thumb_file_id', '')})
        if cmd == 'getContactUserInfoWithDeleted':
            return self.reply(rows([st.public_user(st.user(c)) for c in me['contacts'] if st.user(c)]))
        if cmd == 'getMotchaUsersFromMiveRo':
            return self.reply(rows([st.public_user(u) for u in s['users'].values()
                                    if u.get('contract_Id') and u.get('contract_Id') == me.get('contract_Id')]))
        if cmd == 'findGroupJson':     # findGroupJson/id/<id>
            return self.reply(s['groups'].get(args[1], {}))
        if cmd == 'findGroup':         # findGroup/name/<name>
            return self.reply(rows([g for g in s['groups'].values()
                                    if not g['deleted'] and args[1].lower() in g['name'].lower()]))
        if cmd == 'findAllGroupCategory':
            return self.reply(rows(list(s['categories'].values())))
        if cmd == 'activitySummary':
            return self.reply(self.summary(args[0]))
        if cmd == 'findMessageById':
            return self.reply(s['messages'].get(args[0], {}))
        m = re.match(r'(user|group)Messages(Search|NotClearActivity)?$', cmd)
        if m:
            kind, variant = m.groups()
            target, limit, offset = args[0], int(args[1]), int(args[2])
            msgs = self.talk(me, kind, target)
            if variant == 'Search':
                term = '/'.join(args[3:]).lower()
                msgs = [x for x in msgs if term in (x.get('body') or '').lower()
                        or term in (x.get('from_user_name') or '').lower()]
            if variant is None:
                st.unread(me['_id'])[kind].pop(target, None)
                st.save()
            return self.reply(rows(msgs[offset:offset + limit]))
        self.reply({'error': 'not_found', 'message': 'unknown command ' + cmd}, 404)

    def talk(self, me, kind, target):
        mid = me['_id']
        if kind == 'user':
            msgs = [x for x in self.store.s['messages'].values() if x.get('message_target_type') == 'user' and (
                (x.get('from_user_id') == mid and x.get('to_user_id') == target) or
                (x.get('from_user_id') == target and x.get('to_user_id') == mid))]
        else:
            msgs = [x for x in self.store.s['messages'].values()
                    if x.get('message_target_type') != 'user' and x.get('to_group_id') == target]
        return sorted(msgs, key=lambda x: (x.get('created', 0), x.get('modified', 0)), reverse=True)

    def summary(self, uid):
        st = self.store
        unread = st.unread(uid)
        recent = {}
        for kind, key in (('user', 'direct_messages'), ('group', 'group_posts')):
            notes = []
            for target, ids in unread[kind].items():
                msgs = [st.s['messages'][i] for i in ids if i in st.s['messages']]
                if not msgs:
                    continue
                notes.append({'target_id': target, 'count': len(msgs), 'messages': [
                    {'message_id': x['_id'], 'from_user_id': x.get('from_user_id'), 'message': x.get('body'),
                     'created': x.get('created', 0)} for x in msgs]})
            recent[key] = {'target_type': kind, 'notification_count': sum(n['count'] for n in notes),
                           'notifications': notes}
        return {'_id': 'activity_summary_' + uid, '_rev': '1', 'type': 'activity_summary', 'user_id': uid,
                'recent_activity': recent}

    # ---- POST commands
    def handle_post(self, cmd, p):
        st = self.store
        s = st.s
        if cmd in ('requestAddTelNo', 'requestSecurityNum'):
            telno = p.get('telno')
            if not telno:
                return self.reply({'send': False, 'error': 'API2_E1'})
            if not p.get('countryCode'):
                return self.reply({'send': False, 'error': 'API2_E4'})
            exists = any(u.get('telno') == telno for u in s['users'].values())
            if cmd == 'requestAddTelNo' and exists:
                return self.reply({'send': False, 'error': 'API2_E2'})
            code = '%06d' % random.randint(0, 999999)
            s['codes'][telno] = {'code': code, 'expires': now() + 600, 'countryCode': p.get('countryCode')}
            outbox = os.path.join(st.dir, 'sms_outbox.json')
            sent = json.load(open(outbox)) if os.path.exists(outbox) else []
            sent.append({'countryCode': p.get('countryCode'), 'telno': telno, 'code': code, 'time': now()})
            json.dump(sent, open(outbox, 'w'))
            return self.reply({'send': True})
        if cmd == 'addTelNo':
            telno = p.get('telno')
            pending = s['codes'].get(telno)
            if not pending:
                return self.reply({'auth': False, 'error': 'API4_E2'})
            if pending['expires'] < now():
                return self.reply({'auth': False, 'error': 'API4_E4'})
            if pending['code'] != p.get('pass'):
                return self.reply({'auth': False, 'error': 'API4_E1'})
            del s['codes'][telno]
            u = next((x for x in s['users'].values() if x.get('telno') == telno), None)
            if u is None:
                u = st.new_user(telno=telno, countryCode=pending.get('countryCode'), name=telno)
            return self.reply({'auth': True, 'token': st.new_token(u['_id'])})
        if cmd == 'authTelNo':
            me = self.login()
            if not p.get('telno'):
                return self.reply({'auth': False, 'error': 'API1_E1'})
            if me is None or me.get('telno') != p.get('telno'):
                return self.reply(dict(INVALID_TOKEN, auth=False))
            me['last_login'] = now()
            return self.reply({'auth': True, 'token': self.headers.get('token'), 'user': st.public_user(me)})
        if cmd == 'addExtensionNoUser':
            main, ext, passno = p.get('main_number'), p.get('extension_number'), p.get('passno')
            if not main or not ext:
                return self.reply({'auth': False, 'error': 'API1_E1'})
            u = next((x for x in s['users'].values()
                      if x.get('main_number') == main and x.get('extension_number') == ext), None)
            if u is None:
                u = st.new_user(main_number=main, extension_number=ext, name=ext, pbx_pass=passno)
            elif u.get('pbx_pass') != passno:
                return self.reply({'auth': False, 'error': 'API1_E4', 'message': 'wrong password'})
            u['last_login'] = now()
            return self.reply({'auth': True, 'token': st.new_token(u['_id']), 'user': st.public_user(u)})
        if cmd == 'authMiveRo':
            contract, staff = p.get('contractId'), p.get('miveroId')
            if not contract or not staff:
                return self.reply({'auth': False, 'error': 'API1_E4'})
            u = next((x for x in s['users'].values()
                      if x.get('contract_Id') == contract and x.get('mivero_Id') == staff), None)
            if u is None:
                u = st.new_user(contract_Id=contract, mivero_Id=staff, name=staff)
            return self.reply({'auth': True, 'token': st.new_token(u['_id']), 'user': st.public_user(u)})

        me = self.login()
        if me is None:
            return self.reply(INVALID_TOKEN)
        mid = me['_id']
        if cmd == 'updateUser':
            for k in ('name', 'about', 'language', 'avatar_file_id', 'avatar_thumb_file_id', 'online_status',
                      'search_phone_num', 'android_push_token', 'last_login'):
                if k in p:
                    me[k] = p[k]
            st.bump(me)
            return self.reply({'ok': True, 'rev': me['_rev']})
        if cmd == 'registDeviceToken':
            me['android_push_token'] = p.get('android_push_token')
            me['online_status'] = p.get('online_status', me.get('online_status'))
            return self.reply({'ok': True})
        if cmd == 'searchMotchaTelNo':
            tels = set(p.get('telnoList') or [])
            return self.reply(rows([st.public_user(u) for u in s['users'].values() if u.get('telno') in tels
                                    and u.get('search_phone_num') != 'ng' and not u.get('deleted')]))
        if cmd == 'getAllUserByMainNumber':
            return self.reply(rows([st.public_user(u) for u in s['users'].values()
                                    if u.get('main_number') == p.get('main_number') and not u.get('deleted')]))
        if cmd == 'addContactWithMultiUser':
            for uid in p.get('userIds') or []:
                if st.user(uid) and uid not in me['contacts'] and uid != mid:
                    me['contacts'].append(uid)
            st.bump(me)
            return self.reply(st.public_user(me))
        if cmd == 'removeContact':
            if p.get('user_id') in me['contacts']:
                me['contacts'].remove(p.get('user_id'))
            st.bump(me)
            return self.reply(st.public_user(me))
        if cmd == 'deleteDirectMessage':
            other = p.get('from_user_id')
            for x in self.talk(me, 'user', other):
                del s['messages'][x['_id']]
            st.unread(mid)['user'].pop(other, None)
            return self.reply(st.public_user(me))
        if cmd == 'createGroup':
            gid = new_id()
            g = {'_id': gid, '_rev': '1', 'type': 'group', 'name': p.get('name', ''),
                 'group_password': p.get('group_password') or '', 'user_id': mid,
                 'description': p.get('description', ''), 'language': p.get('language', 'ja'),
                 'avatar_file_id': p.get('avatar_file_id') or '', 'avatar_thumb_file_id': p.get('avatar_thumb_file_id') or '',
                 'category_id': p.get('category_id') or '', 'category_name': p.get('category_name') or '',
                 'deleted': False, 'read_only': False, 'users': [mid], 'invited_users': []}
            s['groups'][gid] = g
            me['subscribed_groups'].append(gid)
            return self.reply(g)
        if cmd == 'updateGroup':
            g = s['groups'].get(p.get('_id'))
            if g is None or g['deleted']:
                return self.reply({'error': 'not_found', 'message': 'no such group'})
            if g['user_id'] != mid:
                return self.reply({'error': 'forbidden', 'message': 'only the owner can change the group'})
            for k in ('name', 'group_password', 'description', 'language', 'avatar_file_id', 'avatar_thumb_file_id',
                      'category_id', 'category_name'):
                if k in p:
                    g[k] = p[k] if p[k] is not None else ''
            new_owner = p.get('change_owner_id')
            if new_owner and new_owner in g['users']:
                g['user_id'] = new_owner
            st.bump(g)
            return self.reply({'ok': True, 'rev': g['_rev']})
        if cmd == 'deleteGroup':
            g = s['groups'].get(p.get('_id'))
            if g is None or g['user_id'] != mid:
                return self.reply({'ok': False})
            g['deleted'] = True
            for u in s['users'].values():
                for key in ('subscribed_groups', 'invited_groups'):
                    if g['_id'] in u[key]:
                        u[key].remove(g['_id'])
            st.bump(g)
            return self.reply({'ok': True})
        if cmd in ('subscribeGroup', 'unSubscribeGroup', 'inviteGroupWithMultiUser', 'unInviteGroup',
                   'dismissalGroup', 'groupInviteCancel'):
            g = s['groups'].get(p.get('group_id'))
            if g is None or g['deleted']:
                return self.reply({'error': 'not_found', 'message': 'no such group'})
            return self.membership(cmd, p, me, g)
        if cmd in ('sendMessageToUser', 'sendMessageToGroup'):
            msg = {k: v for k, v in p.items() if k not in ('message_id', '_rev')}
            msg['_id'] = new_id()
            msg['_rev'] = '1'
            msg['from_user_id'] = mid
            msg.setdefault('created', now())
            msg['modified'] = now()
            msg.pop('_attachments', None)
            if cmd == 'sendMessageToUser':
                if not st.user(msg.get('to_user_id')):
                    return self.reply({'ok': False, 'error': 'not_found', 'message': 'no such user'})
                msg['message_target_type'] = 'user'
                if msg['to_user_id'] != mid:
                    st.unread(msg['to_user_id'])['user'].setdefault(mid, []).append(msg['_id'])
            else:
                g = s['groups'].get(msg.get('to_group_id'))
                if g is None or g['deleted'] or mid not in g['users']:
                    return self.reply({'ok': False, 'error': 'forbidden', 'message': 'not a member of the group'})
                msg['message_target_type'] = 'group'
                for uid in g['users']:
                    if uid != mid:
                        st.unread(uid)['group'].setdefault(g['_id'], []).append(msg['_id'])
            s['messages'][msg['_id']] = msg
            return self.reply({'ok': True, 'id': msg['_id'], 'rev': msg['_rev']})
        if cmd in ('updateMessageToUser', 'updateMessageToGroup'):
            msg = s['messages'].get(p.get('_id') or p.get('message_id'))
            if msg is None or msg.get('from_user_id') != mid:
                return self.reply({'ok': False})
            for k, v in p.items():
                if k not in ('_id', '_rev', 'message_id', 'from_user_id', '_attachments'):
                    msg[k] = v
            msg['modified'] = now()
            st.bump(msg)
            return self.reply({'ok': True, 'rev': msg['_rev']})
        if cmd == 'finishedService':
            msg = s['messages'].get(p.get('message_id'))
            if msg is None:
                return self.reply({'ok': False})
            msg['finished'] = True
            return self.reply({'ok': True})
        self.reply({'error': 'not_found', 'message': 'unknown command ' + cmd}, 404)

    def membership(self, cmd, p, me, g):
        st = self.store
        mid = me['_id']

        def drop_invite(uid):
            g['invited_users'] = [x for x in g['invited_users'] if x['toInvite'] != uid]
            u = st.user(uid)
            if u and g['_id'] in u['invited_groups']:
                u['invited_groups'].remove(g['_id'])

        def leave(uid):
            if uid in g['users']:
                g['users'].remove(uid)
            u = st.user(uid)
            if u and g['_id'] in u['subscribed_groups']:
                u['subscribed_groups'].remove(g['_id'])
            st.unread(uid)['group'].pop(g['_id'], None)

        if cmd == 'subscribeGroup':
            if mid not in g['users']:
                g['users'].append(mid)
            if g['_id'] not in me['subscribed_groups']:
                me['subscribed_groups'].append(g['_id'])
            drop_invite(mid)
        elif cmd == 'unSubscribeGroup':
            leave(mid)
        elif cmd == 'inviteGroupWithMultiUser':
            if mid not in g['users']:
                return self.reply({'error': 'forbidden', 'message': 'not a member of the group'})
            for uid in p.get('to_user_id') or []:
                u = st.user(uid)
                if u and uid not in g['users'] and all(x['toInvite'] != uid for x in g['invited_users']):
                    g['invited_users'].append({'toInvite': uid, 'fromInvite': mid})
                    u['invited_groups'].append(g['_id'])
        elif cmd == 'unInviteGroup':
            drop_invite(p.get('to_user_id') or mid)
        elif cmd == 'dismissalGroup':
            if g['user_id'] != mid:
                return self.reply({'ok': False})
            leave(p.get('user_id'))
            st.bump(g)
            return self.reply({'ok': True})
        elif cmd == 'groupInviteCancel':
            drop_invite(p.get('user_id'))
            st.bump(g)
            return self.reply({'ok': True})
        st.bump(g)
        self.reply(g)

    def upload(self, raw):
        if self.login() is None:
            return self.reply(INVALID_TOKEN)
        m = re.search(r'boundary=(\S+)', self.headers.get('Content-Type', ''))
        if not m:
            return self.reply({'error': 'bad_request', 'message': 'multipart expected'}, 400)
        boundary = ('--' + m.group(1).strip('"')).encode()
        for part in raw.split(boundary):
            head, sep, data = part.partition(b'\r\n\r\n')
            if not sep or b'filename=' not in head:
                continue
            if data.endswith(b'\r\n'):
                data = data[:-2]
            fid = new_id()
            with open(os.path.join(self.store.dir, 'files', fid), 'wb') as f:
                f.write(data)
            return self.reply({'file_id': fid})
        self.reply({'error': 'bad_request', 'message': 'no file in the request'}, 400)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=int(os.environ.get('CHAT_STUB_PORT', 18610)))
    ap.add_argument('--data', default=os.environ.get('CHAT_STUB_DATA',
                                                     os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')))
    a = ap.parse_args()
    Handler.store = Store(a.data)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('chat stub on http://127.0.0.1:%d%s (data %s)' % (a.port, API, a.data), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
