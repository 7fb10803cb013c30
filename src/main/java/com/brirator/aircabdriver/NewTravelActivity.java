/*
 * Lets a driver claim a ticket, either scanned by the embedded BarcodeFragment (which calls
 * passData) or typed as a folio, then shows the ticket and assigns it through the "assignQueue"
 * cloud function. getTravel sorts scanned text by length. Longer comma-separated text is a
 * physical ticket, exactly 10 characters is looked up as a Queue object and checked against the
 * driver's company and service, and anything shorter is rejected. The fields travel, legacyTravel
 * and legacyFolio carry the chosen ticket from lookup to the assign button. A successful
 * assignment finishes the activity with RESULT_OK.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.brirator.aircabdriver.fragments.BarcodeFragment;
import com.google.android.gms.vision.barcode.Barcode;
import com.notbytes.barcode_reader.BarcodeReaderActivity;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

public class NewTravelActivity extends AppCompatActivity implements BarcodeFragment.BarcodeFragmentDelegate {

    /**
     * Request code for the camera scanner activity; onActivityResult only reads the barcode when
     * the result carries this code.
     */
    final int BARCODE_READER_ACTIVITY_REQUEST = 10;
    /**
     * Queue object found for a 10-character code; when non-null, assigning uses its object id.
     */
    ParseObject travel;
    /**
     * Raw ticket text for physical or typed tickets; it is the value assigned when travel is null.
     */
    String legacyTravel;
    /**
     * When set, this is hashed in place of the assigned value: the first field of a four-field
     * ticket, or the whole typed or unmatched text.
     */
    String legacyFolio;
    Context mainContext;
    /**
     * Driver object id from the "driver_id" extra, used for the compatibility query and sent to
     * the cloud function.
     */
    String driverId;
    ProgressBar loadingIndicator;
    TextView passengerName;
    TextView travelDestiny;
    Button assignTravelBtn;
    View travelDataView;
    TextView errorMsg;
    EditText folioInput;
    TextView folioMaxLengthView;
    ImageButton cameraLight;
    ImageButton closeButton;
    Button writeFolioBtn;
    AppCompatActivity thisActivity;
    //Llave para generar el token de tickets
    String privateKey = "YOUR_PRIVATE_KEY";
    /**
     * Defaults to 15 and is overwritten from the "ticket_size" extra; it caps typed folios and
     * feeds the remaining-characters counter.
     */
    int ticketSize = 15;

    /**
     * Created in attachBarcodeReaderFragment; the light button and the error paths call into it to
     * toggle the light or resume scanning.
     */
    BarcodeFragment fragmentBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_travel);

        // getExtras() returns null when the intent carries no extras, so the launcher must supply
        // at least "driver_id".
        Bundle extras = getIntent().getExtras();

        driverId = extras.getString("driver_id");
        ticketSize = extras.getInt("ticket_size", 15);
        mainContext = this;
        thisActivity = this;

        setTitle("Nuevo Ticket");

        passengerName = findViewById(R.id.passengerName);
        // Every result widget starts hidden and is revealed only as the lookup reaches each stage.
        passengerName.setVisibility(View.GONE);
        travelDestiny = findViewById(R.id.travelDestiny);
        travelDestiny.setVisibility(View.GONE);
        assignTravelBtn = findViewById(R.id.assignTravel);
        assignTravelBtn.setVisibility(View.GONE);
        travelDataView = findViewById(R.id.travelDataView);
        travelDataView.setVisibility(View.GONE);
        errorMsg = findViewById(R.id.errorMsg);
        errorMsg.setVisibility(View.GONE);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        loadingIndicator.setVisibility(View.GONE);
        folioInput = findViewById(R.id.folioInput);
        folioInput.setVisibility(View.GONE);
        // Typed folios are capped at ticketSize characters, matching the counter below.
        folioInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ticketSize)});
        folioInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; returning true consumes it once a folio is
                // submitted.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (folioInput.getText().toString().length() > 0) {
                        legacyFolio = folioInput.getText().toString().trim();
                        getManualTravel(legacyFolio);
                    } else {
                        Toast.makeText( mainContext, "Escriba un folio", Toast.LENGTH_SHORT).show();
                        showKeyboard();
                        // Returning false leaves the Done event to default handling while the
                        // keyboard is shown again for input.
                        return false;
                    }

                    return true;
                }
                return false;
            }
        });
        folioMaxLengthView = findViewById(R.id.folioMaxLengthView);
        folioMaxLengthView.setVisibility(View.GONE);
        // The counter starts at the full size because the field is empty.
        folioMaxLengthView.setText(String.valueOf(ticketSize));


        folioInput.addTextChangedListener(new TextWatcher() {



            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left, e.g. ticketSize 15 with 4 typed gives 11.
                folioMaxLengthView.setText(String.valueOf(ticketSize-s.length()));
            }
        });

        writeFolioBtn = findViewById(R.id.keyboardBtn);
        writeFolioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to manual entry; the keyboard button stays hidden until getManualTravel
                // shows it again.
                folioInput.setVisibility(View.VISIBLE);
                folioInput.requestFocus();
                folioMaxLengthView.setVisibility(View.VISIBLE);
                writeFolioBtn.setVisibility(View.INVISIBLE);
                showKeyboard();
            }
        });

        cameraLight = findViewById(R.id.lightBtn);
        cameraLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Light control is delegated to the scanning fragment.
                fragmentBarcode.light();
            }
        });

        closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen the same way the back button would.
                NewTravelActivity.super.onBackPressed();
            }
        });

        assignTravelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A looked-up Queue travel takes priority; otherwise the raw physical ticket text
                // is assigned.
                if (travel != null) {
                    assignTravel(travel.getObjectId());
                } else if (legacyTravel != null){
                    assignTravel(legacyTravel);
                }
            }
        });

        attachBarcodeReaderFragment();
    }

    private void attachBarcodeReaderFragment() {
        // commitAllowingStateLoss lets the fragment be attached even after state was saved, at the
        // cost of that transaction being lost on restore.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentBarcode = BarcodeFragment.newInstance();
        fragmentTransaction.replace(R.id.fm_container, fragmentBarcode);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showCameraScan() {

        // The scanner's result returns to onActivityResult under BARCODE_READER_ACTIVITY_REQUEST.
        Intent launchIntent = BarcodeReaderActivity.getLaunchIntent(this, true, true);

        startActivityForResult(launchIntent, BARCODE_READER_ACTIVITY_REQUEST);
    }

    /**
     * Treats the text as a physical ticket: both legacy fields take the whole text, it is shown as
     * the destination under "Boleto Fisico", and manual entry is reset.
     */
    private void getManualTravel(String barcodeValue) {

        hideKeyboard();

        // Clearing travel makes the assign button fall through to legacyTravel.
        travel = null;
        legacyFolio = barcodeValue;

        legacyTravel = barcodeValue;

        travelDataView.setVisibility(View.VISIBLE);

        passengerName.setVisibility(View.VISIBLE);
        passengerName.setText("Boleto Fisico");
        travelDestiny.setVisibility(View.VISIBLE);
        travelDestiny.setText(barcodeValue);

        // Clearing the text fires afterTextChanged, which resets the counter to ticketSize.
        folioInput.setText("");
        folioInput.setVisibility(View.GONE);
        folioMaxLengthView.setVisibility(View.GONE);
        errorMsg.setVisibility(View.GONE);
        assignTravelBtn.setVisibility(View.VISIBLE);
        writeFolioBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Routes by length, e.g. "A1,B2,C3,Airport" (16 chars, four fields) shows "Airport" with folio
     * "A1", a 10-char code is queried, and "abc" shows "Ticket no compatible".
     */
    private void getTravel(String barcodeValue) {

        // Resetting all three fields first keeps a previous ticket's values from leaking into this
        // one.
        travel = null;
        legacyTravel = null;
        legacyFolio = null;

        if (barcodeValue.length()>10) {
            Log.v("aircab","ticket data "+barcodeValue);
            final String[] mData = barcodeValue.split(",");


            travelDataView.setVisibility(View.VISIBLE);
            // With exactly four fields, the first is the folio, the fourth is the destination, and
            // the whole string is the assigned value.
            if (mData.length == 4) {
                legacyFolio = mData[0];
                legacyTravel = barcodeValue;
                passengerName.setVisibility(View.VISIBLE);
                passengerName.setText("Boleto Fisico");
                travelDestiny.setVisibility(View.VISIBLE);
                travelDestiny.setText(mData[3]);
                errorMsg.setVisibility(View.GONE);
                assignTravelBtn.setVisibility(View.VISIBLE);
            } else {
                // Long text with any other field count is handled like a typed folio, using the
                // whole text.
                getManualTravel(barcodeValue);
            }
        } else if (barcodeValue.length() == 10) {
            errorMsg.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            travelDataView.setVisibility(View.VISIBLE);
            passengerName.setVisibility(View.GONE);
            travelDestiny.setVisibility(View.GONE);
            assignTravelBtn.setVisibility(View.GONE);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Queue");
            // Only the keys read later are fetched: company and service for the check, destinyName
            // and clientFirstName for display.
            query.selectKeys(Arrays.asList("company", "service", "destinyName", "clientFirstName"));
            query.getInBackground(barcodeValue, new GetCallback<ParseObject>() {
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        validateCompatibility(parseObject);
                    } else {
                        Toast.makeText( mainContext, "Ocurrió un error, intente de nuevo", Toast.LENGTH_SHORT).show();
                        loadingIndicator.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Scanning resumes so another code can be read after the rejection.
            fragmentBarcode.resumeScanner();
            showErrorMsg("Ticket no compatible");
        }
    }

    /**
     * Stores the travel, fetches the driver, and reveals the travel only when the driver's company
     * and service pointers match the travel's by object id.
     */
    private void validateCompatibility(ParseObject currentTravel) {
        // travel stays set even if the check fails, but the assign button remains hidden because
        // getTravel hid it.
        travel = currentTravel;

        ParseQuery<ParseObject> driverQuery = ParseQuery.getQuery("Driver");
        driverQuery.selectKeys(Arrays.asList("company", "service"));
        driverQuery.getInBackground(driverId, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseDriver, ParseException e) {
                    if (parseDriver != null) {
                        if (!parseDriver.has("company") || !parseDriver.has("service")) {
                            // e is normally null when the driver was returned, so this falls back
                            // to the fixed message.
                            String errorMessage = e != null ? e.getMessage() : "Ticket no compatible";
                            showErrorMsg(errorMessage);
                        } else {
                            ParseObject driverCompany = parseDriver.getParseObject("company");
                            ParseObject driverService = parseDriver.getParseObject("service");
                            ParseObject travelCompany = travel.getParseObject("company");
                            ParseObject travelService = travel.getParseObject("service");

                            // The comparison uses object ids rather than object identity, since
                            // the pointers are separate instances.
                            if (driverCompany.getObjectId().equals(travelCompany.getObjectId())
                                  && driverService.getObjectId().equals(travelService.getObjectId())) {
                                passengerName.setVisibility(View.VISIBLE);
                                passengerName.setText(travel.getString("clientFirstName"));
                                travelDestiny.setVisibility(View.VISIBLE);
                                travelDestiny.setText(travel.getString("destinyName"));
                                travelDataView.setVisibility(View.VISIBLE);
                                assignTravelBtn.setVisibility(View.VISIBLE);
                                errorMsg.setVisibility(View.GONE);
                            } else {
                                showErrorMsg("Ticket no compatible");
                            }
                        }
                    } else {
                        // The driver fetch failed, so e carries the reason and scanning is resumed
                        // for another try.
                        fragmentBarcode.resumeScanner();
                        showErrorMsg(e.getMessage());
                    }
                    // The loading indicator is hidden on every branch once the driver query
                    // returns.
                    loadingIndicator.setVisibility(View.GONE);
                }

            });
    }

    /**
     * Builds the token as the value followed by the 64-hex-digit SHA-256 of the folio (or the
     * value) joined to the key with "|". E.g. for a four-field ticket, "A1|key" is hashed while
     * the token starts with the whole ticket string.
     */
    private void assignTravel(String barcodeValue) {
        loadingIndicator.setVisibility(View.VISIBLE);
        assignTravelBtn.setVisibility(View.GONE);

        String hash = "";
        boolean hashend = false;

        try {
            if (legacyFolio != null)
                hash = hash256(legacyFolio + "|" + privateKey);
            else
                hash = hash256(barcodeValue + "|" + privateKey);
            hashend = true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // If SHA-256 is unavailable, this stops with the indicator still showing and the assign
        // button hidden.
        if (!hashend) return;

        String token = barcodeValue + hash;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("driverId", driverId);
        params.put("token", token);
        // A logged-in Parse user is required here, because getCurrentUser() is dereferenced
        // directly.
        params.put("travel_driver_user_id", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("assignQueue", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // The launching intent is handed back unchanged as the result.
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    NewTravelActivity.this.finish();
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                    fragmentBarcode.resumeScanner();
                    // Timeouts get a connection message; other failures show the server's message.
                    if (e.getCode() == ParseException.TIMEOUT) {
                        showErrorMsg("Error de conexión");
                    } else {
                        showErrorMsg(e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result shows the error toast, whatever the request code.
        if (resultCode == RESULT_OK){
            if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
                Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
                // The scanned value is only shown as a toast; it is not passed to getTravel.
                Toast.makeText(this, barcode.rawValue, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, "error in  scanning", Toast.LENGTH_SHORT).show();

        }

    }

    public static String hash256(String s) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // getBytes() uses the platform default charset, so non-ASCII input hashes differently
        // across charsets.
        md.update(s.getBytes());
        byte[] digest = md.digest();
        return bytesToHex(digest);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 forces three hex digits and substring(1) keeps two, so leading zeros
        // survive: 0x0A gives 266, then "10a", then "0a"; byte -1 masks to 255, then 511, then
        // "1ff", then "ff".
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    private void showErrorMsg(String msg) {
        errorMsg.setVisibility(View.VISIBLE);
        errorMsg.setText(msg);
    }

    /**
     * BarcodeFragment calls this with each scanned text, which goes straight into getTravel.
     */
    @Override
    public void passData(String s) {
        getTravel(s);
    }

    void hideKeyboard() {
        // The window is set to keep the keyboard hidden, and it is also dismissed from the folio
        // input's window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard call is made only when some view holds focus.
        if(this.getCurrentFocus() !=null) {
            keyboard.hideSoftInputFromWindow(folioInput.getWindowToken(), 0);
        }
    }

    void showKeyboard() {
        // Mirrors hideKeyboard: the window is set to keep the keyboard visible, and it is
        // requested for the folio input when a view has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(this.getCurrentFocus() !=null) {
            keyboard.showSoftInput(folioInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
