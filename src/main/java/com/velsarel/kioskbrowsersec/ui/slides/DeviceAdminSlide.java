/*
 * Intro slide that keeps the user from moving on until this app is an active device administrator.
 * The AppIntro library asks isPolicyRespected before advancing, and calls
 * onUserIllegallyRequestedNextPage when it refuses. That handler starts activation through the
 * host IntroActivity, whose mDPM and mDeviceAdmin both checks use.
 */
package com.velsarel.kioskbrowsersec.ui.slides;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.velsarel.kioskbrowsersec.R;
import com.velsarel.kioskbrowsersec.ui.IntroActivity;

public class DeviceAdminSlide extends Fragment implements ISlidePolicy {

    IntroActivity mIntroActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an IntroActivity; the cast throws otherwise.
        mIntroActivity = (IntroActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slide_device_admin, container, false);
    }

    @Override
    public boolean isPolicyRespected() {
        return mIntroActivity.mDPM.isAdminActive(mIntroActivity.mDeviceAdmin);
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        if (!mIntroActivity.mDPM.isAdminActive(mIntroActivity.mDeviceAdmin)) {
            mIntroActivity.activateDeviceAdmin();
        }
    }
}
