/*
 * Subtitle overlay with an edit mode, entered by long-pressing the subtitle. In edit mode the user
 * drags the arrow handles to resize the text, drags the subtitle to move it up or down, picks a
 * text color from a swatch row and toggles subtitle display with a switch. Leaving edit mode
 * writes the size, vertical offset, color and display setting to Prefs and SettingsManager, and
 * initView reads them back on creation. The bottom margin is the controller inset, while the
 * controller is shown, plus the user offset.
 */
package tv.renlera.fxconverter.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import java.util.ArrayList;
import java.util.List;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.ad.TitleHost;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.model.SettingConst;
import tv.renlera.fxconverter.util.DisplayUtil;

public class EditableSubtitleView extends LinearLayout implements TitleHost {
    @BindView(R.id.group_subtitle)
    ViewGroup groupSubtitle;

    @BindView(R.id.sw_visible)
    SwitchCompat swVisible;

    @BindView(R.id.group_arrow_top)
    ViewGroup   groupArrowTop;
    @BindView(R.id.group_arrow_bottom)
    ViewGroup   groupArrowBottom;
    @BindView(R.id.group_controller)
    ViewGroup   groupController;
    @BindView(R.id.tv_subtitle)
    OutlineTextView tvSubtitle;

    /**
     * Holds the real subtitle text while edit mode shows instructions instead; it is restored and
     * cleared on exit.
     */
    private String savedSubtitle;

    /**
     * Finger distance in px from the subtitle center at the last applied resize step.
     */
    private int arrowDistance;
    private boolean editMode = false;
    /**
     * Extra bottom margin in px added by vertical dragging, kept between 0 and
     * SUBTITLE_LOCATION_MAX.
     */
    private int subtitleOffset = 0;

    @BindView(R.id.group_color)
    ViewGroup groupColor;

    @BindView(R.id.iv_selected)
    CircleImageView ivSelected;

    /**
     * ARGB palette; initView adds one swatch per entry and tags each swatch with its color.
     */
    int[] colors = {
        0xFF40BDFF,
        0xFFFFE459,
        0xFF2DCC70,
        0xFFFF7EEB,
        0xFFCCCCCC,
        0xFFFFFFFF
    };

    /**
     * The last arguments passed to applyBottomOffset, reused when a drag changes the offset.
     */
    private boolean controllerShown;
    private int bottomInset;

    /**
     * Called with the new mode after each actual change made by setEditMode.
     */
    private Observer<Boolean> modeListener;

    /**
     * Palette reveal animation, built on the first open and replayed afterwards.
     */
    private AnimatorSet colorAnimation = new AnimatorSet();

    /**
     * initView replaces this with the stored color, or white when none is stored.
     */
    int selectedColor = 0xFFFFFFFF;

    public EditableSubtitleView(Context context) {
        super(context);
        initView();
    }

    public EditableSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditableSubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EditableSubtitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Only enters edit mode and never leaves it; returns true so the long click is consumed.
     */
    @OnLongClick({R.id.group_subtitle})
    boolean onLongClick(View view) {
        if(view.getId() != R.id.group_subtitle) {
            return false;
        }

        if(!editMode) {
            setEditMode(true);
        }

        return true;
    }

    /**
     * Reused buffer; after ACTION_DOWN it holds the subtitle center on screen, which later
     * ACTION_MOVE events measure against.
     */
    private int[] screenLocation = new int[2];

    /**
     * Resizes the text by how far the finger moves from the subtitle center. Example: a finger
     * that goes down 200 px from the center and moves to 215 px changes by 15, which exceeds 10,
     * so the size grows by 0.5 sp and 215 becomes the reference. A move to 220 is then ignored,
     * and a move back to 200 shrinks the size by 0.8 sp.
     */
    @OnTouch({R.id.arrow1, R.id.arrow2, R.id.arrow3, R.id.arrow4})
    boolean onArrowTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            groupSubtitle.getLocationOnScreen(screenLocation);
            screenLocation[0] += (groupSubtitle.getWidth() / 2);
            screenLocation[1] += (groupSubtitle.getHeight() / 2);

            float x_cord = motionEvent.getRawX();
            float y_cord = motionEvent.getRawY();

