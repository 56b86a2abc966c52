// Stand-in for the outside pull-to-refresh library lite.widget.pull (not served by any registry):
// only the members the app calls.
package lite.widget.pull;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A layout around one scrolling child (a ListView or a ScrollView). Pulling down at the top
 * shows the header and calls onRefresh(true); pulling up at the bottom shows the footer and calls
 * onRefresh(false) while the footer is pullable. The header and footer sit outside the bounds
 * and are brought in by scrolling this layout.
 */
public class PullLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(boolean pullDown);
    }

    private final TextView header;
    private final TextView footer;
    /** Height of the header and of the footer, also the distance that triggers a refresh. */
    private final int barHeight;
    private final int touchSlop;

    private OnRefreshListener listener;
    private boolean footerPullable = true;
    private boolean refreshing;

    private boolean dragging;
    private boolean dragDown;
    private float downY;
    private ValueAnimator animator;

    public PullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) (50 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = createBar(context);
        footer = createBar(context);
        // Added before the inflater adds the scrolling child, which is therefore the last child.
        addView(header);
        addView(footer);
        showState(false);
    }

    private TextView createBar(Context context) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setFooterPullable(boolean pullable) {
        footerPullable = pullable;
    }

    /** Shows the header (pullDown) or the footer and calls onRefresh(pullDown). */
    public void autoRefresh(boolean pullDown, boolean animate) {
        refreshing = true;
        showState(false);
        scrollToY(pullDown ? -barHeight : barHeight, animate);
        if (listener != null) {
            listener.onRefresh(pullDown);
        }
    }

    /** Hides the header or footer; a new pull may start. */
    public void finishRefresh() {
        refreshing = false;
        showState(false);
        scrollToY(0, false);
    }

    private void showState(boolean ready) {
        header.setText(refreshing ? "正在刷新..." : ready ? "松开刷新" : "下拉刷新");
        footer.setText(refreshing ? "正在加载..." : ready ? "松开加载" : "上拉加载更多");
    }

    private void scrollToY(int y, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            scrollTo(0, y);
            return;
        }
        animator = ValueAnimator.ofInt(getScrollY(), y);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    // Starts a drag when the move is past the slop toward a side whose end the child has reached.
    private boolean startDrag(float y) {
        if (refreshing || listener == null) {
            return false;
        }
        float dy = y - downY;
        if (dy > touchSlop && !content().canScrollVertically(-1)) {
            dragDown = true;
        } else if (dy < -touchSlop && footerPullable && !content().canScrollVertically(1)) {
            dragDown = false;
        } else {
            return false;
        }
        dragging = true;
        downY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDrag(ev.getY());
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !startDrag(ev.getY())) {
                    return true;
                }
                // Half the finger's distance, only toward the side the drag began on.
                int y = (int) ((downY - ev.getY()) / 2);
                y = dragDown ? Math.min(y, 0) : Math.max(y, 0);
                scrollTo(0, y);
                showState(Math.abs(y) >= barHeight);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (Math.abs(getScrollY()) >= barHeight) {
                        refreshing = true;
                        showState(false);
                        scrollToY(dragDown ? -barHeight : barHeight, true);
                        listener.onRefresh(dragDown);
                    } else {
                        showState(false);
                        scrollToY(0, true);
                    }
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int bar = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        header.measure(width, bar);
        footer.measure(width, bar);
        content().measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        header.layout(0, -barHeight, width, 0);
        footer.layout(0, height, width, height + barHeight);
        content().layout(0, 0, width, height);
    }
}
