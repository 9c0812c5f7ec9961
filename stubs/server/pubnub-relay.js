// Stand-in for the PubNub service: a minimal in-memory relay for the com.pubnub:pubnub:3.7.10 Java client (HTTP, long-poll).
// Client setup: setOrigin("127.0.0"); setDomain("1:" + PORT); setCacheBusting(false); ssl=false.
// usage: node relay.js [port=8091] [holdMs=20000]
const http = require('http');
const PORT = Number(process.argv[2] || 8091);
const HOLD_MS = Number(process.argv[3] || 20000);
const MAX_LOG = 1000;

const base = BigInt(Date.now()) * 10000n; // 17-digit timetokens like the real service
let seq = 0n;
const now = () => (base + seq).toString();
const log = [];        // {tt: BigInt, sub, ch, msg}
const waiters = new Set(); // {sub, chans:Set, since:BigInt, res, timer}

function send(res, code, body, raw) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=UTF-8', 'Cache-Control': 'no-cache' });
  res.end(raw ? body : JSON.stringify(body));
}

// V2 subscribe envelope: {"t":{"t":tt,"r":region},"m":[{"c":channel,"b":match,"d":payload,"p":{"t":tt,"r":1}}]}
// ("r" is mandatory: without it the client treats the reply as invalid and re-polls at once.)
function envelope(tt, msgs) {
  return {
    t: { t: tt, r: 1 },
    m: msgs.map((e) => ({ a: '1', f: 0, k: e.sub, c: e.ch, b: e.ch, d: e.msg, p: { t: e.tt.toString(), r: 1 } })),
  };
}

function pending(sub, chans, since) {
  return log.filter((e) => e.tt > since && e.sub === sub && chans.has(e.ch));
}

function handleSubscribe(res, sub, chanList, tt) {
  const chans = new Set(decodeURIComponent(chanList).split(',').filter(Boolean));
  if (tt === '0' || !/^\d+$/.test(tt)) return send(res, 200, envelope(now(), [])); // handshake
  let since = BigInt(tt);
  if (since > base + seq) since = base + seq; // token from another server run: start from now
  const ready = pending(sub, chans, since);
  if (ready.length) return send(res, 200, envelope(now(), ready));
  const w = { sub, chans, since, res };
  w.timer = setTimeout(() => { waiters.delete(w); send(res, 200, envelope(now(), [])); }, HOLD_MS);
  res.on('close', () => { clearTimeout(w.timer); waiters.delete(w); }); // client gave up / unsubscribed
  waiters.add(w);
}

function handlePublish(res, sub, ch, raw) {
  let msg;
  try { msg = JSON.parse(decodeURIComponent(raw)); } catch (e) { return send(res, 400, [0, 'Invalid JSON', now()]); }
  seq += 1n;
  const entry = { tt: base + seq, sub, ch, msg };
  log.push(entry);
  if (log.length > MAX_LOG) log.shift();
  for (const w of [...waiters]) {
    if (w.sub !== sub || !w.chans.has(ch)) continue;
    waiters.delete(w);
    clearTimeout(w.timer);
    send(w.res, 200, envelope(now(), pending(sub, w.chans, w.since)));
  }
  send(res, 200, [1, 'Sent', entry.tt.toString()]);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://x');
  const p = url.pathname.split('/').slice(1); // raw (still percent-encoded) segments
  if (process.env.RELAY_DEBUG) console.log(req.method, req.url);
  const last = p[p.length - 1];
  if ((p[0] === 'v2' && p[1] === 'subscribe') || p[0] === 'subscribe') {
    // v2: /v2/subscribe/{sub}/{chs}/0?tt=TT   v1: /subscribe/{sub}/{chs}/0/{TT}
    const v2 = p[0] === 'v2';
    const [sub, chs] = v2 ? [p[2], p[3]] : [p[1], p[2]];
    return handleSubscribe(res, sub, chs, v2 ? url.searchParams.get('tt') || '0' : p[4] || '0');
  }
  if (p[0] === 'publish' && p.length >= 7) {
    // /publish/{pub}/{sub}/{signature}/{channel}/{callback=0}/{urlencoded JSON}
    return handlePublish(res, p[2], decodeURIComponent(p[4]), p.slice(6).join('/'));
  }
  if (p[0] === 'time') return send(res, 200, `[${now()}]`, true); // 17-digit number, no float rounding
  if (p[0] === 'v2' && p[1] === 'presence' && last === 'leave')
    return send(res, 200, { status: 200, message: 'OK', action: 'leave', service: 'Presence' });
  if (p[0] === 'v2' && p[1] === 'presence' && last === 'heartbeat')
    return send(res, 200, { status: 200, message: 'OK', service: 'Presence' });
  send(res, 404, { status: 404, error: true, message: 'Not supported by relay', service: 'relay' });
});

server.listen(PORT, '127.0.0.1', () => console.log(`pubnub relay on http://127.0.0.1:${PORT} hold=${HOLD_MS}ms`));
const stop = () => { for (const w of waiters) w.res.destroy(); server.close(() => process.exit(0)); };
process.on('SIGINT', stop);
process.on('SIGTERM', stop);
