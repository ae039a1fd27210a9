#!/usr/bin/python3
"""Stand-in for the two servers IDLok talks to, which can't be had here: the IDComplete service
(https://backend.example/IDCompleteFrontendEngine/Default/UserAccessService/<Name>) and the door-access
service (https://backend.example/IdACS-2.7.01/web/27c/<Name>), plus one test route that plays the merchant
or bank causing an operation (POST https://backend.example/Test/CreateOperation).

HTTPS on 127.0.0.1:443 with cert.pem/key.pem (backend.example); state in memory, seeded from seed.json at start.
Run from the project root: /usr/bin/python3 stubs/server/server.py   (root for port 443; python3-cryptography)
The protocol (paths, keys, Type values, the test route, the seed users) is summed up in README.md beside this file.
"""
import base64
import json
import os
import ssl
import sys
import threading
import uuid
from datetime import datetime, timedelta, timezone
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.asymmetric import padding as rsa_padding, rsa
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

HERE = os.path.dirname(os.path.abspath(__file__))
SERVICE = '/IDCompleteFrontendEngine/Default/UserAccessService/'
DOORS = '/IdACS-2.7.01/web/27c/'
DOOR_URL = 'https://backend.example' + DOORS
TEST_ROUTE = '/Test/CreateOperation'
TYPES = ('Transaction', 'PreAuthorization', 'SetPolicy', 'AddAccount', 'CustomOperation', 'Information')
ZERO_UUID = '00000000-0000-0000-0000-000000000000'

with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as seed:
    S = json.load(seed)
S.setdefault('grants', [])
NOTIFICATIONS = {}      # Id -> {'user': username, 'json': notification dict, 'extra': what approval applies}
LAST_DOOR = []          # text of the last door transaction
LOCK = threading.Lock()


class Fail(Exception):
    """An IDComplete error: Result 1 with this ErrorId and Error."""
    def __init__(self, error_id, error):
        Exception.__init__(self, error)
        self.error_id, self.error = error_id, error


class DoorFail(Exception):
    """A door-service error: Result "ERROR" with this Status."""


# ---------------------------------------------------------------- helpers

def now():
    return datetime.now(timezone.utc)


def stamp(t=None):
    """yyyyMMddHHmmss UTC, as library Util.getDateFormatToRequestUrl reads it."""
    return (t or now()).strftime('%Y%m%d%H%M%S')


def brivo(text):
    return datetime.strptime(text, '%Y-%m-%dT%H:%M:%SZ').replace(tzinfo=timezone.utc)


def new_id(prefix):
    return '%s-%s' % (prefix, uuid.uuid4().hex[:10].upper())


def money(value):
    return '%.4f' % Decimal(str(value))


def ok(**extra):
    reply = {'Result': 0, 'OperationId': '', 'ErrorId': '', 'Error': '', 'ErrorAttemptsLeft': 3,
             'ConfirmationType': 0, 'ConfirmationTimeout': 0}
    reply.update(extra)
    return reply


def door_ok(**extra):
    reply = {'Result': 'OK', 'Status': '', 'Info': ''}
    reply.update(extra)
    return reply


def user(name):
    return next((u for u in S['users'] if u['Username'].lower() == (name or '').lower()), None)


def auth(q):
    u = user(q.get('Username'))
    if u is None:
        raise Fail('E_USER_NOT_FOUND', 'User %s was not found' % q.get('Username'))
    if u['Password'] != q.get('Password'):
        raise Fail('E_USER_PASSWORD_NOT_MATCH', 'The password does not match')
    return u


def accounts_of(u):
    return [a for a in S['accounts'] if a['Owner'] == u['Username']]


def account(uin):
    return next((a for a in S['accounts'] if a['UIN'] == uin), None)


def account_of(u, uin):
    a = account(uin)
    if a is None or a['Owner'] != u['Username']:
        raise Fail('E_ACCOUNT_NOT_FOUND', 'Account %s was not found' % uin)
    return a


def account_json(a):
    return {'UIN': a['UIN'], 'Name': a['Name'], 'UserType': a['UserType'], 'Enabled': True, 'Custom': False,
            'External': False, 'CustomerName': a['CustomerName'], 'ApplicationId': a['ApplicationId'],
            'Currency': a['Currency'], 'Policy': a['Policy']}


def rules(items):
    return [{'Action': int(r.get('Action', 2)), 'LimitAmount': money(r.get('LimitAmount', -1)),
             'IsPreAuthorizationAllowed': bool(r.get('IsPreAuthorizationAllowed', False))} for r in items]


def same_phone(a, b):
    da, db = ''.join(c for c in a or '' if c.isdigit()), ''.join(c for c in b or '' if c.isdigit())
    return bool(da and db) and (da.endswith(db) or db.endswith(da))


