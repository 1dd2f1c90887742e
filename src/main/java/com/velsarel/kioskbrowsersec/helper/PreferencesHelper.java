/*
 * Process-wide wrapper over the app's default SharedPreferences that stores the device UID, the
 * settings password, the kiosk version and a flag saying whether the Firebase token reached the
 * server. init must be called once with a Context before any getInstance call. Later init calls
 * return the first instance and ignore their Context.
 */
package com.velsarel.kioskbrowsersec.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.velsarel.kioskbrowsersec.R;

public class PreferencesHelper {

    /**
     * Set by the first init call and shared by all callers afterwards.
     */
    private static PreferencesHelper sInstance;

    private final String DEVICE_IDENTIFIER = "device_identifier";

    private final Context mContext;
    private final SharedPreferences prefs;
    private final Resources res;
    public static final String SENT_FCM_TOKEN_TO_SERVER = "sent_fcm_token";

    private PreferencesHelper(Context context) {

        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        res = mContext.getResources();
    }

    public static PreferencesHelper init(Context context) {
        if (sInstance == null) {
            sInstance = new PreferencesHelper(context);
        }
        return sInstance;
    }

    public static PreferencesHelper getInstance() {
        if (sInstance == null) {
            // Thrown whenever init has not yet run in this process.
            throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
        }

        return sInstance;
    }

    public void setDeviceUID(String uid) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(DEVICE_IDENTIFIER, uid);
        // apply writes to disk asynchronously, but a read right after the call still sees the new
        // value through the same SharedPreferences.
        editor.apply();
    }

    public String getDeviceUID() {
        // Returns an empty string, not null, when no UID has been stored.
        return prefs.getString(DEVICE_IDENTIFIER, "");
    }

    public void setAppPassword(String password) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("settings_password", password);
        editor.apply();
    }

    public String getAppPassword() {
        // Falls back to the default_password string resource until a password is stored.
        return this.prefs.getString("settings_password", this.res.getString(R.string.default_password));
    }

    public void setKioskVersion(int version) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("kiosk_version", version);
        editor.apply();
    }

    public Integer getKioskVersion() {
        // Returns 0 when no version has been stored.
        return this.prefs.getInt("kiosk_version", 0);
    }

    public void setSentFCMTokenToServer(Boolean sent) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(SENT_FCM_TOKEN_TO_SERVER, sent);
        editor.apply();
    }

    public Boolean sentFCMTokenToServer() {
        // Defaults to false, so a fresh install counts as not yet sent.
        return this.prefs.getBoolean(SENT_FCM_TOKEN_TO_SERVER, false);
    }

}
