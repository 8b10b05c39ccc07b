// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.LogCallback), written from the callers.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface LogCallback {
    void apply(Log value);
}
