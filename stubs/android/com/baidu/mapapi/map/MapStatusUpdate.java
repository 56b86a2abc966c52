// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A change of the map status, made by MapStatusUpdateFactory. */
public class MapStatusUpdate {

    final LatLng target;
    /** Null keeps the current zoom. */
    final Float zoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    MapStatus applyTo(MapStatus status) {
        return new MapStatus(target, zoom != null ? zoom : status.zoom);
    }
}
