package com.velsarel.kioskbrowsersec;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host (the device, the kiosk app beside this one, the app's server) does for the tests.
 */
public final class Host {

    public static final String KIOSK_PACKAGE = "com.velsarel.kioskbrowser";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** PreferencesHelper is a singleton that outlives each test's Application: give it this one's. */
    public static PreferencesHelper resetPreferences() throws Exception {
        Field instance = PreferencesHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PreferencesHelper.init(app());
    }

    /** Installs the kiosk app with one receiver that answers the given actions. */
    public static void installKioskApp(String... actions) {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        PackageInfo kiosk = new PackageInfo();
        kiosk.packageName = KIOSK_PACKAGE;
        packageManager.installPackage(kiosk);
        ComponentName receiver = new ComponentName(KIOSK_PACKAGE, KIOSK_PACKAGE + ".KioskReceiver");
        packageManager.addReceiverIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        packageManager.addIntentFilterForReceiver(receiver, filter);
    }

    /** The actions of the broadcasts that reached the kiosk app. */
    public static List<String> sentToKioskApp() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.getComponent() != null && KIOSK_PACKAGE.equals(intent.getComponent().getPackageName())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** The app's server, answered by the test, on the port that the app's server setting names. */
    public static MockWebServer startServer(Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("localhost"), HttpUrl.get(app().getString(R.string.server_url)).port());
        return server;
    }

    /** Runs the main looper until the condition holds, as callbacks arrive from other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Whether the Knox device refused this call, as Knox's wrappers log it. */
    public static boolean knoxRefused(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("No active Knox licence: " + call)) {
                return true;
            }
        }
        return false;
    }
}
