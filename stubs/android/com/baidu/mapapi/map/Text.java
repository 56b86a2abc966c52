// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A text overlay on the map; every change redraws the map view. */
public class Text {

    final BaiduMap map;
    final TextOptions options;
    String text;
    boolean visible = true;

    Text(BaiduMap map, TextOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setText(String text) {
        this.text = text;
        map.view.invalidate();
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        map.view.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.view.invalidate();
    }
}
