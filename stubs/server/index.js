// The app's backend on 127.0.0.1: parse-server (data, cloud code, files) plus the story book files.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const url = `http://127.0.0.1:${port}/parse`;
const mailLog = path.join(__dirname, 'mail.log');

// Stand-in e-mail adapter: records each mail (one JSON line in mail.log) instead of sending it.
const emailAdapter = {
  sendMail(mail) {
    fs.appendFileSync(mailLog, JSON.stringify(mail) + '\n');
    return Promise.resolve();
  },
};

// Client push is refused by parse-server; a server-side push is logged, not sent.
const pushAdapter = {
  getValidPushTypes: () => ['android'],
  send: (body, installations) => {
    console.log('[push] ' + JSON.stringify(body.data) + ' -> ' + installations.length);
    return Promise.resolve(installations.map(i => ({ transmitted: true, device: i })));
  },
};

const server = new ParseServer({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'LOCAL_MASTER_KEY',
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'files' }),
  push: { adapter: pushAdapter },
  emailAdapter,
  appName: 'Quality Time',
  allowClientClassCreation: true,
  // Users are readable by everyone, as on the hosted Parse the app was written for: contacts,
  // requests and the user search show other users' names (parse-server 6+ hides them by default).
  enforcePrivateUsers: false,
  serverURL: url,
  publicServerURL: url,
  logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
});

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.use('/books', express.static(path.join(__dirname, 'books')));
  app.use('/games', express.static(path.join(__dirname, 'games')));
  app.listen(port, '127.0.0.1', async () => {
    await require('./seed')(Parse);
    console.log('parse-server ready on ' + url);
  });
})().catch(e => { console.error('parse-server failed', e); process.exit(1); });
