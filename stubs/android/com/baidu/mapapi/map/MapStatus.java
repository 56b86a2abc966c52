// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** The map's centre and zoom level. */
public class MapStatus {

    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
