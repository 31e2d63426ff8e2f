/*
 * Compiles and links a GLES 2.0 program that draws a video frame stored as three single-channel
 * planes, Y, U and V, and converts each pixel to RGB in the fragment shader. loadGLShader must run
 * on a thread with a current GL context before getProgram returns a usable id, and unloadSharder
 * frees the same objects later on that context.
 */
package tv.renlera.medialibrary;

import android.opengl.GLES20;

public class FFShader
{
	private int program;
	private int vertexShader;
	private int fragmentShader;

	/**
	 * Multiplies each vertex by modelViewProjectionMatrix and passes the texture coordinate
	 * through unchanged for interpolation.
	 */
	private final String vertexShaderCode = "attribute vec4 position;\n" +
			"attribute vec2 texcoord;\n" +
			"uniform mat4 modelViewProjectionMatrix;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main()\n" +
			"{\n" +
			"gl_Position = modelViewProjectionMatrix * position;\n" +
			"v_texcoord = texcoord.xy;\n" +
			"}\n";

	/**
	 * Each plane is read from its red channel, and U and V are centred by subtracting 0.5. Samples
	 * of y 0.5, u 0.5 and v 0.5 give u = v = 0 and so a grey of 0.5 in all three colour channels,
	 * with alpha fixed at 1.
	 */
	private final String fragmentShaderCode = "varying highp vec2 v_texcoord;\n" +
			"uniform sampler2D s_texture_y;\n" +
			"uniform sampler2D s_texture_u;\n" +
			"uniform sampler2D s_texture_v;\n" +
			"void main()\n" +
			"{\n" +
			"highp float y = texture2D(s_texture_y, v_texcoord).r;\n" +
			"highp float u = texture2D(s_texture_u, v_texcoord).r - 0.5;\n" +
			"highp float v = texture2D(s_texture_v, v_texcoord).r - 0.5;\n" +
			"highp float r = y + 1.402 * v;\n" +
			"highp float g = y - 0.344 * u - 0.714 * v;\n" +
			"highp float b = y + 1.772 * u;\n" +
			"gl_FragColor = vec4(r,g,b,1.0);\n" +
			"}\n";

	private int loadShader(int type, String shaderCode){

		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);

		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;

	}

	public FFShader()
	{

	}

	public int getProgram() {
		return program;
	}

	public void loadGLShader()
	{
		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

		// The program links both shaders just compiled, so their ids must be kept in the fields
		// for unloadSharder to detach and delete them.
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
	}

	/**
	 * Call only after loadGLShader, on the same GL context. Shaders are detached and deleted before
	 * the program is deleted.
	 */
	public void unloadSharder()
	{
		GLES20.glDetachShader(program, vertexShader);
		GLES20.glDetachShader(program, fragmentShader);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		GLES20.glDeleteProgram(program);
	}

}
