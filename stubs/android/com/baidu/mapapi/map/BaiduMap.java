// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

/**
 * The map of a TextureMapView: keeps the status (centre and zoom), the text overlays and the
 * listeners, and reports every status change to the status listener.
 */
public class BaiduMap {

    public interface OnMapStatusChangeListener {
        /** Reasons given to onMapStatusChangeStart. */
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    final View view;
    final ArrayList<Text> texts = new ArrayList<Text>();
    final UiSettings uiSettings = new UiSettings();
    OnMapTouchListener touchListener;
    private OnMapStatusChangeListener statusListener;
    /** The SDK's starting view: the centre of Beijing. */
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f);
    private final Handler handler = new Handler(Looper.getMainLooper());

    BaiduMap(View view) {
        this.view = view;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    /**
     * Takes only TextOptions and gives a Text, while the real SDK takes any OverlayOptions and
     * returns an Overlay.
     */
    public Text addOverlay(TextOptions options) {
        Text text = new Text(this, options);
        texts.add(text);
        view.invalidate();
        return text;
    }

    /** Changes the status at once and reports start, change and finish. */
    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update.applyTo(status));
    }

    /** Like setMapStatus, at the end of the animation: the next turn of the main loop. */
    public void animateMapStatus(final MapStatusUpdate update) {
        // The real SDK animates over time and reports each step through onMapStatusChange. Here
        // the status jumps once, after a single turn of the main loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                changeStatus(update.applyTo(status));
            }
        });
    }

    private void changeStatus(MapStatus newStatus) {
        startChange(OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
        moveTo(newStatus);
        finishChange();
    }

    void startChange(int reason) {
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, reason);
        }
    }

    void moveTo(MapStatus newStatus) {
        status = newStatus;
        view.invalidate();
        if (statusListener != null) {
            statusListener.onMapStatusChange(status);
        }
    }

    void finishChange() {
        if (statusListener != null) {
            statusListener.onMapStatusChangeFinish(status);
        }
    }

    /** Degrees of longitude per pixel at the current zoom (256-pixel tiles, 2^zoom of them around the world). */
    double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, status.zoom));
    }

    /** Moves the centre so that the map follows a drag of dx, dy pixels. */
    void dragBy(float dx, float dy) {
        double lngPerPixel = degreesPerPixel();
        double latPerPixel = lngPerPixel * Math.cos(Math.toRadians(status.target.latitude));
        LatLng target = new LatLng(status.target.latitude + dy * latPerPixel,
                status.target.longitude - dx * lngPerPixel);
        moveTo(new MapStatus(target, status.zoom));
    }
}
