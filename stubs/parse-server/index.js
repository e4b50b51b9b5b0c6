// Stand-in for the hosted Parse service the app was written for: the real parse-server on
// PostgreSQL, set up the way the hosted service behaved for this app. The app id, client key and
// address match the parse_* settings in src/main/res/values/strings.xml.
const express = require('express');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const NoDevicePushAdapter = require('./push-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const masterKey = process.env.PARSE_MASTER_KEY || 'dalnera-master-key';
const config = {
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  appId: 'dalnera',
  clientKey: 'dalnera-client-key',
  masterKey,
  serverURL: `http://127.0.0.1:${port}/parse`,
  // The app creates the MyFriends and AnywallPost classes from the client.
  allowClientClassCreation: true,
  // Adding a friend reads other users' email and phone number.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  // Without this, parse-server adds its default protected fields (email) to the ones above.
  protectedFieldsOwnerExempt: false,
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.join(__dirname, 'files') }),
  push: { adapter: new NoDevicePushAdapter() },
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  // The hosted service let clients send pushes; parse-server takes /push with the master key only.
  app.use('/parse/push', (req, res, next) => {
    if (req.get('X-Parse-Client-Key') === config.clientKey) {
      req.headers['x-parse-master-key'] = masterKey;
    }
    next();
  });
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on http://127.0.0.1:${port}/parse`));
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
