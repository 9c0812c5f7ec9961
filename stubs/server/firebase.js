// The realtime backend of the draw screen: npm firebase-server on 127.0.0.1.
// Its name is sent to the client as its host for every later (re)connect, so it is "host:port".
const FirebaseServer = require('firebase-server');
const port = Number(process.env.FB_PORT || 5000);
const server = new FirebaseServer({ port, address: '127.0.0.1' }, `127.0.0.1:${port}`, {});
console.log(`firebase-server listening on 127.0.0.1:${port}`);
const end = () => server.close(() => process.exit(0));
process.on('SIGINT', end);
process.on('SIGTERM', end);
