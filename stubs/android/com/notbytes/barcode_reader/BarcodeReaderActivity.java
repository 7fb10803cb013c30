/*
 * Stand-in for the barcode reader library (not served): the full-screen reader, hosting the
 * stand-in BarcodeReaderFragment.
 */
package com.notbytes.barcode_reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BarcodeReaderActivity extends AppCompatActivity {

    public static final String KEY_CAPTURED_BARCODE = "key_captured_barcode";

    public static Intent getLaunchIntent(Context context, boolean autoFocus, boolean useFlash) {
        return new Intent(context, BarcodeReaderActivity.class)
                .putExtra("auto_focus", autoFocus).putExtra("use_flash", useFlash);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Unlike the library's activity, the launch flags go unused and no scanned barcode
            // comes back as a result.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BarcodeReaderFragment()).commit();
        }
    }
}
