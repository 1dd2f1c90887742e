/*
 * Wraps Knox SDK and device policy calls that put the device into kiosk mode, control keys, bars,
 * safe mode and time settings, reboot it, and install updates. Most methods fetch
 * EnterpriseDeviceManager on each call and catch SecurityException and other exceptions, logging
 * them through Timber. As a result, setters fail silently and queries fall back to false. Kiosk
 * and update methods rely on AppState to find the companion kiosk package and on Storage for the
 * APK path.
 */
package com.velsarel.kioskbrowsersec.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velsarel.kioskbrowsersec.CustomDeviceAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.EnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Knox {

    /**
     * True only when CustomDeviceAdminReceiver is an active admin; any exception while checking
     * gives false.
     */
    public static boolean isDeviceAdmin(Context context) {

        boolean adminActive;
        try {
            //get the componentname
            ComponentName mDeviceAdmin = new ComponentName(context, CustomDeviceAdminReceiver.class);
            //get device policy manager
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            //check if we are already a device administrator
            adminActive = devicePolicyManager.isAdminActive(mDeviceAdmin);
        } catch (Exception e) {
            adminActive = false;
            Timber.d(e);
        }

        return adminActive;
    }

    /**
     * Capable means only that EnterpriseLicenseManager can be obtained; no license state is
     * checked. NoClassDefFoundError needs its own catch because it is an Error, not an Exception,
     * and would otherwise escape.
     */
    public static boolean isKnoxCapable(Context context) {

        boolean isCapable = false;
        try {
            EnterpriseLicenseManager.getInstance(context);
            isCapable = true;
        } catch (Exception e) {
            Timber.d(e);
        } catch (NoClassDefFoundError e) {
            Timber.d(e);
        }

        return isCapable;
    }

    /**
     * Probes by actually calling wipeRecentTasks, so a successful check clears recent tasks as a
     * side effect. Any failure in that call returns false at once. If the probe succeeds, a
     * reported internal capacity of 0 turns the result false.
     */
    public static boolean isKnoxEnabled(Context context) {

        boolean isEnabled = true;
        EnterpriseDeviceManager enterpriseDeviceManager;
        try {
            enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getKioskMode().wipeRecentTasks();
        } catch (SecurityException se) {
            isEnabled = false;
            Timber.d("SecurityException: " + se);
            return isEnabled;
        } catch (NoClassDefFoundError e) {
            isEnabled = false;
            Timber.d(e);
            return isEnabled;
        } catch (Exception e) {
            isEnabled = false;
            Timber.d(e);
            return isEnabled;
        }

        // A failure of the storage check itself leaves the result enabled
        try {
            isEnabled = enterpriseDeviceManager.getDeviceInventory().getTotalCapacityInternal() > 0; // Check Storage
        } catch (SecurityException se) {
            Timber.d("SecurityException: " + se);
        } catch (NoClassDefFoundError e) {
            Timber.d(e);
        } catch (Exception e) {
            Timber.d(e);
        }

        return isEnabled;
    }

    public static void rebootDevice(Context context) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            // The string argument is passed to the Knox reboot call as given; on failure the
            // exception is only logged, and the caller gets no signal.
            enterpriseDeviceManager.getPasswordPolicy().reboot("admin");
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * allow is passed straight through; as with the other setters here, a failure only logs and
     * leaves the caller uninformed.
     */
    public static void allowSafeMode(Context context, boolean allow) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getRestrictionPolicy().allowSafeMode(allow);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void allowSVoice(Context context, boolean allow) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getRestrictionPolicy().allowSVoice(allow);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void wipeRecentTasks(Context context) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getKioskMode().wipeRecentTasks();
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void hideStatusBar(Context context, boolean hide) {
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getKioskMode().hideStatusBar(hide);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void hideNavigationBar(Context context, boolean hide) {
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getKioskMode().hideNavigationBar(hide);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void allowRecentsKey(Context context, boolean allow) {
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            KioskMode kioskMode = enterpriseDeviceManager.getKioskMode();
            // The list holds only KEYCODE_APP_SWITCH, so only the recents key is allowed or
            // blocked.
            List<Integer> hardKeys = new ArrayList<Integer>();
            hardKeys.add(KeyEvent.KEYCODE_APP_SWITCH);
            kioskMode.allowHardwareKeys(hardKeys,allow);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void allowPowerKey(Context context, boolean allow) {
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            KioskMode kioskMode = enterpriseDeviceManager.getKioskMode();
            List<Integer> hardKeys = new ArrayList<Integer>();
            // The list holds only KEYCODE_POWER, so no other hardware key is affected.
            hardKeys.add(KeyEvent.KEYCODE_POWER);
            kioskMode.allowHardwareKeys(hardKeys,allow);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void resetAutomaticTime(Context context) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            DateTimePolicy dateTimePolicy = enterpriseDeviceManager.getDateTimePolicy();
            // Turning automatic time off and then on makes the policy change state even when it
            // was already on.
            dateTimePolicy.setAutomaticTime(false);
            dateTimePolicy.setAutomaticTime(true);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void setTimeZone(Context context, String id) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            DateTimePolicy dateTimePolicy = enterpriseDeviceManager.getDateTimePolicy();
            // Automatic time is switched off before the zone is set and stays off afterwards;
            // resetAutomaticTime turns it back on.
            dateTimePolicy.setAutomaticTime(false);
            dateTimePolicy.setTimeZone(id);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * identifier is handed to Knox kiosk mode as the kiosk package; the overload below supplies
     * the companion kiosk package.
     */
    public static void enableKioskMode(Context context, String identifier) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getKioskMode().enableKioskMode(identifier);
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void enableKioskMode(Context context) {

        // With no kiosk app installed the identifier is null and Knox is not called at all.
        String identifier = AppState.getInstalledKioskPackageName(context);
        if (identifier != null) {
            enableKioskMode(context, identifier);
        }
    }

    public static void disableKioskMode(Context context) {

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            enterpriseDeviceManager.getKioskMode().disableKioskMode();
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Installs an APK from the default storage directory over the companion kiosk app through the
     * Knox application policy. The returned Bundle always holds result. It holds build, the
     * archive's versionCode, only when both the archive and the installed kiosk app were found.
     */
    public static Bundle updateApplication(Context context, String file) {

        boolean result = false;
        Bundle returnData = new Bundle();

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            // For example, storage directory /storage/emulated/0 and file kiosk give
            // /storage/emulated/0/kiosk.apk.
            String path = Storage.getDefaultStorageDirectory() + '/' + file + ".apk";

            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);

            // A null archive info, as for a missing or unparsable file, leaves result false and
            // build unset.
            if (packageInfo != null) {

                ResolveInfo installedPackageInfo = AppState.getInstalledPackage(context);
                if (installedPackageInfo != null) {

                    // If the found package cannot be looked up, the NameNotFoundException falls
                    // into the generic catch and result stays false.
                    PackageInfo existingPackageInfo = packageManager.getPackageInfo(installedPackageInfo.activityInfo.packageName, 0);

                    returnData.putInt("build", packageInfo.versionCode);
                    if (!existingPackageInfo.packageName.equals(packageInfo.packageName)) {
                        Timber.d("Package name mismatch: " + packageInfo.packageName);
                    } else if (packageInfo.versionCode >= existingPackageInfo.versionCode) {
                        result = applicationPolicy.updateApplication(path);
                    } else {
                        AppState.sendEventBroadcast(context, "com.velsarel.kioskbrowser.intent.EVENT_SOFTWARE_UPDATE_NOT_REQUIRED");
                    }
                }
            }

        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
        } catch (Exception e) {
            Timber.d(e);
        }

        returnData.putBoolean("result", result);
        return returnData;
    }

    public static Boolean updateSelf(Context context, String file) {

        boolean result;

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            String path = Storage.getDefaultStorageDirectory() + '/' + file + ".apk";

            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
            // Installs only an archive whose package name equals this app's own, so any other APK
            // at that path yields false.
            if (packageInfo != null && context.getPackageName().equals(packageInfo.packageName)) {
                result = applicationPolicy.updateApplication(path);
            } else {
                result = false;
            }
        } catch (SecurityException e) {
            Timber.d("SecurityException: " + e);
            result = false;
        } catch (Exception e) {
            Timber.d(e);
            result = false;
        }

        return result;
    }

    public static void sendKnoxStatus(Context context) {

        Intent intent = new Intent("com.velsarel.kioskbrowser.intent.KNOX_STATUS");
        // Computing the extra runs isKnoxEnabled, which wipes recent tasks when Knox is usable;
        // broadcastIntent sends nothing unless some receiver matches.
        intent.putExtra("enabled", Knox.isKnoxEnabled(context));
        AppState.broadcastIntent(context, intent);
    }
}
