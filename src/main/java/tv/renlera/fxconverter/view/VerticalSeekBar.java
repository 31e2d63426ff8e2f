/*
 * Seek bar drawn upright. Measuring and sizing swap width and height, so the parent class works as
 * if the bar were horizontal, and drawing rotates the canvas to stand that bar on end. Touch input
 * is not handled.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and then moving by -height maps a bar point (x, y) to (y, height - x).
        // With height 300, the bar's start at x = 0 lands at the bottom and x = 300 at the top, so
        // progress grows upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }


    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped going in and the result is swapped back, so the bar's length is
        // measured against the available height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing swapped sizes lets the parent class lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false for every event, so touches are not consumed and dragging does not change
        // progress.
        return false;
    }
}
