/*
 * Support screen that shows one email address and two phone numbers and turns a tap on any of them
 * into an email draft or a direct call. launch and getLaunchIntent let other screens open it.
 * Phone taps need CALL_PHONE. The email tap needs no permission and starts only when some app can
 * handle it.
 */
package com.brirator.aircabdriver.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.Constants;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    TextView email, phone1, phone2;
    /**
     * The same strings are displayed and used in the tel: URI, so editing one changes both what is
     * shown and what is dialed.
     */
    final String phone1Str = "(+52) 55 0000 0001";
    final String phone2Str = "(+52) 55 0000 0002";
    final String emailStr = "support@company.example";

    public static void launch(Activity activity) {
        activity.startActivity(getLaunchIntent(activity));
    }

    /**
     * Builds an explicit intent for this screen, so callers that need options or a result can
     * start it themselves.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.setTitle("Ayuda");

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        email = findViewById(R.id.email);
        email.setText(emailStr);
        email.setOnClickListener(this);

        phone1 = findViewById(R.id.phone1);
        phone1.setText(phone1Str);
        phone1.setOnClickListener(this);

        phone2 = findViewById(R.id.phone2);
        phone2.setText(phone2Str);
        phone2.setOnClickListener(this);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Respond to the action bar's Up/Home button
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both intents are built on every tap, but each branch uses only one of them.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        switch (v.getId()) {
            case R.id.email:
                String [] recipients = { emailStr };
                // A bare mailto: limits handlers to email apps. The recipient goes in EXTRA_EMAIL
                // instead of the URI.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                // resolveActivity returns null when no app handles the intent, so in that case the
                // tap does nothing instead of throwing ActivityNotFoundException.
                if(emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
                break;

            case R.id.phone1:
                // ACTION_CALL dials at once without showing the dialer, which is why CALL_PHONE
                // must be granted first.
                intent.setData(Uri.parse("tel:" + phone1Str));
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent);
                } else {
                    // Without the permission, only the request is made and no call is placed. The
                    // user taps again after granting. Both numbers share one request code.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, Constants.MY_PERMISSIONS_CALL_PHONE);
                }
                break;

            case R.id.phone2:
                intent.setData(Uri.parse("tel:" + phone2Str));
                // Same permission rule as the first number.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, Constants.MY_PERMISSIONS_CALL_PHONE);
                }
                break;
        }

    }

}
