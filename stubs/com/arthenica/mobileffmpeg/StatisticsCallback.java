package com.arthenica.mobileffmpeg;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.StatisticsCallback (part of the
 * mobile-ffmpeg replacement in stubs/): called on the executing thread for each progress report.
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
