/*
 * Top banner that shows the address the driver is heading to for the current travel and starts
 * turn-by-turn navigation when tapped. setCurrentTravel must receive a travel before clicks do
 * anything; it picks the destination or origin name by status and shows or hides the banner. The
 * navigation app choice is read from private shared preferences in the constructor and re-read
 * only by refreshNavigationOption, so a settings change needs that call to take effect. A click
 * builds a map URI, targets that app's package, and falls back to the app's store page when it is
 * not installed.
 */
package com.brirator.aircabdriver.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.Constants;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class TopLayoutView extends CommonView implements View.OnClickListener {

    /**
     * Holds the same view passed to the superclass, separate from CommonView's own rootView field.
     */
    private View rootView;
    private TextView addressDetailsTextView;

    private Activity context;
    private ParseObject currentTravel;
    private String routingApp;
    private SharedPreferences sharedPref;

    public TopLayoutView(View v, final Activity context) {
        super(v,context);
        this.rootView = v;
        // Starts hidden until setCurrentTravel receives a travel.
        this.rootView.setVisibility(View.GONE);
        this.rootView.setOnClickListener(this);
        this.context = context;


        sharedPref = context.getSharedPreferences(context.getString(R.string.aircab_driver_preferences), Context.MODE_PRIVATE);
        routingApp = sharedPref.getString(context.getString(R.string.navigation_option), Constants.GOOGLEMAP_NAVIGATION);


        addressDetailsTextView = this.rootView.findViewById(R.id.addressDetails);
    }

    public void setCurrentTravel(ParseObject currentTravel) {
        this.currentTravel = currentTravel;
        if (currentTravel != null) {
            // Status 1 (STATUS_TRAVEL_TO_DESTINY) shows destinyName; any other status, including
            // 0, 2 and 3, shows originName.
            int status = currentTravel.getNumber("status").intValue();
            if (status == Constants.STATUS_TRAVEL_TO_DESTINY) {
                addressDetailsTextView.setText(currentTravel.getString("destinyName"));
            } else {
                addressDetailsTextView.setText(currentTravel.getString("originName"));
            }
            show(true);
            // Travels whose platform is "ticket" still show the banner, but tapping it is
            // disabled, so no navigation can start.
            if (currentTravel.getString("platform").equals("ticket")) {
                rootView.setEnabled(false);
            } else {
                rootView.setEnabled(true);
            }
        } else {
            show(false);
        }
    }

    public void refreshNavigationOption(){
        // Call this after the navigation setting changes; otherwise clicks keep using the value
        // read at construction.
        routingApp = sharedPref.getString(context.getString(R.string.navigation_option), Constants.GOOGLEMAP_NAVIGATION);
        Log.v("aircab","nav option " + routingApp);
    }

    @Override
    public void onClick(View v) {
        if (currentTravel != null) {
            Intent navIntent;
            int status = currentTravel.getNumber("status").intValue();
            String uri = "google.navigation:q=" + currentTravel.getDouble("destinyLat") + ","
                    + currentTravel.getDouble("destinyLon");
            // When heading to the destination, the stored destinyLat and destinyLon are used; any
            // other status navigates to the travel's "position" geo point. For example, status 0
            // with position 4.6, -74.1 gives a navigation query of 4.6,-74.1 in the chosen app's
            // URI format.
            if (status == Constants.STATUS_TRAVEL_TO_DESTINY) {
                if (routingApp.equals(Constants.WAZE_NAVIGATION)) {
                    double lat = currentTravel.getDouble("destinyLat");
                    double lon = currentTravel.getDouble("destinyLon");
                    uri = "https://waze.com/ul?&ll=" + lat + "," + lon + "&navigate=yes";
                } else {
                    uri = "google.navigation:q=" + currentTravel.getDouble("destinyLat") + ","
                            + currentTravel.getDouble("destinyLon");
                }
            } else {
                ParseGeoPoint position = currentTravel.getParseGeoPoint("position");
                if (routingApp.equals(Constants.WAZE_NAVIGATION)) {
                    double lat = position.getLatitude();
                    double lon = position.getLongitude();
                    uri = "https://waze.com/ul?&ll=" + lat + "," + lon + "&navigate=yes";
                } else {
                    uri = "google.navigation:q=" + position.getLatitude() + ","
                            + position.getLongitude();
                }
            }
            // Setting the package sends the intent straight to the chosen app instead of letting
            // the system offer other handlers.
            navIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            if (routingApp.equals(Constants.WAZE_NAVIGATION)) {
                navIntent.setPackage("com.waze");
            } else {
                navIntent.setPackage("com.google.android.apps.maps");
            }
            try {
                context.startActivity(navIntent);
            } catch (ActivityNotFoundException ex) {
                String packageApp = "com.google.android.apps.maps";
                if (routingApp.equals(Constants.WAZE_NAVIGATION)) {
                    packageApp = "com.waze";
                }
                navIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageApp));
                context.startActivity(navIntent);
            }
        }
    }

}
