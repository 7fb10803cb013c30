// The cloud functions that the driver app calls, each working from the stored data.
const crypto = require('crypto');

const master = { useMasterKey: true };
// The key that signs ticket tokens; it equals the app's NewTravelActivity.privateKey.
const TICKET_KEY = process.env.TICKET_KEY || 'YOUR_PRIVATE_KEY';
const STATUS_TO_ORIGIN = 0;
const STATUS_TO_DESTINY = 1;
const STATUS_ENDED = 2;
const STATUS_CANCEL = 3;

function fail(message) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

function get(className, id, include) {
  const query = new Parse.Query(className);
  if (include) query.include(include);
  return query.get(id, master);
}

/** The travel, when its driver's user is userId; otherwise null. */
async function travelOfUser(travelId, userId) {
  const travel = await get('Travel', travelId, 'driver');
  const driver = travel.get('driver');
  return driver && driver.get('user') && driver.get('user').id === userId ? travel : null;
}

async function setUserTravel(userId, travel) {
  const user = await get('_User', userId);
  // A field is unset only where it is held: the database has no column for it before.
  if (travel) user.set('travelDriver', travel);
  else if (user.has('travelDriver')) user.unset('travelDriver');
  if (user.has('queueDriver')) user.unset('queueDriver');
  await user.save(null, master);
}

function travelFromQueue(queue, driver) {
  const travel = new Parse.Object('Travel');
  for (const key of ['client', 'position', 'originName', 'originLat', 'originLon', 'destinyName',
    'destinyLat', 'destinyLon', 'note', 'service', 'company']) {
    if (queue.has(key)) travel.set(key, queue.get(key));
  }
  travel.set('queue', queue);
  travel.set('driver', driver);
  travel.set('platform', 'app');
  travel.set('status', STATUS_TO_ORIGIN);
  return travel;
}

/** Makes the travel of a queue and marks the queue taken by the driver. */
async function takeQueue(queue, driver) {
  const travel = await travelFromQueue(queue, driver).save(null, master);
  queue.set({ taken: true, driver });
  await queue.save(null, master);
  return travel;
}

function isOffered(user, queue) {
  const offered = user.get('queueDriver');
  return Boolean(offered) && offered.id === queue.id;
}

function kmBetween(a, b) {
  const rad = Math.PI / 180;
  const dLat = (b[0] - a[0]) * rad;
  const dLon = (b[1] - a[1]) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a[0] * rad) * Math.cos(b[0] * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(h));
}

function travelKm(travel) {
  const route = travel.get('route') || [];
  if (route.length > 1) {
    let km = 0;
    for (let i = 1; i < route.length; i++) km += kmBetween(route[i - 1], route[i]);
    return km;
  }
  if (travel.has('destinyLat') && travel.has('originLat')) {
    return kmBetween([travel.get('originLat'), travel.get('originLon')],
      [travel.get('destinyLat'), travel.get('destinyLon')]);
  }
  return 0;
}

const round2 = (value) => Math.round(value * 100) / 100;

Parse.Cloud.define('beginTravel', async ({ params }) => {
  const travel = await travelOfUser(params.travel_id, params.travel_driver_user_id);
  if (!travel || travel.get('status') !== STATUS_TO_ORIGIN) return false;
  const driver = travel.get('driver');
  travel.set('status', STATUS_TO_DESTINY);
  travel.set('startTime', new Date());
  if (driver.has('position')) travel.set('startPoint', driver.get('position'));
  await travel.save(null, master);
  return true;
});

Parse.Cloud.define('costOfTravel2', async ({ params }) => {
  const travel = await travelOfUser(params.travel_id, params.travel_driver_user_id);
  if (!travel || travel.get('status') !== STATUS_TO_DESTINY) fail('El viaje no está en curso');
  if (!travel.has('service')) fail('El viaje no tiene servicio');
  const service = await get('Service', travel.get('service').id);
  const endTime = new Date();
  const km = travelKm(travel);
  const minutes = (endTime - travel.get('startTime')) / 60000;
  const cost = round2(service.get('baseFare') + service.get('perKm') * km + service.get('perMinute') * minutes);
  let commission = 0;
  if (travel.has('company')) {
    commission = (await get('Company', travel.get('company').id)).get('commission') || 0;
  }
  travel.set({
    status: STATUS_ENDED, endTime, distance: round2(km), minutes: round2(minutes),
    realCost: cost, totalCost: cost, fee: round2(cost * commission),
  });
  await travel.save(null, master);
  await setUserTravel(params.travel_driver_user_id, null);
  return cost;
});

