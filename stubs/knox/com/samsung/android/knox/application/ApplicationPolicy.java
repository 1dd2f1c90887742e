/*
 * Stand-in for Samsung's Knox SDK, which a Samsung device provides and no registry serves. This
 * device is Knox-capable, but its licence is never granted, so every policy call is refused with a
 * SecurityException, as a Knox device refuses it while no licence is active.
 */
package com.samsung.android.knox.application;

public class ApplicationPolicy {

    public boolean updateApplication(String apkPath) {
        throw new SecurityException("No active Knox licence: ApplicationPolicy.updateApplication");
    }
}
