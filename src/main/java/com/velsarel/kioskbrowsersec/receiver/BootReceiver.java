/*
 * Turns kiosk mode on through Knox.enableKioskMode for every broadcast it receives, without
 * checking the intent's action.
 */
package com.velsarel.kioskbrowsersec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowsersec.util.Knox;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Knox.enableKioskMode(context);
    }

}
