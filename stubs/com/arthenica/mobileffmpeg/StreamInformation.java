package com.arthenica.mobileffmpeg;

import com.google.gson.JsonObject;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.StreamInformation (part of the
 * mobile-ffmpeg replacement in stubs/): one stream of ffprobe's JSON. A missing key gives null.
 */
public class StreamInformation {
    private final JsonObject json;

    StreamInformation(JsonObject json) {
        this.json = json;
    }

    private String string(String key) {
        return json.has(key) ? json.get(key).getAsString() : null;
    }

    private Long number(String key) {
        return json.has(key) ? json.get(key).getAsLong() : null;
    }

    public Long getIndex() {
        return number("index");
    }

    /** "video", "audio", ... */
    public String getType() {
        return string("codec_type");
    }

    public String getCodec() {
        return string("codec_name");
    }

    public Long getWidth() {
        return number("width");
    }

    public Long getHeight() {
        return number("height");
    }

    /** "num/den" */
    public String getAverageFrameRate() {
        return string("avg_frame_rate");
    }

    public String getChannelLayout() {
        return string("channel_layout");
    }

    public String getSampleRate() {
        return string("sample_rate");
    }
}
