/*
 * Stand-in for a licence manager of Samsung's Knox SDK, which a Samsung device provides and no
 * registry serves. This device is Knox-capable but never grants a licence: it answers every
 * activation, as a Knox device does, with a status broadcast to the app, and that status is "fail".
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String key, String packageName) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }
}
