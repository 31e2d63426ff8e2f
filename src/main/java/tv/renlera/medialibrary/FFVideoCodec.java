package tv.renlera.medialibrary;

import java.nio.ByteBuffer;

/**
 * Decodes the video of a file in software; each dequeued frame goes to the FFSurfaceView as
 * YUV420P planes of the frame size.
 */
public class FFVideoCodec extends FFMediaCodec
{
	private final FFSurfaceView surfaceView;
	private ByteBuffer frameBuffer = null;

	public FFVideoCodec(String mediaPath, FFSurfaceView surfaceView)
	{
		super(mediaPath, true, false);

		this.surfaceView = surfaceView;
	}

	/**
	 * 0 when the next frame is decoded and its pts is in getVideoFramePtsMs(), below 0 when there
	 * is none (end of stream, or stopped).
	 */
	public long dequeueOutputBuffer()
	{
		return nativeDequeuOutputBuffer(ptr);
	}

	/**
	 * Shows the dequeued frame in the given mode; render false drops it.
	 */
	public void renderOutputBuffer(boolean render, FFSurfaceView.RenderMode mode)
	{
		if (!render)
			return;

		int width = (int) frameWidth;
		int height = (int) frameHeight;
		int size = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
		if (frameBuffer == null || frameBuffer.capacity() != size) {
			frameBuffer = ByteBuffer.allocateDirect(size);
		}
		if (nativeGetOutputBuffer(ptr, frameBuffer, width, height) > 0) {
			surfaceView.setFrame(frameBuffer, width, height, mode);
		}
	}

	@Override
	public void seekToTimeSec(long timeSec)
	{
		nativeSeekVideoToTimeSec(ptr, timeSec);
	}

	@Override
	public void start()
	{
		nativeStartVideoDecoder(ptr);
	}

	@Override
	public void stop()
	{
		nativeStopVideoDecoder(ptr);
	}

	protected native int nativeGetOutputBuffer(long ptr, ByteBuffer buffer, int width, int height);
}
