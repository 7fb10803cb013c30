/*
 * Lets the driver choose which navigation app routes are opened with, and stores that choice in
 * the app's private preferences under the navigation option key. On creation it reads the stored
 * id, falling back to the Google Maps constant. It then fills a spinner with two id-and-label
 * pairs and preselects the entry whose id matches. Each later selection is written straight back.
 */
package com.brirator.aircabdriver.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.Company;
import com.brirator.aircabdriver.models.Constants;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    Spinner spinnerNavigation;
    ArrayList<Company> navigationOptions;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    String routingApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setTitle("Opciones");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Other screens must read this same preferences file and key to learn the chosen app. The
        // editor is created once here and reused by the listener.
        sharedPref = getSharedPreferences(
                getString(R.string.aircab_driver_preferences), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        routingApp = sharedPref.getString(getString(R.string.navigation_option), Constants.GOOGLEMAP_NAVIGATION);
        Log.v("aircab", "nav item saved "+routingApp);
        spinnerNavigation = findViewById(R.id.spinnerNavigation);
        navigationOptions = new ArrayList<>();
        navigationOptions.add(new Company(Constants.GOOGLEMAP_NAVIGATION, "Google Maps"));
        navigationOptions.add(new Company(Constants.WAZE_NAVIGATION, "Waze"));
        // ArrayAdapter shows each entry by its toString text, while the stored value is the
        // entry's id. List indices and spinner positions therefore line up.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, navigationOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNavigation.setAdapter(adapter);
        // If the stored id matches no entry, no selection is made and the spinner shows its first
        // item.
        for (int i = 0; i < navigationOptions.size(); i++) {
            if(routingApp.equals(navigationOptions.get(i).getId())){
                spinnerNavigation.setSelection(i);
            }

        }
        // Attached after the preselection. Each callback persists the id at the chosen position
        // with commit, which writes synchronously.
        spinnerNavigation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Company selectedOption = navigationOptions.get(position);
                Log.v("aircab", "nav item selected"+ selectedOption.getId());
                editor.putString(getString(R.string.navigation_option), selectedOption.getId());
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * The Up arrow enabled in onCreate acts like Back, and returning true reports the navigation
     * as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