def check_identity(u, q, required):
    """DOB (yyyyMMdd), SSN (the secret phrase) and PhoneNumber must match the user's; unless required, unsent ones pass."""
    checks = [('DOB', lambda v: v == u['DOB']), ('SSN', lambda v: v.strip().lower() == u['SSN'].lower()),
              ('PhoneNumber', lambda v: same_phone(v, u['PhoneNumber']))]
    for key, matches in checks:
        value = q.get(key)
        if (value is None and required) or (value is not None and not matches(value)):
            raise Fail('E_USER_DATA_NOT_MATCH', 'The date of birth, SSN or phone number does not match')


def page(items, q, start='Start', size='Size'):
    first = int(q.get(start) or 0)
    return items[first:first + int(q.get(size) or 20)]


def public_key(text):
    """Reads SecurityService.getPublicKeyAsString: the exponent's bytes, then the modulus's without its sign byte."""
    try:
        raw = base64.b64decode(text)
        elen = len(raw) % 64
        return rsa.RSAPublicNumbers(int.from_bytes(raw[:elen], 'big'), int.from_bytes(raw[elen:], 'big')).public_key()
    except Exception:
        raise Fail('E_DEVICE_PUBLIC_KEY_INVALID', 'The device public key can\'t be read')


def encrypt(text, key_text):
    """What SecurityService.decryptPushMessage undoes: AES/CBC/PKCS7 with the IV in front, key wrapped by RSA/PKCS1."""
    key, iv = os.urandom(16), os.urandom(16)
    padder = padding.PKCS7(128).padder()
    encryptor = Cipher(algorithms.AES(key), modes.CBC(iv)).encryptor()
    data = encryptor.update(padder.update(text.encode('utf-8')) + padder.finalize()) + encryptor.finalize()
    wrapped = public_key(key_text).encrypt(key, rsa_padding.PKCS1v15())
    return {'Data': base64.b64encode(iv + data).decode(), 'Key': base64.b64encode(wrapped).decode()}


def history(entry_id):
    return next(t for t in S['transactions'] if t['Id'] == entry_id)


def expire():
    """Pending notifications whose Time + Timeout has passed become Status 3 (timed out)."""
    for entry_id, n in NOTIFICATIONS.items():
        entry = history(entry_id)
        deadline = datetime.strptime(n['json']['Time'], '%Y%m%d%H%M%S').replace(tzinfo=timezone.utc) \
            + timedelta(seconds=n['json']['Timeout'])
        if entry['Status'] == 0 and now() >= deadline:
            entry['Status'], entry['Result'] = 3, 'Timed out'


# ---------------------------------------------------------------- IDComplete service

def ping(q):
    return ok(ProductName='IDComplete stand-in', ProductVersion='5.1.0', ProtocolVersion='5.1.0')


def get_status(q):
    u = auth(q)
    if not u.get('Device'):
        raise Fail('E_DEVICE_BY_APPLICATION_TYPE_NOT_FOUND', 'No phone is registered for user %s' % u['Username'])
    return ok(Info={'DeviceRegistered': True, 'DevicePushId': u['Device']['DevicePushId'] or '',
                    'Enabled': u['Enabled'], 'PincodeSet': bool(u['Pincode']),
                    'Accounts': [account_json(a) for a in accounts_of(u)]})


def register_device(q):
    u = auth(q)
    public_key(q.get('DevicePublicKey') or '')
    u['Device'] = {k: q.get(k) for k in ('DeviceName', 'DeviceType', 'DevicePushId', 'DevicePublicKey')}
    return ok()


def create_user(q):
    name = (q.get('Username') or '').strip()
    if not name or not q.get('Password'):
        raise Fail('E_USER_DATA_MISSING', 'A username and a password are required')
    if user(name):
        raise Fail('E_USER_ALREADY_EXISTS', 'User %s already exists' % name)
    pin = str(q.get('Pincode') or '')
    if not (pin.isdigit() and 4 <= len(pin) <= 8):
        raise Fail('E_PINCODE_INVALID', 'The PIN must have 4 to 8 digits')
    device = None
    if q.get('DevicePublicKey'):
        public_key(q['DevicePublicKey'])
        device = {k: q.get(k) for k in ('DeviceName', 'DeviceType', 'DevicePushId', 'DevicePublicKey')}
    S['users'].append({'Username': name, 'Password': q['Password'], 'Pincode': pin, 'SSN': q.get('SSN') or '',
                       'DOB': q.get('DOB') or '', 'PhoneNumber': q.get('PhoneNumber') or '',
                       'Email': q.get('Email') or '', 'Enabled': True, 'Device': device})
    return ok()


