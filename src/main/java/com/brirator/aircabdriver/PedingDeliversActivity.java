/*
 * Loads every "Delivers" object oldest first, with its Client pointer included, and turns each
 * into a Deliver (client "Nombres", "Product") shown through DeliverAdapter. The raw results are
 * kept so a tapped row can be mapped back to its object and the client's name toasted. Rows and
 * results stay index-aligned because exactly one item is added per object, in query order.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brirator.aircabdriver.models.Deliver;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class PedingDeliversActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView listView;
    private Context mainContext;
    DeliverAdapter deliverAdapter;
    private ArrayList<Deliver> items;
    /**
     * Query results kept so onItemClick can map a row position back to its object.
     */
    private List<ParseObject> delivers;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peding_delivers);

        mainContext = this;

        listView = findViewById(R.id.listView2);
        listView.setOnItemClickListener(this);

        items = new ArrayList<Deliver>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Delivers");
        query.orderByAscending("createdAt");
        // include makes the Client data come back with each object, so its fields can be read
        // without another fetch.
        query.include("Client");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < scoreList.size(); i++) {
                        // Assigned inside the loop, so with no results delivers stays null; the
                        // list is then empty and cannot be tapped.
                        delivers = scoreList;
                        ParseObject object =  scoreList.get(i);
                        ParseObject client = object.getParseObject("Client");

                        // A deliver without its client is listed without a name.
                        Deliver deliver = new Deliver(client != null ? client.getString("Nombres") : "", object.getString("Product"));
                        items.add(deliver);
                    }
                    // The adapter is set only after all rows are built; on a query error the list
                    // gets no adapter and the error is only logged.
                    deliverAdapter = new DeliverAdapter(mainContext, R.layout.list_deliver, items);
                    listView.setAdapter(deliverAdapter);
                    Log.d("delivers", "Retrieved " + scoreList.size() + " scores");
                } else {
                    Log.d("delivers", "Error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes delivers directly because items were added in the same order.
        ParseObject object = delivers.get(position);
        ParseObject client = object.getParseObject("Client");
        if (client != null) {
            Toast.makeText(mainContext,client.getString("Nombres"), Toast.LENGTH_SHORT).show();
        }
    }
}
