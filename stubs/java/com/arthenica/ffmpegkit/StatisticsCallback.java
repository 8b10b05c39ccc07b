// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.StatisticsCallback), written from the callers.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics value);
}
