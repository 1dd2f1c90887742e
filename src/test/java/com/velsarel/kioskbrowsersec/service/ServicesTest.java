/*
 * Tests the update services with KeptWorkJobScheduler keeping each queued work intent. Helpers
 * take a service's intents off that list and run onHandleWork on the test thread, so download and
 * report events can be checked in the order queued. A stub server on the app's server port serves
 * one update file and accepts history events; it is started before each test and shut down after
 * it.
 */
package com.velsarel.kioskbrowsersec.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.velsarel.kioskbrowsersec.Host;
import com.velsarel.kioskbrowsersec.fcm.MyFirebaseMessagingService;
import com.velsarel.kioskbrowsersec.fcm.PushTypes;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;
import com.velsarel.kioskbrowsersec.ui.UpgradeActivity;
import com.velsarel.kioskbrowsersec.util.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptWorkJobScheduler.class)
public class ServicesTest {

    /**
     * Served as the update file and compared byte for byte with what lands on disk.
     */
    private static final byte[] UPDATE = {1, 2, 3, 4};

    private PreferencesHelper preferences;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        preferences = Host.resetPreferences();
        // The work list is static and outlives each test, so it is emptied first.
        KeptWorkJobScheduler.work.clear();
        // The app's server: update-history events are inserted, one update file is served.
        server = Host.startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/download/UPGRADE_CURRENT_VERSION.apk")) {
                    return new MockResponse().setBody(new okio.Buffer().write(UPDATE));
                } else if (request.getPath().equals("/api/DeviceUpdateHistoryEvent")) {
                    return new MockResponse().setBody("{\"inserted\": true, \"message\": \"ok\"}");
                }
                // Any other path, including the _SECMOD update file, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Frees the fixed port for the next test's server.
        server.shutdown();
    }

    private void runDownloads() {
        // take removes the intents, so each download runs once.
        for (Intent work : KeptWorkJobScheduler.take(DownloadJobIntentService.class)) {
            Robolectric.buildService(DownloadJobIntentService.class).create().get().onHandleWork(work);
        }
    }

    private List<Integer> reportedEvents() {
        List<Integer> events = new ArrayList<>();
        for (Intent work : KeptWorkJobScheduler.take(ReportHistoryJobIntentService.class)) {
            // Events in queue order; a missing extra reads as 0.
            events.add(work.getIntExtra(ReportHistoryJobIntentService.EXTRA_EVENT, 0));
        }
        return events;
    }

    private void handleReport(int event, Integer version) {
        // Enqueuing then handling at once runs the history service synchronously on this thread.
        ReportHistoryJobIntentService.enqueueWork(Host.app(), event, version);
        for (Intent work : KeptWorkJobScheduler.take(ReportHistoryJobIntentService.class)) {
            Robolectric.buildService(ReportHistoryJobIntentService.class).create().get().onHandleWork(work);
        }
    }

    @Test
    public void updateHistoryEventIsPostedUnderTheDeviceUid() throws Exception {
        preferences.setDeviceUID("device-7");
        handleReport(ReportHistoryJobIntentService.INSTALLATION_COMPLETE, 42);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/DeviceUpdateHistoryEvent", request.getPath());
        // Form-encoded fields; INSTALLATION_COMPLETE goes out as eventtype 7 with the build.
        assertEquals("identifier=device-7&eventtype=7&build=42", request.getBody().readUtf8());
    }

    @Test
    public void withoutDeviceUidNoEventIsPosted() throws Exception {
        handleReport(ReportHistoryJobIntentService.DOWNLOAD_STARTED, null);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void kioskUpgradeIsDownloadedAndItsInstallReported() throws Exception {
        // The kiosk app gets receivers for KIOSK_IDENTIFIER and EVENT_SOFTWARE_DOWNLOADED, so that
        // event has somewhere to arrive.
        Host.installKioskApp(InternalReceiver.KIOSK_IDENTIFIER, InternalReceiver.EVENT_SOFTWARE_DOWNLOADED);
        Host.app().sendBroadcast(new Intent(InternalReceiver.UPGRADE_CURRENT_VERSION));
        // Delivers the broadcast, whose handling queues the download work run below.
        shadowOf(Host.app().getMainLooper()).idle();
        runDownloads();

        File file = new File(Storage.getDefaultStorageDirectory() + "/UPGRADE_CURRENT_VERSION.apk");
        assertArrayEquals(UPDATE, Files.readAllBytes(file.toPath()));
        // Knox's bundle here has no build key, so installation ends as INSTALLATION_FAILED_NO_APK
        // after the three earlier steps.
        assertEquals(Arrays.asList(ReportHistoryJobIntentService.DOWNLOAD_STARTED, ReportHistoryJobIntentService.DOWNLOAD_COMPLETE,
                ReportHistoryJobIntentService.INSTALLATION_STARTED, ReportHistoryJobIntentService.INSTALLATION_FAILED_NO_APK), reportedEvents());
        assertTrue(Host.sentToKioskApp().contains(InternalReceiver.EVENT_SOFTWARE_DOWNLOADED));
        // The upgrade screen is disabled again after the install attempt.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Host.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Host.app(), UpgradeActivity.class)));
        // A HOME activity start shows the default launcher was brought back.
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void selfUpgradeByPushFailsWhenTheServerHasNoFile() {
        Host.installKioskApp(InternalReceiver.EVENT_SOFTWARE_DOWNLOAD_FAILED);
        Bundle data = new Bundle();
        data.putString("type", String.valueOf(PushTypes.PUSH_UPGRADE_CURRENT_SECMOD));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        runDownloads();

        // The push first reports SECMOD_REQUEST_RECEIVED; the download then fails on the 404 for
        // the _SECMOD file.
        assertEquals(Arrays.asList(ReportHistoryJobIntentService.SECMOD_REQUEST_RECEIVED, ReportHistoryJobIntentService.SECMOD_DOWNLOAD_STARTED,
                ReportHistoryJobIntentService.SECMOD_DOWNLOAD_FAILED), reportedEvents());
        assertTrue(Host.sentToKioskApp().contains(InternalReceiver.EVENT_SOFTWARE_DOWNLOAD_FAILED));
        // download returns on the 404 before opening the target, so no file exists.
        assertFalse(new File(Storage.getDefaultStorageDirectory() + "/UPGRADE_CURRENT_VERSION_SECMOD.apk").exists());
    }

    @Test
    public void failedScreenshotTellsTheKioskAppNothing() {
        Host.installKioskApp(InternalReceiver.SCREENSHOT_TAKEN);
        // Here the screenshot does not succeed, so the catch logs the error and no
        // SCREENSHOT_TAKEN broadcast reaches the kiosk app.
        Robolectric.buildService(ScreenshotService.class).create().get().onHandleWork(new Intent());
        assertTrue(Host.sentToKioskApp().isEmpty());
    }
}
