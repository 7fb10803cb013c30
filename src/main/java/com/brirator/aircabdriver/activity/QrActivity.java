/*
 * Shows a QR code for the driver's profile link. onCreate reads a driver ParseObject and a base
 * url from the extras, then encodes the url followed by the driver's object id as a 512x512
 * bitmap. getCurrentLocation builds another payload from the last known device location, made of
 * object id, latitude, longitude and a millisecond timestamp joined by "|", and replaces the shown
 * code with it. The progress bar starts invisible and is hidden again when the location lookup
 * ends.
 */
package com.brirator.aircabdriver.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.brirator.aircabdriver.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.parse.ParseObject;

import java.util.Date;

import net.glxn.qrgen.android.QRCode;

public class QrActivity extends AppCompatActivity {

    Context mainContext;
    ParseObject driver;
    ImageView qrImage;
    String driverIDUrl;
    ProgressBar progressBar;
    FusedLocationProviderClient mFusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        mainContext = this;
        Bundle bundle = getIntent().getExtras();
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        qrImage = findViewById(R.id.qrImage);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        if(bundle != null) {
            driver = bundle.getParcelable("driver");
            driverIDUrl = bundle.getString("url", "");
            this.setTitle("Link a perfil");

            // The object id is appended to the url with no separator added.
            showQr(driverIDUrl + driver.getObjectId());
        }
    }

    private void showQr(String qrString) {
        // A fresh 512x512 bitmap is generated and shown on every call, replacing any earlier code.
        Bitmap qr = QRCode.from(qrString).withSize(512, 512).bitmap();
        qrImage.setImageBitmap(qr);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void getCurrentLocation(){
        // Either the fine or the coarse location permission is enough. With neither, the method
        // shows a toast, hides the progress bar and stops.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(mainContext, "Se requiere permiso de Gps", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return;
        }
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                progressBar.setVisibility(View.GONE);
                if (location != null) {
                    long timest = new Date().getTime();
                    // For example, latitude 19.4 and longitude -99.1 give
                    // "<objectId>|19.4|-99.1|<millis>", where millis is the current time in epoch
                    // milliseconds.
                    String qrString = driver.getObjectId() + "|" + location.getLatitude() + "|" + location.getLongitude() + "|" + timest;
                    showQr(qrString);
                    Log.v("aircab", "qrstring " + qrString);
                }
                else {
                    Toast.makeText(mainContext, "Ocurrió un error de Gps", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
