/*
 * Application class that sets up process-wide state when the app starts: preferences, debug
 * logging, and one Retrofit client for the app's server, held in a static field. Other code
 * reaches the server through that field, so it can be used only after onCreate has run.
 */
package com.velsarel.kioskbrowsersec;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.retrofit.KBRClient;
import com.velsarel.kioskbrowsersec.util.Knox;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class SecurityModule extends Application {

    /**
     * Null until onCreate runs, then set once per process start.
     */
    public static KBRClient kbrApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesHelper.init(this);
        Timber.plant(new Timber.DebugTree());

        // Callbacks show toasts, so they run on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Only enqueued calls use the callback executor; a synchronous execute() returns on its
        // caller's thread.
        kbrApiClient = new Retrofit.Builder()
                .baseUrl(getString(R.string.server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(KBRClient.class);
    }

    public static void rebootDevice(Context context) {
        Knox.rebootDevice(context);
    }
}
