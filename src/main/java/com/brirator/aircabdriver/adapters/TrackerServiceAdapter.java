/*
 * Keeps one lazily built Retrofit TrackerService that uses Gson for bodies and returns RxJava
 * Observables. setBaseUrl stores the URL and drops any built service, so the next call builds one
 * against the new URL. updateLocation forwards to that service.
 */
package com.brirator.aircabdriver.adapters;

import com.brirator.aircabdriver.models.TrackerResponseModel;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;

/**
 * Calls the tracker service at the base URL that DeliverApplication hands in.
 */
public class TrackerServiceAdapter {

    private static String baseUrl;
    private static TrackerService service;

    public static void setBaseUrl(String url) {
        baseUrl = url;
        // Clearing the service forces getService to rebuild it against the new URL.
        service = null;
    }

    /**
     * Precondition: setBaseUrl has run, because Retrofit's builder rejects a null base URL.
     */
    private static TrackerService getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(TrackerService.class);
        }
        return service;
    }

    public static Observable<TrackerResponseModel> updateLocation(String driverId, double latitude, double longitude,
                                                                  double bearing, String travelId) {
        // The returned Observable comes from Retrofit's RxJava adapter, which sends the request
        // only when it is subscribed.
        return getService().updateLocation(driverId, latitude, longitude, bearing, travelId);
    }
}
