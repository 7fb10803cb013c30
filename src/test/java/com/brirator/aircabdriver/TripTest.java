/*
 * Runs a travel through its life on the main screen: calling the client, navigating to the pickup
 * with the chosen app, starting, finishing with the fare and fee stored on the backend, keeping
 * the trip when a reload fails, and cancelling before the start. assignTravel creates an app
 * travel on the backend, links it to the driver's user through travelDriver and asks the service
 * to refetch. Each test then drives the bottom panel and the confirm dialog while changing Travel
 * fields on the server, so that the app's requests succeed or are refused. Results of child
 * screens are handed back to main by hand.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirator.aircabdriver.activity.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseReset;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Tests: run a trip, and the navigation choice of the settings. */
public class TripTest extends AppTest {

    /**
     * Object id of the travel created by assignTravel, used to read and change it on the server.
     */
    String travelId;

    /** An available driver at a fix, with a travel to the airport assigned and shown. */
    void assignTravel(Object... travelFields) {
        startMain();
        goAvailable();
        fix(19.40, -99.10);
        String clientId = TestBackend.newUser(TestBackend.unique("client") + "@aircab.test",
                "firstName", "Ana", "lastName", "López", "phone", "55876");
        // Status 0 is the assigned, not yet started state; the tests see a start move it to 1, a
        // finish to 2 and a cancel to 3.
        JSONObject fields = TestBackend.fields("driver", TestBackend.pointer("Driver", driver.driverId),
                "client", TestBackend.pointer("_User", clientId), "platform", "app", "status", 0,
                "company", TestBackend.pointer("Company", driver.companyId), "service", TestBackend.pointer("Service", driver.serviceId),
                "position", TestBackend.geo(19.41, -99.11), "originName", "Calle Uno 10", "originLat", 19.41, "originLon", -99.11,
                "destinyName", "Aeropuerto", "destinyLat", 19.43, "destinyLon", -99.07);
        // Extra pairs override or add travel fields, such as clientPhone.
        travelId = TestBackend.call("POST", "classes/Travel", TestBackend.with(fields, travelFields)).optString("objectId");
        // Points the driver's user at the travel; fetchUserData then reloads the user, and the
        // wait runs the looper until the travel panel shows.
        TestBackend.update("_User", driver.userId, "travelDriver", TestBackend.pointer("Travel", travelId));
        service.fetchUserData();
        waitFor("the travel", () -> main.findViewById(R.id.bottomLayout).getVisibility() == View.VISIBLE);
    }

