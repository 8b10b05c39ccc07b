// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFmpegKit), written from the callers: runs Debian's ffmpeg.
package com.arthenica.ffmpegkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FFmpegKit {
    static final Map<Long, AbstractSession> running = new ConcurrentHashMap<>();

    private FFmpegKit() {}

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(command, logCallback, statisticsCallback);
        FFmpegKitConfig.async(session, () -> {
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }

    /** Cancels every running session. */
    public static void cancel() {
        for (AbstractSession s : running.values()) s.cancel();
    }

    /** Cancels the running session with this id; an unknown id is ignored. */
    public static void cancel(long sessionId) {
        AbstractSession s = running.get(sessionId);
        if (s != null) s.cancel();
    }
}
