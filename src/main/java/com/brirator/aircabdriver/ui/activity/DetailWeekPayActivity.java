/*
 * Shows one weekly payment record. The record id arrives as an intent extra, and onCreate binds
 * the views and then fetches the matching "Week" object in the background. The fetch callback
 * fills in the amounts, period, status and due date, and stores the payment-slip link that the
 * button opens. Until a fetch succeeds, the link stays null and tapping the button does nothing.
 */
package com.brirator.aircabdriver.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.WeeksPay;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;

public class DetailWeekPayActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * The extra key that getLaunchIntent writes and onCreate reads; if the two ever differ, the
     * screen opens with no data.
     */
    private static final String IDWEEKPAY = "idWeekPay";
    private TextView txtProfit;
    private TextView txtperiod;
    private TextView ventasTotales;
    private TextView totalGanancia;
    private TextView txtStatus;
    private TextView txtfecha_limite;
    private TextView cuoteAdmin;
    private TextView cuotePenalty;
    private TextView cuotetotal;
    private Button btnFichaPago;
    private TextView totalSalesView;
    private TextView totalCuotaSolicitud;

    private LinearLayout containerCuote;

    private String idWeekpay;

    /**
     * The "d MMM" pattern gives a day and a short month name in the device's default locale. The
     * fetch callback uses it for the period and the due date.
     */
    SimpleDateFormat sdf;
    /**
     * Only the fetch callback sets this. onClick checks it, so a tap before the data arrives, or
     * after a failed fetch, is ignored.
     */
    private String urlFichaPago = null;

    public static void launch(Activity activity, String idWeekPay) {
        activity.startActivity(getLaunchIntent(activity, idWeekPay));
    }

    /**
     * The id is carried as a string extra; launch uses this intent to start the screen from an
     * Activity.
     */
    public static Intent getLaunchIntent(Context from, String idWeekPay) {
        Intent intent = new Intent(from, DetailWeekPayActivity.class);
        intent.putExtra(IDWEEKPAY, idWeekPay);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_week_pay);
        // This is created before the fetch starts because the callback formats dates with it.
        sdf = new SimpleDateFormat("d MMM");

        containerCuote = findViewById(R.id.containerCuote);
        txtProfit = findViewById(R.id.txtProfit);
        txtperiod = findViewById(R.id.txtperiod);
        ventasTotales = findViewById(R.id.ventasTotales);
        totalCuotaSolicitud = findViewById(R.id.totalCuotaSolicitud);
        totalGanancia = findViewById(R.id.totalGanancia);
        txtStatus = findViewById(R.id.txtStatus);
        txtfecha_limite = findViewById(R.id.txtfecha_limite);
        cuoteAdmin = findViewById(R.id.cuoteAdmin);
        cuotePenalty = findViewById(R.id.cuotePenalty);
        cuotetotal = findViewById(R.id.cuotetotal);
        btnFichaPago = findViewById(R.id.fichaPago);
        totalSalesView = findViewById(R.id.totalSalesView);

        btnFichaPago.setOnClickListener(this);

        // Without the extra, no query runs and the views keep the text from the layout.
        if (getIntent().getStringExtra(IDWEEKPAY) != null) {
            idWeekpay = getIntent().getStringExtra(IDWEEKPAY);
            getDetailWeekPay(idWeekpay);
        }
    }

    @Override
    public void onClick(View v) {

        if (urlFichaPago != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlFichaPago)));
        }

    }

    /**
     * Looks up a single "Week" row by its object id, and the result is handled in done. The views
     * are only touched inside that callback.
     */
    private void getDetailWeekPay(String idWeekPay) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Week");
        query.getInBackground(idWeekPay, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // A null object (not found or failed) leaves the screen unchanged and the link
                // null, and the driver is told.
                if (object != null) {
                    // A WeeksPay is built only to turn the numeric status into the label and
                    // background color shown in txtStatus.
                    WeeksPay weeksPay = new WeeksPay();
                    weeksPay.setStatus(object.getInt("status"));

                    // The amount is shown with two decimals, so a profit of 1234.5 becomes
                    // "$1234.50". String.format uses the default locale, so the decimal mark can
                    // be a comma.
                    txtProfit.setText("$" + String.format("%.2f", object.getNumber("profit").floatValue()));
                    txtperiod.setText(sdf.format(object.getDate("start_date")) + " - " + sdf.format(object.getDate("finish_date")));
                    ventasTotales.setText("$" + String.format("%.2f", object.getNumber("sales").floatValue()));
                    // Sales feeds both ventasTotales and totalSalesView, and profit feeds both
                    // txtProfit and totalGanancia.
                    totalSalesView.setText("$" + String.format("%.2f", object.getNumber("sales").floatValue()));
                    // Fees are shown as a deduction, so 50 becomes "- $50.00".
                    totalCuotaSolicitud.setText("- $" + String.format("%.2f", object.getNumber("fees").floatValue()));
                    totalGanancia.setText("$" + String.format("%.2f", object.getNumber("profit").floatValue()));
                    // A status above zero shows the fee breakdown. Zero or below hides it with
                    // INVISIBLE, which keeps the space it takes in the layout.
                    if (object.getInt("status") > 0) {
                        containerCuote.setVisibility(View.VISIBLE);
                    } else {
                        containerCuote.setVisibility(View.INVISIBLE);
                    }

                    txtStatus.setText(weeksPay.getStatus());
                    txtStatus.setBackgroundColor(weeksPay.getColor());
                    txtfecha_limite.setText("Fecha Límite de Pago " + sdf.format(object.getDate("due_date")));

                    cuoteAdmin.setText("- $" + String.format("%.2f", object.getNumber("admin_fee").floatValue()));
                    cuotePenalty.setText("- $" + String.format("%.2f", object.getNumber("penalty_fee").floatValue()));
                    cuotetotal.setText("- $" + String.format("%.2f", object.getNumber("total_fee").floatValue()));

                    // If the field is missing, the link stays null and the payment-slip button
                    // keeps doing nothing.
                    urlFichaPago = object.getString("openpay_receive");

                } else {
                    Toast.makeText(DetailWeekPayActivity.this, "Ocurrió un error, intente de nuevo", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
