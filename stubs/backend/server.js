// Stand-in for the app's real backend, which can't be had here: answers every host name the app calls.
//
// Start: `npm ci` once in stubs/backend, then `node stubs/backend/server.js` (PORT overrides 443).
// It listens on 127.0.0.1 over TLS (cert.pem / key.pem, self-signed for the app's host names; the
// names reach this machine through stubs/hosts). State lives in memory and starts from people.json.
// Each request and socket event is logged as one line on stdout.
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const busboy = require('busboy');
const socketIo = require('socket.io');

const PORT = Number(process.env.PORT || 443);
const HOST = '127.0.0.1';
const PUBLIC_URL = 'https://backend.example';   // pictures are served back under this name
const FALLBACK_POSITION = { lat: 50, long: 14.4 }; // the app's own fallback for an unknown position
const PICTURE_SLOTS = ['picture', 'picture1', 'picture2', 'picture3', 'picture4'];
const TEXT_FIELDS = ['first_name', 'last_name', 'email', 'gender', 'birthday', 'locale', 'language', 'about',
  'work', 'education', 'hobbies', ...PICTURE_SLOTS, 'location', 'locationUrl', 'search', 'startDate', 'endDate',
  'startDateSearch', 'endDateSearch', 'androidID', 'iosID', 'payableAndroid', 'online'];
const SIGNIN_FIELDS = ['first_name', 'last_name', 'email', 'gender', 'birthday', 'locale', 'education', 'work',
  'hobbies', 'picture', 'token_for_business'];

// ---- state ----
const users = new Map();   // _id -> user
const tokens = new Map();  // token -> _id
const reviews = [];        // {from, to, type, time}
const visits = [];         // {from, to, type, time}
const pictures = [];       // messages sent through api/user/picture
const socketEvents = [];   // {event, host, data, time}
const uploads = new Map(); // file name -> {type, data}
let refuseSignin = false;
let idCounter = 0;

const nowSec = () => Math.floor(Date.now() / 1000);
const readJson = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, name), 'utf8'));
const documents = readJson('documents.json');

// Birthdays travel as Unix seconds in a string; dates (YYYY-MM-DD or MM/DD/YYYY) are converted.
function toSeconds(value) {
  if (value === undefined || value === null || value === '') return '';
  const s = String(value).trim();
  if (/^-?\d+$/.test(s)) return s;
  let m = s.match(/^(\d{4})-(\d{1,2})-(\d{1,2})/);
  if (m) return String(Date.UTC(+m[1], m[2] - 1, +m[3]) / 1000);
  m = s.match(/^(\d{1,2})\/(\d{1,2})\/(\d{4})$/);
  if (m) return String(Date.UTC(+m[3], m[1] - 1, +m[2]) / 1000);
  return s;
}

// Whole years since a birthday in seconds; null when unknown (791685555 is the app's "no age" value).
function ageOf(birthday) {
  if (!/^-?\d+$/.test(String(birthday || '')) || String(birthday) === '791685555') return null;
  const b = new Date(Number(birthday) * 1000), n = new Date();
  let age = n.getUTCFullYear() - b.getUTCFullYear();
  if (n.getUTCMonth() < b.getUTCMonth() || (n.getUTCMonth() === b.getUTCMonth() && n.getUTCDate() < b.getUTCDate())) age--;
  return age;
}

const language = (locale) => String(locale || '').toLowerCase().split(/[_-]/)[0];

function positionOf(u) {
  const lat = parseFloat(u.lat), long = parseFloat(u.long);
  return Number.isFinite(lat) && Number.isFinite(long) ? { lat, long } : FALLBACK_POSITION;
}

function metresBetween(a, b) {
  const rad = (d) => d * Math.PI / 180, R = 6371000;
  const dLat = rad(b.lat - a.lat), dLong = rad(b.long - a.long);
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(dLong / 2) ** 2;
  return Math.round(2 * R * Math.asin(Math.sqrt(h)));
}

const STOP_WORDS = new Set(['and', 'the', 'for', 'with', 'who', 'you', 'your', 'are', 'from', 'that', 'this', 'but',
  'not', 'have', 'has', 'when', 'let', 'can', 'will', 'our', 'its', 'into', 'some', 'any', 'all', 'out', 'about']);
