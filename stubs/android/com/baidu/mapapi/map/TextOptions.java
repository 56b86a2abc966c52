// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** How a text overlay looks and where it stands; BaiduMap.addOverlay makes the Text. */
public class TextOptions {

    int alignX;
    int alignY;
    int bgColor;
    int fontColor = 0xFF000000;
    int fontSize = 12;
    LatLng position;

    /** alignX: 1 left, 2 right, 4 centre; alignY: 8 top, 16 bottom, 32 centre (of the text, at the position). */
    public TextOptions align(int alignX, int alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
        return this;
    }

    public TextOptions bgColor(int color) {
        bgColor = color;
        return this;
    }

    public TextOptions fontColor(int color) {
        fontColor = color;
        return this;
    }

    /** In pixels. */
    public TextOptions fontSize(int size) {
        fontSize = size;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
