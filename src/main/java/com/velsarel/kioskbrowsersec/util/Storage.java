/*
 * Returns the external storage root path as a string. If the lookup throws, it logs and returns an
 * empty string, and Knox's update paths then come out as /file.apk.
 */
package com.velsarel.kioskbrowsersec.util;

import android.os.Environment;

import timber.log.Timber;

public class Storage {

    public static String getDefaultStorageDirectory() {

        String defaultStorageDirectory;
        try {
            defaultStorageDirectory = Environment.getExternalStorageDirectory().toString();
        } catch (Exception e) {
            Timber.d(Storage.class.toString(), e.getMessage());
            defaultStorageDirectory = "";
        }

        return defaultStorageDirectory;
    }
}