function interests(u) {
  const text = [u.hobbies, u.about, u.work, u.education].join(' ').toLowerCase();
  return new Set(text.split(/[^a-z\u00c0-\u024f]+/).filter((w) => w.length >= 3 && !STOP_WORDS.has(w)));
}

// The figures a card shows for person `other` seen by `me`:
//   distance: metres between the two positions (an unknown position counts as 50 N, 14.4 E);
//   number1:  age match, 100 minus 5 per year of age difference (50 when an age is unknown);
//   number2:  shared interests, Dice overlap of the words in hobbies/about/work/education;
//   number3:  nearness, 100 minus one per km (0 from 100 km on).
function figures(me, myPosition, myBirthday, other) {
  const distance = metresBetween(myPosition, positionOf(other));
  const a = ageOf(myBirthday), b = ageOf(other.birthday);
  const number1 = a === null || b === null ? 50 : Math.max(0, 100 - 5 * Math.abs(a - b));
  const wa = interests(me), wb = interests(other);
  const shared = [...wa].filter((w) => wb.has(w)).length;
  const number2 = wa.size + wb.size === 0 ? 0 : Math.round(200 * shared / (wa.size + wb.size));
  const number3 = Math.max(0, Math.round(100 - distance / 1000));
  return { distance, number1, number2, number3 };
}

// A user as the app reads it: every text field present ("" when unset), paytimeAndroid a number.
function profile(u) {
  const out = { _id: u._id };
  for (const f of TEXT_FIELDS) out[f] = u[f] === undefined || u[f] === null ? '' : String(u[f]);
  out.lat = u.lat === undefined ? '' : u.lat;
  out.long = u.long === undefined ? '' : u.long;
  out.paytimeAndroid = Number(u.paytimeAndroid) || 0;
  if (u.vip !== undefined) out.vip = String(u.vip);
  out.block = [...u.block];
  return out;
}

function newId() {
  idCounter += 1;
  return 'a1' + String(idCounter).padStart(22, '0');
}

function addUser(fields) {
  const u = { _id: fields._id || newId(), block: [], online: String(nowSec()) };
  for (const [k, v] of Object.entries(fields)) if (v !== undefined && v !== null && k !== '_id') u[k] = v;
  u.birthday = toSeconds(u.birthday);
  if (!u.language) u.language = language(u.locale);
  users.set(u._id, u);
  return u;
}

for (const p of readJson('people.json').people) {
  const { lastSeenMinutesAgo, ...fields } = p;
  const u = addUser(fields);
  u.online = String(nowSec() - 60 * (lastSeenMinutesAgo || 0));
}

// ---- request bodies: JSON, urlencoded or multipart ----
function readBody(req) {
  const type = String(req.headers['content-type'] || '');
  if (type.startsWith('multipart/form-data')) {
    return new Promise((resolve, reject) => {
      const fields = {}, files = {};
      const bb = busboy({ headers: req.headers, limits: { fileSize: 20 * 1024 * 1024 } });
      bb.on('field', (name, value) => { fields[name] = value; });
      bb.on('file', (name, stream, info) => {
        const chunks = [];
        stream.on('data', (c) => chunks.push(c));
        stream.on('end', () => { files[name] = { filename: info.filename, mimeType: info.mimeType, data: Buffer.concat(chunks) }; });
      });
      bb.on('close', () => resolve({ fields, files }));
      bb.on('error', reject);
      req.pipe(bb);
    });
  }
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('error', reject);
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      try {
        if (type.startsWith('application/x-www-form-urlencoded')) {
          resolve({ fields: Object.fromEntries(new URLSearchParams(text)), files: {} });
        } else {
          const parsed = text.trim() ? JSON.parse(text) : {};
          resolve({ fields: parsed && typeof parsed === 'object' ? parsed : {}, files: {} });
        }
      } catch (e) {
        reject(Object.assign(new Error('body is not valid JSON'), { status: 400 }));
      }
    });
  });
}

