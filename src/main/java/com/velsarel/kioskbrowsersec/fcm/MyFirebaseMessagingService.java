/*
 * Handles incoming Firebase data messages that carry a numeric type code and turns each one into a
 * device action. The type value is parsed as an integer and matched against PushTypes: reboot,
 * relaunching kiosk mode, or one of eight upgrade requests. Each upgrade first queues a received
 * report with ReportHistoryJobIntentService. It then asks DownloadJobIntentService for the build
 * named by the matching InternalReceiver action string, so push and broadcast upgrades share one
 * download path.
 */
package com.velsarel.kioskbrowsersec.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velsarel.kioskbrowsersec.SecurityModule;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;
import com.velsarel.kioskbrowsersec.service.DownloadJobIntentService;
import com.velsarel.kioskbrowsersec.service.ReportHistoryJobIntentService;
import com.velsarel.kioskbrowsersec.util.Knox;
import com.velsarel.kioskbrowsersec.util.Misc;

import java.util.Map;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            String pushType = null;
            // Messages without a type key do nothing, because pushType stays null and the switch
            // below is skipped.
            if (data.get("type") != null) {
                 pushType = data.get("type");

                Timber.i("onReceive type=" + pushType);
            }

            if (pushType != null) {
                // A non-numeric type throws NumberFormatException, which the outer catch logs.
                // Numbers with no case, such as 211 for PUSH_SECMOD_SCREENSHOT_TAKEN, are ignored.
                switch (Integer.parseInt(pushType)) {
                    case PushTypes.PUSH_REBOOT:
                        // reboot device
                        if (Knox.isKnoxEnabled(this)) {
                            Knox.enableKioskMode(this);
                        }
                        if (Knox.isKnoxEnabled(this)) {
                            SecurityModule.rebootDevice(this);
                        }
                        break;
                    case PushTypes.PUSH_UPGRADE_CURRENT:
                        // The report is queued before the download starts; plain builds report
                        // REQUEST_RECEIVED, while the SECMOD cases below report
                        // SECMOD_REQUEST_RECEIVED.
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_CURRENT_VERSION);
                        break;
                    case PushTypes.PUSH_UPGRADE_PREVIOUS:
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_PREVIOUS_VERSION);
                        break;
                    case PushTypes.PUSH_UPGRADE_ALPHA:
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_ALPHA_VERSION);
                        break;
                    case PushTypes.PUSH_UPGRADE_BETA:
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_BETA_VERSION);
                        break;
                    case PushTypes.PUSH_SET_DEFAULT_LAUNCHER:
                        // Kiosk mode is switched off only when Knox is enabled; after
                        // Misc.sleep(500) it is enabled again unconditionally.
                        if (Knox.isKnoxEnabled(this)) {
                            Knox.disableKioskMode(this);
                        }
                        Misc.sleep(500);
                        Knox.enableKioskMode(this);
                        break;
                    case PushTypes.PUSH_UPGRADE_CURRENT_SECMOD:
                        // The SECMOD cases mirror the four upgrades above but use the _SECMOD
                        // action strings and report type.
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.SECMOD_REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_CURRENT_VERSION_SECMOD);
                        break;
                    case PushTypes.PUSH_UPGRADE_PREVIOUS_SECMOD:
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.SECMOD_REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_PREVIOUS_VERSION_SECMOD);
                        break;
                    case PushTypes.PUSH_UPGRADE_ALPHA_SECMOD:
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.SECMOD_REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_ALPHA_VERSION_SECMOD);
                        break;
                    case PushTypes.PUSH_UPGRADE_BETA_SECMOD:
                        ReportHistoryJobIntentService.enqueueWork(this, ReportHistoryJobIntentService.SECMOD_REQUEST_RECEIVED, null);
                        DownloadJobIntentService.downloadUpdate(this, InternalReceiver.UPGRADE_BETA_VERSION_SECMOD);
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure while handling one message is logged here, so it does not propagate out
            // of onMessageReceived.
            Timber.e(e, e.getMessage());
        }
    }


}
