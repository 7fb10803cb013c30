/*
 * Exercises the ticket screen that MainActivity opens from its QR button, feeding barcodes
 * straight into the reader fragment's detection callback instead of a camera. Each test opens main
 * through the inherited helpers, makes the driver available at a position, keeps the started
 * intent in ticketIntent and builds the screen from it. It then checks what the screen shows or,
 * after an assignment, what the backend stored and what main shows once the result is handed back.
 * Three inputs are covered: a scanned Queue object id, a printed ticket string of folio,
 * coordinates and destination, and a folio typed by hand.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brirator.aircabdriver.fragments.BarcodeFragment;
import com.google.android.gms.vision.barcode.Barcode;
import com.notbytes.barcode_reader.BarcodeReaderFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Tests: take a new ticket. */
public class TicketTest extends AppTest {

    /**
     * Kept so that a later screen can be rebuilt from the same intent and results can be delivered
     * to main for the same request.
     */
    Intent ticketIntent;
    NewTravelActivity screen;

    /** MainActivity available, and the ticket screen its QR button opens. */
    void openTicketScreen(Object... driverFields) {
        startMain(driverFields);
        goAvailable();
        fix(19.40, -99.10);
        // The QR button starts the ticket screen for a result; its intent is captured here but not
        // run.
        main.findViewById(R.id.qrScan).performClick();
        ticketIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        reopenTicketScreen();
    }

