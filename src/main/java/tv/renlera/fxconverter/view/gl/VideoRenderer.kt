/*
 * Draws frames from a SurfaceTexture onto a full-viewport quad with OpenGL ES 2.0, as a
 * GLSurfaceView renderer. onSurfaceCreated compiles the program from two raw shader resources and
 * creates an external OES texture. It wraps that texture in a SurfaceTexture whose holder goes to
 * the registered SurfaceHolder callbacks. onSurfaceChanged records the size and forwards it, and
 * each onDrawFrame latches the newest image and draws it. Rotation, flip and render mode only
 * choose which corner coordinates fill the vertex buffer.
 */
package tv.renlera.fxconverter.view.gl

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.SurfaceHolder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import tv.renlera.fxconverter.log.Logger
import tv.renlera.medialibrary.FFSurfaceView

class VideoRenderer(private val context: Context,
                    private val vertexShaderRes: Int,
                    private val fragmentShaderRes: Int,
                    private val frameListener: SurfaceTexture.OnFrameAvailableListener?)
    : GLSurfaceView.Renderer {

    private var surfaceTexture: SurfaceTexture? = null
    private var surface: SurfaceTextureHolder? = null

    private var vertexBuffer: FloatBuffer? = null
    private var textureBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null
    /**
     * Zero means no usable program: initTexture reports failure on it, and release resets to it.
     */
    private var program: Int = 0
    private var positionHandle: Int = 0
    private var texCoordHandle: Int = 0
    private var textureId: Int = 0
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0

    private var errorListener: ((Exception) -> Unit)? = null
    private var rotation = 0
    private var flipped = false

    /**
     * Corner positions in clip space as x,y pairs, in the order drawIndices uses;
     * vertexCoordsMirrorNormal is vertexCoordsNormal with every value negated.
     */
    private val vertexCoordsNormal = floatArrayOf(-1F, -1F, 1F, -1F, 1F, 1F, -1F, 1F)
    private val vertexCoordsRotated90 = floatArrayOf(1F, -1F, -1F, -1F, -1F, 1F, 1F, 1F)
    private val vertexCoordsMirrorNormal = floatArrayOf(1F, 1F, -1F, 1F, -1F, -1F, 1F, -1F)
    private val vertexCoordsMirrorRotated90 = floatArrayOf(-1F, 1F, 1F, 1F, 1F, -1F, -1F, -1F)

    private val textureCoordsNormal = floatArrayOf(-1F, 1F, -1F, -1F, 1F, -1F, 1F, 1F)
    private val textureCoordsRotated90 = floatArrayOf(1F, 1F, 1F, -1F, -1F, -1F, -1F, 1F)
    private val textureCoordsFlippedNormal = floatArrayOf(1F, -1F, 1F, 1F, -1F, 1F, -1F, -1F)
    private val textureCoordsFlippedRotated90 = floatArrayOf(-1F, -1F, -1F, 1F, 1F, 1F, 1F, -1F)

    /**
     * Texture coordinates are paired with the vertices by position: vertex 0 at (-1,-1) gets
     * (0,1), so the texture's t axis runs opposite to clip-space y.
     */
    private val textureCoords = floatArrayOf(0F, 1F,
            1F, 1F,
            1F, 0F,
            0F, 0F)

    /**
     * Two triangles, 0-1-2 and 0-2-3, share the diagonal from vertex 0 to 2 and together cover the
     * quad.
     */
    private val drawIndices = shortArrayOf(0, 1, 2, 0, 2, 3)

    /**
     * Being a set, it notifies a callback added twice only once; callbacks must be added before
     * onSurfaceCreated to receive surfaceCreated.
     */
    private val callbacks = mutableSetOf<SurfaceHolder.Callback>()

    private var renderMode: FFSurfaceView.RenderMode = FFSurfaceView.RenderMode.NORMAL

    /**
     * A non-null texture gets frameListener and a fresh holder; null detaches the listener from
     * the previous texture and drops the holder. The field is assigned last because the null
     * branch still needs the old texture.
     */
    private fun setSurfaceTexture(st: SurfaceTexture?) {
        st?.let {
            it.setOnFrameAvailableListener(frameListener)
            surface = SurfaceTextureHolder(it)
        } ?: kotlin.run {
            surfaceTexture?.setOnFrameAvailableListener(null)
            surface = null
        }
        surfaceTexture = st
    }

    private fun createOesTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    private fun drawFrame() {
        try {
            GLES20.glUseProgram(program)
            GLES20.glEnableVertexAttribArray(positionHandle)
            // A stride of 8 is two 4-byte floats, so each vertex reads one x,y pair.
            GLES20.glVertexAttribPointer(positionHandle, 2,
                    GLES20.GL_FLOAT, false,
                    8, vertexBuffer)
            GLES20.glEnableVertexAttribArray(texCoordHandle)
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            // Points the sampler at texture unit 0, the unit activated just above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sampler2d"), 0)
            GlUtil.setViewport(0, 0, frameWidth, frameHeight, false, 0, 0)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndices.size, GLES20.GL_UNSIGNED_SHORT, indexBuffer)
            GlUtil.checkGlError("glDrawElements")
            GLES20.glDisableVertexAttribArray(positionHandle)
            GLES20.glDisableVertexAttribArray(texCoordHandle)
        } catch (e: Exception) {
            Logger.logErrorObjects("test", "draw error : ", e)
            GLES20.glDisableVertexAttribArray(positionHandle)
            GLES20.glDisableVertexAttribArray(texCoordHandle)
        }
    }

    private fun initTexture(): Boolean {
        // When the GL surface is recreated, the previous SurfaceTexture is released before a new
        // one replaces it.
        surfaceTexture?.release()
        Logger.logDebug("test", "initSurfaceTexture")
        try {
            textureBuffer = GlUtil.toFloatBuffer(textureCoords)
            indexBuffer = GlUtil.toShortBuffer(drawIndices)


            val vertexShaderSource = GlUtil.readRawText(context, vertexShaderRes)
            val fragmentShaderSource = GlUtil.readRawText(context, fragmentShaderRes)
            // If either shader source is missing, createProgram is skipped and program keeps its
            // earlier value.
            if (null != vertexShaderSource && null != fragmentShaderSource) {
                program = GlUtil.createProgram(vertexShaderSource, fragmentShaderSource)
            }

            if (0 == program) {
                return false
            }

            positionHandle = GLES20.glGetAttribLocation(program, "position")
            texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
            // The quad follows the rotation, flip and render mode already set (normal by default).
            setRenderMode(renderMode)
            textureId = createOesTexture()
            // The new SurfaceTexture feeds this texture id, which drawFrame binds and samples.
            setSurfaceTexture(SurfaceTexture(textureId))

        } catch (e: Exception) {
            Logger.logError("test", "initSurfaceTexture error")
            program = 0
            return false
        }
        return true
    }

    /**
     * Only forwards the event; the texture stays alive until release.
     */
    fun notifySurfaceDestroyed() {
        callbacks.forEach {
            it.surfaceDestroyed(surface)
        }
    }

    /**
     * Makes GL calls, so it must run where the GL context is current. Callbacks and the error
     * listener are dropped first.
     */
    fun release() {
        Logger.logDebug("test", "release")
        callbacks.clear()

        errorListener = null
        GLES20.glDeleteProgram(program)
        program = 0
        positionHandle = 0
        texCoordHandle = 0
        indexBuffer?.clear()
        indexBuffer = null
        textureBuffer?.clear()
        textureBuffer = null
        vertexBuffer?.clear()
        vertexBuffer = null

        surfaceTexture?.release()
        setSurfaceTexture(null)
    }

    override fun onDrawFrame(gl: GL10?) {
        // With no texture yet, nothing happens, not even a clear. If updateTexImage throws, the
        // error goes to errorListener and this frame stays cleared with no video.
        surfaceTexture?.let {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            try {
                it.updateTexImage()
            } catch (e: Exception) {
                errorListener?.invoke(e)
                return
            }
            drawFrame()
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Logger.logDebug("test", "onSurfaceChanged $width / $height")
        frameWidth = width
        frameHeight = height
        // The size is kept for drawFrame's viewport, and callbacks receive 0 as the format
        // argument.
        GLES20.glViewport(0, 0, width, height)
        callbacks.forEach {
            it.surfaceChanged(surface, 0, width, height)
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f)
        // Callbacks get surfaceCreated only after setup succeeds; otherwise the error listener
        // receives a RuntimeException and no surface is offered.
        if (initTexture()) {
            Logger.logDebug("test", "onSurfaceCreated")
            callbacks.forEach {
                it.surfaceCreated(surface)
            }
        }else{
            errorListener?.invoke(RuntimeException("initTexture fail"))
        }
    }

    fun getSurface(): SurfaceTextureHolder? = surface

    fun setErrorListener(listener: ((Exception) -> Unit)?) {
        this.errorListener = listener
    }

    fun addCallback(callback: SurfaceHolder.Callback) {
        Logger.logDebug("test", "addCallback")
        this.callbacks.add(callback)
    }

    /**
     * Stores rotation and flip, then rebuilds the vertex buffer with the current render mode.
     */
    fun configure(width: Int, height: Int, rotation: Int, flipped: Boolean) {
        this.flipped = flipped
        this.rotation = rotation
        setRenderMode(renderMode)
    }

    fun setRenderMode(renderMode: FFSurfaceView.RenderMode) {
        this.renderMode = renderMode

        // Rotation 0 or 90 picks the first pair, any other value the second; NORMAL takes the
        // Normal array, and any other mode takes the Rotated90 one. When flipped, the candidates
        // are the four textureCoords arrays, and the choice still becomes vertexBuffer. Example:
        // not flipped, rotation 180 and NORMAL give vertexCoordsMirrorNormal, corners
        // (1,1),(-1,1),(-1,-1),(1,-1).
        val coords =
                if (flipped) {
                    when (rotation) {
                        0, 90 -> if (renderMode == FFSurfaceView.RenderMode.NORMAL) textureCoordsNormal else textureCoordsRotated90
                        else -> if (renderMode == FFSurfaceView.RenderMode.NORMAL) textureCoordsFlippedNormal else textureCoordsFlippedRotated90
                    }
                } else {
                    when (rotation) {
                        0, 90 -> if (renderMode == FFSurfaceView.RenderMode.NORMAL) vertexCoordsNormal else vertexCoordsRotated90
                        else -> if (renderMode == FFSurfaceView.RenderMode.NORMAL) vertexCoordsMirrorNormal else vertexCoordsMirrorRotated90
                    }
                }
        vertexBuffer = GlUtil.toFloatBuffer(coords)
    }

    companion object
}
