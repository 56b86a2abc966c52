/*
 * FrameLayout whose height follows its width times the ratio attribute. Only when the parent fixes
 * the width exactly and the ratio is positive does onMeasure swap in an exact height spec of width
 * * ratio before measuring, so children are measured against that height.
 */
package cn.dorralor.niuxiaobao.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.dorralor.niuxiaobao.R;

/**
 * 根据给定的宽高比例设置尺寸的FrameLayout
 */
@SuppressLint("AppCompatCustomView")
public class RatioFrameLayout extends FrameLayout {

    private float ratio;

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{R.attr.ratio});
        // -1 when the attribute is absent, turning the sizing off; the one-argument constructor
        // leaves 0, which also turns it off.
        ratio = ta.getFloat(0, -1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 300 with ratio 0.5 gives height 150; fractions are truncated.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
