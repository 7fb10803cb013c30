/*
 * Shows the driver's connection status and lets the driver go back or ask to disconnect. onCreate
 * reads a Parse driver object from the "driver" extra and takes its "available" flag. That flag
 * sets the title text, whether the available switch is visible, and the title's colors and icon.
 * Clicks hand a result back through the launching intent, either "disconnect" set to true or a
 * toggled "occupied" flag, and then finish.
 */
package com.brirator.aircabdriver.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brirator.aircabdriver.R;
import com.parse.ParseObject;

public class DriverStatusActivity extends AppCompatActivity implements View.OnClickListener {

    View occupiedBtn;
    boolean isOccupied = false;
    boolean isAvailable = false;

    Button statusTitleButton;
    Button availableSwitchButton;

    ParseObject driver;

    Drawable closeBlack;
    Drawable closeWhite;

    Switch occupiedSwitch;
    TextView occupiedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_status);

        Bundle extras = getIntent().getExtras();

        occupiedBtn = findViewById(R.id.occupiedBtn);
        statusTitleButton = findViewById(R.id.statusTitle);
        availableSwitchButton = findViewById(R.id.availableSwitch);
        occupiedSwitch = findViewById(R.id.occupiedSwitch);
        occupiedTitle = findViewById(R.id.occupiedTitle);

        occupiedBtn.setVisibility(View.GONE);

        statusTitleButton.setOnClickListener(this);
        availableSwitchButton.setOnClickListener(this);

        // setCompoundDrawables draws only within the drawable's bounds, so both icons are sized to
        // 24dp here; at density 2.0 that is 48 by 48 pixels.
        closeBlack = getResources().getDrawable(R.drawable.baseline_close_black_24);
        closeBlack.setBounds(0, 0, convertDpToPx(24), convertDpToPx(24));

        closeWhite = getResources().getDrawable(R.drawable.baseline_close_white_24);
        closeWhite.setBounds(0, 0, convertDpToPx(24), convertDpToPx(24));

        if (extras != null) {
            // When extras exist, "driver" must be among them, because has() is then called on it
            // without a null check.
            driver = extras.getParcelable("driver");

            if (driver.has("available")) {
                isAvailable = driver.getBoolean("available");
            }
        }

        if (isAvailable) {
            statusTitleButton.setText("Conectado y disponible");
            availableSwitchButton.setVisibility(View.VISIBLE);
        } else {
            occupiedBtn.setVisibility(View.GONE);
            availableSwitchButton.setVisibility(View.GONE);
            statusTitleButton.setText("Se encuentra desconectado");
        }

        setAvailableBtn(isAvailable);
    }

    @Override
    public void onClick(View view) {
        // Reusing the launching intent as the result sends its original extras back together with
        // the added flag.
        Intent returnIntent = getIntent();
        switch (view.getId()) {
            case R.id.statusTitle:
                super.onBackPressed();
                break;

            case R.id.availableSwitch:

                returnIntent.putExtra("disconnect", true);
                setResult(RESULT_OK, returnIntent);
                finish();

                break;

            case R.id.occupiedBtn:
                // Flips the flag, so false becomes true. The switch mirrors it, and the new value
                // is returned as "occupied".
                isOccupied = !isOccupied;
                setOccupiedBtn(isOccupied);
                returnIntent.putExtra("occupied", isOccupied);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
        }
    }
    private void setOccupiedBtn(boolean isOccupied) {
        occupiedSwitch.setChecked(isOccupied);
    }

    private void setAvailableBtn(boolean isAvailable) {
        // Available and occupied gives the alarm background, available alone gives the colored
        // one, and unavailable gives white with black text and a black icon.
        if (isAvailable) {
            if (isOccupied) {
                statusTitleButton.setBackgroundResource(R.drawable.rectangle_alarm_color);
            } else {
                statusTitleButton.setBackgroundResource(R.drawable.rectangle_color_button);
            }
            statusTitleButton.setTextColor(getResources().getColor(R.color.colorWhite));
            statusTitleButton.setCompoundDrawables(closeWhite, null, null, null);
        } else {
            statusTitleButton.setBackgroundResource(R.drawable.rectangle_white_button);
            statusTitleButton.setTextColor(getResources().getColor(R.color.colorBlack));
            statusTitleButton.setCompoundDrawables(closeBlack, null, null, null);
        }
    }

    private int convertDpToPx(int dp) {
        // The result is truncated toward zero, so 24dp at density 1.5 gives 36 pixels and 10dp at
        // density 1.33 gives 13.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
