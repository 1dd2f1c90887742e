/*
 * Onboarding wizard for devices that pass Knox.isKnoxCapable: it turns on device admin and
 * activates two enterprise licenses. It listens for two license-status broadcasts for as long as
 * it lives. activateKnox fetches the keys and activates sklkey. A "success" on the
 * KNOX_LICENSE_STATUS action then runs activateBackwardsCompatibleKey, which fetches the keys
 * again and activates legacykey. The LICENSE_STATUS action either closes the wizard on success or
 * shows the failing status; in both cases it then reports the state through Knox.sendKnoxStatus.
 */
package com.velsarel.kioskbrowsersec.ui;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.github.paolorotolo.appintro.AppIntro;
import com.velsarel.kioskbrowsersec.CustomDeviceAdminReceiver;
import com.velsarel.kioskbrowsersec.R;
import com.velsarel.kioskbrowsersec.SecurityModule;
import com.velsarel.kioskbrowsersec.retrofit.KnoxKeyResult;
import com.velsarel.kioskbrowsersec.ui.slides.DeviceAdminSlide;
import com.velsarel.kioskbrowsersec.ui.slides.KnoxSlide;
import com.velsarel.kioskbrowsersec.util.Knox;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class IntroActivity extends AppIntro {

    static {
        // Loads the native library when the class is first loaded; if it is missing, loading the
        // class fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Request code that tags the device-admin prompt started by activateDeviceAdmin.
     */
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1;
    public ComponentName mDeviceAdmin;
    public DevicePolicyManager mDPM;
    private KnoxLicenseReceiver knoxLicenseReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(this, CustomDeviceAdminReceiver.class);
        knoxLicenseReceiver = new KnoxLicenseReceiver();

        // The receiver registered here must stay paired with the unregister in onDestroy, so
        // broadcasts are handled only while this activity exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        registerReceiver(knoxLicenseReceiver, filter);

        // A device that fails the check gets no slides at all; the admin slide appears only while
        // admin is inactive, and the license slide always appears on capable devices.
        if (Knox.isKnoxCapable(this)) {
            if (!mDPM.isAdminActive(mDeviceAdmin)) {
                addSlide(new DeviceAdminSlide());
            }
            addSlide(new KnoxSlide());
        }

        setProgressButtonEnabled(true);
        setDoneText(getString(R.string.next));


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate; removing either side would leak the
        // receiver or make unregister fail.
        unregisterReceiver(knoxLicenseReceiver);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip closes the wizard however far the user got.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Done, labelled with the "next" string, also just closes the wizard.
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    public void activateDeviceAdmin() {
        // Opens the system prompt that asks the user to activate CustomDeviceAdminReceiver,
        // showing the summary string as the explanation.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.slide_device_admin_summary));
        startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }


    public void activateKnox() {

        try {
            // Sends the hex character form of the first signing certificate as the header value,
            // so the server sees the signature of the installed APK.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            Signature signature = signatures[0];
            SecurityModule.kbrApiClient.getKnoxKeys(signature.toCharsString()).enqueue(new retrofit2.Callback<KnoxKeyResult>() {
                @Override
                public void onResponse(Call<KnoxKeyResult> call, Response<KnoxKeyResult> response) {
                    if (response.isSuccessful()) {
                        // Only status 200 leads to activation; any other 2xx code neither
                        // activates nor shows the error toast.
                        if (response.code() == 200) {
                            // Activation runs asynchronously, and its outcome arrives as a
                            // broadcast that KnoxLicenseReceiver handles.
                            KnoxEnterpriseLicenseManager.getInstance(IntroActivity.this).activateLicense(response.body().sklkey, "com.velsarel.kioskbrowsersec");
                        }
                    } else {
                        Toast.makeText(IntroActivity.this, R.string.knox_key_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<KnoxKeyResult> call, Throwable t) {
                    Timber.e(t);
                    Toast.makeText(IntroActivity.this, R.string.knox_key_error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached when building the request fails, for example during the package or signature
            // lookup.
            Timber.d(e);
            Toast.makeText(this, R.string.knox_key_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Repeats the request made by activateKnox but activates legacykey with the older license
     * manager; it runs only after the receiver sees a successful KNOX_LICENSE_STATUS.
     */
    private void activateBackwardsCompatibleKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            Signature signature = signatures[0];
            SecurityModule.kbrApiClient.getKnoxKeys(signature.toCharsString()).enqueue(new retrofit2.Callback<KnoxKeyResult>() {
                @Override
                public void onResponse(Call<KnoxKeyResult> call, Response<KnoxKeyResult> response) {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            EnterpriseLicenseManager.getInstance(IntroActivity.this).activateLicense(response.body().legacykey, "com.velsarel.kioskbrowsersec");
                        }
                    } else {
                        Toast.makeText(IntroActivity.this, R.string.knox_key_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<KnoxKeyResult> call, Throwable t) {
                    Timber.e(t);
                    Toast.makeText(IntroActivity.this, R.string.knox_key_error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Inner, non-static class so it can show toasts on the activity and finish it.
     */
    public class KnoxLicenseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                String licenseStatusCode = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                // Any status other than "success" shows the raw code and a connection-failure
                // message, and the wizard stays open.
                if (!licenseStatusCode.contentEquals("success")) {
                    Toast.makeText(IntroActivity.this, "Knox Status: " + licenseStatusCode, Toast.LENGTH_SHORT).show();
                    Toast.makeText(IntroActivity.this, R.string.knox_fail_connection, Toast.LENGTH_SHORT).show();
                } else {
                    IntroActivity.this.finish();
                }
                // Runs for both success and failure, after the toasts or finish.
                Knox.sendKnoxStatus(context);
            } else if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(action)) {
                String licenseStatusCode = intent.getExtras().getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                // Statuses other than "success" on this action are ignored, so the legacy key is
                // never requested for them.
                if (licenseStatusCode.equals("success")) {
                    activateBackwardsCompatibleKey();
                }
            }
        }
    }


}
