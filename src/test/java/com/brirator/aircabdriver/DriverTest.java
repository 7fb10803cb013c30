/*
 * Builds on AppTest: startMain creates a backend driver and opens MainActivity, goAvailable turns
 * the switch on, and fix feeds GPS positions. Ride requests are offered by creating a Queue row
 * and pointing the driver's user at it through queueDriver. The service's live query picks that up
 * once startSubscribed has waited for the subscription. The tests drive DriverStatusActivity and
 * NewRequestActivity by hand, pass their results back to MainActivity, and check both the screens
 * and the backend rows.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.brirator.aircabdriver.activity.DriverStatusActivity;
import com.brirator.aircabdriver.activity.NewRequestActivity;
import com.brirator.aircabdriver.helpers.LocationBackService;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.parse.livequery.ParseLiveQueryClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Tests: go available and unavailable, location tracking, incoming ride requests. */
public class DriverTest extends AppTest {

    @Test
    public void loadsTheDriverOnceTheMapIsReady() throws Exception {
        // A stored position and a null service: the camera must centre on the position, and the
        // later wait sees the service written back with the driver's serviceId.
        startMain("position", TestBackend.geo(19.5, -99.2), "service", JSONObject.NULL);
        assertEquals(19.5, main.gMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-99.2, main.gMap.getCameraPosition().target.longitude, 1e-6);
        waitFor("the car's service on the driver", () -> TestBackend.get("Driver", driver.driverId).has("service"));
        assertEquals(driver.serviceId, TestBackend.get("Driver", driver.driverId).getJSONObject("service").getString("objectId"));

        // Going available first, since the disconnect test shows qrScan is hidden while
        // unavailable.
        goAvailable();
        main.findViewById(R.id.qrScan).performClick();
        Intent ticket = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(driver.driverId, ticket.getStringExtra("driver_id"));
        assertEquals(12, ticket.getIntExtra("ticket_size", 0));
    }

