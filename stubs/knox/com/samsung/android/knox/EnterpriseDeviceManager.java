/*
 * Stand-in for Samsung's Knox SDK, which a Samsung device provides and no registry serves. This
 * device is Knox-capable, but its licence is never granted, so every policy call is refused with a
 * SecurityException, as a Knox device refuses it while no licence is active.
 */
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public KioskMode getKioskMode() {
        return new KioskMode();
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public DateTimePolicy getDateTimePolicy() {
        return new DateTimePolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }
}
