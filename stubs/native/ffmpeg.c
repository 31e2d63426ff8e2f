/*
 * Stands in for libffmpeg, the FFmpeg build that the app bundles and loads before libffmpegjni
 * (System.loadLibrary("ffmpeg")). That build can't be had here; this library is linked against
 * Debian's FFmpeg libraries (libavformat, libavcodec, libavutil, libswscale, libswresample), so
 * loading it brings the same FFmpeg into the process that libffmpegjni is built against.
 */
