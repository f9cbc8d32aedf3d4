/*
 * Stand-in for the uni-app runtime's API (not served by any registry here): hands a permission
 * request to the Activity; the answer reaches the modules' onRequestPermissionsResult.
 */
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
