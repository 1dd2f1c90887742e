/*
 * Builds filesystem paths for the kiosk's storage folders. The base comes from the xml_path
 * preference when it is set, and from external storage otherwise. Each folder type maps to a fixed
 * subdirectory under a kioskbrowser folder at that base.
 */
package com.velsarel.kioskbrowsersec.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

public class StorageHelper {
    /**
     * Folder type selectors for getKioskStorageDirectory; they are compared with equals, so any
     * Integer of the same value works.
     */
    public static final Integer ROOTDIR = 1;
    public static final Integer SCREENSAVER = 2;
    public static final Integer CUSTOM_ERROR_PAGE = 3;
    public static final Integer CUSTOM_DENIED_PAGE = 4;
    public static final Integer LOCAL_CONTENT = 5;
    public static final Integer SCREENSHOTS = 6;


    public static String getDefaultStorageDirectory(Context context) {
        String rootDir = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        rootDir = prefs.getString("xml_path", null);
        if (rootDir != null) {
            int lastIndex = rootDir.length() - 1;

            // Only one trailing slash is removed, so "/data/kiosk/" becomes "/data/kiosk" and the
            // "/kioskbrowser/" suffix added later does not double it.
            if (rootDir.charAt(lastIndex) == '/') {
                // remove forward slash
                rootDir = rootDir.substring(0, rootDir.length() - 1);
            }
        } else {
            try {
                rootDir = Environment.getExternalStorageDirectory().toString();
            } catch (Exception e) {
                // If external storage cannot be read, the base is empty and kiosk paths start at
                // "/kioskbrowser/".
                rootDir = "";
                Log.d(StorageHelper.class.toString(), e.getMessage());
            }
        }

        return rootDir;
    }

    public static String getKioskStorageDirectory(Context context, Integer type) {
        String rootDir = getDefaultStorageDirectory(context) + "/kioskbrowser/";
        if (type.equals(ROOTDIR)) {
            return rootDir;
        } else if (type.equals(SCREENSAVER)) {
            return rootDir + "screensaver/";
        } else if (type.equals(CUSTOM_ERROR_PAGE)) {
            return rootDir + "errorpage/";
        } else if (type.equals(CUSTOM_DENIED_PAGE)) {
            return rootDir + "accessdenied/";
        } else if (type.equals(LOCAL_CONTENT)) {
            return rootDir + "localcontent/";
        } else if (type.equals(SCREENSHOTS)) {
            return rootDir + "screenshots/";
        }

        // Any other type value gets the root folder. With base "/data/kiosk", type 6 yields
        // "/data/kiosk/kioskbrowser/screenshots/", while type 7 yields
        // "/data/kiosk/kioskbrowser/".
        return rootDir;
    }


}
