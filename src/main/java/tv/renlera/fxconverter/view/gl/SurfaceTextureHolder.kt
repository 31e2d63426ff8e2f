package tv.renlera.fxconverter.view.gl

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder

/**
 * The SurfaceHolder that VideoRenderer hands to its callbacks: its Surface draws into the
 * renderer's SurfaceTexture, so a decoder configured with it feeds the GL texture. Sizing and
 * canvas calls do nothing; frames come only through the Surface.
 */
class SurfaceTextureHolder(surfaceTexture: SurfaceTexture) : SurfaceHolder {
    private val surface = Surface(surfaceTexture)

    override fun getSurface(): Surface = surface

    override fun addCallback(callback: SurfaceHolder.Callback?) {}

    override fun removeCallback(callback: SurfaceHolder.Callback?) {}

    override fun isCreating(): Boolean = false

    @Deprecated("ignored by the platform")
    override fun setType(type: Int) {}

    override fun setFixedSize(width: Int, height: Int) {}

    override fun setSizeFromLayout() {}

    override fun setFormat(format: Int) {}

    override fun setKeepScreenOn(screenOn: Boolean) {}

    override fun lockCanvas(): Canvas? = null

    override fun lockCanvas(dirty: Rect?): Canvas? = null

    override fun unlockCanvasAndPost(canvas: Canvas?) {}

    override fun getSurfaceFrame(): Rect = Rect()
}
