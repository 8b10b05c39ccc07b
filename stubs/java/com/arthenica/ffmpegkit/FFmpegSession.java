// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFmpegSession), written from the callers.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;

    FFmpegSession(String command, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super(command);
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    String binary() { return "ffmpeg"; }

    @Override
    void onLog(Log log) {
        if (logCallback != null) logCallback.apply(log);
    }

    @Override
    void onStatistics(Statistics statistics) {
        if (statisticsCallback != null) statisticsCallback.apply(statistics);
    }
}