def get_biometric(q):
    credential = auth(q).get('Credential')
    return ok(Credential=credential) if credential else ok()


def create_biometric(q):
    u, c = auth(q), q.get('Credential') or {}
    if not c.get('Data'):
        raise Fail('E_CREDENTIAL_DATA_MISSING', 'The credential has no data')
    u['Credential'] = {'Id': new_id('B'), 'Description': c.get('Description') or '', 'CreatedDate': stamp(),
                       'CredentialType': c.get('CredentialType', 0), 'DataType': c.get('DataType', 0), 'Data': c['Data']}
    return ok()


def delete_biometric(q):
    u = auth(q)
    if not u.get('Credential'):
        raise Fail('E_CREDENTIAL_NOT_FOUND', 'There is no credential to delete')
    u['Credential'] = None
    return ok()


def custom_operations(q):
    auth(q)
    return ok(CustomOperations=S['customOperations'].get(q.get('CustomerName') or '', []))


def get_transactions(q):
    u = auth(q)
    expire()
    uins = [a['UIN'] for a in accounts_of(u)]
    items = [t for t in S['transactions'] if t['AccountUIN'] in uins or t.get('Username') == u['Username']]
    if q.get('AccountUIN'):
        items = [t for t in items if t['AccountUIN'] == q['AccountUIN']]
    if q.get('TransactionId'):
        items = [t for t in items if t['Id'] == q['TransactionId']]
    items.sort(key=lambda t: t['Time'], reverse=True)
    return ok(TotalCount=len(items), Transactions=page(items, q))


def set_display_name(q):
    a = account_of(auth(q), q.get('UIN'))
    if not (q.get('DisplayName') or '').strip():
        raise Fail('E_ACCOUNT_NAME_EMPTY', 'The account name is empty')
    a['Name'] = q['DisplayName'].strip()
    return ok()


def add_account(q):
    u = auth(q)
    a = account(q.get('UIN'))
    if a is None:
        raise Fail('E_ACCOUNT_NOT_FOUND', 'Account %s was not found' % q.get('UIN'))
    if a['PAK'] != q.get('PAK'):
        raise Fail('E_ACCOUNT_PAK_NOT_MATCH', 'The activation key does not match')
    if a['Owner']:
        raise Fail('E_ACCOUNT_ALREADY_LINKED', 'Account %s is already linked' % a['UIN'])
    check_identity(u, q, False)
    a['Owner'] = u['Username']
    return ok()


def get_preauthorizations(q):
    u = auth(q)
    uins = [a['UIN'] for a in accounts_of(u)]
    items = [p for p in reversed(S['preAuthorizations']) if p['AccountUIN'] in uins]
    for key, field in (('AccountUIN', 'AccountUIN'), ('Status', 'Status'), ('PreAuthorizationId', 'Id')):
        if key in q:
            items = [p for p in items if p[field] == q[key]]
    for key, field, keep in (('StartDateRangeStart', 'StartDate', 1), ('StartDateRangeEnd', 'StartDate', -1),
                             ('EndDateRangeStart', 'EndDate', 1), ('EndDateRangeEnd', 'EndDate', -1)):
        if key in q:
            items = [p for p in items if ((p[field] >= q[key]) if keep > 0 else (p[field] <= q[key]))]
    return ok(TotalCount=len(items), PreAuthorizations=page(items, q))


def new_preauthorization(u, info):
    low, high = Decimal(str(info.get('MinAmount', 0))), Decimal(str(info.get('MaxAmount', 0)))
    if low > high:
        raise Fail('E_PREAUTHORIZATION_BAD_AMOUNT', 'The minimum amount is above the maximum')
    if not info.get('StartDate') or not info.get('EndDate') or info['EndDate'] <= info['StartDate']:
        raise Fail('E_PREAUTHORIZATION_BAD_DATES', 'The pre-authorization must end after it starts')
    S['preAuthorizations'].append({
        'Id': new_id('P'), 'AccountUIN': info['AccountUIN'], 'UserName': u['Username'], 'Name': info.get('Name') or '',
        'Description': info.get('Description') or '', 'OneTimeUse': bool(info.get('OneTimeUse')),
        'MinAmount': money(low), 'MaxAmount': money(high), 'Status': 0,
        'StartDate': info['StartDate'], 'EndDate': info['EndDate']})


def add_preauthorization(q):
    u = auth(q)
    info = q.get('Info') or {}
    account_of(u, info.get('AccountUIN'))
    new_preauthorization(u, info)
    return ok()


