package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stands for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (part of the mobile-ffmpeg
 * replacement in stubs/): runs Debian's ffmpeg program, one run at a time, on the calling thread.
 */
public class FFmpeg {
    private static Process running;
    private static boolean cancelled;

    /** @return 0 on success, 255 when cancelled, else ffmpeg's failing exit status */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin",
                "-loglevel", String.valueOf(Config.logLevel.getValue()), "-progress", "pipe:1", "-nostats"));
        command.addAll(Arrays.asList(arguments));
        Process process = null;
        try {
            synchronized (FFmpeg.class) {
                cancelled = false;
                process = new ProcessBuilder(command).start();
                running = process;
            }
            Process started = process;
            StringBuilder output = new StringBuilder();
            Thread errors = new Thread(() -> output.append(new BufferedReader(new InputStreamReader(
                    started.getErrorStream())).lines().collect(Collectors.joining("\n"))));
            errors.start();
            readProgress(process);
            int result = process.waitFor();
            errors.join();
            Config.lastCommandOutput = output.toString();
            synchronized (FFmpeg.class) {
                running = null;
                return cancelled ? 255 : result;
            }
        } catch (Exception e) {
            if (process != null) {
                process.destroy();
            }
            Config.lastCommandOutput = e.toString();
            return 1;
        }
    }

    /** Each -progress block ends with a "progress=" line; frame and out_time_us come before it. */
    private static void readProgress(Process process) throws java.io.IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        long frame = 0;
        long timeUs = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("frame=")) {
                frame = parse(line.substring("frame=".length()));
            } else if (line.startsWith("out_time_us=")) {
                timeUs = parse(line.substring("out_time_us=".length()));
            } else if (line.startsWith("progress=") && Config.statisticsCallback != null) {
                Config.statisticsCallback.apply(new Statistics((int) frame, (int) (timeUs / 1000)));
            }
        }
    }

    /** ffmpeg writes N/A for a value it doesn't know yet. */
    private static long parse(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stops the running ffmpeg, whose execute then returns 255. */
    public static void cancel() {
        synchronized (FFmpeg.class) {
            if (running != null) {
                cancelled = true;
                // Through the handle, so that the pipes stay open until ffmpeg has quit.
                running.toHandle().destroy();
            }
        }
    }
}
