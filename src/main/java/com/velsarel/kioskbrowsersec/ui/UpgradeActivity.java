/*
 * Screen that the user cannot leave with Back; the only way out is the exit menu item, which asks
 * for a password through EnterPasswordDialog. The dialog reports back through
 * onDialogPositiveClick. With a correct password, that method turns off kiosk mode, calls
 * AppState.makePrefered and finishes the activity. A second path accepts the default password when
 * AppState finds no installed kiosk package.
 */
package com.velsarel.kioskbrowsersec.ui;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.velsarel.kioskbrowsersec.R;
import com.velsarel.kioskbrowsersec.helper.PreferencesHelper;
import com.velsarel.kioskbrowsersec.ui.dialog.EnterPasswordDialog;
import com.velsarel.kioskbrowsersec.util.AppState;
import com.velsarel.kioskbrowsersec.util.Knox;

public class UpgradeActivity extends AppCompatActivity implements
        EnterPasswordDialog.EnterPasswordDialogListener {

    PreferencesHelper preferencesHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferencesHelper = PreferencesHelper.getInstance();


        // The same value is used as flags and mask, so all three are set: the window shows over
        // the lock screen, turns the screen on and dismisses the keyguard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }

    /**
     * The empty body swallows Back, so this screen stays on top.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upgrade, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Only the exit item is handled here; every other item goes to the superclass.
            case R.id.action_exit:
                exitRequested();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void exitRequested() {
        FragmentManager fm = getFragmentManager();
        EnterPasswordDialog enterPasswordDialog = new EnterPasswordDialog();

        Bundle bundle = new Bundle();
        // showPasswordHint is true only while the stored password still equals the default string.
        bundle.putBoolean("showPasswordHint", preferencesHelper.getAppPassword().contentEquals(getString(R.string.default_password)));
        enterPasswordDialog.setArguments(bundle);

        // The listener is assigned directly so the dialog calls back into this activity.
        enterPasswordDialog.mListener = this;
        enterPasswordDialog.show(fm, "fragment_enter_password");
    }


    @Override
    public void onDialogPositiveClick(String password) {
        // A match with the stored password always unlocks, whether or not a kiosk package is
        // installed.
        if (password.contentEquals(preferencesHelper.getAppPassword())) {
                Knox.disableKioskMode(this);
                AppState.makePrefered(this);
                finish();
        } else if (AppState.getInstalledKioskPackageName(this) == null && password.contentEquals(getString(R.string.default_password))) {
            //pin was default and kiosk is not installed
            AppState.makePrefered(this);
            Knox.disableKioskMode(this);
            finish();
        } else {
            // Any other input, including the default password while a kiosk package is installed,
            // only shows an error toast and leaves the screen open.
            Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
        }
    }


}
