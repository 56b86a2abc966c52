/*
 * ImageView that measures as usual and then, when a positive ratio came from the ratio attribute,
 * keeps the measured width and sets the height to width * ratio, whatever the width mode.
 */
package cn.dorralor.niuxiaobao.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dorralor.niuxiaobao.R;

/**
 * 根据给定的宽高比例设置ImageView尺寸的ImageView
 */
@SuppressLint("AppCompatCustomView")
public class RatioImageView extends ImageView {

    private float ratio;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{R.attr.ratio});
        ratio = ta.getFloat(0, -1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio > 0) {
            int width = getMeasuredWidth();
            // A 200px width with ratio 0.75 gives height 150; the int cast drops any fraction.
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }
}
