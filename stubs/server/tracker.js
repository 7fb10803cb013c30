// The tracker service that adapters.TrackerService calls: POST updatelocation keeps the Driver's
// position and bearing and, during a travel, adds the point to that travel's route.
const express = require('express');
const Parse = require('parse/node');

const router = express.Router();
router.use(express.urlencoded({ extended: false }));

router.post('/updatelocation', async (req, res) => {
  const { driver_id, latitude, longitude, bearing, travel_id } = req.body;
  const lat = Number(latitude);
  const lon = Number(longitude);
  if (!driver_id || !Number.isFinite(lat) || !Number.isFinite(lon)) {
    res.status(400).json({ message: 'driver_id, latitude y longitude son requeridos' });
    return;
  }
  try {
    const driver = await new Parse.Query('Driver').get(driver_id, { useMasterKey: true });
    driver.set('position', new Parse.GeoPoint(lat, lon));
    driver.set('bearing', Number(bearing) || 0);
    await driver.save(null, { useMasterKey: true });
    if (travel_id) {
      const travel = await new Parse.Query('Travel').get(travel_id, { useMasterKey: true });
      travel.add('route', [lat, lon]);
      await travel.save(null, { useMasterKey: true });
    }
    res.json({ message: 'ok' });
  } catch (error) {
    res.status(404).json({ message: error.message });
  }
});

module.exports = router;
