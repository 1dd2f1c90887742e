/*
 * Sleeps the calling thread; an interruption is logged and ends the sleep early.
 */
package com.velsarel.kioskbrowsersec.util;

import timber.log.Timber;

public class Misc {

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Timber.d(e);
        }
    }
}
