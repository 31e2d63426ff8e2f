package com.arthenica.mobileffmpeg;

import android.util.Log;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config (part of the mobile-ffmpeg
 * replacement in stubs/, which runs Debian's ffmpeg): the log level and statistics callback of the
 * runs that follow, and the output of the last one.
 */
public class Config {
    static Level logLevel = Level.AV_LOG_INFO;
    static StatisticsCallback statisticsCallback;
    static String lastCommandOutput = "";

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }
}
