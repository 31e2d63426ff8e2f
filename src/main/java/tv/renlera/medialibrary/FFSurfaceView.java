/*
 * A GLSurfaceView that renders itself. A decoder thread hands a YUV420P frame to setFrame, which
 * copies it and requests a render. onDrawFrame, on the GL thread, then uploads the Y, U and V
 * planes to three luminance textures and draws one full-view quad with FFShader's program.
 * setFrame and onDrawFrame both synchronize on the view, so the copy is not read while it is being
 * written.
 */
package tv.renlera.medialibrary;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the frames that FFVideoCodec decodes in software: the three YUV420P planes become
 * luminance textures drawn through FFShader over the whole view; MIRROR_H flips left and right.
 */
public class FFSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public enum RenderMode { NORMAL, MIRROR_H }

	/** x, y, s, t per corner, drawn as a triangle strip. */
	private static final float[] QUAD = { -1, -1, 0, 1,  1, -1, 1, 1,  -1, 1, 0, 0,  1, 1, 1, 0 };

	private final FFShader shader = new FFShader();
	/**
	 * Interleaved vertex data. Its position is set before each attribute pointer call.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
	private final int[] textures = new int[3];
	private final float[] matrix = new float[16];

	/**
	 * Null until the first frame arrives; until then onDrawFrame only clears.
	 */
	ByteBuffer frame = null;
	private int frameWidth;
	private int frameHeight;
	private RenderMode renderMode = RenderMode.NORMAL;

	public FFSurfaceView(Context context)
	{
		super(context);

		setEGLContextClientVersion(2);
		setRenderer(this);
		// Draws happen only on request, so each setFrame drives one draw.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void addCallback(SurfaceHolder.Callback callback)
	{
		getHolder().addCallback(callback);
	}

	/**
	 * Called on the decoder thread: keeps a copy of the frame and has the GL thread draw it.
	 */
	synchronized void setFrame(ByteBuffer yuv, int width, int height, RenderMode mode)
	{
		// The copy is reallocated only when the size changes; a 1280x720 frame keeps one buffer of
		// 1,382,400 bytes.
		if (frame == null || frame.capacity() != yuv.capacity()) {
			frame = ByteBuffer.allocateDirect(yuv.capacity());
		}
		// The copy is needed because FFVideoCodec refills the same buffer for its next frame; both
		// rewinds make the copy start at the beginning of each buffer.
		yuv.rewind();
		frame.rewind();
		frame.put(yuv);
		frameWidth = width;
		frameHeight = height;
		renderMode = mode;

		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		shader.loadGLShader();
		// One texture per plane; the texture unit index equals the plane index.
		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The frame is stretched over the whole view; no aspect is kept.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (frame == null)
			return;

		int program = shader.getProgram();
		// Chroma planes are half size, rounded up: 1281x721 gives 641x361.
		int chromaWidth = (frameWidth + 1) / 2;
		int chromaHeight = (frameHeight + 1) / 2;
		GLES20.glUseProgram(program);
		// Plane rows are tightly packed, and widths such as 641 are not multiples of 4.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		loadPlane(0, "s_texture_y", 0, frameWidth, frameHeight);
		// For 1280x720, U starts at 921600 and V at 921600 + 230400 = 1152000.
		loadPlane(1, "s_texture_u", frameWidth * frameHeight, chromaWidth, chromaHeight);
		loadPlane(2, "s_texture_v", frameWidth * frameHeight + chromaWidth * chromaHeight, chromaWidth, chromaHeight);

		Matrix.setIdentityM(matrix, 0);
		if (renderMode == RenderMode.MIRROR_H) {
			// Scaling x by -1 flips the image left to right.
			Matrix.scaleM(matrix, 0, -1, 1, 1);
		}
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "modelViewProjectionMatrix"), 1, false, matrix, 0);

		int position = GLES20.glGetAttribLocation(program, "position");
		int texcoord = GLES20.glGetAttribLocation(program, "texcoord");
		quad.position(0);
		// Stride 16 bytes is 4 floats per vertex: position at float 0, texcoord at float 2. t is 0
		// at the top, so the frame's first row is drawn at the top.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		quad.position(2);
		GLES20.glVertexAttribPointer(texcoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(texcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void loadPlane(int unit, String sampler, int offset, int width, int height)
	{
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
		// glTexImage2D reads from the buffer's current position, which selects the plane.
		frame.position(offset);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(shader.getProgram(), sampler), unit);
	}
}
