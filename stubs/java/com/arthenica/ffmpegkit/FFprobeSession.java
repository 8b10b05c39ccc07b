// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFprobeSession), written from the callers.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
    FFprobeSession(String command) { super(command); }

    @Override
    String binary() { return "ffprobe"; }
}
