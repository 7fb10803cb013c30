/*
 * Creates and reads test data on a local Parse server through its REST API, sending the master key
 * so that class and object permissions do not block the test, and lets tests wait for callbacks by
 * running the Robolectric main looper. Each value sent to the server is a JSONObject built by
 * fields and with from alternating key and value arguments; pointer, geo and date produce Parse's
 * typed values. HTTP, JSON and interruption failures all become an AssertionError, so the test
 * fails at the call that broke.
 */
package com.brirator.aircabdriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test data on the backend of stubs/server, made through its REST API with the master key, and a
 * wait that runs the main looper, where Parse's callbacks arrive.
 */
final class TestBackend {

    /**
     * Every user created here gets this password, so tests can sign in with it.
     */
    static final String PASSWORD = "secreto123";
    private static final String URL = "http://127.0.0.1:1337/parse/";
    /**
     * A single client shared by all calls; execute below runs each request synchronously on the
     * test thread.
     */
    private static final OkHttpClient http = new OkHttpClient();

    /** A signed-up user, an active driver with car, company and service, and their ids. */
    static final class Driver {
        String email, userId, driverId, companyId, serviceId, carId, plate;
    }

    /**
     * Builds a complete driver from scratch: a company, a service, a car pointing to both, a user,
     * and a Driver row pointing to all four. Extra key and value pairs are applied last through
     * with, so a test can override any default, such as is_active, or add fields.
     */
    static Driver driver(Object... driverFields) {
        Driver d = new Driver();
        // A unique email and plate per call keep tests independent on a shared server.
        d.email = unique("driver") + "@aircab.test";
        d.plate = unique("P");
        // TripTest checks fares against these numbers: a base of 30, 10 per km, 2 per minute and a
        // commission of 0.1.
        d.companyId = create("Company", "name", "Compañía", "ticketSize", 12, "commission", 0.1);
        d.serviceId = create("Service", "name", "Sedán", "baseFare", 30, "perKm", 10, "perMinute", 2);
        d.carId = create("Car", "plate", d.plate, "company", pointer("Company", d.companyId),
                "service", pointer("Service", d.serviceId));
        d.userId = newUser(d.email, "firstName", "Juan", "lastName", "Pérez", "phone", "5512345678");
        JSONObject fields = fields("user", pointer("_User", d.userId), "car", pointer("Car", d.carId),
                "company", pointer("Company", d.companyId), "service", pointer("Service", d.serviceId),
                "is_active", true, "available", false, "status", 1, "position", geo(19.43, -99.13));
        d.driverId = call("POST", "classes/Driver", with(fields, driverFields)).optString("objectId");
        return d;
    }

    static ParseUser signIn(Driver d) {
        try {
            // Blocking SDK login, so the app's cached current user is already set when this
            // returns.
            return ParseUser.logIn(d.email, PASSWORD);
        } catch (com.parse.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The server forgets the session, as when it expires. */
    static void endSession(String token) {
        try {
            // Looks up the session row by its token and deletes the first match; an unknown token
            // gives an empty results array, and getJSONObject(0) then throws and fails the test.
            JSONObject sessions = call("GET", "classes/_Session?where=" + new JSONObject().put("sessionToken", token), null);
            call("DELETE", "classes/_Session/" + sessions.getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String unique(String prefix) {
        // Appends the nanosecond clock in base 36, so successive values differ; for example,
        // prefix P with a clock of 35 gives Pz.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /**
     * The username, email and password are set after the given pairs, so they win over any pair
     * with the same key.
     */
    static String newUser(String email, Object... kv) {
        JSONObject body = fields(kv);
        put(body, "username", email);
        put(body, "email", email);
        put(body, "password", PASSWORD);
        return call("POST", "users", body).optString("objectId");
    }

    static String create(String className, Object... kv) {
        return call("POST", "classes/" + className, fields(kv)).optString("objectId");
    }

    /**
     * Parse's PUT changes only the given keys; a value of fields("__op", "Delete") removes that
     * key.
     */
    static void update(String className, String id, Object... kv) {
        call("PUT", "classes/" + className + "/" + id, fields(kv));
    }

    static JSONObject get(String className, String id) {
        return call("GET", "classes/" + className + "/" + id, null);
    }

    static JSONObject pointer(String className, String id) {
        return fields("__type", "Pointer", "className", className, "objectId", id);
    }

    static JSONObject geo(double latitude, double longitude) {
        return fields("__type", "GeoPoint", "latitude", latitude, "longitude", longitude);
    }

    static JSONObject date(String iso) {
        return fields("__type", "Date", "iso", iso);
    }

    /**
     * Keys sit at even positions and values at odd ones; an odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    static JSONObject fields(Object... kv) {
        return with(new JSONObject(), kv);
    }

    /** The object with these keys set, or replaced. */
    static JSONObject with(JSONObject object, Object... kv) {
        // Walks the pairs two at a time, changing and returning the same object, so a later pair
        // with the same key wins.
        for (int i = 0; i < kv.length; i += 2) {
            put(object, (String) kv[i], kv[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject call(String method, String path, JSONObject body) {
        // Sends the application id and master key on every request; a null body sends no content,
        // which OkHttp requires for GET.
        Request request = new Request.Builder().url(URL + path)
                .header("X-Parse-Application-Id", "aircab")
                .header("X-Parse-Master-Key", "aircab-master")
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        // The try-with-resources block closes the response; the body is read before the status
        // check, so a failure message carries the server's reply.
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new AssertionError(method + " " + path + ": " + text);
            }
            // Every reply, including one to PUT or DELETE, is parsed as a JSON object.
            return new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for this long, for what is not to happen. */
    static void runFor(long millis) {
        // Keeps draining the main looper for the whole span rather than stopping at a condition,
        // for checks that something does not happen.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle runs only the tasks already due; the sleep gives network threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Idles before each check, so callbacks posted since the last pass run first; the
        // condition is tested about every 20 ms until the 20 second limit, and then the test
        // fails, naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}
