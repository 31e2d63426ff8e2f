/*
 * Wraps one native media session opened from a file path. The long handle in ptr is passed to
 * every native call, so subclasses such as FFAudioCodec add decoding by calling the native
 * functions declared at the bottom with it. The protected fields describe format, codecs and frame
 * timing, and the Java code here only reads them through getters. start, stop and seek are empty
 * here and are overridden per stream type. destroy must be the last call: it frees the native side
 * once and leaves ptr at 0.
 */
package tv.renlera.medialibrary;

import android.util.Log;

import java.nio.ByteBuffer;

public class FFMediaCodec
{
    /**
     * The native handle; it is 0 before the open call and after destroy.
     */
    protected long ptr = 0;

    protected String mediaPath = null;

    // CodecInfo
    protected long durationUs = 0;
    protected int sampleRate = 0;
    protected int channelCount = 2;

	/**
	 * Both start at -1, which is distinct from a real timestamp of 0.
	 */
	protected long videoFramePtsMs = -1;
	protected long audioFramePtsMs = -1;

	protected double frameRate = 0;

    // Video
    protected float frameWidth = 0;
    protected float frameHeight = 0;

	// Subtitle : startPTS, endPTS 쌍으로 기록한다
	protected long subtitleFrameStartPtsMs = -1;
	protected long subtitleFrameEndPtsMs = -1;

	/**
	 * These are the track indices passed to nativeOpenMediaFile; only the subtitle index can be
	 * changed, through the four-argument constructor.
	 */
	protected int defaultStartAudioTrackIndex = 0;
	protected int defaultStartVideoTrackIndex = 0;
	protected int defaultStartSubsTrackIndex = 0;

    protected String mimeType = "none";
    protected String inputFormatName = "none";
    protected String inputFormatLongName = "none";
    protected String inputFormatExtension = "none";
    protected String audioCodecName = "none";
    protected String audioCodecLongName = "none";
    protected String videoCodecName = "none";
    protected String videoCodecLongName = "none";

    /**
     * Opens the file at once with the default audio, video and subtitle track indices, which are
     * all 0.
     */
    public FFMediaCodec(String mediaPath, boolean withVideo, boolean withAudio)
    {
		super();

	    this.mediaPath = mediaPath;
	    this.ptr = nativeOpenMediaFile(this.mediaPath, defaultStartAudioTrackIndex, defaultStartVideoTrackIndex, defaultStartSubsTrackIndex);
    }

	/**
	 * Works like the three-argument form but opens the file with the given subtitle track index.
	 * The index is stored before the open call so that the native side receives it.
	 */
	public FFMediaCodec(String mediaPath, boolean withVideo, boolean withAudio, int subsTrackIndex)
	{
		super();

		defaultStartSubsTrackIndex = subsTrackIndex;

		this.mediaPath = mediaPath;
		android.util.Log.d("gs", "subtitle trackindex : " + defaultStartSubsTrackIndex);
		this.ptr = nativeOpenMediaFile(this.mediaPath, defaultStartAudioTrackIndex, defaultStartVideoTrackIndex, defaultStartSubsTrackIndex);
	}

    /**
     * A second call does nothing, because ptr is reset to 0 after the native release and the check
     * skips a zero handle.
     */
    public void destroy()
    {
    	if (ptr != 0)
	    {
	    	android.util.Log.d("gs", "FFMediaCodec destroy ptr : " + ptr);
		    nativeDestoryMediaFile(this.ptr, mediaPath);

		    this.ptr = 0;
	    }
    }

	protected static String[] cpuFeatures = new String[20];
	/**
	 * Joins the non-null entries, each followed by a bar, so {"a", null, "b"} gives "a|b|".
	 */
	public static String descriptionForCpuFeatures()
	{
		StringBuilder ret = new StringBuilder();
		for (String feature: FFMediaCodec.cpuFeatures) {
			if (feature == null) { continue; }
			ret.append(feature + "|");
		}

		return ret.toString();
	}

    public String getAudioCodecLongName()
    {
        return audioCodecLongName;
    }
	public long getAudioFramePtsMs() { return audioFramePtsMs; }

