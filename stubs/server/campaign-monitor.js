// Stand-in for the Campaign Monitor (createsend v3) API: the five calls the app makes.
// Keeps what it is sent; GET /sent lists every request received, for tests to read.
const http = require('http');
const crypto = require('crypto');
const PORT = Number(process.env.CM_PORT || 8092);
const received = [];
const lists = {};
const campaigns = {};
const newId = () => crypto.randomBytes(8).toString('hex');

function reply(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function handle(method, parts, body) {
  // parts: ['subscribers', listId] | ['lists', clientId] | ['subscribers', listId, 'import']
  //        ['campaigns', clientId, 'fromtemplate'] | ['campaigns', campaignId, 'send']
  const [kind, id, action] = parts;
  if (kind === 'subscribers' && !action) {
    (lists[id] = lists[id] || { subscribers: [] }).subscribers.push(body.EmailAddress);
    return [201, body.EmailAddress];
  }
  if (kind === 'lists' && !action) {
    const listId = newId();
    lists[listId] = { title: body.Title, subscribers: [] };
    return [201, listId];
  }
  if (kind === 'subscribers' && action === 'import') {
    if (!lists[id]) return [404, { Code: 101, Message: 'Invalid ListID' }];
    for (const s of body.Subscribers || []) lists[id].subscribers.push(s.EmailAddress);
    return [201, { TotalUniqueEmailsSubmitted: (body.Subscribers || []).length }];
  }
  if (kind === 'campaigns' && action === 'fromtemplate') {
    const missing = (body.ListIDs || []).filter(l => !lists[l]);
    if (missing.length) return [400, { Code: 101, Message: 'Invalid ListID' }];
    const campaignId = newId();
    campaigns[campaignId] = { name: body.Name, lists: body.ListIDs, sent: false };
    return [201, campaignId];
  }
  if (kind === 'campaigns' && action === 'send') {
    if (!campaigns[id]) return [404, { Code: 301, Message: 'Invalid CampaignID' }];
    campaigns[id].sent = true;
    return [200, null];
  }
  return [404, { Code: 404, Message: 'Not supported by the stand-in' }];
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', c => { raw += c; });
  req.on('end', () => {
    const path = new URL(req.url, 'http://x').pathname;
    if (req.method === 'GET' && path === '/sent') return reply(res, 200, { received, lists, campaigns });
    const m = path.match(/^\/api\/v3\/(.+)\.json$/);
    if (!m || req.method !== 'POST') return reply(res, 404, { Code: 404, Message: 'Not found' });
    if (!(req.headers.authorization || '').startsWith('Basic ')) return reply(res, 401, { Code: 50, Message: 'Must supply a valid HTTP Basic Authorization header' });
    let body;
    try { body = JSON.parse(raw || '{}'); } catch (e) { return reply(res, 400, { Code: 400, Message: 'Invalid JSON' }); }
    const [code, out] = handle(req.method, m[1].split('/'), body);
    received.push({ path, body, status: code });
    reply(res, code, out);
  });
}).listen(PORT, '127.0.0.1', () => console.log(`campaign monitor stand-in on http://127.0.0.1:${PORT}`));