def cancel_preauthorization(q):
    u = auth(q)
    uins = [a['UIN'] for a in accounts_of(u)]
    p = next((p for p in S['preAuthorizations'] if p['Id'] == q.get('PreAuthorizationId') and p['AccountUIN'] in uins), None)
    if p is None:
        raise Fail('E_PREAUTHORIZATION_NOT_FOUND', 'Pre-authorization %s was not found' % q.get('PreAuthorizationId'))
    if p['Status'] != 0:
        raise Fail('E_PREAUTHORIZATION_NOT_OPEN', 'The pre-authorization is no longer open')
    p['Status'] = 2
    return ok()


def set_policy(q):
    a = account_of(auth(q), q.get('UIN'))
    a['Policy'] = {'Name': q.get('PolicyName') or '', 'Rules': rules(q.get('PolicyRules') or [])}
    return ok()


def change_password(q):
    u = auth(q)
    if len(q.get('NewPassword') or '') < 6:
        raise Fail('E_PASSWORD_TOO_SHORT', 'The new password needs at least 6 characters')
    u['Password'] = q['NewPassword']
    return ok()


def set_pincode(q):
    u, pin = auth(q), str(q.get('Pincode') or '')
    if not (pin.isdigit() and 4 <= len(pin) <= 8):
        raise Fail('E_PINCODE_INVALID', 'The PIN must have 4 to 8 digits')
    u['Pincode'] = pin
    return ok()


def reset_password(q):
    u = user(q.get('Username'))
    if u is None:
        raise Fail('E_USER_NOT_FOUND', 'User %s was not found' % q.get('Username'))
    check_identity(u, q, True)
    if len(q.get('NewPassword') or '') < 6:
        raise Fail('E_PASSWORD_TOO_SHORT', 'The new password needs at least 6 characters')
    u['Password'] = q['NewPassword']
    return ok()


def get_notification(q):
    u = auth(q)
    n = NOTIFICATIONS.get(q.get('Id'))
    if n is None or n['user'] != u['Username']:
        raise Fail('E_OPERATION_NOT_FOUND', 'Operation %s was not found' % q.get('Id'))
    key = (u.get('Device') or {}).get('DevicePublicKey')
    if not key:
        raise Fail('E_DEVICE_PUBLIC_KEY_NOT_FOUND', 'No public key is registered for this phone')
    return ok(Data=encrypt(json.dumps(n['json'], separators=(',', ':')), key))


def confirm(q):
    """The reply to a notification (its JSON plus Result and Pincode), or a ConfirmationRequest/AuthorizationRequest."""
    n = NOTIFICATIONS.get(q.get('Id'))
    if n is None:
        raise Fail('E_OPERATION_NOT_FOUND', 'Operation %s was not found' % q.get('Id'))
    expire()
    entry, owner, kind = history(q['Id']), user(n['user']), n['json']['Type']
    if entry['Status'] == 3:
        raise Fail('E_TRANSACTION_EXPIRED' if kind == 'Transaction' else 'E_OPERATION_EXPIRED', 'The operation has expired')
    if entry['Status'] != 0:
        raise Fail('E_OPERATION_ALREADY_CONFIRMED', 'The operation was already answered')
    approve = int(q.get('Result') or 0) == 1
    if approve and n['json']['ConfirmationLevel'] >= 1 and str(q.get('Pincode', q.get('Secret'))) != owner['Pincode']:
        raise Fail('E_OPERATION_BAD_SECRET', 'The PIN does not match')
    entry['Status'], entry['Result'] = (1, 'Approved') if approve else (2, 'Rejected')
    if approve:
        apply(n, owner)
    return ok()


def apply(n, owner):
    d, extra = n['json'], n['extra']
    if d['Type'] == 'PreAuthorization' and d['Subtype'].lower() == 'delete':
        for p in S['preAuthorizations']:
            if p['AccountUIN'] == d['AccountUIN'] and p['Name'] == d['PreAuthorizationName'] and p['Status'] == 0:
                p['Status'] = 2
    elif d['Type'] == 'PreAuthorization':
        new_preauthorization(owner, dict(extra, AccountUIN=d['AccountUIN'], Name=d['PreAuthorizationName'],
                                         MinAmount=d['MinAmount'], MaxAmount=d['MaxAmount'],
                                         StartDate=d['StartDate'], EndDate=d['EndDate']))
    elif d['Type'] == 'SetPolicy':
        account(d['UIN'])['Policy'] = {'Name': d['PolicyName'], 'Rules': extra['PolicyRules']}
    elif d['Type'] == 'AddAccount':
        a = account(d['AccountUIN'])
        if a is None:
            a = {'UIN': d['AccountUIN'], 'PAK': '', 'Owner': None, 'Name': d['AccountName'], 'UserType': d['UserType'],
                 'CustomerName': d['CustomerName'], 'ApplicationId': 'IDComplete', 'Currency': extra['Currency'],
                 'Doors': False, 'Policy': {'Name': 'Ask me', 'Rules': rules([{}])}}
            S['accounts'].append(a)
        a['Owner'] = owner['Username']


