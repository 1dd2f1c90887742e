/*
 * Robolectric tests of how UpgradeActivity can be left: back is ignored, and the Exit menu item
 * opens a password dialog whose accepted password depends on stored preferences and on whether the
 * kiosk app is installed. Each test gets a freshly set-up activity, and the exit, shownDialog and
 * enter helpers drive the dialog as a user would. A right password attempts the Knox kiosk-mode
 * switch-off, starts the home screen, disables fakehome and finishes, even though the Knox call is
 * refused.
 */
package com.velsarel.kioskbrowsersec.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.kioskbrowsersec.Host;
import com.velsarel.kioskbrowsersec.R;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.receiver.InternalReceiver;
import com.velsarel.kioskbrowsersec.ui.dialog.EnterPasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private ActivityController<UpgradeActivity> controller;
    private UpgradeActivity upgrade;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so a password stored by an earlier test, such as
        // "9876", cannot change which password this test's dialog accepts.
        Host.resetPreferences();
        // setup() takes the activity through create, start and resume, so its options menu exists
        // when clickMenuItem is used.
        controller = Robolectric.buildActivity(UpgradeActivity.class).setup();
        upgrade = controller.get();
    }

    /** Picks Exit in the menu, as the user does, and returns the password dialog that it opens. */
    private MaterialDialog exit() {
        shadowOf(upgrade).clickMenuItem(R.id.action_exit);
        return shownDialog();
    }

    private MaterialDialog shownDialog() {
        // Showing a DialogFragment only commits a pending transaction; without this call,
        // findFragmentByTag can still return null.
        upgrade.getFragmentManager().executePendingTransactions();
        // The dialog is looked up by tag each time rather than kept, so after a recreate the
        // restored fragment's dialog is the one found.
        return (MaterialDialog) ((EnterPasswordDialog) upgrade.getFragmentManager()
                .findFragmentByTag("fragment_enter_password")).getDialog();
    }

    private void enter(MaterialDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void backDoesNotCloseAndExitAsksForThePassword() {
        upgrade.onBackPressed();
        assertFalse(upgrade.isFinishing());

        MaterialDialog dialog = exit();
        assertEquals(upgrade.getString(R.string.password_hint), ((TextView) dialog.findViewById(R.id.txt_password_hint)).getText().toString());
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_password)).setText("1");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    @Test
    public void rightPasswordTurnsKioskModeOffAndGoesHome() {
        enter(exit(), upgrade.getString(R.string.default_password));

        // The Knox stub throws SecurityException on disableKioskMode, and the flow still goes on
        // to start home and finish.
        assertTrue(Host.knoxRefused("KioskMode.disableKioskMode"));
        Intent home = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, upgrade.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(upgrade, fakehome.class)));
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void passwordDialogStillWorksAfterARotation() {
        exit();
        // recreate() replaces the activity as a rotation does, so the new instance must be taken
        // and its dialog found again.
        upgrade = controller.recreate().get();

        enter(shownDialog(), upgrade.getString(R.string.default_password));
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        enter(exit(), "wrong");

        assertEquals(upgrade.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        // A wrong password never reaches the Knox call, and the activity stays open.
        assertFalse(Host.knoxRefused("KioskMode.disableKioskMode"));
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void passwordSetByTheKioskAppIsTheOneAccepted() {
        Host.app().sendBroadcast(new Intent("com.velsarel.kioskbrowser.intent.KIOSK_SECURITY").putExtra("app_password", "9876"));
        // Idling the main looper delivers the broadcast to its receiver, so the password is stored
        // before Exit is picked.
        shadowOf(upgrade.getMainLooper()).idle();

        MaterialDialog dialog = exit();
        assertEquals(upgrade.getString(R.string.password), ((TextView) dialog.findViewById(R.id.txt_password_hint)).getText().toString());
        enter(dialog, "9876");
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void changedPasswordKeepsTheDefaultOutOnlyWhileTheKioskAppIsInstalled() {
        PreferencesHelper.getInstance().setAppPassword("9876");
        Host.installKioskApp(InternalReceiver.KIOSK_IDENTIFIER);
        // With "9876" stored and the kiosk app installed, the default password is refused.
        enter(exit(), upgrade.getString(R.string.default_password));
        assertFalse(upgrade.isFinishing());

        // Once the kiosk app's package is gone, the same default password is accepted even though
        // "9876" is still stored.
        shadowOf(upgrade.getPackageManager()).removePackage(Host.KIOSK_PACKAGE);
        enter(exit(), upgrade.getString(R.string.default_password));
        assertTrue(upgrade.isFinishing());
    }
}
