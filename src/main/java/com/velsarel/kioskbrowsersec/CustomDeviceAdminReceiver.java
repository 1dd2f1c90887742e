/*
 * Device-admin receiver with no overrides; its component names the app's admin.
 */
package com.velsarel.kioskbrowsersec;

import android.app.admin.DeviceAdminReceiver;

public class CustomDeviceAdminReceiver extends DeviceAdminReceiver {
}
