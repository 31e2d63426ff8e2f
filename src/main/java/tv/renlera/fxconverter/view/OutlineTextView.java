/*
 * Subtitle text view that can draw a black outline around its text. It also acts as a TitleHost,
 * taking text through setTitle and visibility through setVisible. When outline is on, onDraw
 * paints the text twice: first as a black stroke of outlineWidth pixels, then normally on top with
 * the saved colors.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.ad.TitleHost;
import tv.renlera.fxconverter.manager.SettingsManager;

public class OutlineTextView extends AppCompatTextView implements TitleHost {

    private boolean outline = false;
    /**
     * Pixel width of the outline stroke, read from a dimension resource by every constructor.
     */
    private int outlineWidth = 0;


    public OutlineTextView(Context context) {
        super(context);
        initOutlineWidth();
    }


    public OutlineTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initOutlineWidth();
    }

    @SuppressWarnings("WeakerAccess")
    public OutlineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOutlineWidth();
    }

    private void initOutlineWidth() {
        outlineWidth = getResources().getDimensionPixelOffset(R.dimen.subtitle_outline_width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outline) {
            // The current colors are saved first because setTextColor below replaces them.
            ColorStateList states = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(outlineWidth);
            setTextColor(Color.BLACK);
            super.onDraw(canvas);
            // The paint goes back to fill before the second pass, which draws the visible glyphs
            // over the stroke.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(states);
        }
        super.onDraw(canvas);
    }


    public void setOutline(boolean outline) {
        // Only stored; the change shows on the next draw.
        this.outline = outline;
    }

    @Override
    public void setVisible(boolean visible) {
        // Shown only when the caller asks for it and the show-subtitle setting is on; otherwise
        // the view is GONE and takes no layout space.
        if (visible && SettingsManager.getInstance().getBoolean(getContext().getString(R.string.setting_show_subtitle))) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }

    }

    @Override
    public void setTitle(CharSequence text) {
        setText(text);
    }
}