// An uploaded picture is kept in memory and served at https://backend.example/uploads/<name>.
function storeUpload(userId, slot, file) {
  const d = file.data;
  const type = d[0] === 0x89 && d[1] === 0x50 ? 'image/png' : d[0] === 0xff && d[1] === 0xd8 ? 'image/jpeg'
    : d.slice(0, 3).toString() === 'GIF' ? 'image/gif' : 'application/octet-stream';
  const ext = { 'image/png': '.png', 'image/jpeg': '.jpg', 'image/gif': '.gif' }[type] || '.bin';
  const name = `${userId}-${slot}-${uploads.size + 1}${ext}`;
  uploads.set(name, { type, data: d });
  return `${PUBLIC_URL}/uploads/${name}`;
}

const fail = (status, error) => Object.assign(new Error(error), { status });
const pick = (body, names) => { for (const n of names) if (body[n] !== undefined && body[n] !== '') return String(body[n]); return ''; };

// ---- endpoints (all but signin run with ctx.user = the user whose token came in Authorization) ----
const routes = {
  'POST /api/user/signin': (ctx) => {
    if (refuseSignin) throw fail(500, 'sign-in refused (the stand-in was told to refuse it)');
    const b = ctx.body;
    if (!b.facebookId) throw fail(400, 'facebookId is required');
    let u = [...users.values()].find((x) => x.facebookId === String(b.facebookId));
    ctx.note = u ? 'found' : 'created';
    if (!u) {
      const fields = { facebookId: String(b.facebookId) };
      for (const f of SIGNIN_FIELDS) if (b[f] !== undefined && b[f] !== null) fields[f] = String(b[f]);
      u = addUser(fields);
    }
    u.online = String(nowSec());
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, u._id);
    ctx.userId = u._id;
    return { _id: u._id, token };
  },

  'GET /api/user/me': (ctx) => ({ data: profile(userNamed(ctx.query._id || ctx.user._id)) }),

  'POST /api/user/edit': (ctx) => {
    const u = ctx.subject;
    for (const [k, v] of Object.entries(ctx.body)) {
      if (k === '_id' || k === 'block' || k === 'facebookId') continue;
      if (k === 'name') u.first_name = v;
      else if (k === 'locale') { u.locale = v; u.language = v; }
      else if (k === 'birthday') u.birthday = toSeconds(v);
      else if (k === 'paytimeAndroid') u.paytimeAndroid = Number(v) || 0;
      else u[k] = v;
    }
    for (const [slot, file] of Object.entries(ctx.files)) {
      if (PICTURE_SLOTS.includes(slot) && file.data.length > 0) u[slot] = storeUpload(u._id, slot, file);
    }
    return profile(u);
  },

  'POST /api/user/photo': (ctx) => {
    const t = String(ctx.body.type ?? '');
    const slot = /^\d$/.test(t) ? (t === '0' ? 'picture' : 'picture' + t) : t;
    if (!PICTURE_SLOTS.includes(slot)) throw fail(400, 'type must be 0..4 or picture..picture4');
    ctx.subject[slot] = '';
    return profile(ctx.subject);
  },

  'POST /api/user/block': (ctx) => {
    const u = ctx.subject, id = pick(ctx.body, ['blockid']);
    if (!id) throw fail(400, 'blockid is required');
    const i = u.block.indexOf(id);
    if (i >= 0) u.block.splice(i, 1); else u.block.push(id);
    ctx.note = i >= 0 ? 'unblocked' : 'blocked';
    return { data: profile(u) };
  },

  'POST /api/user/delete': (ctx) => {
    const id = ctx.subject._id;
    users.delete(id);
    for (const [t, owner] of tokens) if (owner === id) tokens.delete(t);
    return { message: 'deleted', _id: id };
  },

  'POST /api/user/location': (ctx) => {
    const u = ctx.subject, b = ctx.body;
    if (b.location !== undefined) u.location = String(b.location);
    if (b.url !== undefined) u.locationUrl = String(b.url);
    if (b.startDate !== undefined) u.startDate = String(b.startDate);
    if (b.endDate !== undefined) u.endDate = String(b.endDate);
    return profile(u);
  },

  'POST /api/user/search': (ctx) => {
    const u = ctx.subject, b = ctx.body;
    if (b.search !== undefined) u.search = String(b.search);
    if (b.startDate !== undefined) u.startDateSearch = String(b.startDate);
    if (b.endDate !== undefined) u.endDateSearch = String(b.endDate);
    return profile(u);
  },

  'POST /api/user/token/android': (ctx) => {
    if (!ctx.body.device) throw fail(400, 'device is required');
    ctx.subject.androidID = String(ctx.body.device);
    return { message: 'ok', _id: ctx.subject._id, androidID: ctx.subject.androidID };
  },

  'POST /api/user/picture': (ctx) => {
    const b = ctx.body;
    const msg = { myId: pick(b, ['myId']) || ctx.user._id, userid: pick(b, ['userid']), name: pick(b, ['name']),
      username: pick(b, ['username']), message: pick(b, ['message']), time: nowSec() };
    if (ctx.files.picture && ctx.files.picture.data.length > 0) msg.picture = storeUpload(ctx.user._id, 'message', ctx.files.picture);
    pictures.push(msg);
    return msg;
  },

  'POST /api/user/review': (ctx) => record(ctx, reviews, 'review'),
  'POST /api/user/visit': (ctx) => record(ctx, visits, 'visit'),

  'POST /api/user/relate2': (ctx) => {
    const me = ctx.subject, b = ctx.body;
    if (b.lat !== undefined && b.long !== undefined && Number.isFinite(parseFloat(b.lat)) && Number.isFinite(parseFloat(b.long))) {
      me.lat = b.lat; me.long = b.long;   // the caller's latest position
    }
    const myPosition = positionOf(me), myBirthday = toSeconds(b.birthday) || me.birthday;
    const reviewed = new Set(reviews.filter((r) => r.from === me._id).map((r) => r.to));
    const num = (v) => (v === undefined || v === null || v === '' ? null : Number(v));
    const result = [];
    for (const o of users.values()) {
      if (o._id === me._id || me.block.includes(o._id) || reviewed.has(o._id)) continue;
      if (b.gender && o.gender !== b.gender) continue;
      if (b.locale && language(o.locale || o.language) !== language(b.locale)) continue;
      if (b.age === true || b.age === 'true') {
        const age = ageOf(o.birthday);
        if (age === null || (num(b.ageDown) !== null && age < num(b.ageDown)) || (num(b.ageTop) !== null && age > num(b.ageTop))) continue;
      }
      const f = figures(me, myPosition, myBirthday, o);
      if (num(b.distanceDown) !== null && f.distance < num(b.distanceDown)) continue;
      if (num(b.distanceTop) !== null && f.distance > num(b.distanceTop)) continue;
      result.push({ ...profile(o), ...f });
    }
    result.sort((x, y) => x.distance - y.distance);
    ctx.note = `found=${result.length}`;
    return result;
  },

  'POST /api/user/distance': (ctx) => {
    const b = ctx.body;
    const me = ctx.subject;
    const other = userNamed(pick(b, ['target']) || ctx.query._id);
    const myPosition = b.lat !== undefined && b.long !== undefined ? { lat: parseFloat(b.lat), long: parseFloat(b.long) } : positionOf(me);
    return { _id: other._id, ...figures(me, myPosition, me.birthday, other) };
  },

  'GET /api/user/user/privacy': (ctx) => documentReply('privacy', ctx),
  'GET /api/user/user/terms': (ctx) => documentReply('terms', ctx),
};

