/*
 * Each test starts logged out and ends with the service destroyed and Parse reset. startMain
 * creates a driver on the test backend and signs in, grants location permissions and creates
 * LocationBackService. It registers that service's binder so MainActivity binds to this very
 * instance, then sets up MainActivity and waits for the driver to load. The other helpers wait on
 * backend or UI state through TestBackend.waitFor, feed fixes through the shadow LocationManager,
 * and read private fields by reflection.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.brirator.aircabdriver.helpers.LocationBackService;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * What the tests share: a clean Parse session per test, and MainActivity with a signed-in
 * driver and its location service, Robolectric playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    TestBackend.Driver driver;
    ServiceController<LocationBackService> serviceController;
    LocationBackService service;
    MainActivity main;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Clears any session a previous test left, before startMain signs in again.
        ParseUser.logOut();
    }

    @After
    public void tearDownApp() {
        if (serviceController != null) {
            // Null when the test never called startMain.
            serviceController.destroy();
        }
        ParseReset.afterTest();
    }

    void startMain(Object... driverFields) {
        driver = TestBackend.driver(driverFields);
        TestBackend.signIn(driver);
        // Granted before the service and activity are built, so their permission checks pass from
        // the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        serviceController = Robolectric.buildService(LocationBackService.class).create();
        service = serviceController.get();
        // Binding to this component now returns the created service's binder, so the activity and
        // the test share one LocationBackService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationBackService.class), service.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both must hold: the availability switch is shown and the service has fetched its driver.
        waitFor("the driver", () -> main.findViewById(R.id.availableSwitch).getVisibility() == View.VISIBLE
                && service.driver != null);
    }

    void goAvailable() {
        main.findViewById(R.id.availableSwitch).performClick();
        // Waits on the status text rather than the click, since the availability save finishes in
        // the background.
        waitFor("available", () -> text(main, R.id.statusButton).equals("Conectado y disponible"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A GPS fix, six seconds after the previous one. */
    static void fix(double latitude, double longitude) {
        // Idling for the gap first runs every main-looper task due within those six seconds before
        // the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
        // Runs the listener callbacks that the simulated location posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForStart(Class<? extends Activity> type) {
        waitFor(type.getSimpleName(), () -> {
            // Only peeks, so the intent stays queued for nextStarted to take.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the field must be declared there.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes a test failure.
            throw new AssertionError(e);
        }
    }

    void waitForSubscription() {
        // Polls the service's private flag until the live query on the user is reported as
        // subscribed.
        waitFor("the live query subscription", () -> (Boolean) field(service, "subscribedToUser"));
    }

    static Intent nextStarted() {
        // Unlike peekNextStartedActivity, this removes the intent from the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
