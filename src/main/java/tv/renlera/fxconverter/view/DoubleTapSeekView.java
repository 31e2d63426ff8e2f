/*
 * Shows a seek indicator: three arrow icons fade out one after another in the seek direction,
 * followed by a text label giving the interval in seconds. setType picks the arrow drawable and
 * the order of the fade wave, and setInterval sets the label. show plays the animation once and
 * then hides the view again. Child views come from the inflated layout through ButterKnife
 * binding.
 */
package tv.renlera.fxconverter.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.renlera.fxconverter.R;

public class DoubleTapSeekView extends RelativeLayout {
    @BindView(R.id.iv_icon1)
    ImageView ivIcon1;
    @BindView(R.id.iv_icon2)
    ImageView ivIcon2;
    @BindView(R.id.iv_icon3)
    ImageView ivIcon3;
    @BindView(R.id.tv_text)
    TextView tvText;

    /**
     * show reads this to choose the fade order; only setType sets it, so call setType before show.
     */
    private SeekDirection direction;

    public DoubleTapSeekView(Context context) {
        super(context);
        initView();
    }

    public DoubleTapSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DoubleTapSeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_double_tap_seeking, this);
        ButterKnife.bind(this, this);

        // The icons start transparent so they appear only while show animates them.
        ivIcon1.setAlpha(0f);
        ivIcon2.setAlpha(0f);
        ivIcon3.setAlpha(0f);
    }

    public void setType(SeekDirection seekDirection) {
        this.direction = seekDirection;

        int drawableId = -1;

        if(seekDirection == SeekDirection.RW) {
            drawableId = R.drawable.play_ico_rw;
        } else if(seekDirection == SeekDirection.FF) {
            drawableId = R.drawable.play_ico_ff;
        }

        ivIcon1.setImageResource(drawableId);
        ivIcon2.setImageResource(drawableId);
        ivIcon3.setImageResource(drawableId);
    }

    /**
     * Returns false without restarting while a previous run is still visible; the end listener
     * sets the view INVISIBLE, which lets the next call play again. Timeline: the icons each fade
     * for 300 ms, starting at 0, 100 and 200 ms, and the label fades from 300 to 500 ms, so a run
     * lasts 500 ms.
     */
    public boolean show() {
        if (this.getVisibility() == View.VISIBLE) {
            return false;
        }

        this.setVisibility(View.VISIBLE);

        tvText.setAlpha(1f);

        ObjectAnimator ob1 = null;
        ObjectAnimator ob2 = null;
        ObjectAnimator ob3 = null;

        // For RW the wave starts at ivIcon3 and runs toward ivIcon1; for FF, or any other
        // direction, it runs from ivIcon1 to ivIcon3.
        if(direction == SeekDirection.RW) {
            ob1 = ObjectAnimator.ofFloat(ivIcon3, "alpha", 1, 0);
            ob2 = ObjectAnimator.ofFloat(ivIcon2, "alpha", 1, 0);
            ob3 = ObjectAnimator.ofFloat(ivIcon1, "alpha", 1, 0);
        } else {
            ob1 = ObjectAnimator.ofFloat(ivIcon1, "alpha", 1, 0);
            ob2 = ObjectAnimator.ofFloat(ivIcon2, "alpha", 1, 0);
            ob3 = ObjectAnimator.ofFloat(ivIcon3, "alpha", 1, 0);
        }

        ObjectAnimator ob4 = ObjectAnimator.ofFloat(tvText, "alpha", 1, 0);

        ob1.setDuration(300);
        ob2.setDuration(300).setStartDelay(100);
        ob3.setDuration(300).setStartDelay(200);
        ob4.setDuration(200).setStartDelay(300);

        AnimatorSet as = new AnimatorSet();
        as.setInterpolator(new AccelerateDecelerateInterpolator());
        as.playTogether(ob1, ob2, ob3, ob4);
        as.start();

        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Listeners are removed so the finished set holds no reference to this view.
                animator.removeAllListeners();
                DoubleTapSeekView.this.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        return true;
    }

    public void setInterval(int mInterval) {
        // Appends the localized seconds suffix string directly after the number.
        tvText.setText(mInterval + getContext().getString(R.string.setting_enum_sec));
    }

    public enum SeekDirection {
        RW,
        FF
    }
}
