/*
 * Robolectric tests for the push notification, the pending deliveries list, and two screens that
 * only show a title. Robolectric records started services without running them, so
 * pushNotification sends the Parse push broadcast and then runs each of the two intent services by
 * hand, in the order they are started. It returns the notification posted under id 2, whose target
 * screen depends on whether a driver is signed in. shownText reads a screen's first text view to
 * check which screen opened.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirator.aircabdriver.helpers.PushDefaultIntentService;
import com.brirator.aircabdriver.helpers.PushIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Tests: push notification, pending deliveries list, verification and payment method screens. */
public class PushAndScreensTest extends AppTest {

    /**
     * Only the head of the started-service queue is checked, so the expected service must be the
     * next one started. Once it matches, it is removed from the queue and returned.
     */
    Intent waitForService(Class<?> type) {
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(app).peekNextStartedService();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(app).getNextStartedService();
    }

    Notification pushNotification() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Clears id 2 first so that a notification from an earlier call can't end the wait below.
        notifications.cancel(2);
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE"));
        Robolectric.buildService(PushIntentService.class, waitForService(PushIntentService.class)).create().startCommand(0, 1);
        // The second service is looked for only after the first has run.
        Robolectric.buildService(PushDefaultIntentService.class, waitForService(PushDefaultIntentService.class)).create().startCommand(0, 1);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(2) != null);
        return shadowOf(notifications).getNotification(2);
    }

    @Test
    public void aPushPostsTheRequestNotificationOpeningTheRightScreen() {
        Notification notification = pushNotification();
        assertEquals("Solicitud de servicio", shadowOf(notification).getContentTitle().toString());
        assertEquals("Tiene una solicitud pendiente", shadowOf(notification).getContentText().toString());
        // While signed out, the notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        TestBackend.signIn(TestBackend.driver());
        // After signing in, a fresh notification opens MainActivity instead.
        assertEquals(MainActivity.class.getName(),
                shadowOf(pushNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pendingDeliveriesListClientsAndProducts() {
        // A delivery with no Client pointer, to check an empty client name.
        TestBackend.create("Delivers", "Product", "Sin cliente");
        String client = TestBackend.create("Client", "Nombres", "María Hernández");
        TestBackend.create("Delivers", "Client", TestBackend.pointer("Client", client), "Product", "Paquete chico");
        PedingDeliversActivity screen = Robolectric.buildActivity(PedingDeliversActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView2);
        waitFor("the deliveries", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The delivery with a client is expected in the last row and the one without a client just
        // before it.
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(last, null, list);
        assertEquals("María Hernández", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("Paquete chico", ((TextView) row.findViewById(R.id.product_name)).getText().toString());
        View withoutClient = list.getAdapter().getView(last - 1, null, list);
        assertEquals("", ((TextView) withoutClient.findViewById(R.id.username)).getText().toString());
        assertEquals("Sin cliente", ((TextView) withoutClient.findViewById(R.id.product_name)).getText().toString());
        list.performItemClick(row, last, last);
        // Clicking a row toasts its client's name.
        assertEquals("María Hernández", ShadowToast.getTextOfLatestToast());
        list.performItemClick(withoutClient, last - 1, last - 1);
        // The row without a client leaves the earlier toast as the latest one.
        assertEquals("María Hernández", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the first child of the content root's first child, which holds the screen's title text
     * in these screens.
     */
    static String shownText(android.app.Activity screen) {
        android.view.ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void verificationAndPaymentMethodScreensOpen() {
        assertEquals("Verificación", shownText(Robolectric.buildActivity(VerificationActivity.class).setup().get()));
        assertEquals("Método de pago", shownText(Robolectric.buildActivity(PaymentMethodActivity.class).setup().get()));
    }
}
