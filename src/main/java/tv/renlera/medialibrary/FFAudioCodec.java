/*
 * Decodes audio from a media file through the native layer and hands it out as arrays of 16-bit
 * samples. The samples are copied from a single direct ByteBuffer in native byte order, which the
 * native side fills and which grows when a packet does not fit. Stream switching, seeking, start
 * and stop each pass the inherited native handle to their native call, and destroy clears the Java
 * buffers before the base class frees the handle.
 */
package tv.renlera.medialibrary;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FFAudioCodec extends FFMediaCodec
{
    /**
     * Capacity is counted in shorts, and the direct buffer holds twice this in bytes, so the
     * default of 16384 samples gives 32768 bytes.
     */
    private int bufferLength = 16 * 1024;
    protected ByteBuffer directBuffer = null;
    private short[] pktBuffer = null;

    public FFAudioCodec(String mediaPath)
    {
        super(mediaPath, false, true);

        try
        {
            directBuffer = ByteBuffer.allocateDirect(bufferLength * 2).order(ByteOrder.nativeOrder());
        }
        catch (Exception e)
        {
            // With no buffer, dequeueAudioBuffer returns null on every call.
            directBuffer = null;
        }
    }

    public void changeAudioStreamIndex(int streamIndex)
    {
        nativeChangeAudioStreamIndex(ptr, streamIndex);
    }

    /**
     * Returns null when there is no buffer, no data or an oversized packet. Otherwise the returned
     * array is reused by the next call with the same packet size, so a caller must copy it before
     * dequeuing again.
     */
    public short [] dequeueAudioBuffer()
    {
        short [] buffer = null;

        if (directBuffer != null) {
            int pktSize = nativeGetAudioBuffer(ptr, directBuffer, bufferLength);
            if (pktSize > 0) {
                // If the native side reports 20000 samples against a capacity of 16384, the
                // capacity becomes 20000, a 40000-byte buffer replaces the old one, and this call
                // returns null.
                if (pktSize > bufferLength) {
                    bufferLength = pktSize;

                    ((Buffer) directBuffer).clear();
                    directBuffer = ByteBuffer.allocateDirect(bufferLength * 2).order(ByteOrder.nativeOrder());
                }else {
                    if (pktBuffer == null || pktBuffer.length != pktSize) {
                        pktBuffer = new short[pktSize];
                    }
                    directBuffer.asShortBuffer().get(pktBuffer);
                    buffer = pktBuffer;
                }
            }
        }

        return buffer;
    }

    public void releaseAudioBuffer()
    {
    }

    @Override
    public void destroy()
    {
        if (directBuffer != null) {
            ((Buffer) directBuffer).clear();
        }
        pktBuffer = null;

        super.destroy();
    }

    public int getAudioStreamIndexCount()
    {
        return nativeGetAudioStreamIndexCount(ptr);
    }

    public String languageTagOfAudioTrack(int streamIndex)
    {
        return nativeGetAudioStreamLanguageTag(ptr, streamIndex);
    }

    @Override
    public void seekToTimeSec(long timeSec)
    {
        nativeSeekAudioToTimeSec(ptr, timeSec);
    }

    @Override
    public void start()
    {
        nativeStartAudioDecoder(ptr);
    }

    @Override
    public void stop()
    {
        nativeStopAudioDecoder(ptr);
    }

    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();

        ret.append("AudioCodecInfo{");
        ret.append(", durationUs=" + durationUs);
        ret.append(", mimeType='" + mimeType + '\'');
        ret.append(", inputFormatName='" + inputFormatName + '\'');
        ret.append(", inputFormatLongName='" + inputFormatLongName + '\'');
        ret.append(", inputFormatExtension='" + inputFormatExtension + '\'');
        ret.append(", audioCodecName='" + audioCodecName + '\'');
        ret.append(", audioCodecLongName='" + audioCodecLongName + '\'');

        ret.append(", sampleRate=" + sampleRate);
        ret.append(", channelCount=" + channelCount);

        ret.append(", frameWidth=" + frameWidth);
        ret.append(", frameHeight=" + frameHeight);
        ret.append(", frameRate=" + frameRate);

        ret.append('}');

        return ret.toString();
    }

}
