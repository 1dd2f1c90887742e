/*
 * Runs one upgrade per queued job. downloadUpdate puts the action in the work intent, and
 * onHandleWork derives the file name from it. download fetches the file synchronously through
 * SecurityModule's shared client into default storage, and Knox then installs it from there. A
 * failed download ends the job before any install, and each outcome goes both to the history
 * service and to the kiosk app.
 */
package com.velsarel.kioskbrowsersec.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.velsarel.kioskbrowsersec.R;
import com.velsarel.kioskbrowsersec.SecurityModule;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;
import com.velsarel.kioskbrowsersec.util.AppState;
import com.velsarel.kioskbrowsersec.util.Knox;
import com.velsarel.kioskbrowsersec.util.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Response;

import timber.log.Timber;

import static com.velsarel.kioskbrowsersec.service.ReportHistoryJobIntentService.*;

/**
 * Downloads the update that an upgrade action names and installs it through Knox: the kiosk app
 * for the plain actions, this app itself for those ending in _SECMOD. Each step is reported with
 * ReportHistoryJobIntentService and told to the kiosk app.
 */
public class DownloadJobIntentService extends JobIntentService {

    /**
     * JobIntentService needs the same job id on every enqueue of this service; it differs from
     * ScreenshotService's 1002.
     */
    static final int JOB_ID = 1001;
    private static final String EXTRA_ACTION = "EXTRA_ACTION";

    public static void downloadUpdate(Context context, String action) {
        Intent intent = new Intent(context, DownloadJobIntentService.class);
        intent.putExtra(EXTRA_ACTION, action);
        // Returns at once; onHandleWork runs later on the service's worker thread.
        enqueueWork(context, DownloadJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        // The file is named after the action, e.g. UPGRADE_CURRENT_VERSION.apk.
        String file = action.substring(action.lastIndexOf('.') + 1);
        // The suffix stays in the file name too, e.g. UPGRADE_CURRENT_VERSION_SECMOD.apk.
        boolean self = action.endsWith("_SECMOD");

        report(self ? SECMOD_DOWNLOAD_STARTED : DOWNLOAD_STARTED, null);
        if (!download(file)) {
            report(self ? SECMOD_DOWNLOAD_FAILED : DOWNLOAD_FAILED, null);
            AppState.sendEventBroadcast(this, InternalReceiver.EVENT_SOFTWARE_DOWNLOAD_FAILED);
            return;
        }
        report(self ? SECMOD_DOWNLOAD_COMPLETE : DOWNLOAD_COMPLETE, null);
        AppState.sendEventBroadcast(this, InternalReceiver.EVENT_SOFTWARE_DOWNLOADED);
        report(self ? SECMOD_INSTALLATION_STARTED : INSTALLATION_STARTED, null);

        // A self update reports completion only when Knox.updateSelf returns true, and returns
        // without touching the launcher.
        if (self) {
            if (Knox.updateSelf(this, file)) {
                report(SECMOD_INSTALLATION_COMPLETE, null);
                AppState.sendEventBroadcast(this, InternalReceiver.EVENT_SOFTWARE_UPDATED);
            }
            return;
        }

        // The upgrade screen is the home screen while the kiosk app is replaced.
        AppState.setUpgradeLauncherActivityState(this, true);
        Bundle result = Knox.updateApplication(this, file);
        // The upgrade screen is switched off and the default launcher loaded again before the
        // result is read, on success and failure alike.
        AppState.setUpgradeLauncherActivityState(this, false);
        AppState.loadDefaultLauncher(this);

        // Bundle.getBoolean gives false for a missing key, so a bundle without build reports
        // NO_APK, and one with build but a false result reports a plain failure.
        if (result.getBoolean("result")) {
            int build = result.getInt("build");
            PreferencesHelper.getInstance().setKioskVersion(build);
            report(INSTALLATION_COMPLETE, build);
            AppState.sendEventBroadcast(this, InternalReceiver.EVENT_SOFTWARE_UPDATED);
        } else if (!result.containsKey("build")) {
            report(INSTALLATION_FAILED_NO_APK, null);
        } else {
            report(INSTALLATION_FAILED, null);
        }
    }

    private void report(int event, Integer version) {
        ReportHistoryJobIntentService.enqueueWork(this, event, version);
    }

    /**
     * Writes the file to the path that Knox.updateApplication and Knox.updateSelf read.
     */
    private boolean download(String file) {
        // server_url must end with a slash; for UPGRADE_CURRENT_VERSION this gives server_url +
        // download/UPGRADE_CURRENT_VERSION.apk.
        String url = getString(R.string.server_url) + "download/" + file + ".apk";
        File target = new File(Storage.getDefaultStorageDirectory() + '/' + file + ".apk");
        try {
            // execute() blocks this worker thread, so the main-thread callback executor is not
            // involved.
            Response<ResponseBody> response = SecurityModule.kbrApiClient.downloadFileWithDynamicUrl(url).execute();
            ResponseBody body = response.body();
            // A non-2xx reply or a missing body returns before the target is opened, so no file is
            // created.
            if (!response.isSuccessful() || body == null) {
                Timber.d("Download failed: " + response);
                return false;
            }
            target.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KiB chunks until read returns -1 at end of stream;
                // try-with-resources closes both streams on every path.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }
}
