/*
 * Stand-in for Samsung's Knox SDK, which a Samsung device provides and no registry serves. This
 * device is Knox-capable, but its licence is never granted, so every policy call is refused with a
 * SecurityException, as a Knox device refuses it while no licence is active.
 */
package com.samsung.android.knox.kiosk;

import java.util.List;

public class KioskMode {

    public void wipeRecentTasks() {
        throw new SecurityException("No active Knox licence: KioskMode.wipeRecentTasks");
    }

    public void hideStatusBar(boolean hide) {
        throw new SecurityException("No active Knox licence: KioskMode.hideStatusBar");
    }

    public void hideNavigationBar(boolean hide) {
        throw new SecurityException("No active Knox licence: KioskMode.hideNavigationBar");
    }

    public void allowHardwareKeys(List<Integer> keys, boolean allow) {
        throw new SecurityException("No active Knox licence: KioskMode.allowHardwareKeys");
    }

    public void enableKioskMode(String packageName) {
        throw new SecurityException("No active Knox licence: KioskMode.enableKioskMode");
    }

    public void disableKioskMode() {
        throw new SecurityException("No active Knox licence: KioskMode.disableKioskMode");
    }
}
