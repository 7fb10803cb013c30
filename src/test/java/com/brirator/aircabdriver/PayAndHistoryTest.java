/*
 * Robolectric tests for the travel history list, the travel detail, the weekly pay list and the
 * week detail, all run against a test backend. Each test seeds Travel or Week records through
 * TestBackend, signs the driver in, builds the screen, and polls with waitFor until the
 * asynchronous load shows up in the views. The helpers share the inherited driver field, so it
 * must be set before travel(), weeks() or weeksScreen() run. Views are checked by their rendered
 * text, and the paged list also by its adapter's item view types.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirator.aircabdriver.models.WeeksPay;
import com.brirator.aircabdriver.ui.activity.DetailWeekPayActivity;
import com.brirator.aircabdriver.ui.activity.WeeksPayActivity;

import com.parse.ParseReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Tests: travel history and detail, weekly pay list and detail. */
public class PayAndHistoryTest extends AppTest {

    /**
     * Formats an instant as UTC with milliseconds and a literal Z, the form passed to
     * TestBackend.date; without the UTC zone, local time would be written under a Z suffix.
     */
    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Posts a Travel whose driver pointer is the current driver, merged with the given name/value
     * pairs, and returns the new objectId, or an empty string if the response has none.
     */
    String travel(Object... fields) {
        return TestBackend.call("POST", "classes/Travel", TestBackend.with(
                TestBackend.fields("driver", TestBackend.pointer("Driver", driver.driverId)), fields)).optString("objectId");
    }

