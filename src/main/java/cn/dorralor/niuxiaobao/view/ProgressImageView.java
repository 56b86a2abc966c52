/*
 * Draws a progress mark centered over the image: a wedge that grows clockwise from twelve o'clock
 * for progress above 0 up to 1, or an open ring with a triangular arrowhead when progress is
 * exactly -1. setFrame recomputes the centered square both shapes use, setProgress stores the
 * value and requests a redraw, and onDraw picks the shape. Both shapes share one Paint, and
 * strokeMode records whether it is set up for the ring or the wedge, so the paint is only
 * reconfigured when the shape changes.
 */
package cn.dorralor.niuxiaobao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ProgressImageView extends RatioImageView {

    private Paint paint;
    /**
     * True while paint holds the ring's stroke style and color, false while it holds the wedge's
     * fill setup.
     */
    private boolean strokeMode;
    private float progress;
    private int radius;
    /**
     * Square of side 2 * radius centered in the view, in view coordinates.
     */
    private RectF arcBounds;
    /**
     * Arrowhead triangle built around the origin, placed later by translating the canvas to the
     * tip.
     */
    private Path arrowPath;

    public ProgressImageView(Context context) {
        super(context);
        init(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // 15dp in pixels; at density 2 this is 30px, so the shapes span 60px.
        radius = (int) (15 * density);   //半径
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xE0ffffff);
        paint.setStrokeWidth(5 * density);  //圆弧宽度
        arcBounds = new RectF();

        int arrowWidth = (int) (10 * density);
        // With rad = 0 the first corner is (-arrowWidth, 0), and with rad = PI/2 the second is
        // about (0, -arrowWidth), so the right angle sits at the origin with legs running left and
        // up.
        double rad = 0;
        float ax = (float) (-arrowWidth * Math.cos(rad));
        float ay = (float) (-arrowWidth * Math.sin(rad));
        rad = Math.PI / 2;
        float bx = (float) (-arrowWidth * Math.cos(rad));
        float by = (float) (-arrowWidth * Math.sin(rad));
        arrowPath = new Path();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(ax, ay);
        arrowPath.lineTo(bx, by);
        arrowPath.close();
    }

    private void drawPie(Canvas canvas) {
        if (strokeMode) {
            paint.setColor(0xE0ffffff);
            paint.setStyle(Paint.Style.FILL);
            strokeMode = false;
        }
        // Sweep is 360 times progress, starting at -90 (twelve o'clock): progress 0.25 gives a
        // 90-degree wedge ending at three o'clock.
        float end = progress > 1.0f ? 1.0f : progress;
        canvas.drawArc(arcBounds, -90, 360 * end, true, paint);   //按进度绘制扇形
    }

    private void drawArrow(Canvas canvas) {
        if (!strokeMode) {
            paint.setColor(0xE0FF0000);   //描边色
            paint.setStyle(Paint.Style.STROKE);
            strokeMode = true;
        }
        // Angles run clockwise from three o'clock, so the ring runs from 30 to 320 degrees and
        // leaves a gap.
        canvas.drawArc(arcBounds, 30f, 290f, false, paint);

        // 0.866 and 0.5 are cos and sin of 30 degrees, putting the tip on the circle at 330
        // degrees, just past the ring's end; with radius 30px it lies about 26px right of and 15px
        // above the center.
        float x = arcBounds.centerX() + 0.866f * radius;   //箭头顶点的坐标
        float y = arcBounds.centerY() - radius / 2.f;
        // Saving the matrix lets restore undo the translate.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(x, y);
        // The arrowhead is filled, then the style goes back to STROKE so the paint still matches
        // strokeMode = true.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress of 0, above 1, or negative other than -1 shows only the image.
        if (progress > 0 && progress <= 1) {
            drawPie(canvas);
        } else if (progress == -1) {
            drawArrow(canvas);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        int w = r - l, h = b - t, d = radius * 2;
        // For w = 200, h = 100 and d = 60 this gives (70, 20, 130, 80).
        arcBounds.set((w - d) / 2, (h - d) / 2, (w + d) / 2, (h + d) / 2); // bounds of the pie
        return super.setFrame(l, t, r, b);
    }

    /**
     * @param progress -1为显示箭头,0~1为扇形进度
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
