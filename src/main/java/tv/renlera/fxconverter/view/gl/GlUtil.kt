/*
 * Helpers around GLES20 calls. They fit a viewport to a content aspect, turn GL error flags into
 * exceptions, wrap arrays in direct native-order buffers, read shader text from a raw resource,
 * and compile and link a shader pair into a program. Failures in shader building are logged and
 * returned as 0 instead of thrown.
 */
package tv.renlera.fxconverter.view.gl

import android.content.Context
import android.opengl.GLES20
import androidx.annotation.RawRes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import tv.renlera.fxconverter.log.Logger

/**
 * GL ES 2.0 helpers for VideoRenderer: direct buffers, shader program building, error checks.
 */
object GlUtil {

    /**
     * With keepAspect the content size is fitted and centred inside the given rectangle;
     * otherwise the whole rectangle is the viewport.
     */
    fun setViewport(x: Int, y: Int, width: Int, height: Int, keepAspect: Boolean, contentWidth: Int, contentHeight: Int) {
        if (keepAspect && contentWidth > 0 && contentHeight > 0) {
            // A 640x640 rectangle with 1280x720 content gives scale 0.5 and a 640x360 viewport,
            // with a y offset of (640 - 360) / 2 = 140.
            val scale = minOf(width.toFloat() / contentWidth, height.toFloat() / contentHeight)
            val w = (contentWidth * scale).toInt()
            val h = (contentHeight * scale).toInt()
            GLES20.glViewport(x + (width - w) / 2, y + (height - h) / 2, w, h)
        } else {
            GLES20.glViewport(x, y, width, height)
        }
    }

    /**
     * glGetError returns one pending flag, which any earlier GL call may have set, not only op.
     */
    fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("$op: glError $error")
        }
    }

    fun toFloatBuffer(values: FloatArray): FloatBuffer {
        // 4 bytes per float in native order. The position reset to 0 that follows lets GL read
        // from the first value.
        val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(values).position(0)
        return buffer
    }

    fun toShortBuffer(values: ShortArray): ShortBuffer {
        val buffer = ByteBuffer.allocateDirect(values.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        buffer.put(values).position(0)
        return buffer
    }

    fun readRawText(context: Context, @RawRes resId: Int): String? {
        return try {
            // use closes the stream. Any failure, a missing resource included, is logged and gives
            // null.
            context.resources.openRawResource(resId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link.
     */
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        // GL never uses 0 as a shader or program name, so 0 marks failure.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            Logger.logErrorDefault("link program: " + GLES20.glGetProgramInfoLog(program))
            // A program that fails to link is deleted, so only linked programs are returned.
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // A status of 0 is GL_FALSE: compilation failed.
        if (status[0] == 0) {
            Logger.logErrorDefault("compile shader $type: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }
}
