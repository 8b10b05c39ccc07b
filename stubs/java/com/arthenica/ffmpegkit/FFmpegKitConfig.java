// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.FFmpegKitConfig), written from the callers.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FFmpegKitConfig {
    private static volatile Level logLevel = Level.AV_LOG_INFO;
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpegkit");
        t.setDaemon(true);
        return t;
    });

    private FFmpegKitConfig() {}

    public static void setLogLevel(Level level) {
        if (level != null) logLevel = level;
    }

    public static Level getLogLevel() { return logLevel; }

    /** Splits a command line on blanks; "..." and '...' keep their blanks and lose their quotes. */
    public static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean any = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else cur.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                any = true;
            } else if (Character.isWhitespace(c)) {
                if (any || cur.length() > 0) args.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (any || cur.length() > 0) args.add(cur.toString());
        return args.toArray(new String[0]);
    }

    static void async(AbstractSession session, Runnable complete) {
        FFmpegKit.running.put(session.getSessionId(), session);
        executor.execute(() -> {
            try {
                session.run();
            } finally {
                FFmpegKit.running.remove(session.getSessionId());
            }
            complete.run();
        });
    }
}
