// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFmpegKit), written from the callers: runs Debian's ffmpeg.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FFmpegKit {
    static final Map<Long, AbstractSession> running = new ConcurrentHashMap<>();
    /** The FFmpeg sessions created, oldest first; like FFmpegKit, the last 10 are kept. */
    private static final LinkedList<FFmpegSession> history = new LinkedList<>();

    private FFmpegKit() {}

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(command, logCallback, statisticsCallback);
        synchronized (history) {
            history.add(session);
            if (history.size() > 10) history.removeFirst();
        }
        FFmpegKitConfig.async(session, () -> {
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }

    public static List<FFmpegSession> listSessions() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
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
