/*
 * Carries out device commands sent as broadcast intents, each identified by a fixed action string.
 * onReceive matches the action against the constants and delegates the work. Kiosk, safe mode,
 * key, voice and status bar toggles go to the Knox helper, upgrade actions go to
 * DownloadJobIntentService, screenshots go to ScreenshotService and reboots go to SecurityModule.
 * Password and device UID actions store their extras in PreferencesHelper, and a new or unsent UID
 * triggers MyFirebaseInstanceIDService.sendFCMToken. MyFirebaseMessagingService also passes the
 * public UPGRADE_* strings, so push and broadcast upgrades request the same download keys.
 */
package com.velsarel.kioskbrowsersec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velsarel.kioskbrowsersec.SecurityModule;
import com.velsarel.kioskbrowsersec.fcm.MyFirebaseInstanceIDService;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.service.DownloadJobIntentService;
import com.velsarel.kioskbrowsersec.service.ScreenshotService;
import com.velsarel.kioskbrowsersec.util.Knox;

public class InternalReceiver extends BroadcastReceiver {

    /**
     * Changing one of these action strings changes which broadcast a sender must use. The public
     * UPGRADE_* values also serve as the version keys passed to DownloadJobIntentService.
     */
    private static final String KIOSK_SECURITY = "com.velsarel.kioskbrowser.intent.KIOSK_SECURITY";
    private static final String DISABLE_KIOSK_MODE = "com.velsarel.kioskbrowser.intent.DISABLE_KIOSK_MODE";
    private static final String ENABLE_KIOSK_MODE = "com.velsarel.kioskbrowser.intent.ENABLE_KIOSK_MODE";
    private static final String REBOOT = "com.velsarel.kioskbrowser.intent.REBOOT";
    private static final String ENABLE_SAFE_MODE = "com.velsarel.kioskbrowser.intent.ENABLE_SAFE_MODE";
    private static final String DISABLE_SAFE_MODE = "com.velsarel.kioskbrowser.intent.DISABLE_SAFE_MODE";
    private static final String ENABLE_RECENTS_KEY = "com.velsarel.kioskbrowser.intent.ENABLE_RECENTS_KEY";
    private static final String DISABLE_RECENTS_KEY = "com.velsarel.kioskbrowser.intent.DISABLE_RECENTS_KEY";
    private static final String ENABLE_POWER_KEY = "com.velsarel.kioskbrowser.intent.ENABLE_POWER_KEY";
    private static final String DISABLE_POWER_KEY = "com.velsarel.kioskbrowser.intent.DISABLE_POWER_KEY";
    private static final String ENABLE_SVOICE = "com.velsarel.kioskbrowser.intent.ENABLE_SVOICE";
    private static final String DISABLE_SVOICE = "com.velsarel.kioskbrowser.intent.DISABLE_SVOICE";
    private static final String SHOW_STATUS_BAR = "com.velsarel.kioskbrowser.intent.SHOW_STATUS_BAR";
    private static final String HIDE_STATUS_BAR = "com.velsarel.kioskbrowser.intent.HIDE_STATUS_BAR";
    public static final String TAKE_SCREENSHOT = "com.velsarel.kioskbrowser.intent.TAKE_SCREENSHOT";
    private static final String DEVICE_IDENTIFIER = "com.velsarel.kioskbrowser.intent.DEVICE_IDENTIFIER";
    public static final String SET_TIMEZONE = "com.velsarel.kioskbrowser.intent.SET_TIMEZONE";
    public static final String UPGRADE_CURRENT_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_CURRENT_VERSION";
    public static final String UPGRADE_PREVIOUS_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_PREVIOUS_VERSION";
    public static final String UPGRADE_BETA_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_BETA_VERSION";
    public static final String UPGRADE_ALPHA_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_ALPHA_VERSION";
    public static final String UPGRADE_CURRENT_VERSION_SECMOD = "com.velsarel.kioskbrowser.intent.UPGRADE_CURRENT_VERSION_SECMOD";
    public static final String UPGRADE_PREVIOUS_VERSION_SECMOD = "com.velsarel.kioskbrowser.intent.UPGRADE_PREVIOUS_VERSION_SECMOD";
    public static final String UPGRADE_BETA_VERSION_SECMOD = "com.velsarel.kioskbrowser.intent.UPGRADE_BETA_VERSION_SECMOD";
    public static final String UPGRADE_ALPHA_VERSION_SECMOD = "com.velsarel.kioskbrowser.intent.UPGRADE_ALPHA_VERSION_SECMOD";
    public static final String SCREENSHOT_TAKEN = "com.velsarel.kioskbrowser.intent.SCREENSHOT_TAKEN";
    public static final String ALLOW_UPGRADE = "com.velsarel.kioskbrowser.intent.ALLOW_UPGRADE";
    public static final String EVENT_SOFTWARE_UPDATED = "com.velsarel.kioskbrowser.intent.EVENT_SOFTWARE_UPDATED";
    public static final String EVENT_SOFTWARE_DOWNLOADED = "com.velsarel.kioskbrowser.intent.EVENT_SOFTWARE_DOWNLOADED";
    public static final String EVENT_SOFTWARE_DOWNLOAD_FAILED = "com.velsarel.kioskbrowser.intent.EVENT_SOFTWARE_DOWNLOAD_FAILED";
    public static final String EVENT_SOFTWARE_UPDATE_NOT_REQUIRED = "com.velsarel.kioskbrowser.intent.EVENT_SOFTWARE_UPDATE_NOT_REQUIRED";
    public static final String KNOX_STATUS = "com.velsarel.kioskbrowser.intent.KNOX_STATUS";
    public static final String KIOSK_IDENTIFIER = "com.velsarel.kioskbrowser.intent.KIOSK_IDENTIFIER";
    public static final String SECMOD_STATUS = "com.velsarel.kioskbrowser.intent.SECMOD_STATUS";
    private static String KIOSK_SECMOD_IDENTIFIER = "com.velsarel.kioskbrowser.intent.KIOSK_SECMOD_IDENTIFIER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getInstance throws IllegalArgumentException if PreferencesHelper.init has not run in
        // this process. Every action then fails, not only those that use preferences.
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

