package tv.renlera.medialibrary;

/**
 * Reads the text cues of a subtitle stream of a file. subsTrackIndex counts among the subtitle
 * streams; -1 opens none, and the stream count is still reported.
 */
public class FFSubtitleCodec extends FFMediaCodec
{
	public FFSubtitleCodec(String mediaPath)
	{
		super(mediaPath, false, false);
	}

	public FFSubtitleCodec(String mediaPath, int subsTrackIndex)
	{
		super(mediaPath, false, false, subsTrackIndex);
	}

	public void changeSubtitleStreamIndex(int streamIndex)
	{
		nativeChangeSubtitleStreamIndex(ptr, streamIndex);
	}

	/**
	 * Removes the front cue and returns its text (ASS override tags kept, line breaks as \N or
	 * \n); null when there is none.
	 */
	public String dequeueSubtitleFrameText()
	{
		String text = nativeDequeuSubtitleFrameText(ptr);
		nativeReleaseSubtitleFrameText(ptr);

		return text;
	}

	public String getLanguageTagOfSubtitleTrack(int streamIndex)
	{
		return nativeGetSubtitleStreamLanguageTag(ptr, streamIndex);
	}

	/**
	 * Start of the front cue in ms, -1 when there is none.
	 */
	public long getPtsMsForSubtitleBufferFront()
	{
		return nativeGetPtsSubtitleBuffer(ptr);
	}

	public int getSubtitleStreamIndexCount()
	{
		return nativeGetSubtitleStreamIndexCount(ptr);
	}

	@Override
	public void seekToTimeSec(long timeSec)
	{
		nativeSeekSubtitleToTimeSec(ptr, timeSec);
	}

	@Override
	public void start()
	{
		nativeStartSubtitleDecoder(ptr);
	}

	@Override
	public void stop()
	{
		nativeStopSubtitleDecoder(ptr);
	}
}
