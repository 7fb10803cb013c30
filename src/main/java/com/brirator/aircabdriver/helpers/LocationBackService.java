/*
 * Runs as a foreground Android service that tracks the signed-in driver's position and keeps the
 * driver's server-side state in sync. On creation it posts the ongoing notification, listens to
 * the Parse live-query socket and asks the fused location provider for fixes. The first last-known
 * fix triggers getDriverData, which loads the active Driver row, reads and subscribes to the user
 * row, and starts the ping loop. Every 8 s pingTimer calls pingLastUpdate, and each change to the
 * user row goes through processUserObject into fetchQueue or fetchTravel, which fill
 * pendingRequest or currentTravel. A bound client receives these results and each new position
 * through the ServiceCallbacks it registers with setCallbacks.
 */
package com.brirator.aircabdriver.helpers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.brirator.aircabdriver.MainActivity;
import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.activity.NewRequestActivity;
import com.brirator.aircabdriver.adapters.TrackerServiceAdapter;
import com.brirator.aircabdriver.models.Constants;
import com.brirator.aircabdriver.models.TrackerResponseModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.onesignal.OneSignal;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.livequery.LiveQueryException;
import com.parse.livequery.ParseLiveQueryClient;
import com.parse.livequery.ParseLiveQueryClientCallbacks;
import com.parse.livequery.SubscriptionHandling;

