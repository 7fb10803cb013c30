// Demo data for the start command and for trying the app by hand; tests make their own.
// Driver sign-in: conductor@aircab.test / conductor123.
const master = { useMasterKey: true };

async function save(className, fields) {
  return new Parse.Object(className).save(fields, master);
}

async function user(email, password, fields) {
  const existing = await new Parse.Query(Parse.User).equalTo('username', email).first(master);
  if (existing) return existing;
  const created = new Parse.User();
  created.set({ username: email, email, password, ...fields });
  return created.signUp(null, master);
}

module.exports = async function seed() {
  if (await new Parse.Query('Company').first(master)) return;
  const company = await save('Company', {
    name: 'Aircab Demo', ticketSize: 15, commission: 0.15, policyUrl: 'http://127.0.0.1:1337/policy',
  });
  const service = await save('Service', { name: 'Sedán', baseFare: 35, perKm: 8.5, perMinute: 2 });
  const car = await save('Car', { plate: 'ABC1234', model: 'Sedán demo', company, service });
  const driverUser = await user('conductor@aircab.test', 'conductor123',
    { firstName: 'Juan', lastName: 'Pérez', phone: '5512345678' });
  const position = new Parse.GeoPoint(19.4326, -99.1332);
  const driver = await save('Driver', {
    user: driverUser, car, company, service, is_active: true, available: false, status: 1, position,
  });
  const client = await user('cliente@aircab.test', 'cliente123',
    { firstName: 'Ana', lastName: 'López', phone: '5587654321' });
  const day = 24 * 3600 * 1000;
  for (const [i, name] of ['Aeropuerto T1', 'Centro Histórico'].entries()) {
    await save('Travel', {
      driver, client, company, service, platform: 'app', status: 2, originName: name,
      originLat: 19.43, originLon: -99.13, destinyName: 'Polanco', destinyLat: 19.43, destinyLon: -99.19,
      distance: 7.2 + i, minutes: 21 + i, realCost: 140 + i * 10, totalCost: 140 + i * 10, fee: 21 + i * 1.5,
    });
  }
  for (let week = 0; week < 3; week++) {
    const start = new Date(Date.now() - (week + 1) * 7 * day);
    await save('Week', {
      driver, status: week === 0 ? 0 : week, start_date: start, finish_date: new Date(start.getTime() + 6 * day),
      due_date: new Date(start.getTime() + 9 * day), sales: 1200 + week * 100, fees: 180, profit: 1020 + week * 100,
      admin_fee: 100, penalty_fee: week === 2 ? 50 : 0, total_fee: week === 2 ? 230 : 180,
    });
  }
  const buyer = await save('Client', { Nombres: 'María Hernández' });
  await save('Delivers', { Client: buyer, Product: 'Paquete chico' });
};
