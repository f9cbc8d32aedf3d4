/*
 * Stand-in for the uni-app runtime's API (not served by any registry here): the base of a native
 * module; the host sets mUniSDKInstance to the page the module is attached to.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {

    /**
     * In uni-app this field is a UniSDKInstance; this stub's Instance gives only getContext.
     */
    public Instance mUniSDKInstance;

    public static class Instance {
        private final Context mContext;

        public Instance(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