function userNamed(id) {
  const u = users.get(String(id || ''));
  if (!u) throw fail(404, 'no such user');
  return u;
}

// Review and visit bodies: {_id, userid, review} and {_id, userid, visit}.
function record(ctx, list, field) {
  const to = pick(ctx.body, ['userid']);
  if (!to) throw fail(400, 'userid is required');
  const entry = { from: ctx.subject._id, to, type: pick(ctx.body, [field]), time: nowSec() };
  list.push(entry);
  return { data: profile(ctx.subject), record: entry };
}

// ?_id= a document id: {data: the document}. ?_id= a user id: {data: that user's profile laid over
// the document for the user's language} (PrivacyRequest and TermsRequest ask this way).
function documentReply(kind, ctx) {
  const set = documents[kind], id = String(ctx.query._id || '');
  const build = (docId) => {
    const doc = { ...set.sections, ...set.documents[docId] }, out = { _id: docId, kind, languages: doc.languages };
    for (let i = 1; i <= 12; i++) out['title' + i] = doc['title' + i] || '';
    return out;
  };
  if (set.documents[id]) return { data: build(id) };
  const u = users.get(id);
  if (!u) throw fail(404, `no such ${kind} document or user`);
  const lang = language(u.language || u.locale);
  const docId = Object.keys(set.documents).find((k) => set.documents[k].languages.includes(lang))
    || Object.keys(set.documents).find((k) => set.documents[k].languages.includes('*'));
  return { data: { ...build(docId), document: docId, ...profile(u) } };
}