    @Test
    public void aDriverWithoutCarIsTold() {
        // A driver whose car pointer is null.
        startMain("car", JSONObject.NULL);
        waitFor("the notice", () -> "Sin vehículo asignado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void goesAvailableAndDisconnectsThroughTheStatusScreen() throws Exception {
        startMain();
        goAvailable();
        assertEquals(View.VISIBLE, main.findViewById(R.id.qrScan).getVisibility());
        assertTrue(TestBackend.get("Driver", driver.driverId).getBoolean("available"));
        assertEquals(LocationBackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        main.findViewById(R.id.statusButton).performClick();
        Intent statusIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The status screen is built from the exact intent MainActivity started, and its result is
        // fed back by hand with receiveResult below.
        DriverStatusActivity status = Robolectric.buildActivity(DriverStatusActivity.class, statusIntent).setup().get();
        status.findViewById(R.id.availableSwitch).performClick();
        assertTrue(shadowOf(status).getResultIntent().getBooleanExtra("disconnect", false));
        shadowOf(main).receiveResult(statusIntent, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
        waitFor("disconnected", () -> text(main, R.id.statusButton).equals("Se encuentra desconectado"));
        assertFalse(TestBackend.get("Driver", driver.driverId).getBoolean("available"));
        // Going unavailable must also stop the location service, which was started when the driver
        // went available.
        assertEquals(LocationBackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.qrScan).getVisibility());
    }

    @Test
    public void aFailedSaveRestoresTheLabel() {
        startMain();
        // Deleting the Driver row makes the next availability save fail.
        TestBackend.call("DELETE", "classes/Driver/" + driver.driverId, null);
        main.findViewById(R.id.availableSwitch).performClick();
        // The switch shows "..." while the save runs; once it is enabled again, the failure
        // callback has run.
        assertEquals("...", text(main, R.id.availableSwitch));
        waitFor("the old label", () -> main.findViewById(R.id.availableSwitch).isEnabled());
        // The label from before the click is back, and the status still reads disconnected.
        assertEquals("ON", text(main, R.id.availableSwitch));
        assertEquals("Se encuentra desconectado", text(main, R.id.statusButton));
    }

    @Test
    public void fixesMoveTheMarkerAndReachTheServer() throws Exception {
        startMain();
        goAvailable();
        fix(19.40, -99.10);
        fix(19.40, -99.09);
        assertEquals(-99.09, main.driverMarker.getPosition().longitude, 1e-9);
        // Worked bearings: (19.40, -99.10) to (19.40, -99.09) raises only longitude, heading east,
        // 90; then to (19.39, -99.09) lowers latitude, south, 180; then to (19.39, -99.10) lowers
        // longitude, west, 270.
        assertEquals(90, main.gMap.getCameraPosition().bearing, 0.5);
        fix(19.39, -99.09);
        assertEquals(180, main.gMap.getCameraPosition().bearing, 0.5);
        fix(19.39, -99.10);
        assertEquals(270, main.gMap.getCameraPosition().bearing, 0.5);

        waitFor("the position on the server", () -> {
            // Each poll advances the looper two seconds so delayed work can run; the wanted
            // position is the last fix, (19.39, -99.10).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            JSONObject position = TestBackend.get("Driver", driver.driverId).optJSONObject("position");
            // optDouble gives NaN for a missing key, and any comparison with NaN is false, so the
            // poll keeps waiting.
            return position != null && Math.abs(position.optDouble("longitude") + 99.10) < 1e-6
                    && Math.abs(position.optDouble("latitude") - 19.39) < 1e-6;
        });
        assertTrue(TestBackend.get("Driver", driver.driverId).has("lastUpdate"));
    }

    @Test
    public void anInvalidSessionFromThePingEndsTheSession() throws Exception {
        startMain();
        goAvailable();
        // Ends the driver's session on the server, so the next server reply within the nine
        // seconds below reports an invalid session.
        TestBackend.endSession(ParseUser.getCurrentUser().getSessionToken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // The expected response is MainActivity finishing and the cached user being cleared.
        waitFor("the end of the session", main::isFinishing);
        assertNull(ParseUser.getCurrentUser());
    }

    String offerRequest() {
        // A unique email per call, because aRejectedOrWithdrawnRequestLeavesTheDriverIdle offers
        // two requests in one test.
        String clientId = TestBackend.newUser(TestBackend.unique("client") + "@aircab.test", "firstName", "Ana", "lastName", "López");
        String queueId = TestBackend.create("Queue", "client", TestBackend.pointer("_User", clientId),
                "company", TestBackend.pointer("Company", driver.companyId), "service", TestBackend.pointer("Service", driver.serviceId),
                "position", TestBackend.geo(19.41, -99.11), "originName", "Calle Uno 10", "originLat", 19.41, "originLon", -99.11,
                "destinyName", "Aeropuerto", "destinyLat", 19.43, "destinyLon", -99.07, "clientFirstName", "Ana", "note", "Maleta grande");
        // Pointing the driver's user at the Queue row is the change the subscribed service reacts
        // to.
        TestBackend.update("_User", driver.userId, "queueDriver", TestBackend.pointer("Queue", queueId));
        return queueId;
    }

    /** An available driver at a fix, whose user changes reach the service. */
    void startSubscribed() {
        startMain();
        goAvailable();
        fix(19.40, -99.10);
        // startSubscribed returns only once the service reports the user subscription.
        waitForSubscription();
    }

    Intent waitForRequestScreen() {
        waitForStart(NewRequestActivity.class);
        return nextStarted();
    }

    @Test
    public void anAcceptedRequestBecomesTheShownTravel() throws Exception {
        startSubscribed();
        String queueId = offerRequest();
        Intent request = waitForRequestScreen();
        assertEquals(queueId, request.getStringExtra("queue_id"));
        assertEquals(driver.driverId, request.getStringExtra("driver_id"));
        assertEquals(driver.userId, request.getStringExtra("driver_user_id"));

        // A second fetch while the request is held must not start another prompt; sleeping and
        // then idling lets any such reply reach the main looper.
        service.fetchUserData();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a request already held is not opened twice", shadowOf(app).getNextStartedActivity());

        // Gives every media source a 15-second length, so the prompt's tone reports as playing
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        NewRequestActivity prompt = Robolectric.buildActivity(NewRequestActivity.class, request).setup().get();
        assertTrue("the tone plays", ((MediaPlayer) field(prompt, "mediaPlayer")).isPlaying());
        prompt.findViewById(R.id.acceptButton).performClick();
        waitFor("the main screen", prompt::isFinishing);
        waitFor("the travel", () -> main.findViewById(R.id.bottomLayout).getVisibility() == View.VISIBLE
                && text(main, R.id.clientName).equals("Ana López"));
        assertEquals("Calle Uno 10", text(main, R.id.addressDetails));
        assertEquals("Nota: Maleta grande", text(main, R.id.noteTextView));
        assertTrue(TestBackend.get("_User", driver.userId).has("travelDriver"));
    }

    @Test
    public void aRejectedOrWithdrawnRequestLeavesTheDriverIdle() throws Exception {
        startSubscribed();
        offerRequest();
        NewRequestActivity prompt = Robolectric.buildActivity(NewRequestActivity.class, waitForRequestScreen()).setup().get();
        // A Delete op on queueDriver withdraws the offer; the open prompt must close by itself.
        TestBackend.update("_User", driver.userId, "queueDriver", TestBackend.fields("__op", "Delete"));
        waitFor("the prompt to close", prompt::isFinishing);

        offerRequest();
        prompt = Robolectric.buildActivity(NewRequestActivity.class, waitForRequestScreen()).setup().get();
        prompt.findViewById(R.id.rejectButton).performClick();
        NewRequestActivity rejected = prompt;
        waitFor("the main screen", rejected::isFinishing);
        // Rejecting removes queueDriver on the server, and the main screen stays in its idle
        // layout.
        waitFor("the request to go", () -> !TestBackend.get("_User", driver.userId).has("queueDriver"));
        assertEquals(View.GONE, main.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.availabilityLayout).getVisibility());
    }

    @Test
    public void aDroppedSubscriptionIsRenewedWithItsHandlers() {
        startSubscribed();
        ((ParseLiveQueryClient) field(service, "parseLiveQueryClient")).unsubscribe((ParseQuery<?>) field(service, "queryUser"));
        waitFor("the dropped subscription", () -> !(Boolean) field(service, "subscribedToUser"));
        // Advances the looper eleven seconds so that any renewal the service has scheduled can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitForSubscription();
        offerRequest();
        // A request offered after the renewal still opens the prompt, so the renewed subscription
        // has its handlers again.
        waitForRequestScreen();
    }

    @Test
    public void aHeldRequestStaysWhenTheNextCannotBeLoaded() throws Exception {
        startSubscribed();
        String held = offerRequest();
        waitForRequestScreen();
        // Makes the backend unreachable, so the second request cannot be fetched.
        ParseReset.unreachable();
        offerRequest();
        TestBackend.runFor(2000);
        // The first request must still be the held one after the failed load.
        assertEquals(held, service.pendingRequest.getObjectId());
    }
}