def resend_notification(q):
    if q.get('OperationId') not in NOTIFICATIONS:
        raise Fail('E_OPERATION_NOT_FOUND', 'Operation %s was not found' % q.get('OperationId'))
    return ok()


def sync_from_external_system(q):
    if account(q.get('UIN')) is None:
        raise Fail('E_ACCOUNT_NOT_FOUND', 'Account %s was not found' % q.get('UIN'))
    return ok()


SERVICE_ROUTES = {
    'Ping': ping, 'GetStatus': get_status, 'RegisterDevice': register_device, 'CreateUser': create_user,
    'GetBiometricCredential': get_biometric, 'CreateBiometricCredential': create_biometric,
    'DeleteBiometricCredential': delete_biometric, 'GetCustomOperations': custom_operations,
    'GetTransactions': get_transactions, 'SetAccountDisplayName': set_display_name, 'AddAccount': add_account,
    'GetPreAuthorizations': get_preauthorizations, 'AddPreAuthorization': add_preauthorization,
    'CancelPreAuthorization': cancel_preauthorization, 'SetPolicy': set_policy, 'ChangePassword': change_password,
    'SetPincode': set_pincode, 'ResetPassword': reset_password, 'GetTransactionNotification': get_notification,
    'ConfirmOperation': confirm, 'AuthorizeTransaction': confirm, 'ResendNotification': resend_notification,
    'SyncFromExternalSystem': sync_from_external_system,
}


# ---------------------------------------------------------------- the test route: another party causes an operation

def decide(a, amount):
    """Status of a new payment under the account's policy and open pre-authorizations: 0 ask, 1 approved, 2 rejected."""
    tiers = [r for r in a['Policy']['Rules'] if Decimal(r['LimitAmount']) < 0 or amount <= Decimal(r['LimitAmount'])]
    rule = min(tiers, key=lambda r: Decimal(r['LimitAmount']) if Decimal(r['LimitAmount']) >= 0 else Decimal('Infinity'),
               default=None)
    today = stamp()
    for p in S['preAuthorizations']:
        if p['AccountUIN'] == a['UIN'] and p['Status'] == 0 and p['StartDate'] <= today <= p['EndDate'] \
                and Decimal(p['MinAmount']) <= amount <= Decimal(p['MaxAmount']) \
                and (rule is None or rule['IsPreAuthorizationAllowed']):
            if p['OneTimeUse']:
                p['Status'] = 1
            return 1
    return {0: 2, 1: 1}.get(rule['Action'], 0) if rule else 0


def create_operation(q):
    u = user(q.get('Username'))
    if u is None:
        raise Fail('E_USER_NOT_FOUND', 'User %s was not found' % q.get('Username'))
    kind = q.get('Type')
    if kind not in TYPES:
        raise Fail('E_TYPE_UNKNOWN', 'Type must be one of ' + ', '.join(TYPES))
    uin = q.get('AccountUIN') or q.get('UIN') or (accounts_of(u)[0]['UIN'] if accounts_of(u) else '')
    a = account(uin) if kind == 'AddAccount' else account_of(u, uin)
    if kind == 'AddAccount' and a and a['Owner']:
        raise Fail('E_ACCOUNT_ALREADY_LINKED', 'Account %s is already linked' % uin)
    n = {'Id': new_id('N'), 'Type': kind, 'Subtype': q.get('Subtype') or '', 'Time': stamp(),
         'Timeout': int(q.get('Timeout', 300)), 'ConfirmationLevel': int(q.get('ConfirmationLevel', 1))}
    extra, amount, status, title = {}, None, 0, kind
    if kind == 'Transaction':
        amount = Decimal(str(q.get('Amount', '0')))
        title = q.get('Merchant') or 'Merchant'
        n.update(Customer=a['CustomerName'], Account=uin, Form=q.get('Form') or '',
                 CustomData=[{'key': 'Currency', 'value': q.get('Currency') or a['Currency']},
                             {'key': 'Amount', 'value': money(amount)}, {'key': 'Merchant', 'value': title}]
                 + (q.get('CustomData') or []))
        status = decide(a, amount)
    elif kind == 'PreAuthorization':
        title = q.get('PreAuthorizationName') or 'Pre-authorization'
        n.update(AccountUIN=uin, PreAuthorizationName=title, MinAmount=money(q.get('MinAmount', 0)),
                 MaxAmount=money(q.get('MaxAmount', 0)), StartDate=q.get('StartDate') or stamp(),
                 EndDate=q.get('EndDate') or stamp(now() + timedelta(days=30)))
        extra = {'Description': q.get('Description') or '', 'OneTimeUse': bool(q.get('OneTimeUse'))}
    elif kind == 'SetPolicy':
        title = q.get('PolicyName') or 'Policy'
        extra = {'PolicyRules': rules(q.get('PolicyRules') or [{}])}
        n.update(UIN=uin, PolicyName=title, PolicyRulesCount=len(extra['PolicyRules']))
    elif kind == 'AddAccount':
        title = q.get('AccountName') or (a['Name'] if a else 'Account')
        n.update(AccountUIN=uin, AccountName=title, CustomerName=q.get('CustomerName') or (a['CustomerName'] if a else ''),
                 UserType=int(q.get('UserType', a['UserType'] if a else 0)))
        extra = {'Currency': q.get('Currency') or (a['Currency'] if a else 'USD')}
    else:
        form = q.get('Form') or {}
        title = form.get('title', kind) if isinstance(form, dict) else kind
        n.update(Customer=a['CustomerName'], Account=uin, CustomData=q.get('CustomData') or [], Form=form)
    NOTIFICATIONS[n['Id']] = {'user': u['Username'], 'json': n, 'extra': extra}
    S['transactions'].append({
        'Id': n['Id'], 'Username': u['Username'], 'AccountUIN': uin,
        'Amount': money(amount) if amount is not None else None,
        'Currency': q.get('Currency') or (a['Currency'] if a else 'USD'), 'Merchant': title,
        'Result': {0: 'Pending', 1: 'Approved', 2: 'Rejected'}[status], 'Status': status, 'Time': n['Time'],
        'Type': kind, 'IsNotification': kind != 'Transaction', 'CustomerName': a['CustomerName'] if a else '',
        'CustomData': n.get('CustomData', []) if kind == 'Transaction' else []})
    return {'Result': 0, 'Id': n['Id'], 'Status': status}


