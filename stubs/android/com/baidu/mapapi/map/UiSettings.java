// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

/** Which gestures the map view answers; only the drag (scroll) is acted on. */
public class UiSettings {

    boolean scrollEnabled = true;
    boolean zoomEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollEnabled = enabled;
        zoomEnabled = enabled;
    }
}
