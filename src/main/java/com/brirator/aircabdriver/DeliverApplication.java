package com.brirator.aircabdriver;

import android.app.Application;

import com.brirator.aircabdriver.adapters.TrackerServiceAdapter;
import com.parse.Parse;

/**
 * Points Parse and the tracker at the backend named in the settings, and holds the colours of the
 * weekly pay states.
 */
public class DeliverApplication extends Application {

    // Open period, pending payment, paid and overdue, in the order WeeksPay.getColor uses them.
    public static final int ACTIVE_COLOR = 0xFF1565C0;
    public static final int CAUTION_COLOR = 0xFFF9A825;
    public static final int HEALTH_COLOR = 0xFF2E7D32;
    public static final int DANGER_COLOR = 0xFFC62828;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        TrackerServiceAdapter.setBaseUrl(getString(R.string.tracker_base_url));
    }
}