# ---------------------------------------------------------------- door-access service

def door_account(uin):
    a = account(uin)
    if a is None or not a['Doors']:
        raise DoorFail('Account %s has no door access' % uin)
    return a


def sites_for(uin):
    return [s for s in S['sites'] if uin in s['Accounts']]


def site(site_uuid):
    return next((s for s in S['sites'] if s['UUID'] == site_uuid), None)


def door_json(s):
    return {'SiteId': s['SiteId'], 'dscr': s['dscr'], 'UUID': s['UUID']}


def person(person_uuid):
    return next((p for p in S['people'] if p['UUID'] == person_uuid), None)


def holder(uin):
    """The door-side person of an account; made from the account's owner the first time it is needed."""
    p = next((p for p in S['people'] if p['uinIdComplete'] == uin), None)
    if p is None:
        u = user(account(uin)['Owner']) or {}
        p = {'UUID': str(uuid.uuid4()), 'firstName': u.get('Username', ''), 'middleName': '', 'lastName': '',
             'phoneNumber': u.get('PhoneNumber', ''), 'userEmail': u.get('Email', ''), 'uinIdComplete': uin,
             'AccountImage': ''}
        S['people'].append(p)
    return p


def person_json(p):
    return {k: p.get(k, '') for k in ('UUID', 'lastName', 'firstName', 'middleName', 'phoneNumber', 'userEmail')}


def pass_json(p):
    g, v, s = person(p['GrantorUUID']), person(p['VisitorUUID']), site(p['ApGroupUUID'])
    return {'UUID': p['UUID'], 'ApDescription': s['dscr'] if s else '', 'VisitorFirstName': v['firstName'],
            'VisitorLastName': v['lastName'], 'GrantorFirstName': g['firstName'], 'GrantorLastName': g['lastName'],
            'GrantorUUID': p['GrantorUUID'], 'ApUUID': p['ApGroupUUID'],
            'EffectiveFrom': p['EffectiveFrom'], 'EffectiveTo': p['EffectiveTo']}


def current(p):
    return brivo(p['EffectiveFrom']) <= now() <= brivo(p['EffectiveTo'])


def check_door_accounts(q):
    uins = [a.get('UIN') for a in q.get('Accounts') or []]
    return door_ok(data=[{'uinIdComplete': uin, 'URL': DOOR_URL} for uin in uins if account(uin) and account(uin)['Doors']])


def access_points_by_beacon(q):
    data = []
    for b in q.get('Beacons') or []:
        aps = [door_json(s) for s in S['sites'] if s['major'] == b.get('major')]
        if aps:
            data.append({'major': b.get('major'), 'minor': b.get('minor'), 'BeaconAPs': aps})
    if not data:
        raise DoorFail('No door is known for this beacon')
    return door_ok(data=data)


