// Stand-in for Play Core in-app update AppUpdateManagerFactory: there is no Play Store here, so
// the manager it makes answers "no update available" and never starts an update flow.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import app.tasks.Task;
import app.tasks.Tasks;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context context) {
        return new NoUpdateManager();
    }

    private static final class NoUpdateManager implements AppUpdateManager {
        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return Tasks.forResult(new AppUpdateInfo(1));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int updateType,
                                                Activity activity, int requestCode)
                throws IntentSender.SendIntentException {
            return false;
        }
    }
}
