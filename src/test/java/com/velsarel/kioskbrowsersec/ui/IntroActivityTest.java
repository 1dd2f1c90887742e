/*
 * Tests the setup slides: which slides show for each device-admin state, Next opening the
 * add-admin screen, and Done asking the app's server for a Knox key and showing its refusal. It
 * also checks that a refused licence is toasted and sent to the kiosk app. Each activity is built
 * fresh through Robolectric's full lifecycle.
 */
package com.velsarel.kioskbrowsersec.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.velsarel.kioskbrowsersec.CustomDeviceAdminReceiver;
import com.velsarel.kioskbrowsersec.Host;
import com.velsarel.kioskbrowsersec.R;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;
import com.velsarel.kioskbrowsersec.ui.slides.DeviceAdminSlide;
import com.velsarel.kioskbrowsersec.ui.slides.KnoxSlide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * The admin component that IntroActivity asks to activate and that activateAdmin marks active.
     */
    private final ComponentName admin = new ComponentName(Host.app(), CustomDeviceAdminReceiver.class);

    @Before
    public void setUp() throws Exception {
        Host.resetPreferences();
    }

    private IntroActivity start() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    private void activateAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Activities started after this see the admin as active.
        shadowOf(dpm).setActiveAdmin(admin);
    }

    @Test
    public void showsAdminSlideOnlyWhileAdminIsInactiveAndSkipCloses() {
        IntroActivity intro = start();
        // With the admin inactive, both slides show, admin first.
        assertEquals(2, intro.getSlides().size());
        assertTrue(intro.getSlides().get(0) instanceof DeviceAdminSlide);
        assertTrue(intro.getSlides().get(1) instanceof KnoxSlide);

        activateAdmin();
        intro = start();
        assertEquals(1, intro.getSlides().size());
        assertTrue(intro.getSlides().get(0) instanceof KnoxSlide);
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void nextWithoutAdminOpensTheAddDeviceAdminScreen() {
        IntroActivity intro = start();
        intro.findViewById(R.id.next).performClick();

        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.getAction());
        // The request names this app's admin component and carries the slide's summary as its
        // explanation.
        assertEquals(admin, started.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(intro.getString(R.string.slide_device_admin_summary), started.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // The pager does not move on from the admin slide.
        assertEquals(0, intro.getPager().getCurrentItem());
    }

    @Test
    public void doneOnKnoxSlideAsksTheServerForKeysAndShowsItsRefusal() throws Exception {
        activateAdmin();
        // Gives the package a signature whose string form the key request must send as a header.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).signatures =
                new Signature[]{new Signature("0123abcd")};
        MockWebServer server = Host.startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is refused with 403.
                return new MockResponse().setResponseCode(403);
            }
        });
        try {
            IntroActivity intro = start();
            intro.findViewById(R.id.done).performClick();
            // The reply arrives on another thread; waitFor idles the main looper until the error
            // toast shows.
            Host.waitFor(() -> ShadowToast.shownToastCount() > 0);

            RecordedRequest request = server.takeRequest();
            assertEquals("/api/KnoxSKL/0", request.getPath());
            // The signature set above comes back as the kioskbrowsersec header.
            assertEquals("0123abcd", request.getHeader("kioskbrowsersec"));
            assertEquals(intro.getString(R.string.knox_key_error), ShadowToast.getTextOfLatestToast());
            // A refused key leaves the intro open.
            assertFalse(intro.isFinishing());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void refusedLicenceShowsToastsAndTellsTheKioskApp() throws Exception {
        // The kiosk app answers KNOX_STATUS so that broadcast reaches it.
        Host.installKioskApp(InternalReceiver.KNOX_STATUS);
        IntroActivity intro = start();

        // The device answers an activation with this broadcast.
        EnterpriseLicenseManager.getInstance(intro).activateLicense("key", intro.getPackageName());
        // Two toasts are expected; the latest is checked below.
        Host.waitFor(() -> ShadowToast.shownToastCount() == 2);

        assertEquals(intro.getString(R.string.knox_fail_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(intro.isFinishing());
        // get() throws if no KNOX_STATUS broadcast was sent.
        Intent status = shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> InternalReceiver.KNOX_STATUS.equals(i.getAction())).findFirst().get();
        // The default is true, so a missing extra fails just as a true one does.
        assertFalse(status.getBooleanExtra("enabled", true));
        assertTrue(Host.sentToKioskApp().contains(InternalReceiver.KNOX_STATUS));
    }
}
