/*
 * Static helpers that find the companion kiosk app, switch this app's own components on and off,
 * send broadcasts to the receivers that match an intent, and open the home screen. The kiosk app
 * is found by asking the package manager for receivers of a fixed identifier action. Knox builds
 * on these lookups. The lookups catch their exceptions, so callers get null or false instead of an
 * error.
 */
package com.velsarel.kioskbrowsersec.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velsarel.kioskbrowsersec.ui.UpgradeActivity;
import com.velsarel.kioskbrowsersec.ui.fakehome;

import java.util.List;

public class AppState {

    /**
     * Returns the package name of the receiver found by getInstalledPackage, or null when nothing
     * matches or anything throws.
     */
    public static String getInstalledKioskPackageName(Context context) {

        String correct_package_name = null;
        try {
            ResolveInfo package_info = getInstalledPackage(context);
            if (package_info != null) {
                correct_package_name = package_info.activityInfo.packageName;
            }
        } catch (Exception ignored) {
        }
        return correct_package_name;
    }

    public static ResolveInfo getInstalledPackage(Context context) {

        ResolveInfo package_info = null;
        try {
            Intent kioskIdentifierIntent = new Intent("com.velsarel.kioskbrowser.intent.KIOSK_IDENTIFIER");
            // Queried with no flags; when several packages answer the identifier action, only the
            // first in the returned order is used.
            List<ResolveInfo> infoList = context.getPackageManager().queryBroadcastReceivers(kioskIdentifierIntent, 0);
            if (!infoList.isEmpty()) {
                package_info = infoList.get(0);
            }
        } catch (Exception ignored) {
        }
        return package_info;
    }

    public static void setUpgradeLauncherActivityState(Context context, boolean isEnabled) {

        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, UpgradeActivity.class);

        if (isEnabled) {
            // DONT_KILL_APP keeps this process running while the component state changes.
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static void sendImplicitBroadcast(Context context, Intent intent) {

        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : list) {
            // Each copy names one receiver by package and class, so it is delivered as an explicit
            // broadcast; FLAG_INCLUDE_STOPPED_PACKAGES also lets it reach stopped packages.
            Intent explicitIntent = new Intent(intent);
            explicitIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicitIntent.setComponent(cn);
            context.sendBroadcast(explicitIntent);
        }
    }

    public static void broadcastIntent(Context context, Intent intent) {
        try {
            // Nothing is sent when no receiver resolves; otherwise the explicit copies go out
            // first, then the original implicit intent.
            if (AppState.isReceiverRegistered(context, intent)) {
                sendImplicitBroadcast(context, intent);
                context.sendBroadcast(intent);
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isReceiverRegistered(Context context, Intent intent) {

        try {
            List<ResolveInfo> infoList = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (!infoList.isEmpty()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void sendEventBroadcast(Context context, String action) {
        broadcastIntent(context, new Intent(action));
    }

    public static void makePrefered(Context context) {

        PackageManager originalPackageManager = context.getPackageManager();
        // fakehome is enabled only for the duration of the HOME launch and is disabled again right
        // after startActivity returns.
        ComponentName fakeActivityComponentName = new ComponentName(context, fakehome.class);
        originalPackageManager.setComponentEnabledSetting(fakeActivityComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);

        originalPackageManager.setComponentEnabledSetting(fakeActivityComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void loadDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