    /**
     * The travel_id extra selects the record; mainLayout turning visible is the sign that the
     * travel has loaded and been bound.
     */
    TravelActivity travelScreen(String travelId) {
        TravelActivity screen = Robolectric.buildActivity(TravelActivity.class,
                new Intent(app, TravelActivity.class).putExtra("travel_id", travelId)).setup().get();
        waitFor("the travel", () -> screen.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void historyListsTheDriversTravelsNewestFirstAndOpensOne() {
        driver = TestBackend.driver();
        // Created first, so the second travel is the newer one and should fill row 0.
        travel("originName", "Aeropuerto", "totalCost", 99);
        String newest = travel("originName", "Centro", "destinyName", "Polanco", "totalCost", 150.5, "realCost", 150.5,
                "fee", 15.05, "distance", 7.25, "minutes", 21);
        TestBackend.signIn(driver);
        main = null;
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        // Waits for both travels, since the adapter is set or filled asynchronously.
        waitFor("the travels", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Viaje a Centro", ((android.widget.TextView) row.findViewById(R.id.destinyView)).getText().toString());
        assertEquals("$150.50", ((android.widget.TextView) row.findViewById(R.id.totalCostView)).getText().toString());
        // The date is expected in the current minute, because the travel was created moments
        // earlier.
        assertEquals(new SimpleDateFormat("dd/MM/yy - h:mm a").format(new Date()),
                ((android.widget.TextView) row.findViewById(R.id.dateView)).getText().toString());

        // The click should start TravelActivity carrying the id of the newest travel.
        list.performItemClick(row, 0, 0);
        Intent open = nextStarted();
        assertEquals(newest, open.getStringExtra("travel_id"));
        TravelActivity screen = travelScreen(open.getStringExtra("travel_id"));
        assertEquals(newest, text(screen, R.id.folioView));
        assertEquals("Polanco", text(screen, R.id.destinyName));
        assertEquals("7.25 km", text(screen, R.id.distanceView));
        // Whole minutes are still shown with two decimals: 21 becomes "21.00 min".
        assertEquals("21.00 min", text(screen, R.id.timeView));
        assertEquals("$150.50", text(screen, R.id.totalCostView));
        assertEquals("- $15.05", text(screen, R.id.feeView));
        // Profit is totalCost minus fee: 150.50 − 15.05 = 135.45.
        assertEquals("$135.45", text(screen, R.id.profitView));
    }

    @Test
    public void travelDetailFallsBackToEstimatesAndOriginalCost() {
        driver = TestBackend.driver();
        TestBackend.signIn(driver);
        // A zero distance falls back to the estimates: 3.456 km rounds to 3.46, and 150 s / 60 =
        // 2.50 min. The total shows originalCost 200 instead of totalCost 180.
        TravelActivity estimated = travelScreen(travel("distance", 0, "estimatedKms", 3.456, "estimatedSec", 150,
                "originalCost", 200, "realCost", 180, "totalCost", 180));
        // With no originName, the origin reads "Ninguno".
        assertEquals("Ninguno", text(estimated, R.id.originName));
        assertEquals("3.46 km", text(estimated, R.id.distanceView));
        assertEquals("2.50 min", text(estimated, R.id.timeView));
        assertEquals("$200.00", text(estimated, R.id.totalCostView));
        assertEquals("$180.00", text(estimated, R.id.profitView));

        // With no distance, time or cost, the distance and time read "--" and the total is left
        // empty.
        TravelActivity unknown = travelScreen(travel("originName", "Centro"));
        assertEquals("--", text(unknown, R.id.distanceView));
        assertEquals("--", text(unknown, R.id.timeView));
        assertEquals("", text(unknown, R.id.totalCostView));

        // Created without a driver pointer or a totalCost, so the total falls back to realCost 80
        // and the profit is $0.00.
        TravelActivity withoutDriverOrTotal = travelScreen(TestBackend.create("Travel", "realCost", 80));
        assertEquals("$80.00", text(withoutDriverOrTotal, R.id.totalCostView));
        assertEquals("$0.00", text(withoutDriverOrTotal, R.id.profitView));
    }

    /**
     * Seeds count consecutive weeks: the first starts 400 days ago, each later week 7 days after
     * it, ending 6 days and due 9 days after its start. Status cycles 0–3 through i % 4 and profit
     * is 1000 + i, so week i can be identified; for example, i = 5 has status 1 and profit 1005.
     */
    void weeks(int count) {
        // The L makes day a long, so 400 * day (about 3.5e10) and the i * 7 * day offsets don't
        // overflow int.
        long day = 24 * 3600 * 1000L;
        long start = System.currentTimeMillis() - 400 * day;
        for (int i = 0; i < count; i++) {
            TestBackend.create("Week", "driver", TestBackend.pointer("Driver", driver.driverId), "status", i % 4,
                    "start_date", TestBackend.date(iso(start + i * 7 * day)), "finish_date", TestBackend.date(iso(start + i * 7 * day + 6 * day)),
                    "due_date", TestBackend.date(iso(start + i * 7 * day + 9 * day)), "profit", 1000 + i, "sales", 1200,
                    "fees", 200, "admin_fee", 150, "penalty_fee", 50, "total_fee", 200);
        }
    }

    /**
     * The weekly pay screen is reached the way a user reaches it, through the profile's button,
     * which appears only once the driver has loaded. Only create() is run, so callers decide when
     * the rest of the lifecycle starts the first load.
     */
    ActivityController<WeeksPayActivity> weeksScreen() {
        TestBackend.signIn(driver);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor("the driver", () -> profile.findViewById(R.id.weeksPayBtn).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.weeksPayBtn).performClick();
        return Robolectric.buildActivity(WeeksPayActivity.class, nextStarted()).create();
    }

    /**
     * Scrolling to the last position and idling the looper binds that row, which triggers the next
     * page. View type 1 is the trailing loading row and type 0 a week, so the wait ends when the
     * last row is a week, meaning no more pages are expected.
     */
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the last page", () -> list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0);
    }

    @Test
    public void weeksLoadTwentyAPageAndRefreshFromTheFirst() throws Exception {
        driver = TestBackend.driver();
        weeks(21);
        ActivityController<WeeksPayActivity> opening = weeksScreen();
        RecyclerView list = opening.get().findViewById(R.id.listWeekPay);
        // After create() alone nothing has loaded, which shows that the load starts later in the
        // lifecycle.
        assertEquals("the screen opens before the weeks arrive", 0, list.getAdapter().getItemCount());
        WeeksPayActivity screen = opening.start().postCreate(null).resume().visible().get();
        // The first page is 20 weeks plus the loading row at index 20, giving 21 items.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 21);
        assertEquals(1, list.getAdapter().getItemViewType(20));
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Row 0 is week i = 0: status 0 gives "Periodo Abierto" and profit 1000.
        assertEquals("Periodo Abierto", ((android.widget.TextView) first.itemView.findViewById(R.id.week_status)).getText().toString());
        assertEquals("$1000.00", ((android.widget.TextView) first.itemView.findViewById(R.id.week_profit)).getText().toString());

        scrollToEnd(list);
        // The second page brings the 21st week, which takes the loading row's place: still 21
        // items, but index 20 is now type 0.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(20));

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefreshWeekPays);
        // Reads the private listener field by reflection to confirm that the activity registered
        // itself, since the test then calls onRefresh directly instead of swiping.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertSame(screen, listener.get(swipe));
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Sets the spinner as a swipe would; the wait below ends when the refresh clears it.
        swipe.setRefreshing(true);
        screen.onRefresh();
        waitFor("the first page again", () -> !swipe.isRefreshing());
        // The refresh starts again from page one, so the loading row is back at index 20.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(20));
        scrollToEnd(list);
        assertEquals(0, list.getAdapter().getItemViewType(20));

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        DetailWeekPayActivity detail = Robolectric.buildActivity(DetailWeekPayActivity.class, nextStarted()).setup().get();
        waitFor("the week", () -> text(detail, R.id.txtProfit).equals("$1000.00"));
        assertEquals("Periodo Abierto", text(detail, R.id.txtStatus));
        // A status 0 week keeps the fee breakdown invisible, while the total fee of 200 is still
        // shown as a deduction.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.containerCuote).getVisibility());
        assertEquals("- $200.00", text(detail, R.id.totalCuotaSolicitud));
        detail.findViewById(R.id.fichaPago).performClick();
        // This week has no openpay_receive value, so the payment slip button starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void exactlyTwentyWeeksEndAfterAnEmptyPage() {
        driver = TestBackend.driver();
        weeks(20);
        RecyclerView list = weeksScreen().start().postCreate(null).resume().visible().get().findViewById(R.id.listWeekPay);
        // Exactly 20 weeks still fill a full first page, so the loading row appears.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 21);
        scrollToEnd(list);
        // The second request returns nothing, which removes the loading row and leaves just the 20
        // weeks.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(19));
    }

    @Test
    public void aFailedLoadStopsTheIndicatorsAndSays() throws Exception {
        driver = TestBackend.driver();
        TestBackend.signIn(driver);
        // Makes the backend unreachable before the screen starts its first load.
        ParseReset.unreachable();
        WeeksPayActivity screen = Robolectric.buildActivity(WeeksPayActivity.class).setup().get();
        waitFor("the notice", () -> "Ocurrió un error, intente de nuevo".equals(ShadowToast.getTextOfLatestToast()));
        // On failure, the progress indicator is hidden as well as the error toast being shown.
        assertEquals(View.GONE, screen.findViewById(R.id.progressListWeek).getVisibility());
    }

    @Test
    public void aWeekWithFeesShowsThemAndItsPaymentSlip() {
        driver = TestBackend.driver();
        String week = TestBackend.create("Week", "driver", TestBackend.pointer("Driver", driver.driverId), "status", 3,
                "start_date", TestBackend.date("2026-03-02T12:00:00.000Z"), "finish_date", TestBackend.date("2026-03-08T12:00:00.000Z"),
                "due_date", TestBackend.date("2026-03-11T12:00:00.000Z"), "profit", 900, "sales", 1200, "fees", 300,
                "admin_fee", 150, "penalty_fee", 50, "total_fee", 200, "openpay_receive", "https://pagos.example/ficha/1");
        TestBackend.signIn(driver);
        DetailWeekPayActivity detail = Robolectric.buildActivity(DetailWeekPayActivity.class,
                DetailWeekPayActivity.getLaunchIntent(app, week)).setup().get();
        waitFor("the week", () -> text(detail, R.id.txtProfit).equals("$900.00"));
        assertEquals("2 Mar - 8 Mar", text(detail, R.id.txtperiod));
        assertEquals("Vencido", text(detail, R.id.txtStatus));
        // Status 3 is shown as "Vencido" on the danger colour.
        assertEquals(DeliverApplication.DANGER_COLOR, ((ColorDrawable) detail.findViewById(R.id.txtStatus).getBackground()).getColor());
        // Unlike status 0, this week shows its fee container with the penalty fee.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.containerCuote).getVisibility());
        assertEquals("- $50.00", text(detail, R.id.cuotePenalty));
        assertEquals("Fecha Límite de Pago 11 Mar", text(detail, R.id.txtfecha_limite));
        detail.findViewById(R.id.fichaPago).performClick();
        // The slip button opens the week's openpay_receive value as the intent data.
        assertEquals("https://pagos.example/ficha/1", nextStarted().getDataString());
    }

    @Test
    public void weekStatesHaveTheirLabelsAndColours() {
        String[] labels = {"Periodo Abierto", "Pendiente por Pagar", "Pagado", "Vencido", "Calculando.."};
        int[] colours = {DeliverApplication.ACTIVE_COLOR, DeliverApplication.CAUTION_COLOR, DeliverApplication.HEALTH_COLOR,
                DeliverApplication.DANGER_COLOR, DeliverApplication.DANGER_COLOR};
        for (int status = 0; status < 5; status++) {
            WeeksPay week = new WeeksPay();
            // Slot 4 uses status 9, a value outside 0–3, which is expected to give "Calculando.."
            // with the danger colour.
            week.setStatus(status == 4 ? 9 : status);
            assertEquals(labels[status], week.getStatus());
            assertEquals(colours[status], week.getColor());
        }
    }
}