Parse.Cloud.define('cancelTravel', async ({ params }) => {
  const travel = await travelOfUser(params.travel_id, params.travel_driver_user_id);
  if (!travel || travel.get('status') !== STATUS_TO_ORIGIN || travel.has('startPoint')) {
    fail('El viaje ya no se puede cancelar');
  }
  travel.set('status', STATUS_CANCEL);
  await travel.save(null, master);
  await setUserTravel(params.travel_driver_user_id, null);
  return true;
});

Parse.Cloud.define('driverAcceptRequest', async ({ params }) => {
  const user = await get('_User', params.driver_user);
  const queue = await get('Queue', params.queue_request);
  if (!isOffered(user, queue) || queue.get('taken')) return false;
  const travel = await takeQueue(queue, await get('Driver', params.driver));
  await setUserTravel(user.id, travel);
  return true;
});

Parse.Cloud.define('driverRejectRequest', async ({ params }) => {
  const user = await get('_User', params.driver_user);
  const queue = await get('Queue', params.queue_request);
  if (isOffered(user, queue)) {
    user.unset('queueDriver');
    await user.save(null, master);
  }
  queue.addUnique('rejectedBy', params.driver);
  await queue.save(null, master);
  return true;
});

Parse.Cloud.define('assignQueue', async ({ params }) => {
  const token = String(params.token || '');
  const value = token.slice(0, -64);
  const fields = value.split(',');
  const folio = fields.length === 4 ? fields[0] : value;
  const hash = crypto.createHash('sha256').update(`${folio}|${TICKET_KEY}`).digest('hex');
  if (!value || token.slice(-64) !== hash) fail('Ticket inválido');

  const driver = await get('Driver', params.driverId);
  const queue = value.length === 10
    ? await new Parse.Query('Queue').equalTo('objectId', value).first(master) : undefined;
  let travel;
  if (queue) {
    if (queue.get('taken')) fail('Folio ya utilizado');
    const sameCompany = driver.has('company') && queue.has('company') && driver.get('company').id === queue.get('company').id;
    const sameService = driver.has('service') && queue.has('service') && driver.get('service').id === queue.get('service').id;
    if (!sameCompany || !sameService) fail('Ticket no compatible');
    travel = await takeQueue(queue, driver);
  } else {
    if (await new Parse.Query('Travel').equalTo('folio', folio).first(master)) fail('Folio ya utilizado');
    const position = driver.get('position') || new Parse.GeoPoint(0, 0);
    travel = new Parse.Object('Travel');
    travel.set({
      platform: 'ticket', folio, clientInfo: `Boleto ${folio}`, status: STATUS_TO_ORIGIN, driver,
      position, originName: 'Boleto físico', originLat: position.latitude, originLon: position.longitude,
    });
    if (fields.length === 4) {
      const lat = Number(fields[1]);
      const lon = Number(fields[2]);
      travel.set('destinyName', fields[3]);
      travel.set('destinyLat', Number.isFinite(lat) ? lat : position.latitude);
      travel.set('destinyLon', Number.isFinite(lon) ? lon : position.longitude);
    }
    if (driver.has('service')) travel.set('service', driver.get('service'));
    if (driver.has('company')) travel.set('company', driver.get('company'));
    await travel.save(null, master);
  }
  await setUserTravel(params.travel_driver_user_id, travel);
  return travel;
});

Parse.Cloud.define('changeDriverStatus', async ({ params }) => {
  const driver = await get('Driver', params.driver_id);
  driver.set('status', Number(params.new_status));
  return driver.save(null, master);
});

Parse.Cloud.define('lastUpdate', async ({ params }) => {
  const driver = await get('Driver', params.driver_id);
  driver.set('lastUpdate', new Date());
  driver.set('version', Number(params.version) || 0);
  const deviceTime = params.device_time;
  if (deviceTime) driver.set('deviceTime', new Date(deviceTime.iso || deviceTime));
  if (params.latitude !== undefined && params.longitude !== undefined) {
    driver.set('position', new Parse.GeoPoint(Number(params.latitude), Number(params.longitude)));
  }
  await driver.save(null, master);
  return true;
});
