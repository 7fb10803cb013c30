/*
 * Runs the driver's main screen: a map with the driver's position and the current pickup or
 * destination, an availability control, and a bottom panel to start, end, call about or cancel the
 * current travel. Once fine-location permission is granted the map loads, and only then is the
 * active Driver record fetched from Parse; its "available" flag decides whether
 * LocationBackService is started and bound. The bound service calls back into passData with the
 * current request and travel and into updateLocation with new positions, and processTravelObject
 * lays out panel and markers for the travel's status. Starting and ending a travel go through
 * Parse cloud functions, while currentTravel, currentRequest, onTravel and canceled carry the
 * state shared by the button handlers and these callbacks. Sub-screens report back through
 * onActivityResult, keyed by the request-code constants.
 */
package com.brirator.aircabdriver;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirator.aircabdriver.activity.DriverStatusActivity;
import com.brirator.aircabdriver.activity.HelpActivity;
import com.brirator.aircabdriver.activity.SettingsActivity;
import com.brirator.aircabdriver.helpers.LocationBackService;
import com.brirator.aircabdriver.models.Constants;
import com.brirator.aircabdriver.ui.TopLayoutView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OneSignal;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own navigation-menu listener, map-ready callback, LocationBackService callback
 * target and click listener for the availability switch, menu button and status button, so all of
 * these events land in this one object and share its fields.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationBackService.ServiceCallbacks,View.OnClickListener {

    /**
     * Request code for ProfileActivity; onActivityResult treats a RESULT_OK from it as a logout.
     */
    public final int PROFILE_ACTIVITY = 20;
    /**
     * Request code for the fine-location permission prompt, matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCES_FINE_LOCATION = 0;
    /**
     * Request code for the CALL_PHONE prompt; onRequestPermissionsResult has a case only for the
     * location code, so granting this permission does not itself place the call, and the next tap
     * on the call button does.
     */
    private final int MY_PERMISSIONS_CALL_PHONE = 2;
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 10;
    /**
     * Request code for CancelTravelActivity; a RESULT_OK clears the call and cancel buttons, top
     * layout and bottom panel.
     */
    private final int CANCEL_TRAVEL_ACTIVITY = 13;
    /**
     * Request code for NewTravelActivity; a RESULT_OK makes the service fetch user data again.
     */
    private final int NEW_TRAVEL_ACTIVITY = 14;

    /**
     * Request code for DriverStatusActivity, whose result carries the "disconnect" and "occupied"
     * extras read in onActivityResult.
     */
    public static final int DRIVER_STATUS_ACTIVITY = 15;
    private final int NOTIFICATION_ON_TRAVEL = 1;

    private Button continueBtn;
    /**
     * True while the current travel is heading to its destination; it decides whether the begin
     * button asks to end or to start the travel and which branch processTravelObject takes.
     */
    private boolean onTravel;
    private View costLayout;
    private TextView totalCostView, clientInfo, noteTextView;
    MapFragment mapFragment;
    GoogleMap gMap;
    /**
     * Pickup point copied from the request's "position" in passData.
     */
    private ParseGeoPoint pickup;

    private ParseObject currentClient;
    /**
     * currentLocation holds the latest position from updateLocation; processTravelObject reads it
     * for any status other than to-destiny, so a location update must have arrived before such a
     * travel is rendered.
     */
    private Location currentLocation, lastLocation;
    private Context mainContext;

    private View coordinatorLayout, bottomLayout;
    /**
     * driverMarker is added on the first location update that finds the map ready and only moved
     * afterwards; destinyMarker is shared by the client pickup and the destination and is likewise
     * moved rather than re-added.
     */
    Marker driverMarker, destinyMarker;
    private ProgressBar timeLeft,loadingIndicator, availabilityProgress;

    /**
     * animation, timeLeftCount and timeLeftTimer together drive the countdown started by
     * startTimer.
     */
    private ObjectAnimator animation;
    private int timeLeftCount;
    private CountDownTimer timeLeftTimer;
    private Button beginTravelBtn;
    private ImageButton callPhoneBtn, cancelTravelBtn, navigateBtn,menuButton;
    /**
     * Both chevrons get 24dp bounds in onCreate because setCompoundDrawables draws a drawable at
     * the bounds already set on it.
     */
    Drawable chevronWhite,chevronBlack;
    private ImageView profileImageView;
    private Button statusButton,availabilitySwitch;
    private View availabilityLayout;
    /**
     * True while the bottom panel shows a cancelled travel; the next tap on the begin button then
     * resets the panel instead of starting anything.
     */
    private boolean canceled;
        private Button qrScanBtn;

    /**
     * Set in onServiceConnected and cleared on disconnect or in stopBackgroundService, so it is
     * non-null only while the service is bound.
     */
    private LocationBackService myService;
    private TextView paymentMethodView;
    private TopLayoutView topLayoutView;
    /**
     * Request and travel handed in by passData; showCost and the reset branches of the begin
     * button set both back to null.
     */
    private ParseObject currentRequest;
    private ParseObject currentTravel;
    /**
     * Active Driver row loaded by getDriver; becomeAvailable, becomeUnAvailable, setOccupied and
     * the QR button all read it, so they rely on getDriver having succeeded.
     */
    private ParseObject driver;
    protected Location mLastLocation;
    /**
     * Ticket size sent to NewTravelActivity; 15 is used until getDriver finds a "ticketSize" on
     * the driver's company.
     */
    private int companyTicketSize = 15;

    /**
     * Scales by the system display density and truncates: 24dp at density 2.625 is 63.0, giving
     * 63px, and 72dp at density 3.0 gives 216px.
     */
    private int convertDpToPx(int dp){
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires every view, starts the travel panels hidden, and either loads the map right away
        // or asks for location permission first; nothing from Parse about the driver is loaded
        // until the map is ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the screen on while this activity is in front, so the map stays visible during a
        // travel.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mainContext = this;
        // A fresh screen starts with no travel in progress and no cancelled travel on show.
        onTravel = false;
        canceled = false;

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // TopLayoutView wraps the top bar and is told the current travel by processTravelObject,
        // passData, showCost and the cancel result.
        topLayoutView = new TopLayoutView(findViewById(R.id.topLayout), this);
        bottomLayout = findViewById(R.id.bottomLayout);
        // The bottom panel, cost panel and call and cancel buttons start hidden and appear only
        // once a travel is being shown.
        bottomLayout.setVisibility(View.GONE);
        costLayout = findViewById(R.id.costLayout);
        costLayout.setVisibility(View.GONE);
        clientInfo = findViewById(R.id.clientName);
        noteTextView = findViewById(R.id.noteTextView);
        totalCostView = findViewById(R.id.totalCost);
        callPhoneBtn = findViewById(R.id.callClientBtn);
        callPhoneBtn.setVisibility(View.GONE);
        cancelTravelBtn = findViewById(R.id.cancelTravelBtn);
        cancelTravelBtn.setVisibility(View.GONE);
        beginTravelBtn = findViewById(R.id.beginTravel);
        continueBtn = findViewById(R.id.continueButton);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        // Indeterminate spinner shown for the length of each cloud call.
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setVisibility(View.GONE);
        timeLeft = findViewById(R.id.timeLeft);
        paymentMethodView = findViewById(R.id.paymentMethod);
        statusButton = findViewById(R.id.statusButton);
        statusButton.setOnClickListener(this);

        availabilityProgress = findViewById(R.id.availabilityProgress);
        availabilityProgress.setVisibility(View.GONE);
        menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        availabilityLayout = findViewById(R.id.availabilityLayout);

        // Bounds are set once here so later setCompoundDrawables calls in setAvailability can
        // reuse these drawables as they are.
        chevronBlack = getResources().getDrawable(R.drawable.baseline_keyboard_arrow_up_black_24);
        chevronBlack.setBounds(0, 0, convertDpToPx(24), convertDpToPx(24));

        chevronWhite = getResources().getDrawable(R.drawable.baseline_keyboard_arrow_up_white_24);
        chevronWhite.setBounds(0, 0, convertDpToPx(24), convertDpToPx(24));

        cancelTravelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cancel screen only with a travel held; its id goes in as "travel_id"
                // and the result comes back under CANCEL_TRAVEL_ACTIVITY.
                if (currentTravel != null) {
                    Intent cancelTravelIntent = new Intent(mainContext, CancelTravelActivity.class);
                    cancelTravelIntent.putExtra("travel_id", currentTravel.getObjectId());
                    startActivityForResult(cancelTravelIntent, CANCEL_TRAVEL_ACTIVITY);
                }
            }
        });

        qrScanBtn = findViewById(R.id.qrScan);
        qrScanBtn.setVisibility(View.GONE);
        qrScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the driver's id and the company ticket size, so driver must already be
                // loaded; the button stays hidden until setAvailability, showCost or passData
                // shows it.
                Intent qrActivity = new Intent(mainContext,NewTravelActivity.class);
                qrActivity.putExtra("driver_id",driver.getObjectId());
                qrActivity.putExtra("ticket_size", companyTicketSize);
                startActivityForResult(qrActivity,NEW_TRAVEL_ACTIVITY);
            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle gets no toolbar; the drawer is opened and closed by the menu button in
        // onClick.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);

        TextView userNameTextView = headerView.findViewById(R.id.usernameView);
        TextView userMailTextView = headerView.findViewById(R.id.usermailView);
        // Fills the drawer header from the logged-in Parse user, so a current user must exist when
        // this screen opens.
        userNameTextView.setText(ParseUser.getCurrentUser().getString("firstName") + " " +
                ParseUser.getCurrentUser().getString("lastName"));
        userMailTextView.setText(ParseUser.getCurrentUser().getUsername());
        profileImageView = headerView.findViewById(R.id.profileImageView);

        TextView versionView = navigationView.findViewById(R.id.versionView);
        versionView.setText("v1.1.34");

        // Only looked up here; the map itself is requested later, once location permission is
        // known to be granted.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // Stores the current user on this device's Parse installation and saves it without waiting
        // for the result.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();
        callPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTravel != null) {
                    call();
                }
            }
        });
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the cost panel that getTravelCost opened; the travel state was
                // already cleared by showCost.
                costLayout.setVisibility(View.GONE);
            }
        });

        beginTravelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a travel held, an ongoing travel leads to the end dialog, a travel not
                // cancelled leads to the start dialog, and a cancelled travel is dismissed; with
                // no travel the panel is reset as well.
                if (currentTravel != null) {
                    if (onTravel) {
                        confirmTravelEnd();

                    } else if(canceled == false){
                        confirmTravelStart();
                    } else {
                        // Dismissing a cancelled travel puts the screen back to idle: panel
                        // hidden, availability layout shown, button relabelled and all travel
                        // state dropped.
                        canceled = false;
                        bottomLayout.setVisibility(View.GONE);
                        availabilityLayout.setVisibility(View.VISIBLE);
                        beginTravelBtn.setText("Comenzar");
                        currentClient = null;
                        currentTravel = null;
                        currentRequest = null;
                    }
                } else {
                    // Same reset as above; only this no-travel path also clears every
                    // notification.
                    canceled = false;
                    bottomLayout.setVisibility(View.GONE);
                    availabilityLayout.setVisibility(View.VISIBLE);
                    beginTravelBtn.setText("Comenzar");
                    currentClient = null;
                    currentTravel = null;
                    currentRequest = null;
                    mNotifM.cancelAll();
                }
            }
        });


        // Assigned after the listeners above, which works because those listeners read it only on
        // a later click; cancelAll clears any notification left from before.
        mNotifM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifM.cancelAll();
        availabilitySwitch = findViewById(R.id.availableSwitch);
        
        availabilitySwitch.setOnClickListener(this);
        // The availability switch stays hidden until setAvailability(false) shows it.
        availabilitySwitch.setVisibility(View.GONE);



        // The map is requested only with fine location granted; otherwise the permission prompt
        // runs and onRequestPermissionsResult either loads the map or logs out.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mapReadyCallback = this;
            mapFragment.getMapAsync(mapReadyCallback);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCES_FINE_LOCATION);
        }
    }

    private void getDriver() {

        // Loads the current user's active Driver row with its company and applies it: ticket size,
        // push tag, profile image, camera position and availability, then the car's service and
        // company; failures are split by error code into logout, profile screen or a connection
        // toast. It runs from onMapReady, from showCost and from a status-button tap while driver
        // is still null.
        ParseQuery <ParseObject> driverQuery = ParseQuery.getQuery("Driver");
        driverQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        // Only an active driver row matches, so an inactive account comes back as not found
        // (OBJECT_NOT_FOUND) below.
        driverQuery.whereEqualTo("is_active", true);
        // Including the company fills its fields in the same query, so "ticketSize" can be read
        // below without another fetch.
        driverQuery.include("company");
        driverQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Log.i("driver","driver ready");
                    driver = object;
                    if(driver.has("company")){
                        ParseObject company = driver.getParseObject("company");
                        // The stored number is cut to an int, so a ticketSize of 20.0 gives 20;
                        // without one the current value stays.
                        if(company.has("ticketSize"))
                            companyTicketSize = company.getNumber("ticketSize").intValue();
                    }
                    // Tags the push subscription with the user's email; the tag is removed again
                    // on logout through the profile result.
                    OneSignal.sendTag("email",ParseUser.getCurrentUser().getEmail());
                    if(driver.has("img_profile")){
                        ParseFile imgFile = driver.getParseFile("img_profile");
                        //set image profile in menu
                        Picasso.with(mainContext)
                                .load(imgFile.getUrl())
                                .into(profileImageView);
                    }

                    boolean isAvailable = false;
                    // A driver row without an "available" field counts as unavailable.
                    if(driver.has("available"))
                            isAvailable= driver.getBoolean("available");

                    // The map is checked because this callback can also follow showCost or a
                    // status-button tap; the camera jumps to the stored position at zoom 15.
                    if (gMap != null && driver.has("position")) {

                        ParseGeoPoint pos = driver.getParseGeoPoint("position");
                        LatLng currentLatLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f));
                    }
                    // setAvailability also starts or stops the location service, so loading the
                    // driver decides whether the service runs.
                    setAvailability(isAvailable);
                    availabilityLayout.setVisibility(View.VISIBLE);
                    // Without a car the driver is told so and no service or company is copied.
                    if(driver.has("car")) {
                        setServiceForDriver(driver);
                    }else {
                        Toast.makeText(mainContext, "Sin vehículo asignado", Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Expired session: same teardown as notificateInvalidSession, logging out,
                    // stopping the service and replacing this screen with login.
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        //Sesion invalida
                        Toast.makeText(mainContext, "Sesión cerrada", Toast.LENGTH_LONG).show();
                        ParseUser.logOut();
                        Intent stopService = new Intent(mainContext, LocationBackService.class);
                        stopService(stopService);
                        Intent loginIntent = new Intent(mainContext, LoginActivity.class);

                        startActivity(loginIntent);
                        finish();
                    } else if(e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        //No encontrado = cuenta inactiva
                        Toast.makeText(mainContext, "Cuenta bloqueada o inactiva", Toast.LENGTH_LONG).show();
                        // The profile screen opens under PROFILE_ACTIVITY, so a RESULT_OK from it
                        // logs the user out.
                        Intent profileIntent = new Intent(mainContext, ProfileActivity.class);
                        startActivityForResult(profileIntent,PROFILE_ACTIVITY);
                    }else {
                        //Error al conectar
                        Toast.makeText(mainContext, "Error de conexión", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
    private void setServiceForDriver(final ParseObject driver){
        // Fetches the car, copies its "service" and "company" pointers onto the driver and saves
        // the driver in the background; a failed fetch leaves the driver unchanged and shows
        // nothing.
        ParseObject car = driver.getParseObject("car");
        car.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){
                    if(object.has("service")){
                        driver.put("service",object.getParseObject("service"));
                    }
                    if(object.has("company")){
                        driver.put("company",object.getParseObject("company"));
                    }
                    driver.saveInBackground();
                }
            }
        });
    }

    private void confirmTravelStart() {
        // Asks before starting; on yes the button is disabled and beginTravel runs with the travel
        // id and the user's id, and only a non-null true result switches the screen into the
        // travel, while null, false or an error show a retry toast.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Confirmación")
                .setMessage("¿Desea empezar el viaje?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                        beginTravelBtn.setEnabled(false);
                        Map<String, Object> params = new HashMap<>();
                        params.put("travel_id", currentTravel.getObjectId());
                        params.put("travel_driver_user_id", ParseUser.getCurrentUser().getObjectId());
                        ParseCloud.callFunctionInBackground("beginTravel", params, new FunctionCallback<Boolean>() {
                            @Override
                            public void done(Boolean result, ParseException e) {
                                if (e == null && result != null && result) {
                                    onTravel = true;
                                    // The button is re-enabled on both outcomes so a failed start
                                    // can be tried again.
                                    beginTravelBtn.setEnabled(true);
                                    beginTravelBtn.setText("Finalizar");

                                    // The travel held here still has status 0; the server
                                    // started it, so it is shown as started.
                                    currentTravel.put("status", Constants.STATUS_TRAVEL_TO_DESTINY);
                                    processTravelObject(currentTravel);
                                } else {
                                    beginTravelBtn.setEnabled(true);
                                    Toast.makeText(mainContext, "Error: Intente de nuevo", Toast.LENGTH_LONG).show();
                                }

                                loadingIndicator.setVisibility(View.GONE);
                            }
                        });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    private void confirmTravelEnd() {
        // On confirmation the button is disabled before getTravelCost runs, and stays disabled
        // until getTravelCost fails or showCost finishes the travel.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Confirmación")
                .setMessage("¿Desea terminar el viaje?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        beginTravelBtn.setEnabled(false);
                        getTravelCost();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    private void processTravelObject(ParseObject travel) {
        // Renders a travel: reads its origin and status, sets onTravel and the buttons for that
        // status, places the pickup or destination marker, and fills the client name and note in
        // the bottom panel. gMap must be ready, and for statuses other than to-destiny
        // currentLocation must be set.
        qrScanBtn.setVisibility(View.GONE);
        int travelStatus;
        topLayoutView.setCurrentTravel(travel);

        // originLat and originLon must be present, since their numbers are unboxed directly.
        double originLatD = travel.getNumber("originLat").doubleValue();
        double originLonD = travel.getNumber("originLon").doubleValue();
        LatLng dPosition = new LatLng(originLatD, originLonD);
        travelStatus = travel.getInt("status");

        switch (travelStatus) {
            // Heading to the client: the driver can call, and cancelling is offered only while the
            // travel has no "startPoint".
            case Constants.STATUS_TRAVEL_TO_ORIGIN:
                onTravel = false;
                callPhoneBtn.setVisibility(View.VISIBLE);
                beginTravelBtn.setText("Comenzar");
                if (travel.has("startPoint"))
                    cancelTravelBtn.setVisibility(View.GONE);
                else
                    cancelTravelBtn.setVisibility(View.VISIBLE);

                break;
            // Heading to the destination: the button ends the travel, and calling and cancelling
            // are hidden.
            case Constants.STATUS_TRAVEL_TO_DESTINY:
                onTravel = true;
                beginTravelBtn.setText("Finalizar");
                callPhoneBtn.setVisibility(View.GONE);
                cancelTravelBtn.setVisibility(View.GONE);
                break;
            default:
                // Any other status hides the destination marker and the cancel button and leaves
                // the button label as it was.
                onTravel = false;
                if (destinyMarker != null)
                    destinyMarker.setVisible(false);

                cancelTravelBtn.setVisibility(View.GONE);
                break;

        }
        if (onTravel) {
            // Without a "destinyName" the travel's destination is not drawn at all.
            if (travel.has("destinyName")) {
                Log.i("zoom out","zoom out");
                double destinyLatD = travel.getNumber("destinyLat").doubleValue();
                double destinyLonD = travel.getNumber("destinyLon").doubleValue();
                LatLng dDestiny = new LatLng(destinyLatD, destinyLonD);
                // First use adds the marker; later travels move the same marker to the new point.
                if (destinyMarker == null) {
                    destinyMarker = gMap.addMarker(new MarkerOptions()
                            .position(dDestiny)
                            .title("Destino")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_position)));
                } else {
                    destinyMarker.setPosition(dDestiny);
                }
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(dPosition);
                builder.include(dDestiny);
                builder.build();

            }
        } else {

            // Before the travel starts the marker goes on the client's origin, alongside the
            // driver's last known position.
            LatLng currentDriverLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            if (destinyMarker == null) {
                destinyMarker = gMap.addMarker(new MarkerOptions()
                        .position(dPosition)
                        .title("Cliente")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_position)));
            } else {
                destinyMarker.setPosition(dPosition);
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(currentDriverLocation);
            builder.include(dPosition);
            builder.build();
        }


        Intent myIntent = new Intent(this, MainActivity.class);
        PendingIntent.getActivity(this, 0, myIntent, 0);
        // The panel is shown for every status, including those handled by the default case.
        bottomLayout.setVisibility(View.VISIBLE);

        currentClient = travel.getParseObject("client");
        // A "clientInfo" string wins; otherwise the linked client's first and last name are
        // joined, so such a travel needs its "client" set.
        if(travel.has("clientInfo"))
            clientInfo.setText(travel.getString("clientInfo"));
        else
        clientInfo.setText(currentClient.getString("firstName") + " " + currentClient.getString("lastName"));
        if(travel.has("note")) {
            // A note is shown prefixed with "Nota: "; without one the line is hidden so no old
            // note stays on screen.
            noteTextView.setText("Nota: " + travel.getString("note"));
            noteTextView.setVisibility(View.VISIBLE);
        }else{
            noteTextView.setVisibility(View.GONE);
        }
    }

    private void reCheckBlackList() {
        // Calls driverAcceptRequest with the request, driver and user ids; a true result hides the
        // switch and shows the panel, and on every outcome the new-request notification is cleared
        // and the spinner hidden. currentRequest and driver must be set.
        loadingIndicator.setVisibility(View.VISIBLE);
        Map <String,String> params = new HashMap<>();
        params.put("queue_request",currentRequest.getObjectId());
        params.put("driver",driver.getObjectId());
        params.put("driver_user",ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("driverAcceptRequest", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean object, ParseException e) {
               if(e == null) {
                    if (object) {
                       availabilitySwitch.setVisibility(View.GONE);
                       bottomLayout.setVisibility(View.VISIBLE);
                    }

                }
                mNotifM.cancel(LocationBackService.NOTIFICATION_NEW_REQUEST_ID);
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }


    //call client
    public void call() {
        // Prefers the travel's own "clientPhone", then the linked client's "phone"; with the
        // permission granted the call starts at once, otherwise the permission is requested.
        if (currentTravel != null) {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String phone ="";

            if(currentTravel.has("clientPhone"))
                phone = currentTravel.getString("clientPhone");
            else if(currentTravel.has("client")) {
                ParseUser client = currentTravel.getParseUser("client");
                if (client.has("phone"))
                    phone = client.getString("phone");
            }

            // getString gives null when the field is absent, hence the null check; at least 10
            // characters are needed, so "5512345678" is dialled while "123456789" only shows the
            // no-phone toast.
            if(phone != null && phone.length() > 9) {
                callIntent.setData(Uri.parse("tel:" + phone));
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_CALL_PHONE);
                }
            }else{
                Toast.makeText(mainContext, "El cliente no tiene un telefono registrado", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //desloguearse
    private void logOut() {

        // Stops the location service, ends the Parse session and replaces this screen with login;
        // finish keeps back from returning here.
        Intent stopService = new Intent(this, LocationBackService.class);
        stopService(stopService);

        ParseUser.logOut();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Account opens the profile under PROFILE_ACTIVITY and settings opens under OPTIONS_RESULT
        // so both results are handled; any item closes the drawer, and returning true marks the
        // item as selected.
        int id = item.getItemId();

        if (id == R.id.nav_account) {
            Intent profileintent = new Intent(this,ProfileActivity.class);
            startActivityForResult(profileintent,PROFILE_ACTIVITY);

        } else if (id == R.id.nav_history) {
            Intent intent = new Intent(mainContext,HistoryActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(mainContext, SettingsActivity.class);
            startActivityForResult(intent, Constants.OPTIONS_RESULT);
        }
        else if (id == R.id.help) {
            Intent intent = new Intent(mainContext, HelpActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Holds this activity as the map callback handed to getMapAsync.
     */
    OnMapReadyCallback mapReadyCallback;
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets padding, my-location, compass, buildings and style on the map, and only then loads
        // the driver, so getDriver finds a map to move.
        gMap = googleMap;

        if (gMap != null) {
            // 72dp of top and bottom padding keeps the camera target and map controls inside the
            // area between the top bar and the bottom panel.
            gMap.setPadding(0,convertDpToPx(72),0,convertDpToPx(72));
            // setMyLocationEnabled needs fine location, so it is checked again even though the map
            // is only requested once granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                gMap.setMyLocationEnabled(true);
            }
            gMap.getUiSettings().setCompassEnabled(true);
            gMap.setBuildingsEnabled(false);
            // Applies the JSON style stored in the raw resource gmap_style.
            MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.gmap_style);
            gMap.setMapStyle(styleOptions);
            getDriver();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // A grant loads the map; a denial, or a cancelled prompt with empty arrays, logs the user
        // out and returns to login, so this screen never runs without location access.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCES_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mapReadyCallback = this;
                    mapFragment.getMapAsync(mapReadyCallback);
                } else {
                    Toast.makeText(mainContext, "Se necesita acceso a gps", Toast.LENGTH_LONG).show();

                    ParseUser.logOut();
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                return;
            }

        }
    }

    /**
     * onStart and onStop only log lifecycle events.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("aircab","onStart MainActivity");
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.e("aircab","onStop MainActivity");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the service's callbacks and unbinds so the service stops calling into this
        // finished activity; the service was also started with startService, so it keeps running
        // after the unbind.
        if(bound) {
            myService.setCallbacks(null);
            unbindService(serviceConnection);
            bound = false;
        }

    }
    /**
     * Obtained in onCreate and used to clear travel and request notifications.
     */
    NotificationManager mNotifM;
    @Override protected void onResume() {
        super.onResume();

        // With the service bound, coming back to the front makes it fetch current data and
        // location again; before the first bind nothing is fetched here.
        if(myService != null){
            myService.fetchCurrentData();
            myService.fetchLocation();
        }

    }

    private void startTimer(long ticketTime) {
        // Converts milliseconds to whole seconds: 30000 gives 30.
        timeLeftCount = (int) ticketTime / 1000;
        // The bar runs from 1000 to 0 over a fixed 30 s linearly, whatever ticketTime is.
        timeLeft.setProgress(1000);
        timeLeft.setMax(1000);
        animation = ObjectAnimator.ofInt(timeLeft, "progress", 1000, 0);
        animation.setDuration(30000);
        animation.setInterpolator(new LinearInterpolator());

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        // A one-second timer that restarts itself from onFinish while timeLeftCount is above 0,
        // lowering it by one each time: from 30 it restarts 30 times and stops on the 31st finish,
        // about 31 s in.
        timeLeftTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                try {
                    if (timeLeftCount > 0) {
                        timeLeftCount--;
                        timeLeftTimer.start();
                    }
                } catch (Exception e) {
                    Log.e("Error", "Error: " + e.toString());
                }

            }
        };

        animation.start();
        timeLeftTimer.start();
    }

    private void getTravelCost() {
        // Opens the cost panel as "Terminando viaje..." and hides continue while costOfTravel2
        // runs with the travel id and user id; a positive cost ends the travel through showCost,
        // zero or less gives a retry toast, and an error shows its message in a red snackbar.
        loadingIndicator.setVisibility(View.VISIBLE);
        costLayout.setVisibility(View.VISIBLE);
        totalCostView.setText("Terminando viaje...");
        continueBtn.setVisibility(View.GONE);
        Map<String, Object> params = new HashMap<>();
        params.put("travel_id", currentTravel.getObjectId());
        params.put("travel_driver_user_id", ParseUser.getCurrentUser().getObjectId());
        paymentMethodView.setText("");
        ParseCloud.callFunctionInBackground("costOfTravel2", params, new FunctionCallback<Number>() {
            @Override
            public void done(Number cost, ParseException e) {
                if (e == null) {
                    if (cost.floatValue() > 0) {
                        showCost(cost.floatValue());
                    } else {
                        // On either failure the button is re-enabled and the cost panel closed, so
                        // the driver stays in the travel and can retry.
                        beginTravelBtn.setEnabled(true);
                        Toast.makeText(mainContext, "ERROR: Intente de nuevo", Toast.LENGTH_SHORT).show();
                        loadingIndicator.setVisibility(View.GONE);
                        costLayout.setVisibility(View.GONE);
                    }
                } else {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, e.getMessage(), Snackbar.LENGTH_SHORT);
                    View sView = snackbar.getView();
                    sView.setBackgroundColor(getResources().getColor(R.color.colorDangerBlack));
                    snackbar.show();
                    beginTravelBtn.setEnabled(true);
                    loadingIndicator.setVisibility(View.GONE);
                    costLayout.setVisibility(View.GONE);
                }
                // Continue and the spinner are reset on every outcome, so the panel can always be
                // closed after success.
                continueBtn.setVisibility(View.VISIBLE);

                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    private void showCost(float travelCost) {
        // Puts the screen back to the state after a travel: button relabelled to start, QR scan
        // shown, travel and request dropped, panels and top layout cleared and notifications
        // removed; the cost panel stays open with "Viaje terminado" until continue is tapped.
        totalCostView.setText("Viaje terminado");
        onTravel = false;
        beginTravelBtn.setEnabled(true);
        beginTravelBtn.setText("Comenzar");
        qrScanBtn.setVisibility(View.VISIBLE);
        paymentMethodView.setText("");
        callPhoneBtn.setVisibility(View.GONE);
        cancelTravelBtn.setVisibility(View.GONE);
        currentRequest = null;
        currentTravel = null;
        loadingIndicator.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        topLayoutView.setCurrentTravel(null);
        // The availability layout is hidden here and shown again when getDriver succeeds, which
        // also reapplies availability and the service.
        availabilityLayout.setVisibility(View.GONE);
        getDriver();
        mNotifM.cancelAll();
    }

    private void startBackgroundService() {

        // Starts the service and then binds it; being started keeps it running after this activity
        // unbinds, and BIND_AUTO_CREATE creates it if it is not up yet.
        Intent startService = new Intent(this,LocationBackService.class);
        startService(startService);
        bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopBackgroundService(){
        // Callbacks are cleared and the binding dropped before stopService, since a service still
        // bound with BIND_AUTO_CREATE is not destroyed by stopService alone.
        if(bound) {
            myService.setCallbacks(null);
            myService = null;
            unbindService(serviceConnection);
            bound = false;
        }
        Intent stopservice = new Intent(this,LocationBackService.class);
        stopService(stopservice);
    }

    /**
     * True from onServiceConnected until an unbind or disconnect; it keeps unbindService from
     * being called without a binding, which would throw IllegalArgumentException.
     */
    private boolean bound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts to the service's local binder, so the service must run in this process; once
            // held, the activity registers as its callback and asks it for user data and location.
            LocationBackService.LocalBinder binder = (LocationBackService.LocalBinder) service;
            myService = binder.getService();
            bound = true;
            myService.setCallbacks(MainActivity.this);
            myService.fetchUserData();
            myService.fetchLocation();
            Log.i("binded","onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("unbinded","onServiceDisconnected");
            // Called when the service's process dies unexpectedly, not on a normal unbind, so the
            // fields are reset here too.
            bound = false;
            myService = null;
        }
    };

    @Override
    public void passData(ParseObject request, ParseObject travel) {
        // Both values are stored first; then a request only records its client and pickup, no
        // request and no travel returns the screen to idle with QR scan and availability shown,
        // and a travel without a request shows the panel and renders it through
        // processTravelObject.
        currentTravel = travel;
        currentRequest = request;
        if(request != null) {
            currentClient = currentRequest.getParseObject("client");
            pickup = currentRequest.getParseGeoPoint("position");
        }else if (travel == null){
            qrScanBtn.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            topLayoutView.setCurrentTravel(travel);
            if(currentTravel != null) {
                currentTravel = travel;

                availabilitySwitch.setVisibility(View.GONE);
                availabilitySwitch.setVisibility(View.VISIBLE);
                callPhoneBtn.setVisibility(View.GONE);
                cancelTravelBtn.setVisibility(View.GONE);
                clientInfo.setText("Cancelado");
                beginTravelBtn.setText("Ok");
                canceled = true;
                bottomLayout.setVisibility(View.VISIBLE);
            }else
                availabilityLayout.setVisibility(View.VISIBLE);
        }else{
            bottomLayout.setVisibility(View.VISIBLE);
            currentTravel = travel;

            availabilitySwitch.setVisibility(View.GONE);
            availabilityLayout.setVisibility(View.GONE);
            processTravelObject(currentTravel);
        }
    }

    @Override
    public void updateLocation(Location location, double rotation) {
        // Stores the position for processTravelObject, places or moves the driver marker, and
        // turns the camera to follow it.
        currentLocation = location;
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // If the map is not ready yet no marker is added, and because driverMarker stays null the
        // next update tries again.
        if (driverMarker == null) {
            if (gMap != null) {
                // Anchoring at 0.5, 0.5 centres the icon on the position instead of standing on
                // it.
                driverMarker = gMap.addMarker(new MarkerOptions()
                        .position(currentLatLng)
                        .title("Conductor")
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_round_navigation_black_edit)));
                }
        } else {
            driverMarker.setPosition(currentLatLng);
        }

            if (gMap != null) {
                // The camera keeps its zoom and centres on the driver with bearing set to
                // rotation, so 90 puts east at the top of the screen.
                CameraPosition cameraPositionLook = CameraPosition.builder(gMap.getCameraPosition())
                        .bearing((float) rotation)
                        .target(currentLatLng)
                        .zoom(gMap.getCameraPosition().zoom)
                        .build();
                gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionLook));
            }

        Log.v("aircab","rotation "+rotation);

    }

    @Override
    public void notificateInvalidSession() {
        // Called by the service on an expired session: same teardown as logOut, service stopped
        // and screen replaced by login.
        ParseUser.logOut();
        Intent stopService = new Intent(this, LocationBackService.class);
        stopService(stopService);
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    public void becomeAvailable(){
        // Marks the driver available and saves it, with the switch showing "..." and a spinner
        // meanwhile; on success the saved flag is read back, and on a failed save isAvailable
        // stays false, so setAvailability(false) runs and the service is stopped.
        final String availableStringBefore = availabilitySwitch.getText().toString();
        availabilitySwitch.setText("...");
        availabilitySwitch.setEnabled(false);
        availabilityProgress.setVisibility(View.VISIBLE);
        driver.put("available",true);
        driver.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                boolean isAvailable = false;
                if(e != null){
                    availabilitySwitch.setText(availableStringBefore);

                }else{
                    if(driver.has("available"))
                        isAvailable = driver.getBoolean("available");
                }
                setAvailability(isAvailable);
                availabilitySwitch.setEnabled(true);
                availabilityProgress.setVisibility(View.GONE);
            }
        });
    }
    public void becomeUnAvailable(){
        // Marks the driver unavailable and saves it with the status button showing "..."; both
        // outcomes call setAvailability(false), since the flag read back on success is the false
        // just written.
        String availableStringBefore = statusButton.getText().toString();
        statusButton.setText("...");
        statusButton.setEnabled(false);
        driver.put("available",false);
        final String finalStatusBefore = availableStringBefore;
        driver.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                boolean isAvailable = false;
                if(e != null){
                    statusButton.setText(finalStatusBefore);
                }else{
                    if(driver.has("available"))
                        isAvailable = driver.getBoolean("available");
                }
                setAvailability(isAvailable);
                statusButton.setEnabled(true);

            }
        });
    }

    private void setAvailability(boolean isAvailable){
        // Available: the switch is hidden, the status button is filled with the white chevron, the
        // QR scan button is shown and the service started; a driver "status" of 0, the value
        // setOccupied sends for a physical ticket, turns the button into the "Con boleto físico"
        // alarm style.
        if(isAvailable){

            availabilitySwitch.setText("OFF");
            availabilitySwitch.setVisibility(View.GONE);
            statusButton.setText("Conectado y disponible");
            statusButton.setBackgroundResource(R.drawable.rectangle_color_button);
            statusButton.setTextColor(Color.WHITE);
            statusButton.setVisibility(View.VISIBLE);
            statusButton.setCompoundDrawables(chevronWhite,null,null,null);
            if(driver != null && driver.has("status") && driver.getNumber("status").intValue() == 0) {
                statusButton.setText("Con boleto físico");
                statusButton.setBackgroundResource(R.drawable.rectangle_alarm_color);
            }
            qrScanBtn.setVisibility(View.VISIBLE);
            startBackgroundService();
        }else{
            // Unavailable: the switch reads "ON" and is shown, the status button turns white with
            // the black chevron, the QR scan button is hidden and the service is stopped and
            // unbound.
            availabilitySwitch.setText("ON");
            availabilitySwitch.setVisibility(View.VISIBLE);
            statusButton.setBackgroundResource(R.drawable.rectangle_white_button);
            statusButton.setCompoundDrawables(chevronBlack,null,null,null);
            statusButton.setVisibility(View.VISIBLE);
            statusButton.setText("Se encuentra desconectado");
            statusButton.setTextColor(Color.BLACK);
            availabilityLayout.setVisibility(View.VISIBLE);
            qrScanBtn.setVisibility(View.GONE);
            stopBackgroundService();
        }
        Log.v("aircab","is available after "+isAvailable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 20, 13, 15, 14 and OPTIONS_RESULT must stay distinct for this dispatch to
        // work.
        if (requestCode == PROFILE_ACTIVITY) {
            // RESULT_OK from the profile logs out, stops the service, removes the email push tag
            // and replaces this screen with login; other results change nothing.
            if(resultCode == RESULT_OK) {
                //logout
                ParseUser.logOut();
                Intent stopService = new Intent(this, LocationBackService.class);
                stopService(stopService);
                Intent loginIntent = new Intent(this, LoginActivity.class);
                OneSignal.deleteTag("email");
                startActivity(loginIntent);
                finish();
            }
        }else if(requestCode == CANCEL_TRAVEL_ACTIVITY){
            // After a confirmed cancel the call and cancel buttons, top layout and bottom panel
            // are cleared.
            if(resultCode == RESULT_OK){
                callPhoneBtn.setVisibility(View.GONE);
                cancelTravelBtn.setVisibility(View.GONE);
                this.topLayoutView.setCurrentTravel(null);
                bottomLayout.setVisibility(View.GONE);
            }
        }else if(requestCode == DRIVER_STATUS_ACTIVITY){
            // DriverStatusActivity must return an intent with extras here; "disconnect" makes the
            // driver unavailable, otherwise "occupied" is sent on to setOccupied.
            if(resultCode == RESULT_OK){
                Bundle extras = data.getExtras();
                boolean disconnect = extras.getBoolean("disconnect",false);
                if(disconnect)
                    becomeUnAvailable();
                else {
                    boolean onTicket = extras.getBoolean("occupied");
                    setOccupied(onTicket);
                }

            }
        }else if(requestCode == NEW_TRAVEL_ACTIVITY){
            // A new travel created from the QR screen makes the service fetch user data again.
            if(resultCode == RESULT_OK){
                    myService.fetchUserData();
            }
        }else if(requestCode == Constants.OPTIONS_RESULT){
            // Settings refreshes the top layout's navigation option whatever the result code.
            if(topLayoutView != null)
                topLayoutView.refreshNavigationOption();
        }
    }

    private void setOccupied(final boolean onTicket) {
        // The driver's "status" must already be a number, as it is read here before the call;
        // changeDriverStatus gets 0 for a physical ticket and 1 otherwise.
        Log.v("aircab","driver status "+driver.getNumber("status").intValue());
        statusButton.setText("...");
        Map <String,Object> params = new HashMap<>();
        params.put("driver_id",driver.getObjectId());
        params.put("new_status",onTicket? 0:1);
        ParseCloud.callFunctionInBackground("changeDriverStatus", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                    // Only a successful call copies the returned status; on failure the old status
                    // stays, so the label below goes back to what it was.
                    if(e == null){
                        driver.put("status",object.getNumber("status"));
                    }

                Log.v("aircab","driver status "+driver.getNumber("status").intValue());
                    // Status 0 gives the "Con boleto fisico" alarm style and any other value the
                    // connected style, so onTicket true with a successful call ends at "Con boleto
                    // fisico".
                    if(driver.getNumber("status").intValue() == 0) {
                        statusButton.setText("Con boleto fisico");
                        statusButton.setBackgroundResource(R.drawable.rectangle_alarm_color);
                    }else{
                        statusButton.setText("Conectado y disponible");
                        statusButton.setBackgroundResource(R.drawable.rectangle_color_button);
                    }

                // The updated driver object is passed to the service when one is bound.
                if(myService != null)
                    myService.setDriver(driver);

            }
        });
    }

    @Override
    public void onClick(View v) {
        // One handler for three views: the switch makes the driver available, the menu button
        // toggles the drawer, and the status button opens DriverStatusActivity with the driver, or
        // tries getDriver again while no driver is loaded.
        switch (v.getId()){
            case R.id.availableSwitch:
                    becomeAvailable();
                break;
            case R.id.menuButton:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if(drawer.isDrawerOpen(GravityCompat.START)){
                    drawer.closeDrawer(GravityCompat.START);
                }else{
                    drawer.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.statusButton:
                if(driver != null){
                    Intent statusIntent = new Intent(this,DriverStatusActivity.class);
                    statusIntent.putExtra("driver",driver);
                    startActivityForResult(statusIntent,DRIVER_STATUS_ACTIVITY);
                }else{
                    getDriver();
                }

            break;

        }
    }


}
