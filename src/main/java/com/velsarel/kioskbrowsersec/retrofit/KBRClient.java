/*
 * Declares the Retrofit endpoints the app calls on its backend. They post a push token as a
 * request body, post update-history events as form fields, fetch license keys with the app
 * signature in a custom header, and stream a file from any URL. Each method returns a Call that
 * has not run yet, and callers start it with enqueue.
 */
package com.velsarel.kioskbrowsersec.retrofit;

import com.velsarel.kioskbrowsersec.fcm.MyFirebaseInstanceIDService;
import com.velsarel.kioskbrowsersec.service.ReportHistoryJobIntentService;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface KBRClient {

    @POST("/api/SECFCM")
    Call<MyFirebaseInstanceIDService.FCMKNOXAzureResult> sendSECFCMToken(@Body SendFCMTokenBody SendFCMTokenBody);

    @FormUrlEncoded
    @POST("/api/DeviceUpdateHistoryEvent")
    Call<ReportHistoryJobIntentService.UpdateHistoryResult> sendUpdateHistoryEvent(@Field("identifier") String identifier,
                                                                                   @Field("eventtype") String eventType,
                                                                                   @Field("build") String build);

    @GET("/api/Knox/0")
    Call<String> getKnoxKey(@Header("kioskbrowsersec") String sha512);


    @GET("/api/KnoxSKL/0")
    Call<KnoxKeyResult> getKnoxKeys(@Header("kioskbrowsersec") String sha512);


    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrl(@Url String fileUrl);
}