    /** A new ticket screen from the intent that MainActivity started. */
    void reopenTicketScreen() {
        screen = Robolectric.buildActivity(NewTravelActivity.class, ticketIntent).setup().get();
        // Idles so that the screen's fragments are attached before reader() looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The reader is nested: a BarcodeFragment in fm_container holds the BarcodeReaderFragment as a
     * child, and both casts throw if the screen shows some other fragment.
     */
    BarcodeReaderFragment reader() {
        BarcodeFragment barcode = (BarcodeFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fm_container);
        return (BarcodeReaderFragment) barcode.getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
    }

    /**
     * Builds a barcode with equal raw and display values and hands it to the reader's detection
     * callback, as a camera scan would.
     */
    void scan(String value) {
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        reader().onBarcodeDetected(barcode);
    }

    String shown(int id) {
        // Returns null for a view that is not visible, so tests can tell hidden from empty.
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? text(screen, id) : null;
    }

    /**
     * Creates a waiting client request for the given company and service, with a pickup near the
     * driver's fix and an airport destination, and returns its object id, which is the value
     * scanned.
     */
    String queue(String companyId, String serviceId) {
        String clientId = TestBackend.newUser(TestBackend.unique("client") + "@aircab.test", "firstName", "Ana", "lastName", "López");
        return TestBackend.create("Queue", "client", TestBackend.pointer("_User", clientId), "company", TestBackend.pointer("Company", companyId),
                "service", TestBackend.pointer("Service", serviceId), "clientFirstName", "Ana", "destinyName", "Aeropuerto",
                "position", TestBackend.geo(19.41, -99.11), "originName", "Calle Uno 10", "originLat", 19.41, "originLon", -99.11,
                "destinyLat", 19.43, "destinyLon", -99.07);
    }

    @Test
    public void aScannedQueueIsAssignedAndShownInMain() throws Exception {
        openTicketScreen();
        String queueId = queue(driver.companyId, driver.serviceId);
        scan(queueId);
        // A queue id needs a server lookup before the passenger shows, hence the wait.
        waitFor("the passenger", () -> "Ana".equals(shown(R.id.passengerName)));
        assertEquals("Aeropuerto", shown(R.id.travelDestiny));
        screen.findViewById(R.id.assignTravel).performClick();
        waitFor("the assignment", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Hands the screen's result intent back to main, as if the screen had closed.
        shadowOf(main).receiveResult(ticketIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor("the travel in main", () -> main.findViewById(R.id.bottomLayout).getVisibility() == View.VISIBLE);
        assertEquals("Calle Uno 10", text(main, R.id.addressDetails));
        assertEquals("Ana López", text(main, R.id.clientName));
        assertTrue(main.findViewById(R.id.topLayout).isEnabled());
        // After assignment, the queue is marked taken on the server.
        assertTrue(TestBackend.get("Queue", queueId).getBoolean("taken"));
    }

    @Test
    public void aQueueOfAnotherCompanyOrForADriverWithoutServiceIsNotCompatible() throws Exception {
        openTicketScreen();
        TestBackend.Driver other = TestBackend.driver();
        // A queue from another company is refused even though the service matches, and the assign
        // button stays hidden.
        scan(queue(other.companyId, driver.serviceId));
        waitFor("the error", () -> "Ticket no compatible".equals(shown(R.id.errorMsg)));
        assertEquals(null, shown(R.id.assignTravel));

        // Removes the driver's service with a Delete op, so a queue from the right company is now
        // refused as well.
        TestBackend.update("Driver", driver.driverId, "service", TestBackend.fields("__op", "Delete"));
        // Hides the old message so the second wait cannot pass on it.
        screen.findViewById(R.id.errorMsg).setVisibility(View.GONE);
        reader().resumeScanning();
        scan(queue(driver.companyId, driver.serviceId));
        waitFor("the error", () -> "Ticket no compatible".equals(shown(R.id.errorMsg)));
    }

    @Test
    public void aPrintedTicketIsAssignedOnceAndItsBannerCannotBeTapped() throws Exception {
        openTicketScreen();
        String folio = TestBackend.unique("F");
        // A printed ticket is a folio, a latitude, a longitude and a destination separated by
        // commas; the checks right after the scan pass with no wait.
        String value = folio + ",19.45,-99.05,Centro";
        scan(value);
        assertEquals("Boleto Fisico", shown(R.id.passengerName));
        assertEquals("Centro", shown(R.id.travelDestiny));
        screen.findViewById(R.id.assignTravel).performClick();
        waitFor("the assignment", screen::isFinishing);
        // Finds the Travel created for that folio; its platform field marks it as a ticket.
        JSONObject travel = TestBackend.call("GET", "classes/Travel?where=" + new JSONObject().put("folio", folio), null)
                .getJSONArray("results").getJSONObject(0);
        assertEquals("ticket", travel.getString("platform"));
        assertEquals("Centro", travel.getString("destinyName"));

        shadowOf(main).receiveResult(ticketIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor("the ticket travel in main", () -> main.findViewById(R.id.topLayout).getVisibility() == View.VISIBLE);
        // For a ticket travel the banner is shown but disabled, unlike the queue case, where it
        // stays enabled.
        assertFalse(main.findViewById(R.id.topLayout).isEnabled());

        // Scanning the same folio again still shows it, but the server refuses to assign it; the
        // screen stays open and keeps scanning.
        reopenTicketScreen();
        scan(value);
        screen.findViewById(R.id.assignTravel).performClick();
        waitFor("the refusal", () -> "Folio ya utilizado".equals(shown(R.id.errorMsg)));
        assertTrue(reader().isScanning());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPrintedOrTypedTicketAfterAScannedQueueIsTheOneAssigned() throws Exception {
        openTicketScreen();
        // Runs twice over screens rebuilt from the same intent, once scanning a printed ticket and
        // once typing a folio, each time after a queue is already shown.
        for (boolean typed : new boolean[] {false, true}) {
            scan(queue(driver.companyId, driver.serviceId));
            waitFor("the passenger", () -> "Ana".equals(shown(R.id.passengerName)));
            // Cut to nine characters: the prefix T plus the first eight characters of the base-36
            // clock.
            String folio = TestBackend.unique("T").substring(0, 9);
            if (typed) {
                screen.findViewById(R.id.keyboardBtn).performClick();
                EditText input = screen.findViewById(R.id.folioInput);
                input.setText(folio);
                input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            } else {
                reader().resumeScanning();
                scan(folio + ",19.45,-99.05,Centro");
            }
            screen.findViewById(R.id.assignTravel).performClick();
            waitFor("the assignment", screen::isFinishing);
            shadowOf(main).receiveResult(ticketIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            // The later ticket replaces the queue: main names the client as Boleto followed by the
            // folio.
            waitFor("the ticket in main", () -> ("Boleto " + folio).equals(text(main, R.id.clientName)));
            reopenTicketScreen();
        }
    }

    @Test
    public void otherScansAreFoliosOrNotCompatible() {
        openTicketScreen();
        // This longer string without commas is taken as a bare folio and shown as the destination,
        // while the short 12345 below is refused and scanning goes on.
        scan("ABCDEFGHIJKL-99");
        assertEquals("Boleto Fisico", shown(R.id.passengerName));
        assertEquals("ABCDEFGHIJKL-99", shown(R.id.travelDestiny));

        reader().resumeScanning();
        scan("12345");
        assertEquals("Ticket no compatible", shown(R.id.errorMsg));
        assertTrue(reader().isScanning());
    }

    @Test
    public void aTypedFolioIsLimitedAndRequired() {
        openTicketScreen();
        screen.findViewById(R.id.keyboardBtn).performClick();
        EditText folio = screen.findViewById(R.id.folioInput);
        assertEquals(View.VISIBLE, folio.getVisibility());
        folio.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Escriba un folio", ShadowToast.getTextOfLatestToast());

        // The counter shows the characters left: 12 allowed minus 3 typed gives 9.
        folio.setText("ABC");
        assertEquals("9", shown(R.id.folioMaxLengthView));
        // Longer input is cut by the field to its first 12 characters.
        folio.setText("1234567890123456");
        assertEquals("123456789012", folio.getText().toString());
        // A typed folio confirmed with Done is treated like a printed one: Boleto Fisico, with the
        // folio as the destination.
        folio.setText("F-77");
        folio.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Boleto Fisico", shown(R.id.passengerName));
        assertEquals("F-77", shown(R.id.travelDestiny));
    }

    @Test
    public void flashTogglesAndCloseLeaves() {
        openTicketScreen();
        // Each tap toggles the reader's flash; close then finishes the screen.
        screen.findViewById(R.id.lightBtn).performClick();
        assertTrue(reader().isUsingFlash());
        screen.findViewById(R.id.lightBtn).performClick();
        assertFalse(reader().isUsingFlash());
        screen.findViewById(R.id.closeBtn).performClick();
        assertTrue(screen.isFinishing());
    }
}