        // Actions are compared in order and at most one branch runs; an action that matches none
        // of the constants does nothing.
        if (intent.getAction().equals(DISABLE_KIOSK_MODE)) {
            Knox.disableKioskMode(context);
        } else if (intent.getAction().equals(ENABLE_KIOSK_MODE)) {
            Knox.enableKioskMode(context);
        } else if (intent.getAction().equals(REBOOT)) {
            // reboot device
            if (Knox.isKnoxEnabled(context)) {
                // This follows the same sequence as the reboot push: kiosk mode is enabled first,
                // then Knox status is read again, and the reboot happens only if Knox is still
                // enabled.
                Knox.enableKioskMode(context);
            }
            if (Knox.isKnoxEnabled(context)) {
                SecurityModule.rebootDevice(context);
            }
        } else if (intent.getAction().equals(ENABLE_SAFE_MODE)) {
            // allowSafeMode, allowRecentsKey, allowPowerKey and allowSVoice take an allow flag:
            // ENABLE actions pass true and DISABLE actions pass false.
            Knox.allowSafeMode(context, true);
        } else if (intent.getAction().equals(DISABLE_SAFE_MODE)) {
            Knox.allowSafeMode(context, false);
        } else if (intent.getAction().equals(ENABLE_RECENTS_KEY)) {
            Knox.allowRecentsKey(context, true);
        } else if (intent.getAction().equals(DISABLE_RECENTS_KEY)) {
            Knox.allowRecentsKey(context, false);
        } else if (intent.getAction().equals(ENABLE_POWER_KEY)) {
            Knox.allowPowerKey(context, true);
        } else if (intent.getAction().equals(DISABLE_POWER_KEY)) {
            Knox.allowPowerKey(context, false);
        } else if (intent.getAction().equals(ENABLE_SVOICE)) {
            Knox.allowSVoice(context, true);
        } else if (intent.getAction().equals(DISABLE_SVOICE)) {
            Knox.allowSVoice(context, false);
        } else if (intent.getAction().equals(SHOW_STATUS_BAR)) {
            // hideStatusBar takes the hide flag, so showing passes false and hiding passes true.
            Knox.hideStatusBar(context, false);
        } else if (intent.getAction().equals(HIDE_STATUS_BAR)) {
            Knox.hideStatusBar(context, true);
        } else if (intent.getAction().equals(UPGRADE_CURRENT_VERSION)) {
            // The action string itself is the version key, so each upgrade branch passes
            // intent.getAction() unchanged.
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_PREVIOUS_VERSION)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_BETA_VERSION)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_ALPHA_VERSION)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_CURRENT_VERSION_SECMOD)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_PREVIOUS_VERSION_SECMOD)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_BETA_VERSION_SECMOD)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(UPGRADE_ALPHA_VERSION_SECMOD)) {
            DownloadJobIntentService.downloadUpdate(context, intent.getAction());
        } else if (intent.getAction().equals(KIOSK_SECURITY)) {
            String password = intent.getStringExtra("app_password");
            // A missing app_password extra leaves the stored password as it was.
            if (password != null) {
                preferencesHelper.setAppPassword(password);
            }
        } else if (intent.getAction().equals(TAKE_SCREENSHOT)) {
            // Screenshots start only while Knox is enabled; otherwise the request is dropped.
            if (Knox.isKnoxEnabled(context)) {
                ScreenshotService.startScreenshotService(context);
            }
        } else if (intent.getAction().equals(DEVICE_IDENTIFIER)) {
            String deviceUID = intent.getStringExtra("device_uid");
            if (deviceUID != null) {
                // A changed UID resets the sent flag, so the token is registered under the new
                // UID. For example, with "A" stored, receiving "B" stores "B", clears the flag and
                // sends; receiving "A" again with the flag already true sends nothing.
                if (!deviceUID.equals(preferencesHelper.getDeviceUID())) {
                    preferencesHelper.setDeviceUID(deviceUID);
                    preferencesHelper.setSentFCMTokenToServer(false);
                }
                // This also repeats a send that failed earlier, since the flag stays false until
                // the server reports updated.
                if (!preferencesHelper.sentFCMTokenToServer()) {
                    try {
                        // Any exception from getToken or the send call is dropped here, so the
                        // broadcast finishes without error.
                        MyFirebaseInstanceIDService.sendFCMToken(FirebaseInstanceId.getInstance().getToken(), context);
                    } catch (Exception e) {

                    }
                }
            }
        } else if (intent.getAction().equals(SET_TIMEZONE)) {
            // The timezone extra is passed to Knox.setTimeZone as received, even if it is absent,
            // but only when Knox is enabled.
            String timezone = intent.getStringExtra("timezone");
            if (Knox.isKnoxEnabled(context)) {
                Knox.setTimeZone(context, timezone);
            }
        }
    }
}