    /**
     * Checks the action button's label first, which also proves which step the trip is at, then
     * accepts the confirmation dialog.
     */
    void confirm(String label) {
        assertEquals(label, text(main, R.id.beginTravel));
        main.findViewById(R.id.beginTravel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void callsTheClientWhenAllowedAndANumberIsKnown() {
        assignTravel("clientPhone", "5512345678");
        assertEquals("Ana López", text(main, R.id.clientName));
        // Without the call permission, the tap asks for it instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.callClientBtn).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.callClientBtn).performClick();
        // Once the permission is granted, the tap starts a direct call to the travel's
        // clientPhone.
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5512345678", call.getDataString());

        // Removes the phone on the server; the click is repeated inside the wait because the
        // travel reloads asynchronously and only the reloaded copy has no phone.
        TestBackend.update("Travel", travelId, "clientPhone", TestBackend.fields("__op", "Delete"));
        service.fetchUserData();
        waitFor("the travel without phone", () -> {
            main.findViewById(R.id.callClientBtn).performClick();
            return "El cliente no tiene un telefono registrado".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void theBannerNavigatesWithTheChosenApp() {
        assignTravel();
        assertEquals("Calle Uno 10", text(main, R.id.addressDetails));
        main.findViewById(R.id.topLayout).performClick();
        Intent navigation = nextStarted();
        // By default the banner opens Google Maps navigation to the pickup coordinates.
        assertEquals("google.navigation:q=19.41,-99.11", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        Spinner spinner = settings.findViewById(R.id.spinnerNavigation);
        assertEquals("Google Maps", spinner.getSelectedItem().toString());
        assertEquals("Waze", spinner.getItemAtPosition(1).toString());
        // Choosing Waze is saved at once in the preferences, and a new settings screen reads the
        // choice back.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WAZE_NAVIGATION", app.getSharedPreferences(app.getString(R.string.aircab_driver_preferences), 0)
                .getString(app.getString(R.string.navigation_option), null));
        Spinner again = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.spinnerNavigation);
        assertEquals("Waze", again.getSelectedItem().toString());
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);

        // With checkActivities on, starting an intent that nothing resolves throws, so the banner
        // must pick what resolves: with only the store registered it opens the Waze store page,
        // and once Waze itself resolves it opens the Waze link.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        main.findViewById(R.id.topLayout).performClick();
        assertEquals(store.getData(), nextStarted().getData());

        Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?&ll=19.41,-99.11&navigate=yes")).setPackage("com.waze");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(waze, new ResolveInfo());
        main.findViewById(R.id.topLayout).performClick();
        assertEquals(waze.getData(), nextStarted().getData());
    }

    @Test
    public void startsTheTripUnlessTheServerRefuses() throws Exception {
        assignTravel();
        // With status 1 set on the server, the start is refused and the label stays Comenzar.
        TestBackend.update("Travel", travelId, "status", 1);
        confirm("Comenzar");
        waitFor("the refusal", () -> "Error: Intente de nuevo".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Comenzar", text(main, R.id.beginTravel));

        // Back at status 0, the start goes through: the server holds status 1, the destination
        // marker sits at the airport and the address switches to the destination.
        TestBackend.update("Travel", travelId, "status", 0);
        confirm("Comenzar");
        waitFor("the trip", () -> text(main, R.id.beginTravel).equals("Finalizar"));
        assertEquals(1, TestBackend.get("Travel", travelId).getInt("status"));
        assertEquals(-99.07, main.destinyMarker.getPosition().longitude, 1e-9);
        assertEquals("Aeropuerto", text(main, R.id.addressDetails));
    }

    @Test
    public void endsTheTripWithItsCostOrKeepsItOpenOnAnError() throws Exception {
        assignTravel();
        confirm("Comenzar");
        waitFor("the trip", () -> text(main, R.id.beginTravel).equals("Finalizar"));
        // Two more fixes, each 0.01 degree of latitude apart, or about 1.1 km, give a route whose
        // length the cost check below reads.
        fix(19.41, -99.10);
        fix(19.42, -99.10);
        waitFor("the route", () -> {
            // Advances the looper clock by two seconds per pass so that delayed tasks fire, until
            // the server holds at least two route points.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return TestBackend.get("Travel", travelId).optJSONArray("route") != null
                    && TestBackend.get("Travel", travelId).optJSONArray("route").length() >= 2;
        });

        // With status 0, finishing fails: the button comes back enabled, a snackbar gives the
        // reason and no cost is shown.
        TestBackend.update("Travel", travelId, "status", 0);
        confirm("Finalizar");
        waitFor("the error", () -> main.findViewById(R.id.beginTravel).isEnabled());
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("El viaje no está en curso", snackbar.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.costLayout).getVisibility());

        TestBackend.update("Travel", travelId, "status", 1);
        confirm("Finalizar");
        waitFor("the cost", () -> text(main, R.id.totalCost).equals("Viaje terminado"));
        assertEquals(View.GONE, main.findViewById(R.id.bottomLayout).getVisibility());
        JSONObject travel = TestBackend.get("Travel", travelId);
        assertEquals(2, travel.getInt("status"));
        double km = travel.getDouble("distance");
        assertTrue("route of about 1 km: " + km, km > 0.8 && km < 2.5);
        // The cost follows the seeded service: 30 plus 10 per km plus 2 per minute; for example,
        // 1.1 km and 3 minutes give 30 + 11 + 6 = 47, and the fee is 10 percent of that, 4.7.
        assertEquals(30 + 10 * km + 2 * travel.getDouble("minutes"), travel.getDouble("totalCost"), 0.05);
        assertEquals(travel.getDouble("totalCost") * 0.1, travel.getDouble("fee"), 0.01);
        // Finishing also removes travelDriver from the driver's user.
        assertFalse(TestBackend.get("_User", driver.userId).has("travelDriver"));
    }

    @Test
    public void aTripStaysWhenItCannotBeReloaded() throws Exception {
        assignTravel();
        waitForSubscription();
        ParseReset.unreachable();
        // A change to the user arrives while the reload cannot succeed; after two seconds of
        // looper time the app still holds and shows the same travel.
        TestBackend.update("_User", driver.userId, "status", 1);
        TestBackend.runFor(2000);
        assertEquals(travelId, service.currentTravel.getObjectId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomLayout).getVisibility());
    }

    @Test
    public void cancelsATripNotYetStarted() throws Exception {
        assignTravel();
        main.findViewById(R.id.cancelTravelBtn).performClick();
        Intent cancelIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The cancel screen receives the travel id as the travel_id extra.
        assertEquals(travelId, cancelIntent.getStringExtra("travel_id"));

        // With a startPoint on the travel the server refuses the cancel, and closing the screen
        // then reports RESULT_CANCELED.
        TestBackend.update("Travel", travelId, "startPoint", TestBackend.geo(19.4, -99.1));
        CancelTravelActivity refused = Robolectric.buildActivity(CancelTravelActivity.class, cancelIntent).setup().get();
        refused.findViewById(R.id.confirmCancelBtn).performClick();
        waitFor("the refusal", () -> "El viaje ya no se puede cancelar".equals(ShadowToast.getTextOfLatestToast()));
        refused.findViewById(R.id.closeCancelBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        // Without a startPoint the cancel succeeds: the screen returns RESULT_OK and the travel
        // ends with status 3.
        TestBackend.update("Travel", travelId, "startPoint", TestBackend.fields("__op", "Delete"));
        CancelTravelActivity cancel = Robolectric.buildActivity(CancelTravelActivity.class, cancelIntent).setup().get();
        cancel.findViewById(R.id.confirmCancelBtn).performClick();
        waitFor("the cancellation", cancel::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
        assertEquals(3, TestBackend.get("Travel", travelId).getInt("status"));

        // On the OK result, main hides both panels at once; a later reload returns it to the
        // availability view with no current travel.
        shadowOf(main).receiveResult(cancelIntent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, main.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.topLayout).getVisibility());
        service.fetchUserData();
        waitFor("idle", () -> main.findViewById(R.id.availabilityLayout).getVisibility() == View.VISIBLE
                && service.currentTravel == null);
    }
}
