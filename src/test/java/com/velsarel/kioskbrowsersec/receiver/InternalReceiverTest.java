/*
 * Sends broadcasts to the app's receiver and checks what follows. Each kiosk command reaches a
 * Knox call that is refused for lack of a licence. A new device identifier is stored and its token
 * posted with a hash, and a screenshot request queues no job. Broadcasts are delivered by idling
 * the main looper.
 */
package com.velsarel.kioskbrowsersec.receiver;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velsarel.kioskbrowsersec.Host;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternalReceiverTest {

    /**
     * Prefix of the kiosk commands; each action is this plus a command name.
     */
    private static final String INTENT = "com.velsarel.kioskbrowser.intent.";

    private PreferencesHelper preferences;

    @Before
    public void setUp() throws Exception {
        preferences = Host.resetPreferences();
    }

    private void send(Intent intent) {
        Host.app().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver has run when send
        // returns.
        shadowOf(Host.app().getMainLooper()).idle();
    }

    @Test
    public void deviceCommandsReachKnoxAndItsLicenceRefusal() {
        Host.installKioskApp(InternalReceiver.KIOSK_IDENTIFIER);
        // Keeps insertion order, so commands are sent in the listed order.
        Map<String, String> commands = new LinkedHashMap<>();
        commands.put(INTENT + "ENABLE_KIOSK_MODE", "KioskMode.enableKioskMode");
        commands.put(INTENT + "DISABLE_KIOSK_MODE", "KioskMode.disableKioskMode");
        // Reboot and time zone first ask whether Knox is enabled, and it is not.
        commands.put(INTENT + "REBOOT", "KioskMode.wipeRecentTasks");
        commands.put(INTENT + "SET_TIMEZONE", "KioskMode.wipeRecentTasks");
        commands.put(INTENT + "ENABLE_SAFE_MODE", "RestrictionPolicy.allowSafeMode");
        commands.put(INTENT + "DISABLE_RECENTS_KEY", "KioskMode.allowHardwareKeys");
        commands.put(INTENT + "ENABLE_POWER_KEY", "KioskMode.allowHardwareKeys");
        commands.put(INTENT + "DISABLE_SVOICE", "RestrictionPolicy.allowSVoice");
        commands.put(INTENT + "HIDE_STATUS_BAR", "KioskMode.hideStatusBar");
        commands.put(Intent.ACTION_BOOT_COMPLETED, "KioskMode.enableKioskMode");
        for (Map.Entry<String, String> command : commands.entrySet()) {
            // Cleared for each command so a refusal from an earlier one cannot satisfy this
            // assertion.
            ShadowLog.clear();
            send(new Intent(command.getKey()));
            assertTrue(command.getKey(), Host.knoxRefused(command.getValue()));
        }
    }

    @Test
    public void newDeviceIdentifierIsStoredAndTheTokenRegistered() throws Exception {
        MockWebServer server = Host.startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The server accepts any request with updated true.
                return new MockResponse().setBody("{\"updated\": true, \"message\": \"ok\"}");
            }
        });
        try {
            // Starts as sent so the test sees the new identifier clear the flag.
            preferences.setSentFCMTokenToServer(true);
            send(new Intent(INTENT + "DEVICE_IDENTIFIER").putExtra("device_uid", "device-7"));
            assertEquals("device-7", preferences.getDeviceUID());
            assertFalse(preferences.sentFCMTokenToServer());

            // Without a timeout, takeRequest blocks until the request arrives.
            RecordedRequest request = server.takeRequest();
            String token = FirebaseInstanceId.getInstance().getToken();
            // Expected hash: MD5 of uid, token and salt concatenated, as the request should carry
            // it.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(("device-7" + token + "YOUR_FCM_TOKEN_SALT").getBytes());
            assertEquals("/api/SECFCM", request.getPath());
            assertEquals("{\"token\":\"" + token + "\",\"identifier\":\"device-7\",\"h\":\""
                    + String.format("%032x", new BigInteger(1, md5)) + "\"}", request.getBody().readUtf8());
            // The server's reply comes back through the main-thread executor, so the flag turns
            // true only after the looper runs.
            Host.waitFor(preferences::sentFCMTokenToServer);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void screenshotIsNotTakenWhileKnoxIsNotEnabled() {
        send(new Intent(InternalReceiver.TAKE_SCREENSHOT));
        JobScheduler jobs = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An empty queue shows that no job was scheduled for the screenshot.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
