// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The map view: a plain background with the visible text overlays drawn at their points. A drag
 * moves the map's centre while scroll gestures are enabled.
 */
public class TextureMapView extends View {

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    /**
     * Only the layout constructor exists here, while the real view can also be built in code from
     * a Context alone.
     */
    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEDE9E1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    // The real map pauses, resumes and frees its renderer here; the stand-in has none.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) {
            map.touchListener.onTouch(event);
        }
        if (!map.uiSettings.scrollEnabled) {
            return false;
        }
        // Only one-finger drags are handled. Pinch and double-tap zoom, which the real view
        // answers, do nothing here, whatever zoomEnabled says.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts once the finger has left the slop around where it went down.
                if (!dragging) {
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) {
                        return true;
                    }
                    dragging = true;
                    map.startChange(BaiduMap.OnMapStatusChangeListener.REASON_GESTURE);
                }
                map.dragBy(event.getX() - lastX, event.getY() - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.finishChange();
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        MapStatus status = map.getMapStatus();
        double lngPerPixel = map.degreesPerPixel();
        double latPerPixel = lngPerPixel * Math.cos(Math.toRadians(status.target.latitude));
        for (Text t : map.texts) {
            TextOptions o = t.options;
            if (!t.visible || t.text == null || o.position == null) {
                continue;
            }
            paint.setTextSize(o.fontSize);
            float w = paint.measureText(t.text);
            float h = paint.descent() - paint.ascent();
            float x = (float) (getWidth() / 2 + (o.position.longitude - status.target.longitude) / lngPerPixel);
            float y = (float) (getHeight() / 2 - (o.position.latitude - status.target.latitude) / latPerPixel);
            // Left, top: from the point and the alignment.
            x -= o.alignX == 1 ? 0 : o.alignX == 2 ? w : w / 2;
            y -= o.alignY == 8 ? 0 : o.alignY == 16 ? h : h / 2;
            paint.setColor(o.bgColor);
            canvas.drawRect(x, y, x + w, y + h, paint);
            paint.setColor(o.fontColor);
            canvas.drawText(t.text, x, y - paint.ascent(), paint);
        }
    }
}
