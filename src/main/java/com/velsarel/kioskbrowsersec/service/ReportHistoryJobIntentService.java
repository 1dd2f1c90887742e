/*
 * Reports update-history events for this device to the backend. enqueueWork packs an event code
 * and an optional installed version into an Intent and queues it under one fixed job id.
 * onHandleWork reads them back on the worker thread and hands them to sendUpdateHistoryEvent,
 * which callers can also invoke directly. That method does nothing when no device UID is stored;
 * otherwise it queues an asynchronous form POST and only logs the result.
 */
package com.velsarel.kioskbrowsersec.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.google.gson.annotations.SerializedName;
import com.velsarel.kioskbrowsersec.SecurityModule;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ReportHistoryJobIntentService extends JobIntentService {

    public static final int SECMOD_REQUEST_SENT = 101;
    public static final int SECMOD_REQUEST_RECEIVED = 102;
    public static final int SECMOD_DOWNLOAD_STARTED = 103;
    public static final int SECMOD_DOWNLOAD_FAILED = 104;
    public static final int SECMOD_DOWNLOAD_COMPLETE = 105;
    public static final int SECMOD_INSTALLATION_STARTED = 106;
    public static final int SECMOD_INSTALLATION_COMPLETE = 107;

    static final int JOB_ID = 1000;
    public static String EXTRA_EVENT = "EXTRA_EVENT";
    public static String EXTRA_INSTALLED_VERSION = "EXTRA_INSTALLED_VERSION";

    public static final int REQUEST_SENT = 1;
    public static final int REQUEST_RECEIVED = 2;
    public static final int DOWNLOAD_STARTED = 3;
    public static final int DOWNLOAD_FAILED = 4;
    public static final int DOWNLOAD_COMPLETE = 5;
    public static final int INSTALLATION_STARTED = 6;
    public static final int INSTALLATION_COMPLETE = 7;
    public static final int INSTALLATION_FAILED_NO_APK = 8;
    public static final int INSTALLATION_FAILED = 9;


    /**
     * A null version leaves the extra out, so onHandleWork later reads 0 for it.
     */
    public static void enqueueWork(Context context, int event, Integer version) {
        Intent intent = new Intent(context, ReportHistoryJobIntentService.class);
        intent.putExtra(EXTRA_EVENT, event);
        if (version != null) {
            intent.putExtra(EXTRA_INSTALLED_VERSION, version);
        }
        // Every call uses JOB_ID, so all reports share one work queue and JobIntentService handles
        // them one after another.
        enqueueWork(context, ReportHistoryJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            int event = intent.getIntExtra(EXTRA_EVENT, 0);
            // A missing version defaults to 0 and is sent as the string "0".
            int installedVersion = intent.getIntExtra(EXTRA_INSTALLED_VERSION, 0);
            sendUpdateHistoryEvent(this, event, installedVersion);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * Event and version go out as decimal strings; a null version becomes "null" through
     * String.valueOf, and a null event throws at toString, which the catch below only logs.
     */
    public static void sendUpdateHistoryEvent(Context context, Integer event, Integer version) {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            // A missing or empty UID ends the call quietly, before any network request.
            if (preferencesHelper.getDeviceUID() == null || preferencesHelper.getDeviceUID().isEmpty()) {
                return;
            }
            // enqueue returns at once and the callbacks run later, so the surrounding try/catch
            // covers only building and queuing the call, not response handling.
            SecurityModule.kbrApiClient.sendUpdateHistoryEvent(preferencesHelper.getDeviceUID(), event.toString(), String.valueOf(version)).enqueue(new Callback<UpdateHistoryResult>() {
                @Override
                public void onResponse(Call<UpdateHistoryResult> call, Response<UpdateHistoryResult> response) {
                    // Retrofit gives a null body for non-2xx responses, and the body is also null
                    // when the response is empty; both cases log the response summary instead.
                    if (response.body() != null) {
                        Timber.d("Message " + response.body().message);
                        Timber.d("Updated " + String.valueOf(response.body().inserted));
                        if (!response.body().inserted) {
                            Timber.d(response.body().message);
                        }
                    } else {
                        Timber.e(response.toString());
                    }
                }

                @Override
                public void onFailure(Call<UpdateHistoryResult> call, Throwable t) {
                    Timber.e(t);
                }
            });
        } catch (Exception e) {
            Timber.d(e);
        }


    }

    /**
     * Response shape for the history POST; message maps from the "message" key, and the callback
     * reads inserted to decide whether to log the message a second time.
     */
    public class UpdateHistoryResult {
        @SerializedName("message")
        public String message;

        private boolean inserted;
    }
}
