package com.arthenica.mobileffmpeg;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.MediaInformation (part of the mobile-ffmpeg
 * replacement in stubs/), read from ffprobe's JSON.
 */
public class MediaInformation {
    private final JsonObject json;

    MediaInformation(JsonObject json) {
        this.json = json;
    }

    /** Seconds, as ffprobe writes them ("12.345000"), or null. */
    public String getDuration() {
        JsonObject format = json.getAsJsonObject("format");
        return format != null && format.has("duration") ? format.get("duration").getAsString() : null;
    }

    public List<StreamInformation> getStreams() {
        List<StreamInformation> streams = new ArrayList<>();
        if (json.has("streams")) {
            for (JsonElement stream : json.getAsJsonArray("streams")) {
                streams.add(new StreamInformation(stream.getAsJsonObject()));
            }
        }
        return streams;
    }
}
