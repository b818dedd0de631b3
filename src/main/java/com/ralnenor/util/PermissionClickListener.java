/*
 * Click handler that asks the system for one runtime permission under a given request code.
 * PermissionUtils attaches it to the rationale Snackbar's Okay action, so the request happens only
 * after the user acknowledges the explanation.
 */
package com.ralnenor.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.view.View;

final class PermissionClickListener implements View.OnClickListener {
    final Activity activity;
    final String permission;
    final int requestCode;

    PermissionClickListener(final Activity activity, final String permission, final int requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    public void onClick(View view) {
        Logger.log("PermissionUtils: requestPermission(): requesting 1 permission.");
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
