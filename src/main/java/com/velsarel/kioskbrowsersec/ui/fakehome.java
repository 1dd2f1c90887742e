/*
 * Activity with no logic: onCreate only calls super and sets no content view.
 */
package com.velsarel.kioskbrowsersec.ui;

import android.app.Activity;
import android.os.Bundle;

public class fakehome extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