    public int getChannelCount() {
        return channelCount;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public float getFrameHeight() {
        return frameHeight;
    }

    public double getFrameRate() {
        return frameRate;
    }

    public float getFrameWidth() {
        return frameWidth;
    }

    public String getInputFormatLongName()
    {
        return inputFormatLongName;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public long getPtr()
    {
        return ptr;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getVideoCodecLongName()
    {
        return videoCodecLongName;
    }
	public long getVideoFramePtsMs() { return videoFramePtsMs; }

	/**
	 * nativeInitFFmpeg is static and synchronized, so it locks the FFMediaCodec class and
	 * concurrent calls run one at a time.
	 */
	public static void initFFmpeg()
	{
		nativeInitFFmpeg();
	}

    public boolean isAvailableAudioCodec()
    {
        return nativeIsAvailableAudioCodec(ptr);
    }

	/**
	 * Reports only whether a subtitle track exists, by delegating to isContainSubtitleTrack; it
	 * makes no separate codec check.
	 */
	public boolean isAvailableSubtitleCodec() {
    	return isContainSubtitleTrack();
    }

	public boolean isAvailableVideoCodec()
	{
		return nativeIsAvailableVideoCodec(ptr);
	}

	public boolean isBufferingStatus()
	{
		return nativeIsBufferingStatus(ptr);
	}

	public boolean isContainAudioTrack()
	{
		return nativeIsContainAudioTrack(ptr);
	}

	public boolean isContainSubtitleTrack()
	{
		return nativeIsContainSubtitleTrack(ptr);
	}

	public boolean isContainVideoTrack()
	{
		return nativeIsContainVideoTrack(ptr);
	}

	public boolean isEOF()
	{
		return nativeIsEOF(ptr);
	}

	/**
	 * These do nothing here; FFAudioCodec overrides all three with its audio-specific native
	 * calls.
	 */
	public void seekToTimeSec(long timeSec) { }
	public void start() { }
	public void stop() { }


    static synchronized native void nativeInitFFmpeg();

    /**
     * Open, destroy and the start, stop and seek methods below are synchronized on the instance,
     * so on one object none of them overlap. The other native calls take no lock.
     */
    protected synchronized native long nativeOpenMediaFile(String mediaPath, int argAudioIndex, int argVideoIndex, int argSubsIndex);
    protected synchronized native void nativeDestoryMediaFile(long ptr, String mediaPath);

    protected native boolean nativeIsContainAudioTrack(long ptr);
    protected native boolean nativeIsContainVideoTrack(long ptr);
    protected native boolean nativeIsContainSubtitleTrack(long ptr);

    protected native boolean nativeIsEOF(long ptr);
    protected native boolean nativeIsAvailableAudioCodec(long ptr);
    protected native boolean nativeIsAvailableVideoCodec(long ptr);
    protected native boolean nativeIsBufferingStatus(long ptr);

    protected native int nativeGetSubtitleStreamIndexCount(long ptr);

    protected native String nativeGetAudioStreamLanguageTag(long ptr, int streamIndex);

    protected synchronized native void nativeStartAudioDecoder(long ptr);
    protected synchronized native void nativeStartVideoDecoder(long ptr);
	protected synchronized native void nativeStartSubtitleDecoder(long ptr);
    protected synchronized native void nativeStopAudioDecoder(long ptr);
	protected synchronized native void nativeStopVideoDecoder(long ptr);
	protected synchronized native void nativeStopSubtitleDecoder(long ptr);

	protected native void nativeChangeAudioStreamIndex(long ptr, int streamIndex);
	protected native void nativeChangeSubtitleStreamIndex(long ptr, int streamIndex);

	protected synchronized native void nativeSeekAudioToTimeSec(long ptr, long timeSec);
	protected synchronized native void nativeSeekVideoToTimeSec(long ptr, long timeSec);
	protected synchronized native void nativeSeekSubtitleToTimeSec(long ptr, long timeSec);

    protected native int nativeGetAudioStreamIndexCount(long ptr);
    protected native long nativeDequeuOutputBuffer(long ptr);
	/**
	 * FFAudioCodec passes its capacity in samples and reads the result as the packet size. A
	 * result of 0 or less means no data, and a result above the capacity means the buffer must
	 * grow.
	 */
	protected native int nativeGetAudioBuffer(long ptr, ByteBuffer directBuffer, int bufferLength);
    protected native short[] nativeDequeuAudioBuffer(long ptr);
	protected native void nativeReleaseAudioBuffer(long ptr);

	protected native String nativeDequeuSubtitleFrameText(long ptr);
	protected native void nativeReleaseSubtitleFrameText(long ptr);
	protected native long nativeGetExpirePtsSubtitleBuffer(long ptr);
	protected native long nativeGetPtsSubtitleBuffer(long ptr);

	protected native String nativeGetSubtitleStreamLanguageTag(long ptr, int streamIndex);
	protected native String nativeGetSubtitleStreamCodecName(long ptr, int streamIndex);
}
