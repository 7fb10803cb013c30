/*
 * Drives the sign-in, sign-up and sign-out flows of the driver app under Robolectric against a
 * local Parse backend. Each test seeds its own fresh driver through TestBackend, so runs do not
 * collide. Robolectric does not run the intents an activity starts, so each test checks the
 * started intent and then builds the next screen itself. Server replies come back as callbacks on
 * the main looper, so checks made after a network action go through waitFor, while purely local
 * validation is asserted right after the click.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Tests: sign in, sign up, leave the session. */
public class SessionTest extends AppTest {

    /**
     * Replaces the field's whole text; the id must name an EditText on that activity or the cast
     * throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Grants fine location on the shared application shadow before setup, since the last test
     * shows that a refused location ends the session; the grant also holds for later activities in
     * the same test.
     */
    private MainActivity openMain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void signInOpensMainWithTheDriversNameAndComesBackSignedIn() {
        TestBackend.Driver driver = TestBackend.driver();
        // Checks that the app's launcher entry is the login screen, then builds the screen from
        // that very intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        type(login, R.id.email, driver.email);
        type(login, R.id.password, TestBackend.PASSWORD);
        login.findViewById(R.id.loginBtn).performClick();
        // Waits for the sign-in callback to start MainActivity; the login screen must also be
        // finishing, so Back cannot return to it.
        waitForStart(MainActivity.class);
        assertTrue(login.isFinishing());

        // The started intent is not run, so the main screen is built here as a fresh activity
        // while the user is cached.
        MainActivity main = openMain();
        TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.usernameView);
        TextView mail = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.usermailView);
        // The header joins first and last name with a space, from the firstName and lastName that
        // TestBackend.driver stores.
        assertEquals("Juan Pérez", name.getText().toString());
        assertEquals(driver.email, mail.getText().toString());

        // Drops the intents started so far, so nextStarted below sees only what the second login
        // screen starts.
        shadowOf(app).clearNextStartedActivities();
        // A login screen opened while a user is cached finishes at once and forwards to
        // MainActivity, which shows the session survived.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldsStayOnTheForm() {
        TestBackend.Driver driver = TestBackend.driver();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With both fields empty, the click sets both errors at once and leaves the button
        // enabled, without any server call.
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("Escriba su email", ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals("Escriba su contraseña", ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());

        type(login, R.id.email, driver.email);
        type(login, R.id.password, "incorrecta");
        login.findViewById(R.id.loginBtn).performClick();
        // A wrong password has to reach the server, so the toast with its reason only appears
        // after the looper runs; only the word invalid is required, ignoring case.
        waitFor("the reason", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("invalid"));
        assertFalse(login.isFinishing());
        // A failed login leaves no cached user.
        assertNull(ParseUser.getCurrentUser());
    }

    /**
     * Opens the sign-up form from the login screen and fills every field validly with the given
     * email and plate; callers then overwrite single fields to make them wrong.
     */
    private LoginActivity signUpForm(String email, String plate) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signUpBtn).performClick();
        // The sign-up form is a fragment, and the idle lets its transaction commit so its views
        // exist before signField looks them up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) signField(login, R.id.name)).setText("Luis");
        ((EditText) signField(login, R.id.lastName)).setText("Gómez");
        ((EditText) signField(login, R.id.email)).setText(email);
        ((EditText) signField(login, R.id.phone)).setText("5511112222");
        ((EditText) signField(login, R.id.password)).setText(TestBackend.PASSWORD);
        ((EditText) signField(login, R.id.password2)).setText(TestBackend.PASSWORD);
        ((EditText) signField(login, R.id.carPlate)).setText(plate);
        return login;
    }

    /**
     * Looks in the first fragment of the login's fragment manager, which is the sign-up form here;
     * with no fragment shown, get(0) throws, so this is only valid while the form is open.
     */
    private static <T extends android.view.View> T signField(LoginActivity login, int id) {
        return login.getSupportFragmentManager().getFragments().get(0).getView().findViewById(id);
    }

    @Test
    public void signUpMakesAnInactiveDriverThatMainSendsToTheProfile() throws Exception {
        TestBackend.Driver existing = TestBackend.driver();
        String email = TestBackend.unique("nuevo") + "@aircab.test";
        // Reuses an existing driver's plate, so the new account can be linked to that car and its
        // company.
        LoginActivity login = signUpForm(email, existing.plate);
        ((android.view.View) signField(login, R.id.signBtn)).performClick();
        waitForStart(MainActivity.class);

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getEmail());
        // Finds the Driver row whose user pointer matches the new account, through a REST where
        // query.
        JSONObject driver = TestBackend.call("GET", "classes/Driver?where="
                + new JSONObject().put("user", TestBackend.pointer("_User", user.getObjectId())), null)
                .getJSONArray("results").getJSONObject(0);
        // The new driver starts inactive and takes the company and car of the plate it named.
        assertFalse(driver.getBoolean("is_active"));
        assertEquals(existing.companyId, driver.getJSONObject("company").getString("objectId"));
        assertEquals(existing.carId, driver.getJSONObject("car").getString("objectId"));

        // Drops the earlier MainActivity start, so only what the new main screen starts is waited
        // on.
        shadowOf(app).clearNextStartedActivities();
        openMain();
        // An inactive driver is sent from main to the profile, with the blocked-account toast.
        waitForStart(ProfileActivity.class);
        assertEquals("Cuenta bloqueada o inactiva", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the error set on a sign-up field; it throws if that field has no error.
     */
    private static String error(LoginActivity login, int id) {
        return ((EditText) signField(login, id)).getError().toString();
    }

    @Test
    public void signUpRejectsBadFieldsTakenEmailAndUnknownPlate() {
        TestBackend.Driver existing = TestBackend.driver();
        // Starts from a valid form, then breaks three fields: a malformed email, a mismatched
        // confirmation and an empty phone.
        LoginActivity login = signUpForm("no-es-email", existing.plate);
        ((EditText) signField(login, R.id.password2)).setText("otra");
        ((EditText) signField(login, R.id.phone)).setText("");
        ((android.view.View) signField(login, R.id.signBtn)).performClick();
        // These checks are local, so the toast and all three field errors are set by the click
        // itself, with no wait.
        assertEquals("Llene los campos correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("Escriba un email válido", error(login, R.id.email));
        assertEquals("Escriba su teléfono", error(login, R.id.phone));
        assertEquals("Las contraseñas no coinciden", error(login, R.id.password2));

        // An email that is already registered: once the server answers, the sign-up fragment is
        // removed and the login email field holds that email.
        login = signUpForm(existing.email, existing.plate);
        ((android.view.View) signField(login, R.id.signBtn)).performClick();
        // The lambda needs an effectively final copy, because login is reassigned around it.
        LoginActivity form = login;
        waitFor("the form again", () -> form.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(existing.email, ((EditText) login.findViewById(R.id.email)).getText().toString());

        // A fresh email with a plate that no Car has fails on the plate lookup, and no user is
        // left signed in.
        login = signUpForm(TestBackend.unique("otro") + "@aircab.test", "NOEXISTE");
        ((android.view.View) signField(login, R.id.signBtn)).performClick();
        waitFor("the plate error", () -> "Vehiculo no encontrado en el sistema".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void leavingTheSignUpWhileItChecksHandsNothingOver() {
        TestBackend.Driver existing = TestBackend.driver();
        // Uses a taken email, whose reply would otherwise close the form and copy the email into
        // the login field.
        LoginActivity login = signUpForm(existing.email, existing.plate);
        ((android.view.View) signField(login, R.id.signBtn)).performClick();
        // Back, pressed before the server answers, closes the form at once.
        login.onBackPressed();
        assertTrue(login.getSupportFragmentManager().getFragments().isEmpty());
        // Runs the looper for two seconds so that a late reply has time to arrive; the login email
        // staying empty shows the reply changed nothing on screen.
        TestBackend.runFor(2000);
        assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void logOutFromTheProfileEndsAtLoginWithoutUserOrEmailTag() {
        TestBackend.Driver driver = TestBackend.driver();
        // Signs in through the Parse SDK directly, so main opens already authenticated.
        TestBackend.signIn(driver);
        MainActivity main = openMain();
        // Waits for the email key to appear in the OneSignal preferences; logout must remove it.
        waitFor("the email tag", () -> app.getSharedPreferences("OneSignal", 0).contains("email"));

        // Opens the profile through the drawer handler and builds it from the intent that main
        // started for a result.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_account));
        Intent profileIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        profile.findViewById(R.id.logoutBtn).performClick();
        // The profile reports RESULT_OK to main; the checks below run only after main receives
        // that result.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        // Delivering the result must leave no cached user and no stored email tag, with main
        // finishing and a login screen started.
        shadowOf(main).receiveResult(profileIntent, Activity.RESULT_OK, null);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(app.getSharedPreferences("OneSignal", 0).contains("email"));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedSessionOrRefusedLocationEndAtLogin() throws Exception {
        TestBackend.Driver driver = TestBackend.driver();
        String token = TestBackend.signIn(driver).getSessionToken();
        // Deletes the server's session row for the cached token, so the app keeps a token the
        // server no longer accepts.
        TestBackend.endSession(token);
        MainActivity main = openMain();
        // Main only learns of the rejected session from a server reply, so the wait runs the
        // looper until main finishes itself.
        waitFor("the end of the session", main::isFinishing);
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TestBackend.signIn(driver);
        // Second case: a signed-in user who refuses location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Feeds the denial straight into the permission callback with request code 0; the checks
        // that follow run with no wait, so the sign-out and the return to login happen inside this
        // call.
        refused.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ParseUser.getCurrentUser());
        assertTrue(refused.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
    }
}
