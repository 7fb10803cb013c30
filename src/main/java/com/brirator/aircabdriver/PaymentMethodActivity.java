/*
 * Shows the activity_payment_method layout and does nothing else.
 */
package com.brirator.aircabdriver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentMethodActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
    }
}
