/*
 * Tests the two Firebase services: token refresh against a stub server, and pushes whose Knox
 * calls are seen through the licence refusals Host finds in the log. Each test resets the
 * preferences singleton first.
 */
package com.velsarel.kioskbrowsersec.fcm;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.velsarel.kioskbrowsersec.Host;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private PreferencesHelper preferences;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        preferences = Host.resetPreferences();
    }

    private void startServer() throws Exception {
        server = Host.startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same reply, whatever its path, reporting the token as not
                // updated.
                return new MockResponse().setBody("{\"updated\": false, \"message\": \"wrong hash\"}");
            }
        });
    }

    @Test
    public void tokenRefreshSendsTheTokenAgainUnderTheDeviceUid() throws Exception {
        startServer();
        try {
            preferences.setDeviceUID("device-7");
            // Starts as sent so the test can see onTokenRefresh clear the flag.
            preferences.setSentFCMTokenToServer(true);
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

            // Checked straight after onTokenRefresh, before waiting for the request.
            assertFalse(preferences.sentFCMTokenToServer());
            // Waits up to 5 seconds; a null here fails on getPath.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/api/SECFCM", request.getPath());
            assertTrue(request.getBody().readUtf8().contains("\"identifier\":\"device-7\""));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void withoutDeviceUidNoTokenIsSent() throws Exception {
        startServer();
        try {
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
            // A null within one second means no request was made.
            assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void rebootAndDefaultLauncherPushesReachKnox() {
        // The kiosk app is installed with a receiver for KIOSK_IDENTIFIER before any push arrives.
        Host.installKioskApp(InternalReceiver.KIOSK_IDENTIFIER);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(push(PushTypes.PUSH_REBOOT));
        // Reboot asks first whether Knox is enabled, and it is not.
        assertTrue(Host.knoxRefused("KioskMode.wipeRecentTasks"));
        // The refusal stops the reboot before its own Knox call is logged.
        assertFalse(Host.knoxRefused("PasswordPolicy.reboot"));

        // Clears the log so only the second push's refusals are searched.
        ShadowLog.clear();
        service.onMessageReceived(push(PushTypes.PUSH_SET_DEFAULT_LAUNCHER));
        assertTrue(Host.knoxRefused("KioskMode.enableKioskMode"));
    }

    private static RemoteMessage push(int type) {
        Bundle data = new Bundle();
        // The push type travels as a decimal string under "type", e.g. 5 becomes "5".
        data.putString("type", String.valueOf(type));
        return new RemoteMessage(data);
    }
}
