package com.velsarel.kioskbrowsersec.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.velsarel.kioskbrowsersec.helper.StorageHelper;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;
import com.velsarel.kioskbrowsersec.util.AppState;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Takes one screenshot with the device's own screencap command, on the service's worker thread,
 * stores it in the kiosk screenshots folder and tells the kiosk app its path. The service stops
 * itself once the work is done.
 */
public class ScreenshotService extends JobIntentService {

    static final int JOB_ID = 1002;

    public static void startScreenshotService(Context context) {
        enqueueWork(context, ScreenshotService.class, JOB_ID, new Intent(context, ScreenshotService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            File folder = new File(StorageHelper.getKioskStorageDirectory(this, StorageHelper.SCREENSHOTS));
            folder.mkdirs();
            File file = new File(folder, System.currentTimeMillis() + ".png");
            Process process = Runtime.getRuntime().exec(new String[]{"screencap", "-p", file.getPath()});
            if (process.waitFor() != 0 || !file.exists()) {
                throw new IOException("screencap failed with exit code " + process.exitValue());
            }
            Intent taken = new Intent(InternalReceiver.SCREENSHOT_TAKEN);
            taken.putExtra("path", file.getPath());
            AppState.broadcastIntent(this, taken);
        } catch (Exception e) {
            Timber.e(e, "Screenshot failed");
        }
    }
}
