// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * Reverse geocoding without the search service: the address is made from the coordinates and
 * reaches the listener on the main thread, as the real answer would.
 */
public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng p = option.location;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
                String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        // Always true, where the Baidu SDK returns false when the search cannot be started;
        // onGetGeoCodeResult is never called.
        return true;
    }
}
