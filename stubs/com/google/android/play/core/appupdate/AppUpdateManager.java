// Stand-in for Play Core in-app update AppUpdateManager: asks the store about an update and
// starts the update flow. Tasks are the project's own app.tasks.Task.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import app.tasks.Task;

public interface AppUpdateManager {

    Task<AppUpdateInfo> getAppUpdateInfo();

    /**
     * Returns whether a flow was started; its outcome would reach the activity's
     * onActivityResult with requestCode.
     */
    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int updateType, Activity activity,
                                     int requestCode) throws IntentSender.SendIntentException;
}
