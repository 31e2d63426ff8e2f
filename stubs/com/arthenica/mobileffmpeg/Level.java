package com.arthenica.mobileffmpeg;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.Level (part of the mobile-ffmpeg
 * replacement in stubs/, which runs Debian's ffmpeg): the value is ffmpeg's -loglevel.
 */
public enum Level {
    AV_LOG_INFO(32);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
