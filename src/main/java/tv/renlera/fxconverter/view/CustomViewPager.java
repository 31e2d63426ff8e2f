package tv.renlera.fxconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    /**
     * @see ViewPager#ViewPager(Context, AttributeSet)
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With swiping disabled this returns false, so touches are neither intercepted nor consumed
     * and pass to the pages. Exceptions from the pager's own interception are swallowed and
     * treated as not intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return swipeEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        return swipeEnabled;
    }

    /**
     * Sets whether the swipe functionality should be enabled for this
     * {@link ViewPager}.
     *
     * @param swipeEnabled true if swiping should be enabled, false otherwise
     */
    public void setSwipeEnable(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
