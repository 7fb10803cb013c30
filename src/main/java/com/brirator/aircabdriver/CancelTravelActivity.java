/*
 * Shows a confirm and a close button for one travel. Confirm sends the travel id and the signed-in
 * user's object id to the cancelTravel cloud function. Only a reply without an exception replaces
 * the default result with RESULT_OK and closes the screen. While the call runs, the progress bar
 * shows and confirm is disabled; both are restored when the reply arrives, so after an error toast
 * the driver can try again.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks to confirm the cancellation of the travel in the "travel_id" extra. RESULT_OK once the
 * server cancelled it, RESULT_CANCELED when closed.
 */
public class CancelTravelActivity extends AppCompatActivity implements View.OnClickListener {

    Context mainContext;
    String travelId;
    Button confirmBtn, closeBtn;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_travel);
        mainContext = this;
        travelId = getIntent().getStringExtra("travel_id");

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        confirmBtn = findViewById(R.id.confirmCancelBtn);
        confirmBtn.setOnClickListener(this);
        closeBtn = findViewById(R.id.closeCancelBtn);
        closeBtn.setOnClickListener(this);
        // Set before any tap as the default result, so back, close or any other exit reports it;
        // only the success branch in cancelTravel overwrites it.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirmCancelBtn:
                cancelTravel();
                break;
            case R.id.closeCancelBtn:
                finish();
                break;
        }
    }

    private void cancelTravel() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled so a second tap cannot send another cancel request while one is still running.
        confirmBtn.setEnabled(false);
        Map<String, Object> params = new HashMap<>();
        params.put("travel_id", travelId);
        // Precondition: a user is signed in, since the result of getCurrentUser is used without a
        // check.
        params.put("travel_driver_user_id", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("cancelTravel", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean result, ParseException e) {
                progressBar.setVisibility(View.GONE);
                // Re-enabled on both outcomes, so after a failed call the confirm button works
                // again.
                confirmBtn.setEnabled(true);
                if (e == null) {
                    // The Boolean result is not read; a null exception alone counts as success.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(mainContext, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
