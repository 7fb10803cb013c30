/*
 * Retrofit GET to qrcode/ with the id as a query parameter, emitted as an RxJava Observable.
 */
package com.brirator.aircabdriver.adapters;

import com.brirator.aircabdriver.models.QRResponseModel;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface QRService {

    @GET("qrcode/?")
    Observable<QRResponseModel> getQRImage(@Query("id") String id);
}
