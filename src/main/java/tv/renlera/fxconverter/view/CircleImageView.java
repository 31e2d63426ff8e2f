/*
 * Renders the view's normal content into an offscreen bitmap, then paints that bitmap onto the
 * real canvas, clipped to the largest centered circle. The bitmap is kept between frames. It is
 * dropped on a size change or on detach, so the next draw allocates one that matches the current
 * size.
 */
package tv.renlera.fxconverter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {
    Bitmap bitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {

        int w = getWidth();
        int h = getHeight();

        // The bitmap is created at the current width and height, so both must be nonzero, since
        // Bitmap.createBitmap rejects zero sizes.
        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas bitmapCanvas = new Canvas(bitmap);
        super.draw(bitmapCanvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP));
        int centerX = w/2;
        int centerY = h/2;
        // The radius is half the shorter side: a 100 by 60 view gives center (50, 30) and radius
        // 30.
        int radius = Math.min(centerX, centerY);
        canvas.drawCircle(centerX,centerY,radius,paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bitmap = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = null;
    }
}