            float x = (screenLocation[0] - x_cord);
            float y = (screenLocation[1] - y_cord);
            arrowDistance = (int) Math.sqrt(x * x + y * y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x_cord = motionEvent.getRawX();
            float y_cord = motionEvent.getRawY();

            float x = (screenLocation[0] - x_cord);
            float y = (screenLocation[1] - y_cord);
            int distance = (int) Math.sqrt(x * x + y * y);

            // getTextSize is in px, so it is converted to sp to match the unit passed to
            // setTextSize below.
            float sp = DisplayUtil.pxToSp(getContext(), tvSubtitle.getTextSize());

            // A 10 px dead zone keeps small jitter from changing the size.
            if (Math.abs(distance - arrowDistance) > 10) {
                if (distance > arrowDistance) {
                    sp += 0.5f;
                } else if (distance < arrowDistance) {
                    sp -= 0.8f;
                }

                // Clamps the size to the SettingConst range before applying it.
                if (sp > SettingConst.SUBTITLE_TEXT_SIZE_MAX) {
                    sp = SettingConst.SUBTITLE_TEXT_SIZE_MAX;
                } else if (sp < SettingConst.SUBTITLE_TEXT_SIZE_MIN) {
                    sp = SettingConst.SUBTITLE_TEXT_SIZE_MIN;
                }

                tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);

                arrowDistance = distance;
            }
        }

        // Consumes every action so the arrow keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * A call with the current mode does nothing, so the listener fires only on real changes.
     * Values are saved before the flag flips, while the switch and text still hold the user's
     * edits.
     */
    public void setEditMode(boolean editMode) {
        if(this.editMode == editMode) {
            return;
        }

        if(!editMode) {
            SettingsManager.getInstance().set(getContext().getString(R.string.setting_show_subtitle), swVisible.isChecked());
            // Size is stored in sp, the unit initView passes back to setTextSize.
            Prefs.putFloat(Prefs.subtitleSize, DisplayUtil.pxToSp(getContext(), tvSubtitle.getTextSize()));
            Prefs.putInt(Prefs.subtitleBottomMargin, subtitleOffset);
            Prefs.putInt(Prefs.subtitleColor, selectedColor);
        }

        this.editMode = editMode;

        if(this.editMode) {
            setVisibility(VISIBLE);
            // Syncs the switch with the stored setting on entry.
            swVisible.setChecked(SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_show_subtitle)));
            groupSubtitle.setBackgroundResource(R.drawable.shape_bg_subtitle);
            groupArrowTop.setVisibility(VISIBLE);
            groupArrowBottom.setVisibility(VISIBLE);
            groupController.setVisibility(VISIBLE);

            savedSubtitle = tvSubtitle.getText().toString();
            tvSubtitle.setText(R.string.subtitle_edit_mode_desc);

        } else {
            groupSubtitle.setBackground(null);
            groupArrowTop.setVisibility(INVISIBLE);
            groupArrowBottom.setVisibility(INVISIBLE);
            groupController.setVisibility(INVISIBLE);
            groupColor.setVisibility(INVISIBLE);

            tvSubtitle.setText(savedSubtitle);

            // After leaving edit mode, the whole view is removed from layout when subtitles are
            // switched off.
            boolean enabled = SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_show_subtitle));
            if(!enabled) {
                setVisibility(GONE);
            }

            savedSubtitle = "";
        }

        if(modeListener != null) {
            modeListener.onChanged(this.editMode);
        }
    }

    public void setModeChangeListener(Observer<Boolean> callback) {
        this.modeListener = callback;
    }

    /**
     * The view is shown only when the caller asks for it and the show-subtitle setting is on;
     * otherwise it is GONE.
     */
    @Override
    public void setVisible(boolean visible) {
        if(!visible || !SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_show_subtitle))) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Inflate must come before bind, and bind before any field access, since the fields come from
     * the inflated layout.
     */
    private void initView() {
        inflate(getContext(), R.layout.layout_editable_subtitle, this);
        setOrientation(VERTICAL);
        ButterKnife.bind(this);

        subtitleOffset = Prefs.getInt(Prefs.subtitleBottomMargin, 0);
        tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getFloat(Prefs.subtitleSize, SettingConst.SUBTITLE_TEXT_SIZE_NORMAL));

        selectedColor = Prefs.getInt(Prefs.subtitleColor, 0xFFFFFFFF);

        // 0 aligns to the start, 1 centers, and any other value aligns to the end.
        final int subtitleAlign = SettingsManager.getInstance().getInt(getContext().getString(R.string.setting_subtitle_align));
        if(subtitleAlign == 0) {
            tvSubtitle.setGravity(Gravity.START);
        } else if(subtitleAlign == 1) {
            tvSubtitle.setGravity(Gravity.CENTER);
        } else {
            tvSubtitle.setGravity(Gravity.END);
        }

        boolean visible = SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_show_subtitle));
        swVisible.setChecked(visible);

        // While editing, the touch listener below consumes events, which stops the view's own
        // long-click detection from running, so long presses are detected here and replayed as a
        // long click.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                groupSubtitle.performLongClick();
            }
        });

        // Dragging the subtitle vertically in edit mode moves its bottom offset
        groupSubtitle.setOnTouchListener(new OnTouchListener() {
            // A negative lastY means no drag is in progress; ACTION_MOVE is ignored until an
            // ACTION_DOWN sets it.
            private float lastY = -1;
            // Each move event shifts the offset by a fixed 2 dp, whatever distance the finger
            // covered.
            private int step = DisplayUtil.dpToPx(2f);

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Outside edit mode this returns false, so normal clicks and long clicks reach the
                // view.
                if(!editMode) {
                    return false;
                }

                gestureDetector.onTouchEvent(event);

                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastY = event.getRawY();

                } else if (action == MotionEvent.ACTION_MOVE) {
                    if(lastY < 0) {
                        return false;
                    }

                    float nowY = event.getRawY();
                    // A positive diffY means the finger moved up, which raises the subtitle: with
                    // a step of 4 px and an offset of 40, one upward move gives 44 and one
                    // downward move gives 36.
                    float diffY = lastY - event.getRawY();
                    if (diffY < 0) {
                        subtitleOffset -= step;
                    } else if (diffY > 0) {
                        subtitleOffset += step;
                    }

                    if (subtitleOffset < 0) {
                        subtitleOffset = 0;
                    } else if(subtitleOffset > SettingConst.SUBTITLE_LOCATION_MAX) {
                        subtitleOffset = SettingConst.SUBTITLE_LOCATION_MAX;
                    }

                    MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();

                    layoutParams.bottomMargin += subtitleOffset;

                    setLayoutParams(layoutParams);
                    // Rebuilds the margin from the stored controller inset plus the new offset.
                    applyBottomOffset(bottomInset, controllerShown);

                    // The reference becomes the current position, so the direction is judged per
                    // event.
                    lastY = nowY;
                } else if (action == MotionEvent.ACTION_UP) {
                    lastY = -1;
                }
                return true;
            }
        });

        // Each swatch's tag holds its color, which its click handler and refreshColors read.
        for(int color : colors) {
            CircleImageView iv = new CircleImageView(getContext());
            iv.setBackgroundColor(color);
            iv.setTag(color);

            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(36f), DisplayUtil.dpToPx(36f));
            ll.leftMargin = DisplayUtil.dpToPx(10f);

            groupColor.addView(iv, ll);

            iv.setOnClickListener(v -> {
                selectedColor = (Integer) v.getTag();
                refreshColors();
            });
        }

        // Marks the stored color and applies it to the preview and the text before any tap.
        refreshColors();

        // Tapping the preview hides an open palette at once, without animation, or opens a closed
        // one with the reveal animation.
        ivSelected.setOnClickListener(v -> {
            if(groupColor.getVisibility() == VISIBLE) {
                groupColor.setVisibility(INVISIBLE);
                return;
            }

            // Built only on the first open, from swatch positions measured at that moment.
            if(colorAnimation.getChildAnimations().size() == 0) {
                List<Animator> animator = new ArrayList<>();
                ObjectAnimator ob1 = ObjectAnimator.ofFloat(groupColor, View.ALPHA, 0, 1).setDuration(300);
                animator.add(ob1);
                // The palette fades in and slides up 50 dp over 300 ms.
                ObjectAnimator ob2 = ObjectAnimator.ofFloat(groupColor, View.TRANSLATION_Y, DisplayUtil.dpToPx(50f), 0).setDuration(300);
                animator.add(ob2);
                ob2.addListener(new GroupColorEndListener(this));

                int firstStart = 0;
                // Walks backward from the last swatch, whose screen x becomes the origin; that
                // swatch only shares the group fade. After 300 ms, each other swatch fades in and
                // slides from that x to its own. Example: with the last swatch at x 500, a swatch
                // at x 200 animates translationX from 300 to 0.
                for(int i = groupColor.getChildCount() - 1; i >= 0; i--) {
                    int[] location = new int[2];
                    View child = groupColor.getChildAt(i);
                    child.getLocationOnScreen(location);

                    if(i == groupColor.getChildCount() - 1) {
                        firstStart = location[0];

                    } else {
                        ObjectAnimator ob3 = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, firstStart - location[0], 0);
                        ObjectAnimator ob4 = ObjectAnimator.ofFloat(child, View.ALPHA, 0, 1);

                        ob3.setStartDelay(300);
                        ob3.setDuration(300);

                        ob4.setStartDelay(300);
                        ob4.setDuration(300);

                        animator.add(ob3);
                        animator.add(ob4);
                    }
                }

                colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                colorAnimation.playTogether(animator);
                colorAnimation.addListener(new GroupColorStartListener(this));
            }

            // The palette is made visible before the animation starts so the first frames are
            // drawn.
            groupColor.setVisibility(VISIBLE);
            colorAnimation.start();
        });
    }

    /**
     * Puts the selected marker on every swatch whose color equals selectedColor and clears it from
     * the others; a stored color outside the palette marks none. The preview and the subtitle text
     * take the color either way.
     */
    private void refreshColors() {
        for(int i = 0; i < groupColor.getChildCount(); i++) {
            CircleImageView iv = (CircleImageView) groupColor.getChildAt(i);
            int color = (Integer)iv.getTag();

            if(color == selectedColor) {
                iv.setImageResource(R.drawable.subtitlecolor_selected);
            } else {
                iv.setImageDrawable(null);
            }
        }

        ivSelected.setBackgroundColor(selectedColor);
        tvSubtitle.setTextColor(selectedColor);
    }

    /**
     * The inset counts only while the controller is shown, and the user offset is always added. For
     * example, inset 300 and offset 40 give a margin of 340, or 40 with the controller hidden. Both
     * values are stored for the drag handler.
     */
    public void applyBottomOffset(int inset, boolean shown) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();

        bottomInset = inset;
        controllerShown = shown;

        if(shown) {
            layoutParams.bottomMargin = inset;
        } else {
            layoutParams.bottomMargin = 0;
        }

        layoutParams.bottomMargin += subtitleOffset;

        setLayoutParams(layoutParams);
    }

    /**
     * Applies outline, visibility and font style from SettingsManager. Here visibility is only
     * ever set to GONE, never back to VISIBLE.
     */
    public void applySettings() {
        boolean outline = SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_subtitle_outline));
        tvSubtitle.setOutline(outline);

        boolean visible = SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_show_subtitle));
        if(!visible) {
            setVisibility(GONE);
        }

        // Enum.valueOf throws when the stored string names no SubStyle constant.
        SettingConst.SubStyle style = SettingConst.SubStyle.valueOf(SettingsManager.getInstance().getString(getContext().getString(R.string.setting_subtitle_style)));
        if (style == SettingConst.SubStyle.BOLD) {
            // Bold sets both the fake-bold paint flag and a bold typeface.
            tvSubtitle.setPaintFlags(tvSubtitle.getPaintFlags() |  Paint.FAKE_BOLD_TEXT_FLAG);
            tvSubtitle.setTypeface(null, Typeface.BOLD);
        } else if (style == SettingConst.SubStyle.ITALIC) {
            tvSubtitle.setTypeface(null, Typeface.ITALIC);
        } else {
            tvSubtitle.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        tvSubtitle.setTitle(title);
    }
}
