// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback), written from the callers.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession value);
}
