package com.arthenica.mobileffmpeg;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFprobe (part of the mobile-ffmpeg
 * replacement in stubs/): runs Debian's ffprobe program on the calling thread.
 */
public class FFprobe {
    /** @return the file's format and streams, or null when ffprobe fails */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-hide_banner",
                    "-print_format", "json", "-show_format", "-show_streams", "-i", path)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String json = new BufferedReader(new InputStreamReader(process.getInputStream()))
                    .lines().collect(Collectors.joining("\n"));
            if (process.waitFor() != 0) {
                return null;
            }
            return new MediaInformation(JsonParser.parseString(json).getAsJsonObject());
        } catch (Exception e) {
            return null;
        }
    }
}
