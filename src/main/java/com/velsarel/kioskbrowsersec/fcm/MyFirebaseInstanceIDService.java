/*
 * Sends this device's Firebase messaging token to the server and records whether the server
 * accepted it. When Firebase issues a new token, onTokenRefresh clears the stored sent flag and
 * calls sendFCMToken, which InternalReceiver also calls directly once a device UID arrives.
 * sendFCMToken signs the UID and token with an MD5 hex digest and posts them through
 * SecurityModule.kbrApiClient. The asynchronous callback then sets the shared sent flag in
 * PreferencesHelper.
 */
package com.velsarel.kioskbrowsersec.fcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velsarel.kioskbrowsersec.SecurityModule;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.retrofit.SendFCMTokenBody;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        // The flag is cleared before sending, so it stays false unless the server later confirms
        // this new token.
        preferencesHelper.setSentFCMTokenToServer(false);
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendFCMToken(refreshedToken, this);
    }

    public static void sendFCMToken(String refreshedToken, Context context) {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            String deviceUID = preferencesHelper.getDeviceUID();

            // Without a device UID nothing is sent and the flag stays false; InternalReceiver
            // sends again once it stores a UID.
            if (deviceUID == null || deviceUID.isEmpty()) {
                return;
            }

            // The digest covers the UID, the token and a fixed suffix joined in that order;
            // changing the order or the suffix changes every h value sent.
            String hashValue = deviceUID + refreshedToken + "YOUR_FCM_TOKEN_SALT";
            hashValue = computeMD5Hash(hashValue);

            SendFCMTokenBody query = new SendFCMTokenBody();
            query.identifier = deviceUID;
            query.token = refreshedToken;
            query.h = hashValue;

            Call<FCMKNOXAzureResult> call = SecurityModule.kbrApiClient.sendSECFCMToken(query);
            call.enqueue(new Callback<FCMKNOXAzureResult>() {
                @Override
                public void onResponse(Call<FCMKNOXAzureResult> call, Response<FCMKNOXAzureResult> response) {
                    // The flag becomes true only when a body arrives with updated set; an empty
                    // body, updated false or a network failure all leave it false.
                    if (response.body() != null) {
                        Timber.d("Message "+response.body().message);
                        Timber.d("Updated "+String.valueOf(response.body().updated));
                        if (!response.body().updated) {
                            Timber.d(response.body().message);
                            preferencesHelper.setSentFCMTokenToServer(false);
                        } else {
                            preferencesHelper.setSentFCMTokenToServer(true);
                        }
                    } else {
                        Timber.d(response.toString());
                        preferencesHelper.setSentFCMTokenToServer(false);
                    }
                }

                @Override
                public void onFailure(Call<FCMKNOXAzureResult> call, Throwable t) {
                    Timber.d(t);
                    preferencesHelper.setSentFCMTokenToServer(false);
                }
            });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    private static String computeMD5Hash(String data){

        try{
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer MD5Hash = new StringBuffer();
            // Masking with 0xFF turns each signed byte into 0..255, and padding keeps two digits.
            // For example, byte -1 gives "ff", and byte 10 gives "a" and then "0a", so 16 digest
            // bytes yield 32 hex characters.
            for(byte temp : messageDigest){
                String hexString = Integer.toHexString(0xFF &temp);
                while (hexString.length() < 2){
                    hexString = "0" + hexString;
                }
                MD5Hash.append(hexString);
            }
            Timber.d(MD5Hash.toString());
            return MD5Hash.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This is reached only if MD5 is unavailable; the request is then sent with an empty h.
        return "";

    }

    public class FCMKNOXAzureResult {
        public boolean updated;
        public String message;
    }
}
