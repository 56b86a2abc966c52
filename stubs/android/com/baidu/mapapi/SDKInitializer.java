// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /** The real SDK loads its engine and checks the key here; the stand-in needs neither. */
    public static void initialize(Context context) {
    }
}