// ---- the server ----
function log(line) { console.log(`${new Date().toISOString()} ${line}`); }

function summary(obj) {
  return Object.entries(obj || {}).map(([k, v]) => {
    if (v && v.data instanceof Buffer) return `${k}=<${v.filename}, ${v.data.length} bytes>`;
    const s = typeof v === 'string' ? v : JSON.stringify(v);
    return `${k}=${s.length > 40 ? s.slice(0, 37) + '...' : s}`;
  }).join(' ');
}

function send(res, status, body, type = 'application/json; charset=utf-8') {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

async function handle(req, res) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'backend.example'));
  const p = url.pathname.replace(/\/+$/, '') || '/';
  const ctx = { query: Object.fromEntries(url.searchParams), body: {}, files: {}, userId: '-', note: '' };
  try {
    if ((req.method === 'GET' || req.method === 'HEAD') && (p.startsWith('/static/') || p.startsWith('/uploads/'))) {
      const name = path.basename(p);
      const file = p.startsWith('/static/') ? path.join(__dirname, 'public', name) : null;
      const hit = file ? (fs.existsSync(file) ? { type: 'image/png', data: fs.readFileSync(file) } : null) : uploads.get(name);
      if (!hit) throw fail(404, 'no such file');
      return send(res, 200, hit.data, hit.type);
    }
    // For the tests: what the server holds, and a switch that makes signin answer 500.
    if (req.method === 'GET' && p === '/__state') {
      return send(res, 200, { refuseSignin, users: [...users.values()], tokens: Object.fromEntries(tokens),
        reviews, visits, pictures, uploads: [...uploads.keys()], socketEvents });
    }
    if (req.method === 'POST' && p === '/__refuse-signin') {
      refuseSignin = ctx.query.on === '1' || ctx.query.on === 'true';
      ctx.note = `refuseSignin=${refuseSignin}`;
      return send(res, 200, { refuseSignin });
    }
    const route = routes[`${req.method} ${p}`];
    if (!route) throw fail(404, `no route ${req.method} ${p}`);
    if (req.method === 'POST') ({ fields: ctx.body, files: ctx.files } = await readBody(req));
    if (p !== '/api/user/signin') {
      const header = String(req.headers.authorization || '').trim();
      const owner = tokens.get(header);
      if (!owner || !users.has(owner)) throw fail(401, 'missing or unknown token');
      ctx.user = users.get(owner);
      ctx.user.online = String(nowSec());
      // Calls name their user in the body's _id; the token's user stands in when that is absent.
      ctx.subject = users.get(String(ctx.body._id || '')) || ctx.user;
      ctx.userId = ctx.user._id;
    }
    return send(res, 200, route(ctx));
  } catch (e) {
    if (!e.status) console.error(e);
    return send(res, e.status || 500, { error: e.message });
  } finally {
    log(`${req.method} ${req.headers.host || '-'}${p} ${res.statusCode} user=${ctx.userId}` +
      ` ${summary({ ...ctx.query, ...ctx.body, ...ctx.files })}${ctx.note ? ' -> ' + ctx.note : ''}`.trimEnd());
  }
}

const server = https.createServer({
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')),
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
}, (req, res) => { handle(req, res); });

// socket.io 2 (engine.io protocol 3, as io.socket:socket.io-client 1.0.2 speaks) on every host name.
const io = socketIo(server, { serveClient: false, cookie: false });
io.on('connection', (socket) => {
  const host = socket.handshake.headers.host || '-';
  log(`socket connect ${host} id=${socket.id}`);
  socket.use((packet, next) => {
    const [event, data] = packet;
    socketEvents.push({ event, host, data, time: nowSec() });
    log(`socket ${event} ${host} ${typeof data === 'object' ? summary(data) : JSON.stringify(data)}`);
    next();
  });
  socket.on('disconnect', (reason) => log(`socket disconnect ${host} id=${socket.id} (${reason})`));
});

server.listen(PORT, HOST, () => log(`backend stand-in listening on https://${HOST}:${PORT} with ${users.size} people`));
