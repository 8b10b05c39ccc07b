// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback), written from the callers.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession value);
}