import java.util.Date;
import java.util.HashMap;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocationBackService extends Service {
    /**
     * Ids passed to NotificationManager.notify; posting again with the same id replaces the
     * earlier notification of that kind instead of adding another.
     */
    public static final int NOTIFICATION_NEW_REQUEST_ID = 2;
    public static final int NOTIFICATION_CANCEL_ID = 3;

    /**
     * Countdown length of pingTimer: each time it finishes it pings and starts again, so a loaded
     * driver is reported about every 8000 ms.
     */
    private final int miliseconsBetweenPing = 8000;
    /**
     * Delay of the one-shot socketTimer, which starts after a socket disconnect or a lost user
     * subscription.
     */
    private final int miliseconsBetweenSocketCheck = 10000;

    /**
     * Self-restarting loop; it stays idle until fetchUserData, getDriverData's failure branch or
     * socketTimer first starts it.
     */
    private CountDownTimer pingTimer;
    private CountDownTimer socketTimer;
    private BroadcastReceiver notificationReceiver;

    /**
     * Heading in degrees from 0 to 360, computed by bearingBetweenLocations from the previous fix
     * to the newest one. It stays 0 until two fixes exist, and it is sent with each location
     * update and tracker call.
     */
    private double currentBearing = 0;
    // 5 seconds
    private static final long INTERVAL = 1000 * 5;
    // 2 seconds
    private static final long FASTEST_INTERVAL = 1000 * 2;
    /**
     * Minimum movement in meters before the fused provider delivers a fix. With the 5 s interval,
     * a parked car yields no callbacks, so currentLocation keeps its last value and each ping
     * resends it.
     */
    private static final long SMALLEST_DISPLACEMENT = 100L;


    /**
     * One binder instance is returned to every client; it hands out a direct in-process reference
     * to this service.
     */
    private final IBinder binder = new LocalBinder();
    private static final String TAG = "CustomLocService";

    private Context mainContext;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Single listener slot filled by setCallbacks. Every push checks it for null, so results
     * produced before a client registers are dropped; the client can pull them later with
     * fetchLocation or fetchCurrentData.
     */
    private ServiceCallbacks serviceCallbacks;

    // Data
    public ParseObject driver;
    /**
     * pendingRequest and currentTravel are kept apart. fetchQueue clears the travel, fetchTravel
     * clears the request, and processUserObject clears both when the user row points to neither.
     */
    public ParseObject pendingRequest;
    public ParseObject currentTravel;
    /**
     * True only while the fetched travel's status equals Constants.STATUS_TRAVEL_TO_DESTINY;
     * fetchTravel resets it on each fetch that finds a travel.
     */
    public boolean onTravel;

    /**
     * Guards pingLastUpdate so that at most one tracker update is in flight; it is reset only by
     * that update's onError or onNext.
     */
    private boolean savingLocation;
    private Location mLastLocation;
    /**
     * True from onCreate until onDestroy. The live-query disconnect and unsubscribe handlers read
     * it so that teardown does not start socketTimer.
     */
    public boolean canSendData;
    private LocationCallback mLocationCallback;
    /**
     * The package versionCode, sent with every lastUpdate ping; it stays 0 if the package lookup
     * fails.
     */
    int version;


    /**
     * Set true by addPoint before its cloud call and back to false in that call's callback.
     */
    private boolean addingPoints;

    /**
     * Queue object for which incomingRequestNotification last launched NewRequestActivity.
     */
    private ParseObject lastQueueNotified;
    /**
     * Latest accepted fix. It is the source of the ping coordinates and the start point for the
     * next bearing.
     */
    private Location currentLocation;

    ParseLiveQueryClient parseLiveQueryClient;
    /**
     * Set true by the connected callback and false by disconnect or any error. socketTimer reads
     * it to decide whether to call reconnect.
     */
    private boolean socketConnected;
    /**
     * Becomes true only when the server confirms the subscription in onSubscribe, not when
     * subscribe is called.
     */
    private boolean subscribedToUser;
    /**
     * Built in onCreate to match the current user's objectId. The same instance serves the
     * one-shot fetch, subscribe and both unsubscribe calls.
     */
    private ParseQuery<ParseObject> queryUser;
    Location cdmx;

    /**
     * Runs before onCreate, so no context is available yet. It only creates the timers and the
     * receiver without starting anything; the location and notification setup waits for onCreate.
     */
    public LocationBackService() {
        version = 0;
        parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
        socketConnected = false;
        subscribedToUser = false;
        cdmx = new Location("");

        // If pingLastUpdate throws, the catch logs the error and start is skipped, so the loop
        // waits for fetchUserData or socketTimer to start it again.
        pingTimer = new CountDownTimer(miliseconsBetweenPing, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                try {
                    // Cancelling first makes the following start begin a fresh full countdown.
                    pingTimer.cancel();
                    Log.i("aircab", "pingtimer start");
                    pingLastUpdate();
                    pingTimer.start();
                } catch (Exception e) {
                    Log.e("Error","Error: "+e.toString());
                }
            }
        };

        socketTimer = new CountDownTimer(miliseconsBetweenSocketCheck, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            // A one-shot check, started only after a disconnect or an unsubscribe. It pings once
            // and restarts the ping loop, reconnects only while the socket is down and
            // resubscribes, with the user's handlers, only while no user subscription is active.
            public void onFinish() {
                try {
                    pingTimer.cancel();
                    Log.i("aircab", "socketTimer start");
                    pingLastUpdate();
                    pingTimer.start();

                    if (!socketConnected) {
                        parseLiveQueryClient.reconnect();
                    }

                    if (!subscribedToUser) {
                        subscribeToUser();
                    }
                } catch (Exception e) {
                    Log.e("Error","Error: "+e.toString());
                }
            }
        };

        // Receiver that only logs each broadcast it gets.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("broadcast", "received");
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("aircab", "binded");

        return binder;
    }

    /**
     * Gives bound clients in the same process the service object itself, so they can call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public LocationBackService getService() {
            return LocationBackService.this;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }


    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        onTravel = false;
        savingLocation = false;
        addingPoints = false;
        canSendData = true;
        mainContext = this;

        cdmx.setLatitude(19.433233);
        cdmx.setLongitude(-99.080481);

        try {
            // A failed lookup is only printed and leaves version at 0.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the ongoing notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        // On O and later the notification goes to the "AircabDriver" channel, created just before.
        // From JELLY_BEAN up to O the compat builder is used instead. Below JELLY_BEAN
        // startForeground is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "AircabDriver";

            createNotificationChannel();

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Aircab")
                    .setContentText("En servicio")
                    .setSmallIcon(R.drawable.ic_directions_car_white_24dp)
                    .setContentIntent(pendingIntent)
                    .setTicker("Ticker")
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setColorized(true)
                    .build();

            // Id 1000 differs from NOTIFICATION_NEW_REQUEST_ID and NOTIFICATION_CANCEL_ID, so
            // those notifications never replace the ongoing one.
            startForeground(1000, notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Aircab")
                    .setContentText("En servicio")
                    .setSmallIcon(R.drawable.ic_directions_car_white_24dp)
                    .setContentIntent(pendingIntent)
                    .setTicker("Ticker")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setColorized(true)
                    .build();
            startForeground(1000, notification);
        }

        queryUser = ParseQuery.getQuery("_User");
        queryUser.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());

        // These callbacks only keep socketConnected current. Reconnecting is left to socketTimer,
        // which only a disconnect or an unsubscribe starts.
        parseLiveQueryClient.registerListener(new ParseLiveQueryClientCallbacks() {
            @Override
            public void onLiveQueryClientConnected(ParseLiveQueryClient parseLiveQueryClient) {
                Log.i(TAG, "onLiveQueryClientConnected");
                socketConnected = true;
            }

            @Override
            public void onLiveQueryClientDisconnected(ParseLiveQueryClient parseLiveQueryClient,
                                                      boolean b) {
                Log.i(TAG, "onLiveQueryClientDisconnected");
                socketConnected = false;
                // Not after onDestroy, whose own disconnect ends up here.
                if (canSendData) socketTimer.start();
            }

            @Override
            public void onLiveQueryError(ParseLiveQueryClient parseLiveQueryClient, LiveQueryException e) {
                Log.i(TAG, "onLiveQueryError");
                // Errors clear the flag but start no timer, so reconnection waits for a pending
                // socketTimer or a later disconnect.
                socketConnected = false;
            }

            @Override
            public void onSocketError(ParseLiveQueryClient parseLiveQueryClient, Throwable throwable) {
                Log.i(TAG, "onSocketError");
                socketConnected = false;
            }
        });

        // Only the first fix of each batch reaches updateLocation, together with the travel,
        // onTravel and driver fields as they are at that moment; the other fixes are only logged.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                for (Location location : locationResult.getLocations()) {
                    Log.v(TAG, "new location lat:" + location.getLatitude() + " lon:" + location.getLongitude());
                }

                Location lastLocation = locationResult.getLastLocation();
                Log.v(TAG, "new lastLocation lat:" + lastLocation.getLatitude() + " lon:" + lastLocation.getLongitude());
                if (locationResult.getLocations().size() > 0) {
                    updateLocation(locationResult.getLocations().get(0), currentTravel, onTravel, driver);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };

        // Requested last, once the callback and live-query listener are in place.
        beginGpsUpdates();
    }

    @Override
    public void onDestroy() {
        Log.i("aircab", "destroyed");
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        pingTimer.cancel();
        socketTimer.cancel();
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        parseLiveQueryClient.unsubscribe(queryUser);
        parseLiveQueryClient.disconnect();
        // Cleared so the unsubscribe and disconnect callbacks that this teardown causes do not
        // start socketTimer again.
        canSendData = false;
    }


    /**
     * Requires fine or coarse permission. Without either, no updates are requested and
     * getDriverData is not reached from here, so driver stays null and nothing is pinged. The null
     * looper delivers callbacks on the calling thread's looper, which is the main thread when
     * called from onCreate.
     */
    private void beginGpsUpdates () {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission
        } else {

            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);

            mFusedLocationClient.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    null /* Looper */);

            // The last known fix starts the driver lookup. The fix may be null, in which case the
            // first updateLocation inside getDriverData's callback does nothing.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Log.i("aircab", "getLastLocation");
                            getDriverData();
                            currentLocation = location;
                        }
                    });
        }
    }

    /**
     * The channel id must match the "AircabDriver" id used in onCreate and
     * incomingRequestNotification. Registering an existing id again leaves its importance
     * unchanged.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "En servicio";
            String description = "Muestra status del conductor";
            String NOTIFICATION_CHANNEL_ID = "AircabDriver";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new
                    NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Looks up the first active Driver row of the current user. On success it reads and subscribes
     * to the user row, pings at once and pushes the current fix. Any failure, including no
     * matching row, only restarts pingTimer, and a ping does nothing while driver is null. The
     * real retry comes from updateLocation, which calls this method on every fix while driver is
     * null.
     */
    private void getDriverData() {
        if (ParseUser.getCurrentUser() != null) {
            ParseQuery<ParseObject> driverQuery = ParseQuery.getQuery("Driver");
            driverQuery.whereEqualTo("user", ParseUser.getCurrentUser());
            driverQuery.whereEqualTo("is_active", true);
            driverQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject parseDriver, ParseException e) {
                    if (e == null) {
                        Log.i("aircab", "getDriverData");
                        driver = parseDriver;
                        fetchUserData();
                        subscribeToUser();
                        pingLastUpdate();
                        updateLocation(currentLocation, currentTravel, onTravel, driver);
                    } else {
                        Log.e("aircab", "error geting driver : " + e.getLocalizedMessage());
                        pingTimer.cancel();
                        pingTimer.start();
                    }
                }
            });
        }
    }

    /**
     * Does nothing without a driver. Otherwise it restarts the ping countdown and reads the user
     * row once, routing it through processUserObject just like a live event. A failed read is
     * ignored.
     */
    public void fetchUserData() {
        Log.i("aircab", "fetching user data");

        if (driver != null) {
            pingTimer.cancel();
            pingTimer.start();
            queryUser.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject user, ParseException e) {
                    if (user != null) {
                        processUserObject(user);
                    }
                }
            });
        }
    }

    /**
     * Drops the previous subscription when one is confirmed, then subscribes again and attaches
     * the event, subscribe and unsubscribe handlers to the new subscription.
     */
    private void subscribeToUser() {
        Log.i(TAG, "subscribing To User");
        if (subscribedToUser) {
            parseLiveQueryClient.unsubscribe(queryUser);
        }

        SubscriptionHandling<ParseObject> subscriptionHandling = parseLiveQueryClient.subscribe(queryUser);

        subscriptionHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
            @Override
            public void onEvents(ParseQuery<ParseObject> query,
                                 SubscriptionHandling.Event event,
                                 ParseObject object) {

                // Every event kind on the user row is handled the same way: the object's current
                // fields decide what happens.
                processUserObject(object);
                Log.i(TAG, "event in user with id " + object.getObjectId());
            }
        });

        subscriptionHandling.handleSubscribe(new SubscriptionHandling.HandleSubscribeCallback<ParseObject>() {
            @Override
            public void onSubscribe(ParseQuery<ParseObject> query) {
                Log.i(TAG, "subscribed to User");
                subscribedToUser = true;
                // Reading the row again after the subscription is confirmed picks up changes made
                // before live events began arriving.
                fetchUserData();
            }
        });

        subscriptionHandling.handleUnsubscribe(new SubscriptionHandling.HandleUnsubscribeCallback<ParseObject>() {
            @Override
            public void onUnsubscribe(ParseQuery<ParseObject> query) {
                Log.i(TAG, "unsubscribed from User");
                subscribedToUser = false;
                // The socket timer resubscribes once it finds subscribedToUser false; not after
                // onDestroy, whose own unsubscribe ends up here.
                if (canSendData) socketTimer.start();
            }
        });
    }

    /**
     * Gives queueDriver precedence over travelDriver. For example, a row holding both pointers is
     * treated as a pending request. In the "no travel no queue" case both fields are cleared and
     * the client is told the driver is idle.
     */
    private void processUserObject(ParseObject user) {
        Log.i("aircab", "processUserObject");

        // Broadcast sent with status 0 from the travel branch and the idle branch; the queue
        // branch sends no broadcast.
        final Intent intent = new Intent("com.brirator.aircabdriver.socketmessage");

        if (user.has("status")) {
            Log.i(TAG, "user has status " + user.getNumber("status").intValue());
        }
        if (user.has("queueDriver")) {
            //pending request found
            Log.i(TAG, "queueDriver found ");
            if (pendingRequest != null) {
                // Only objectIds are compared. A row still pointing at the queue already held
                // causes no refetch and no new launch of NewRequestActivity.
                if (!pendingRequest.getObjectId().equals(user.getParseObject("queueDriver").getObjectId())) {
                    fetchQueue(user.getParseObject("queueDriver").getObjectId(), driver);
                } else {
                    //do nothing
                    Log.i(TAG, "queueDriver already fetched ");
                };
            } else {
                fetchQueue(user.getParseObject("queueDriver").getObjectId(), driver);
            }
        } else if (user.has("travelDriver")) {
            //active travel found
            Log.i(TAG, "travelDriver found");
            intent.putExtra("status", 0);
            sendBroadcast(intent);
            // There is no same-id check here, so every user event refetches the travel.
            fetchTravel(user.getParseObject("travelDriver").getObjectId());
        } else {
            Log.i(TAG, "no travel no queue found");
            currentTravel = null;
            pendingRequest = null;

            // Posted to the main looper, so the broadcast and passData run on the main thread.
            // pendingRequest and currentTravel are read when the runnable runs, and nothing is
            // sent when no client is registered.
            Handler handler = new Handler(this.getMainLooper());
            handler.post(new Runnable(){
                public void run(){
                    if (serviceCallbacks != null) {
                        intent.putExtra("status", 0);
                        sendBroadcast(intent);
                        serviceCallbacks.passData(pendingRequest, currentTravel);
                    }
                }
            });
        }
    }

    /**
     * Without a driver the new fix is dropped and the driver lookup is retried instead. With a
     * driver, a null fix is ignored; otherwise the bearing is computed from the previous fix
     * before that fix is overwritten.
     */
    private void updateLocation(Location loc, ParseObject travel, boolean onTravel, ParseObject driver) {
        if (driver != null) {
            if (loc != null) {
                // Update driver current position
                if (currentLocation != null) {
                    // With no previous fix, currentBearing keeps its value, which is 0 before any
                    // bearing has been computed.
                    currentBearing = bearingBetweenLocations(currentLocation, loc);
                }

                currentLocation = loc;

                if (serviceCallbacks != null) {
                    serviceCallbacks.updateLocation(currentLocation, currentBearing);
                }
            }
        } else {
            getDriverData();
        }
    }


    /**
     * Reports a point to the addPointToTravel cloud function and also writes the coordinates into
     * the travel itself. saveEventually queues that save locally when the server cannot be
     * reached.
     */
    private void addPoint(ParseObject travel, Location loc) {
        addingPoints = true;

        HashMap params = new HashMap();
        params.put("travel_id", travel.getObjectId());
        params.put("latitude", loc.getLatitude());
        params.put("longitude", loc.getLongitude());

        Log.i("addingpoint", "addinpoint");

        ParseCloud.callFunctionInBackground("addPointToTravel", params, new FunctionCallback<Boolean>() {
            public void done(Boolean status, ParseException e) {
                addingPoints = false;
                Log.i("addingpoint" ,"status " + status);

                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        // An invalid session token ends the service through invalidateSession.
                        invalidateSession();
                    }
                }
            }
        });

        // Rudimentary hard save
        travel.put("current_lat", loc.getLatitude());
        travel.put("current_lon", loc.getLongitude());
        travel.saveEventually();
    }

    /**
     * The client pointer is included so the fetched travel carries its client data. If the travel
     * no longer exists, the lookup yields a null object, which clears currentTravel.
     */
    private void fetchTravel(String parseObjectId) {
        ParseQuery<ParseObject> travelQuery = ParseQuery.getQuery("Travel");
        travelQuery.include("client");

        travelQuery.getInBackground(parseObjectId, new GetCallback<ParseObject>() {
            public void done(ParseObject travelObject, ParseException e) {
                // A failed lookup, other than a travel that no longer exists, keeps what is held.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    return;
                }
                if (travelObject != null) {
                    currentTravel = travelObject;

                    // For example, a travel whose status equals STATUS_TRAVEL_TO_DESTINY sets
                    // onTravel to true; any other status sets it to false.
                    if (currentTravel.getInt("status") == Constants.STATUS_TRAVEL_TO_DESTINY) {
                        // travel started
                        onTravel = true;
                    } else {
                        onTravel = false;
                    }
                } else {
                    currentTravel = null;
                }

                // A travel replaces any pending request, keeping the two fields apart.
                pendingRequest = null;

                if (serviceCallbacks != null) {
                    Log.i("aircab", "passing travel date");

                    serviceCallbacks.passData(pendingRequest, currentTravel);
                }
            }
        });
    }

    /**
     * Lets a newly bound client pull the latest position; it sends nothing before the first fix.
     */
    public void fetchLocation() {
        if (serviceCallbacks != null && currentLocation != null) {
            serviceCallbacks.updateLocation(currentLocation, currentBearing);
        }
    }

    /**
     * Also requires a fix, so before the first location a client gets no request or travel data
     * even if one is known.
     */
    public void fetchCurrentData() {
        if (serviceCallbacks != null && currentLocation != null) {
            Log.e("aircab", "fetchCurrentData");
            serviceCallbacks.passData(pendingRequest, currentTravel);
        }
    }

    /**
     * A found queue is announced by launching NewRequestActivity, then sent to the client with the
     * travel cleared. A missing queue clears pendingRequest.
     */
    private void fetchQueue(String parseObjectId, final ParseObject driver) {
        Log.e("aircab", "fetchQueue");
        ParseQuery<ParseObject> queueQuery = ParseQuery.getQuery("Queue");
        queueQuery.getInBackground(parseObjectId, new GetCallback<ParseObject>() {
            public void done(ParseObject queueObject, ParseException e) {
                // A failed lookup, other than a request that no longer exists, keeps what is held.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    return;
                }
                if (queueObject != null) {
                    pendingRequest = queueObject;

                    // Runs on each successful fetch; the id check in processUserObject keeps the
                    // same queue from being announced twice.
                    incomingRequestNotification(pendingRequest, driver);
                } else {
                    pendingRequest = null;
                }

                currentTravel = null;

                if (serviceCallbacks != null) {
                    serviceCallbacks.passData(pendingRequest, currentTravel);
                }
            }
        });
    }

    /**
     * Does nothing without a driver. The lastUpdate cloud call goes out on every run, and includes
     * coordinates only once a fix exists. For example, if a tracker update takes 12 s, the ping at
     * 8 s still sends lastUpdate but skips the tracker call because savingLocation is still true.
     */
    private void pingLastUpdate() {
        if (driver != null) {
            HashMap params = new HashMap();
            params.put("driver_id", driver.getObjectId());

            if (currentLocation != null) {
                params.put("latitude", currentLocation.getLatitude());
                params.put("longitude", currentLocation.getLongitude());
            }

            params.put("version", version);
            params.put("device_time", new Date());

            ParseCloud.callFunctionInBackground("lastUpdate", params, new FunctionCallback<Boolean>() {
                public void done(Boolean status, ParseException e) {
                    if (e != null) {
                        // An invalid session token ends the service through invalidateSession.
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            invalidateSession();
                        }
                    }
                }
            });

            if (!savingLocation && currentLocation != null) {
                // Skip while a previous location save is still in flight
                savingLocation = true;

                ParseGeoPoint point = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                Log.e(TAG, "new currentLocation " + currentLocation.getLatitude() + " long:" + currentLocation.getLongitude());

                // A null travel id tells the tracker that the driver has no active travel.
                String travelId = currentTravel != null ? currentTravel.getObjectId() : null;
                // The request runs on a new thread and its result is observed on the main thread,
                // so savingLocation is reset on the main thread.
                TrackerServiceAdapter
                        .updateLocation(driver.getObjectId(), currentLocation.getLatitude(), currentLocation.getLongitude(), currentBearing, travelId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<TrackerResponseModel>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.i("error", "error " + e.getLocalizedMessage());
                                savingLocation = false;
                            }

                            @Override
                            public void onNext(TrackerResponseModel msg) {
                                Log.i("updateLocation", "msg " + msg.getMessage());
                                savingLocation = false;
                            }
                        });
            }
        }
    }

    /**
     * Computes the initial great-circle bearing from location1 to location2 in degrees. For a
     * point due north on the same longitude, dLon is 0 and y is 0, so the result is 0. For a point
     * due east on the equator, x is 0 and y is positive, so the result is 90. A westward result of
     * -90 is mapped to 270 by the final step.
     */
    private double bearingBetweenLocations(Location location1, Location location2) {
        double PI = 3.14159;
        double lat1 = location1.getLatitude() * PI / 180;
        double long1 = location1.getLongitude() * PI / 180;
        double lat2 = location2.getLatitude() * PI / 180;
        double long2 = location2.getLongitude() * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // Adding 360 before the modulo maps atan2's -180 to 180 range onto 0 to 360.
        brng = (brng + 360) % 360;

        return brng;
    }


    /**
     * Stops the ping loop, warns a registered client, clears driver and the OneSignal "email" tag,
     * then stops the service, which runs onDestroy.
     */
    private void invalidateSession () {
        // Invalid session detected
        pingTimer.cancel();
        if (serviceCallbacks != null) {
            Log.i(TAG, "invalid session alert send");
            serviceCallbacks.notificateInvalidSession();
        } else {
            Log.i(TAG, "invalid session alert not send");
        }
        driver = null;
        OneSignal.deleteTag("email");
        stopSelf();
    }


    /**
     * Posts with the fixed id NOTIFICATION_CANCEL_ID, so repeated cancellations replace each
     * other; tapping the notification opens MainActivity.
     */
    private void notifyCancelation () {
        Log.i("aircab", "travel cancelado");

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_directions_car_white_24dp)
                        .setContentTitle("Servicio Cancelado")
                        .setContentText("El cliente ha cancelado el servicio")
                        .setVibrate(new long[]{1000, 1000})
                        .setNumber(1);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFICATION_CANCEL_ID, notificationBuilder.build());
    }

    /**
     * Records the queue as the last one notified, then starts NewRequestActivity with the queue,
     * driver and user ids.
     */
    private void incomingRequestNotification(final ParseObject queue, final ParseObject driver) {
        Log.i("aircab", "incomingRequestNotification");

        Intent nextIntent = new Intent(this, NewRequestActivity.class);
        PendingIntent nextPendingIntent = PendingIntent.getActivity(this,0, nextIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "AircabDriver";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_directions_car_white_24dp)
                        .setContentTitle("Solicitud de Servicio")
                        .setContentText("Nuevo Servicio Disponible")
                        .setVibrate(new long[]{1000, 2000, 1000})
                        .setNumber(1)
                        .setContentIntent(nextPendingIntent);

        lastQueueNotified = queue;

        // Launch new activity
        Intent intent = new Intent(this, NewRequestActivity.class);
        // A service is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("queue_id", queue.getObjectId());
        intent.putExtra("driver_id", driver.getObjectId());
        // Assumes a signed-in user; getCurrentUser must be non-null here.
        intent.putExtra("driver_user_id", ParseUser.getCurrentUser().getObjectId());
        startActivity(intent);
    }


    /**
     * Holds only one listener: a new client replaces the previous one, and passing null stops all
     * pushes.
     */
    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * passData receives the request and travel. Each path that sets one of them clears the other,
     * and both null means the driver is idle.
     */
    public interface ServiceCallbacks {
        void passData(ParseObject request, ParseObject travel);
        void updateLocation(Location location, double bearing);
        void notificateInvalidSession();
    }

    /**
     * Lets a client supply the driver directly. The argument must be non-null and carry a numeric
     * "status" field, because that field is read for the log.
     */
    public void setDriver(ParseObject parseDriver) {
        driver = parseDriver;
        Log.v("CustomLocService", "driver status " + driver.getNumber("status").intValue());
    }
}
