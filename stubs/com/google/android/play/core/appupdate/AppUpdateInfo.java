// Stand-in for Play Core in-app update AppUpdateInfo: what the store says about an update for
// this app. The stand-in store always reports none (availability 1, no update type allowed).
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int[] allowedUpdateTypes;

    /**
     * updateAvailability uses the codes the caller checks: 1 no update, 2 update available, 3 an
     * update already in progress.
     */
    public AppUpdateInfo(int updateAvailability, int... allowedUpdateTypes) {
        this.updateAvailability = updateAvailability;
        this.allowedUpdateTypes = allowedUpdateTypes.clone();
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        for (int allowed : allowedUpdateTypes) {
            if (allowed == updateType) {
                return true;
            }
        }
        return false;
    }
}
