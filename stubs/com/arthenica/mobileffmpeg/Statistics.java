package com.arthenica.mobileffmpeg;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.Statistics (part of the mobile-ffmpeg
 * replacement in stubs/): one report of ffmpeg's -progress output.
 */
public class Statistics {
    private final int videoFrameNumber;
    private final int time;

    Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return time;
    }
}
