/*
 * Shows decoded video on an OpenGL ES 2.0 surface. A VideoRenderer built from the raw vertex and
 * fragment shader resources draws the frames, and its per-texture callback calls requestRender,
 * which under RENDERMODE_WHEN_DIRTY is what triggers each draw. Renderer errors go to the onError
 * function. When the surface is destroyed, the renderer is notified first and then released on the
 * GL thread; after that, the accessors return null or do nothing.
 */
package tv.renlera.fxconverter.view.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.medialibrary.FFSurfaceView;

public class VideoGLSurfaceView extends GLSurfaceView
{
    VideoRenderer renderer;

    public VideoGLSurfaceView(Context context, Function1<Exception, Unit> onError)
    {
        super(context);
        // This must come before setRenderer, because GLSurfaceView accepts the client version only
        // before a renderer is set.
        setEGLContextClientVersion(2);

        renderer = new VideoRenderer(getContext(), R.raw.shader_vertex, R.raw.shader_fragment, texture -> {
            requestRender();
        });
        renderer.setErrorListener(onError);

        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public Surface getSurface()
    {
        if (renderer == null || renderer.getSurface() == null)
            return null;

        return renderer.getSurface().getSurface();
    }

    /**
     * This overload takes the library's own mode and forwards it to the renderer; it is separate
     * from GLSurfaceView's int render mode set in the constructor.
     */
    public void setRenderMode(FFSurfaceView.RenderMode mode)
    {
        if (renderer != null)
            renderer.setRenderMode(mode);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (renderer != null)
        {
            renderer.notifySurfaceDestroyed();
        }
        // queueEvent runs releaseRenderer on the GL thread, where the renderer's GL objects live,
        // rather than on the calling thread.
        queueEvent(this::releaseRenderer);

        super.surfaceDestroyed(holder);
    }

    void releaseRenderer()
    {
        Logger.logDebugDefault("releaseRenderer");

        if (renderer != null)
        {
            renderer.release();
            renderer = null;
        }
    }

    public void setSurfaceCallback(SurfaceHolder.Callback callback)
    {
        if (renderer != null)
        {
            renderer.addCallback(callback);
        }
    }

    public void setFrameParams(int width, int height, int degree, boolean rotationSwapped)
    {
        if (renderer != null)
        {
            renderer.configure(width, height, degree, rotationSwapped);
        }
    }
}
