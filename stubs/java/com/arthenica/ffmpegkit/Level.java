// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.Level), written from the callers.
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_QUIET(-8), AV_LOG_PANIC(0), AV_LOG_FATAL(8), AV_LOG_ERROR(16), AV_LOG_WARNING(24),
    AV_LOG_INFO(32), AV_LOG_VERBOSE(40), AV_LOG_DEBUG(48), AV_LOG_TRACE(56);

    private final int value;

    Level(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The name ffmpeg's -loglevel takes and prints in "[name] " line prefixes. */
    String ffmpegName() { return name().substring(7).toLowerCase(java.util.Locale.ROOT); }
}
