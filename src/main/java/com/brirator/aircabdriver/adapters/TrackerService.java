/*
 * Retrofit declarations of two form-encoded POST calls that report a driver's position to the
 * server. Both return an RxJava Observable of the same response model, so nothing is sent until
 * the Observable is subscribed.
 */
package com.brirator.aircabdriver.adapters;

import com.brirator.aircabdriver.models.TrackerResponseModel;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface TrackerService {

    /**
     * Sends the driver id, coordinates, heading and current trip id as form fields.
     */
    @FormUrlEncoded
    @POST("updatelocation")
    Observable<TrackerResponseModel> updateLocation(@Field("driver_id") String driver_id,
                                                         @Field("latitude") double latitude,
                                                         @Field("longitude") double longitude,
                                                         @Field("bearing") double bearing,
                                                    @Field("travel_id") String travel_id);
    /**
     * Like updateLocation, but without bearing or trip, and with an added integer version field.
     */
    @FormUrlEncoded
    @POST("lastupdate")
    Observable<TrackerResponseModel> lastUpdate(@Field("driver_id") String driver_id,
                                                @Field("version") int version,
                                                @Field("latitude") double latitude,
                                                @Field("longitude") double longitude);
}
