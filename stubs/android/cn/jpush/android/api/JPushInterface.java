// Stand-in for the JPush push service SDK (cn.jpush.android.api), which no registry serves and
// whose service cannot be reached: only the members the app calls.
package cn.jpush.android.api;

import android.content.Context;

/** No push service is joined, so the device never gets a registration id. */
public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Does nothing here, unlike the real SDK, which starts its push service.
     */
    public static void init(Context context) {
    }

    /** Empty, as the real SDK answers before the device has registered. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
