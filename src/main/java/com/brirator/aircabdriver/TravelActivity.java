/*
 * Shows the details of one travel record, fetched from the Parse "Travel" class by the id passed
 * in the "travel_id" extra. onCreate binds the views, hides the main layout and starts a
 * background query that also includes the driver's car and user. When the query returns, the
 * callback stores the object in travelObject and calls showData. showData reveals the layout and
 * fills each text view, falling back to estimates or placeholders when a field is missing. The
 * close button goes back.
 */
package com.brirator.aircabdriver;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;

public class TravelActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    OnMapReadyCallback mapReadyCallback;
    TextView dateView;
    TextView folioview;
    TextView totalCostView;
    TextView feeView;
    TextView profitView;
    TextView originName;
    TextView destinyName;
    TextView timeView;
    TextView distanceView;
    ImageButton closeBtn;

    LinearLayout mainLayout;

    ParseObject travelObject;
    MapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel);

        Bundle extras = getIntent().getExtras();
        // Falls back to an empty id when the intent carries no extras; the query still runs with
        // that id.
        String travelId = "";
        if (extras != null) {
            travelId = extras.getString("travel_id", "");
        }

        mainLayout = findViewById(R.id.mainLayout);
        // Hidden until showData has filled the views, and it stays hidden if the load fails.
        mainLayout.setVisibility(View.INVISIBLE);

        dateView = findViewById(R.id.dateView);
        profitView = findViewById(R.id.profitView);
        feeView = findViewById(R.id.feeView);
        totalCostView = findViewById(R.id.totalCostView);
        folioview = findViewById(R.id.folioView);
        originName = findViewById(R.id.originName);
        destinyName = findViewById(R.id.destinyName);
        timeView = findViewById(R.id.timeView);
        distanceView = findViewById(R.id.distanceView);
        closeBtn = findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(this);

        // include() brings back the driver together with its car and user in the same query, so
        // showData can read them without further fetches.
        ParseQuery query = ParseQuery.getQuery("Travel");
        query.include("driver.car");
        query.include("driver.user");
        query.getInBackground(travelId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Nothing to show when the travel could not be loaded; the driver is told.
                if (object == null) {
                    Toast.makeText(TravelActivity.this, "Ocurrió un error, intente de nuevo", Toast.LENGTH_LONG).show();
                    return;
                }

                travelObject = object;
                showData();
            }
        });

        mapReadyCallback = this;
    }

    private void showData() {

        mainLayout.setVisibility(View.VISIBLE);

        // Formats as full weekday name, two-digit day, short month and 12-hour time with an AM/PM
        // marker, in the default locale.
        final SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE dd MMM hh:mm a");

        folioview.setText(travelObject.getObjectId());

        ParseObject driverObject = travelObject.getParseObject("driver");
        if (driverObject != null) {
            driverObject.getParseUser("user");
            driverObject.getParseObject("car");
        }

        travelObject.getParseUser("client");

        if (travelObject.has("originName")) {
            originName.setText(travelObject.getString("originName"));
        } else {
            originName.setText("Ninguno");
        }

        if (travelObject.has("destinyName")) {
            destinyName.setText(travelObject.getString("destinyName"));
        } else {
            destinyName.setText("Ninguno");
        }

        // Uses startTime when the record has one, otherwise the record's creation time.
        String dateString = "";
        if (travelObject.has("startTime")) {
            dateString = sdf1.format(travelObject.getDate("startTime"));
        } else {
            dateString = sdf1.format(travelObject.getCreatedAt());
        }

        // The measured distance wins only when it is above zero. A recorded 0 falls through to
        // estimatedKms, so distance 0 with estimatedKms 3.456 shows "3.46 km".
        if (travelObject.has("distance") && travelObject.getNumber("distance").floatValue() > 0) {
            distanceView.setText(String.format("%.2f", travelObject.getNumber("distance").floatValue()) + " km");
        } else if (travelObject.has("estimatedKms")) {
            String estimatedDistance = String.format("%.2f", travelObject.getNumber("estimatedKms").floatValue());
            distanceView.setText(estimatedDistance + " km");
        } else {
            distanceView.setText("--");
        }

        // Unlike distance, a minutes value of 0 is still shown. estimatedSec is converted, so 150
        // seconds becomes 150 / 60 = 2.5 and shows "2.50 min".
        if (travelObject.has("minutes")) {
            String timeMins = String.format("%.2f", travelObject.getNumber("minutes").floatValue());
            timeView.setText(timeMins + " min");
        } else if (travelObject.has("estimatedSec")) {
            String estimatedTime = String.format("%.2f", travelObject.getNumber("estimatedSec").floatValue() / 60.0F);
            timeView.setText(estimatedTime + " min");
        } else {
            timeView.setText("--");
        }

        dateView.setText(dateString);

        // When both costs exist, originalCost is shown rather than realCost.
        if (travelObject.has("realCost") || travelObject.has("originalCost")) {
            String costString = "";
            if (travelObject.has("originalCost")) {
                Number originalCost = travelObject.getNumber("originalCost");
                costString = String.format("%.2f", originalCost.floatValue());
            } else {
                Number realCost = travelObject.getNumber("realCost");
                costString = String.format("%.2f", realCost.floatValue());
            }

            totalCostView.setText("$"+costString);

            // The fee view first shows "$0.00" and is then rewritten below in the "- $" form once
            // the real fee is known.
            float fee = 0;

            feeView.setText("$"+String.format("%.2f", fee));

            // Profit comes from totalCost, not from the cost shown above. totalCost and fee count
            // as 0 when absent, so a totalCost of 120 with a fee of 20 shows "$100.00".
            float totalCost = travelObject.has("totalCost") ? travelObject.getNumber("totalCost").floatValue() : 0;

            if (travelObject.has("fee")) {
                fee = travelObject.getNumber("fee").floatValue();
            }

            float profit = totalCost - fee;
            feeView.setText("- $"+String.format("%.2f", fee));
            profitView.setText("$"+String.format("%.2f", profit));
        } else {
            // Without either cost, only the total is blanked, and the fee and profit views keep
            // whatever text the layout gives them.
            totalCostView.setText("");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
    }


    @Override
    public void onClick(View view) {

        // The close button leaves through the default back behaviour.
        switch (view.getId()) {
            case R.id.closeBtn:
                super.onBackPressed();
                break;
        }
    }
}
