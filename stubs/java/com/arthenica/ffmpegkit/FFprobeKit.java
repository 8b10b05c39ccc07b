// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFprobeKit), written from the callers: runs Debian's ffprobe.
package com.arthenica.ffmpegkit;

public final class FFprobeKit {
    private FFprobeKit() {}

    public static FFprobeSession execute(String command) {
        FFprobeSession session = new FFprobeSession(command);
        FFmpegKit.running.put(session.getSessionId(), session);
        try {
            session.run();
        } finally {
            FFmpegKit.running.remove(session.getSessionId());
        }
        return session;
    }

    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback) {
        FFprobeSession session = new FFprobeSession(command);
        FFmpegKitConfig.async(session, () -> {
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }
}
