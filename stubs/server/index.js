// Local stand-in for the driver app's backend (the real one can't be had): parse-server with the
// app's cloud functions (cloud/main.js), LiveQuery for _User on the same port, and the tracker's
// HTTP endpoint (tracker.js). Settings come from the environment; see backend.sh.
const express = require('express');
const http = require('http');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;

async function main() {
  const parse = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
    appId: process.env.APP_ID || 'aircab',
    masterKey: process.env.MASTER_KEY || 'aircab-master',
    serverURL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'files' }),
    liveQuery: { classNames: ['_User'] },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    logsFolder: null,
    verbose: false,
  });
  await parse.start();

  const app = express();
  app.use('/parse', parse.app);
  app.use('/tracker', require('./tracker'));
  const server = http.createServer(app);
  await ParseServer.createLiveQueryServer(server);
  await new Promise((resolve) => server.listen(port, '127.0.0.1', resolve));
  console.log(`backend ready on ${serverURL}`);

  if (process.env.SEED === '1') {
    await require('./seed')();
    console.log('demo data loaded');
  }
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