def unlock_by_beacon(q):
    a = door_account(q.get('accountUIN'))
    major = (q.get('beacon') or {}).get('major')
    passes = [p for p in S['passes'] if current(p) and person(p['VisitorUUID'])['uinIdComplete'] == a['UIN']]
    allowed = sites_for(a['UIN']) + [site(p['ApGroupUUID']) for p in passes]
    s = next((s for s in allowed if s and s['major'] == major), None)
    if s is None:
        LAST_DOOR[:] = ['Access denied']
        raise DoorFail('Access denied')
    LAST_DOOR[:] = ['Unlocked: %s' % s['dscr']]
    S['transactions'].append({'Id': new_id('D'), 'AccountUIN': a['UIN'], 'Amount': '0.0000', 'Currency': a['Currency'],
                              'Merchant': s['dscr'], 'Result': 'Approved', 'Status': 1, 'Time': stamp(),
                              'Type': 'Transaction', 'IsNotification': False, 'CustomerName': a['CustomerName'],
                              'CustomData': [{'key': 'Description', 'value': 'Door unlocked'}]})
    return door_ok(Info='%s unlocked' % s['dscr'])


def enumerate_entities(q):
    return door_ok(data=[door_json(s) for s in sites_for(door_account(q.get('accountUIN'))['UIN'])])


def create_user_account(q):
    if not q.get('firstName') or not q.get('lastName') or not (q.get('phoneNumber') or q.get('userEmail')):
        raise DoorFail('A first name, a last name and a phone number or email are required')
    p = next((p for p in S['people'] if q.get('userEmail') and p['userEmail'] == q['userEmail']), None)
    if p is None:
        p = {'UUID': str(uuid.uuid4()), 'uinIdComplete': '', 'AccountImage': ''}
        S['people'].append(p)
    p.update({k: q.get(k) or '' for k in ('firstName', 'middleName', 'lastName', 'countryCode', 'phoneNumber',
                                          'userEmail', 'dob', 'carPlateNumber')})
    return door_ok(uinIdComplete=p['uinIdComplete'], UUID=p['UUID'], accountIdComplete=new_id('A'))


def grant_access(q):
    a = door_account(q.get('accountUIN'))
    s = next((s for s in sites_for(a['UIN']) if s['UUID'] == q.get('outerUUID')), None)
    if s is None:
        raise DoorFail('Door %s is not one of this account' % q.get('outerUUID'))
    if person(q.get('innerUUID')) is None:
        raise DoorFail('Visitor %s was not found' % q.get('innerUUID'))
    S['grants'].append({'account': a['UIN'], 'site': s['UUID'], 'visitor': q['innerUUID']})
    return door_ok()


def register_pass(q):
    a = door_account(q.get('uinIdComplete'))
    visitors = [g['visitor'] for g in S['grants'] if g['account'] == a['UIN'] and g['site'] == q.get('AccessPointGroupId')]
    visitor = next((v for v in reversed(visitors)
                    if (q.get('userEmail') and person(v)['userEmail'] == q['userEmail'])
                    or same_phone(person(v)['phoneNumber'], q.get('userPhoneNumber'))), None)
    if visitor is None:
        raise DoorFail('This visitor was not granted that door')
    try:
        start, end = brivo(q.get('EffectiveFrom') or ''), brivo(q.get('EffectiveTo') or '')
    except ValueError:
        raise DoorFail('The pass dates can\'t be read')
    if end <= start:
        raise DoorFail('The pass must end after it starts')
    p = {'UUID': str(uuid.uuid4()), 'GrantorUIN': a['UIN'], 'GrantorUUID': holder(a['UIN'])['UUID'],
         'VisitorUUID': visitor, 'ApGroupUUID': q['AccessPointGroupId'],
         'EffectiveFrom': q['EffectiveFrom'], 'EffectiveTo': q['EffectiveTo']}
    S['passes'].append(p)
    return door_ok(UUID=p['UUID'])


def grantor_passes(q):
    uin = door_account(q.get('accountUIN'))['UIN']
    items = sorted((p for p in S['passes'] if p['GrantorUIN'] == uin), key=lambda p: p['EffectiveFrom'], reverse=True)
    return door_ok(data=[pass_json(p) for p in page(items, q, 'start', 'size')])


def grantee_passes(q):
    a = door_account(q.get('accountUIN'))
    email = (user(a['Owner']) or {}).get('Email')
    mine = [p['UUID'] for p in S['people'] if p['uinIdComplete'] == a['UIN'] or (email and p['userEmail'] == email)]
    items = sorted((p for p in S['passes'] if p['VisitorUUID'] in mine), key=lambda p: p['EffectiveFrom'], reverse=True)
    return door_ok(data=[pass_json(p) for p in page(items, q, 'start', 'size')])


