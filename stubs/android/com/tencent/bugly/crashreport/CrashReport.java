// Stand-in for the Bugly crash report SDK (com.tencent.bugly.crashreport), which no registry
// serves and whose service cannot be reached: only the members the app calls.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    /** The real SDK sends crashes to its service; with no service, crashes go the usual way. */
    public static void initCrashReport(Context context) {
    }
}
