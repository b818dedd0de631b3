/*
 * Helpers for Android runtime permissions. requestPermission sorts the given permissions: granted
 * ones are skipped, and each one needing a rationale gets its own indefinite Snackbar whose Okay
 * button requests just that permission. The rest are gathered and requested together in one call.
 * needsPermission and shouldRequestPermission are separate checks built on the same ContextCompat
 * and ActivityCompat calls.
 */
package com.ralnenor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Arrays;

public class PermissionUtils {
    public static void requestPermission(Context context, Activity activity, View view, String[] permissions, String permissionRationale, int requestCode){
        Logger.log("PermissionUtils: requestPermission() called");
        // Below API 23 permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT < 23) {
            Logger.log("PermissionUtils: requestPermission(): not Android M");
            return;
        }

        int count = 0;
        // Sized for the case where every permission lands here; count tracks how many slots are
        // filled.
        String ungrantedPermissions[] = new String[permissions.length];

        for(String permission : permissions){
            if (needsPermission(context, permission)) {
                Logger.log("PermissionUtils: requestPermission(): permission not granted");
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Logger.log("PermissionUtils: requestPermission(): needs rationale");
                    // Each rationale permission shows its own Snackbar with the same rationale
                    // text, and all results come back under the shared requestCode.
                    Snackbar.make(view, permissionRationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Okay", new PermissionClickListener(activity, permission, requestCode))
                            .show();
                } else {
                    // No rationale needed; collect it for a combined request.
                    Logger.log("PermissionUtils: requestPermission(): needs no rationale");
                    ungrantedPermissions[count++] = permission;
                }
            }else {
                Logger.log("PermissionUtils: requestPermission(): permission already granted");
            }
        }
        // Example: with three permissions, one granted and one needing a rationale, count is 1, so
        // the array is trimmed to length 1 before the request.
        if(count > 0){
            // Request the ungranted permissions that need no rationale
            makeRequest(activity, Arrays.copyOf(ungrantedPermissions, count), requestCode);
        }
    }

    private static void makeRequest(Activity activity, String [ ] permissions, int requestCode) {
        Logger.log("PermissionUtils: requestPermission(): requesting " + permissions.length + " permissions.");
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static void makeRequest(Activity activity, String permission, int requestCode) {
        Logger.log("PermissionUtils: requestPermission(): requesting 1 permission.");
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static boolean needsPermission(Context context, String permission){
        // True whenever the permission is not granted.
        return (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED);
    }

    public static boolean shouldRequestPermission(Context context, Activity activity, String permission){
        boolean isMissingPermission = needsPermission(context, permission);
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        Logger.log("PermissionUtils: needsPermission = " + isMissingPermission);
        Logger.log("PermissionUtils: needsRationale = " + shouldShowRationale);
        // True only when the permission is missing and the system asks for a rationale, as after
        // an earlier denial; a permission never requested before gives false.
        return isMissingPermission && shouldShowRationale;
    }
}
