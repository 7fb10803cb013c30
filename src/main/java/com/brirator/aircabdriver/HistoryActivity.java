/*
 * Lists the travels of the signed-in user's driver in one request: a Travel query is matched
 * against a Driver query on the current user, so the server resolves the driver. The background
 * callback fills the travels list and only then sets the adapter, so the list stays blank until
 * the reply. On any failure the adapter still gets the empty list and the empty view appears. Rows
 * and onItemClick both index the same travels list.
 */
package com.brirator.aircabdriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brirator.aircabdriver.models.Travel;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The travels of the signed-in user's Driver, newest first. A tap opens TravelActivity.
 */
public class HistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView historyList;
    TextView emptyView;
    /**
     * Shared by the adapter and onItemClick, so a ListView position is directly an index into this
     * list.
     */
    ArrayList<Travel> travels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Historial");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        historyList = findViewById(R.id.historyList);
        historyList.setOnItemClickListener(this);

        ParseQuery<ParseObject> driverQuery = ParseQuery.getQuery("Driver");
        driverQuery.whereEqualTo("user", ParseUser.getCurrentUser());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Travel");
        // Nested query: Travel rows whose driver pointer matches any Driver whose user is the
        // current user.
        query.whereMatchesQuery("driver", driverQuery);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On failure objects is null, so nothing is added and the code below shows the
                // empty view.
                if (objects != null) {
                    for (ParseObject object : objects) {
                        Travel travel = new Travel();
                        travel.id = object.getObjectId();
                        // Travels without totalCost get a cost of 0 instead of reading a missing
                        // number.
                        travel.cost = object.has("totalCost") ? object.getNumber("totalCost").floatValue() : 0;
                        travel.originName = object.getString("originName");
                        travel.createdAt = object.getCreatedAt();
                        travels.add(travel);
                    }
                }
                historyList.setAdapter(new TravelsAdapter(HistoryActivity.this, R.layout.item_travel, travels));
                emptyView.setVisibility(travels.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TravelActivity.class);
        // Only the object id is passed, under the travel_id key.
        intent.putExtra("travel_id", travels.get(position).id);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like back, returning to whichever screen opened the history.
        onBackPressed();
        return true;
    }
}