def delete_pass(q):
    p = next((p for p in S['passes'] if p['UUID'] == q.get('UUID') and p['GrantorUIN'] == q.get('uinIdComplete')), None)
    if p is None:
        raise DoorFail('Pass %s was not found' % q.get('UUID'))
    S['passes'].remove(p)
    return door_ok()


def current_pass(q):
    """The pass of the visitor with this uinIdComplete (the app sends its door account's UIN); the zero UUID means the
    latest pass of anyone."""
    uin = q.get('uinIdComplete') or ZERO_UUID
    passes = [p for p in S['passes'] if uin == ZERO_UUID or person(p['VisitorUUID'])['uinIdComplete'] == uin]
    live = [p for p in passes if current(p)]
    if not passes:
        raise DoorFail('No visitor pass')
    p = max(live, key=lambda p: p['EffectiveFrom']) if live else max(passes, key=lambda p: p['EffectiveTo'])
    visitor, s = person(p['VisitorUUID']), site(p['ApGroupUUID'])
    return door_ok(ActiveLokPass=p['UUID'], ActiveLokPassExpired=not live, AccountImage=visitor['AccountImage'],
                   AccountImagePresented=1 if visitor['AccountImage'] else 0,
                   LokPass=dict({k: p[k] for k in ('UUID', 'GrantorUUID', 'VisitorUUID', 'ApGroupUUID',
                                                   'EffectiveFrom', 'EffectiveTo')},
                                ApDescription=s['dscr'] if s else ''),
                   Grantor=person_json(person(p['GrantorUUID'])), Visitor=person_json(visitor))


def upload_customer_image(q):
    a = door_account(q.get('accountUIN'))
    if not q.get('faceImage'):
        raise DoorFail('No image was sent')
    try:
        base64.b64decode(q['faceImage'], validate=True)
    except ValueError:
        raise DoorFail('The image is not Base64')
    holder(a['UIN'])['AccountImage'] = q['faceImage']
    return door_ok()


def door_transaction_status(q):
    if not LAST_DOOR:
        raise DoorFail('No door transaction yet')
    return door_ok(TransactionLastStatus=LAST_DOOR[0])


DOOR_ROUTES = {
    'CheckDoorAccounts': check_door_accounts, 'GetAccessPointListByBeacon': access_points_by_beacon,
    'UnlockByBeacon': unlock_by_beacon, 'EnumerateEntities': enumerate_entities,
    'CreateUserAccount': create_user_account, 'GrantAccess2Visitor': grant_access, 'RegisterIdLokPass': register_pass,
    'GetGrantorPasses': grantor_passes, 'GetGranteePasses': grantee_passes, 'DeleteVisitorPass': delete_pass,
    'GetCurrentVisitorPass': current_pass, 'UploadCustomerImage': upload_customer_image,
    'GetDoorTransactionStatus': door_transaction_status,
}


# ---------------------------------------------------------------- HTTP

def route(path, q):
    """Returns (HTTP code, reply). Service and test errors are Result 1 envelopes, door errors Result "ERROR"."""
    if path.startswith(DOORS):
        handler, door = DOOR_ROUTES.get(path[len(DOORS):]), True
    elif path.startswith(SERVICE):
        handler, door = SERVICE_ROUTES.get(path[len(SERVICE):]), False
    else:
        handler, door = (create_operation if path == TEST_ROUTE else None), False
    if handler is None:
        return 404, {'Result': 1, 'ErrorId': 'E_NOT_FOUND', 'Error': 'No such path: ' + path}
    try:
        if not isinstance(q, dict):
            raise ValueError('The request is not a JSON object')
        return 200, handler(q)
    except DoorFail as e:
        return 200, {'Result': 'ERROR', 'Status': str(e), 'Info': ''}
    except Fail as e:
        return 200, dict(ok(), Result=1, ErrorId=e.error_id, Error=e.error)
    except Exception as e:
        if door:
            return 200, {'Result': 'ERROR', 'Status': 'Bad request: %s' % e, 'Info': ''}
        return 200, dict(ok(), Result=1, ErrorId='E_BAD_REQUEST', Error='Bad request: %s' % e)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        sys.stderr.write('stand-in: connection failed: %s\n' % (sys.exc_info()[1],))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        try:
            q = json.loads(raw) if raw.strip() else {}
        except ValueError:
            q = None
        with LOCK:
            code, reply = route(self.path.split('?')[0], q)
        body = json.dumps(reply).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('stand-in: %s\n' % (fmt % args))


def main():
    server = Server(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    # The handshake runs in the request's thread, so a client that never speaks TLS blocks no one else
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print('IDComplete and door-access stand-in on https://backend.example (127.0.0.1:443)', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
