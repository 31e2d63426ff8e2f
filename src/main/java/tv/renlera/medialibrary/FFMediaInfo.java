/*
 * Holds descriptive metadata for a media file: format names, audio and video codec names, codec
 * profile and level, sample rate, channels, frame size and rate, and subtitle track count. The
 * constructor opens a native info handle from the path and keeps it in ptr. The other fields start
 * as "unknown", empty or 0, and the Java code here only reads them through getters.
 * getVideoCodecProfileName turns the numeric profile into a readable name, and toString prints
 * most fields, one per line, for logging.
 */
package tv.renlera.medialibrary;

public class FFMediaInfo
{
    protected long ptr = 0;

    private String mediaPath = null;

    private long durationUs = 0;

    /**
     * Starts empty, while the other text fields start as "unknown".
     */
    private String mimeType = "";
    private String inputFormatName = "unknown";
    private String inputFormatLongName = "unknown";
    private String inputFormatExtension = "unknown";

    // audio
    private String audioCodecName = "unknown";
    private String audioCodecLongName = "unknown";

    // video
    private String videoCodecName = "unknown";
    private String videoCodecLongName = "unknown";

    private int videoCodecProfile = 0;
    private int videoCodecLevel = 0;

    // CodecInfo
    private int sampleRate = 0;
    private int channelCount = 0;

    private float frameWidth = 0;
    private float frameHeight = 0;
    private double frameRate = 0;

    // subtitle
    private int countOfSubtitleTrack = 0;

    /**
     * The native handle is opened during construction, so creating an instance does native work on
     * the calling thread.
     */
    public FFMediaInfo(String mediaPath)
    {
        super();

        this.mediaPath = mediaPath;
        this.ptr = nativeOpenMediaInfo(this.mediaPath);
    }

    public String getAudioCodecLongName()
    {
        return audioCodecLongName;
    }
    public String getAudioCodecName()
    {
        return audioCodecName;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getCountOfSubtitleTrack() { return countOfSubtitleTrack; }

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
    /**
     * Derived from the count, so any count above 0 gives true and 0 gives false.
     */
    public boolean getIsContainSubtitleTrack() { return countOfSubtitleTrack > 0; }
    public String getMimeType()
    {
        return mimeType;
    }
    public int getSampleRate() {
        return sampleRate;
    }
    public int getVideoCodecLevel() {
        return videoCodecLevel;
    }
    public String getVideoCodecLongName()
    {
        return videoCodecLongName;
    }
    public String getVideoCodecName()
    {
        return videoCodecName;
    }
    public int getVideoCodecProfile() {
        return videoCodecProfile;
    }
    /**
     * Known profile numbers get names; for example, 100 gives "High" and 244 gives "High 4:4:4".
     * Any other value, such as 77, falls to the default branch and comes back as its decimal
     * digits "77", and the initial profile of 0 gives "0".
     */
    public String getVideoCodecProfileName()
    {
        String profileName = "";

        switch (videoCodecProfile)
        {
            case 44:
                profileName = "CAVLC 4:4:4 Intra";
                break;
            case 100:
                profileName = "High";
                break;
            case 110:
                profileName = "High 10";
                break;
            case 122:
                profileName = "High 4:2:2";
                break;
            case 244:
                profileName = "High 4:4:4";
                break;
            default:
                profileName = Integer.toString(videoCodecProfile);
                break;
        }
        return profileName;
    }

    protected native long nativeOpenMediaInfo(String mediaPath);

    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();

        ret.append("MediaInfo{\n");
        ret.append("_mediaPath='" + mediaPath + "\n");

        ret.append(" durationUs=" + durationUs + "\n" );

        ret.append(" mimeType=" + mimeType + "\n");
        ret.append(" inputFormatName=" + inputFormatName + "\n");
        ret.append(" inputFormatLongName='" + inputFormatLongName + "\n");
        ret.append(" inputFormatExtension='" + inputFormatExtension + "\n");

        ret.append(" sampleRate=" + sampleRate + "\n");
        ret.append(" channelCount=" + channelCount + "\n");

        ret.append(" frameWidth=" + frameWidth + "\n");
        ret.append(" frameHeight=" + frameHeight + "\n");
        ret.append(" frameRate=" + frameRate + "\n");

        ret.append(" audioCodecLongName='" + audioCodecLongName + "\n");
        ret.append(" videoCodecLongName='" + videoCodecLongName + "\n");
        ret.append(" audioCodecName=" + audioCodecName + "\n");
        ret.append(" videoCodecName=" + videoCodecName + "\n");
        ret.append(" videoCodecProfile=" + videoCodecProfile + "\n");
        // No newline is appended here because the closing text supplies it, so the result ends
        // with a newline followed by the closing brace.
        ret.append(" videoCodecLevel=" + videoCodecLevel);
        ret.append("\n}");

        return ret.toString();
    }

}
