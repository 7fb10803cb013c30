/*
 * Shows the activity_verification layout and has no logic of its own.
 */
package com.brirator.aircabdriver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class VerificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
    }
}
