// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.AbstractSession), written from the callers: runs Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractSession {
    private static final AtomicLong ids = new AtomicLong(1);
    private static final Pattern LEVEL = Pattern.compile("\\[(panic|fatal|error|warning|info|verbose|debug|trace)\\] ");
    private static final Pattern STAT = Pattern.compile("(frame|fps|q|size|time|bitrate|speed)=\\s*(\\S+)");

    private final long sessionId = ids.getAndIncrement();
    private final String command;
    private final Date createTime = new Date();
    private volatile Date startTime;
    private volatile Date endTime;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private final StringBuilder output = new StringBuilder();
    private volatile Process process;
    private volatile boolean cancelled;

    AbstractSession(String command) { this.command = command; }

    abstract String binary();

    void onLog(Log log) {}

    void onStatistics(Statistics statistics) {}

    /** Runs the binary to its end: stderr lines go to the log/statistics callbacks, stdout and stderr to the output. */
    void run() {
        startTime = new Date();
        state = SessionState.RUNNING;
        Level configured = FFmpegKitConfig.getLogLevel();
        Level printed = configured.getValue() > Level.AV_LOG_INFO.getValue() ? configured : Level.AV_LOG_INFO;
        try {
            List<String> cmd = new ArrayList<>(Arrays.asList(binary(), "-hide_banner", "-loglevel", "level+" + printed.ffmpegName()));
            cmd.addAll(Arrays.asList(FFmpegKitConfig.parseArguments(command)));
            Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null")).start();
            process = p;
            if (cancelled) p.destroy();
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            Thread out = new Thread(() -> copy(p.getInputStream(), stdout));
            out.start();
            StringBuilder err = new StringBuilder();
            Reader reader = new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            try {
                int c;
                while ((c = reader.read()) != -1) {
                    if (c != '\n' && c != '\r') { line.append((char) c); continue; }
                    if (line.length() > 0) err.append(stderrLine(line.toString(), configured)).append('\n');
                    line.setLength(0);
                }
            } catch (IOException e) {
                if (!cancelled) throw e; // destroy() closes the streams
            }
            if (line.length() > 0) err.append(stderrLine(line.toString(), configured)).append('\n');
            int code = p.waitFor();
            out.join();
            synchronized (output) {
                output.append(stdout.toString(StandardCharsets.UTF_8.name())).append(err);
            }
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            failStackTrace = sw.toString();
            returnCode = new ReturnCode(1);
            state = SessionState.FAILED;
        } finally {
            process = null;
            endTime = new Date();
        }
    }

    /** One stderr line: its "[level] " prefix taken off; a progress line becomes Statistics, others a Log when the level admits it. */
    private String stderrLine(String raw, Level configured) {
        Level level = Level.AV_LOG_INFO;
        Matcher m = LEVEL.matcher(raw);
        String text = raw;
        if (m.find()) {
            level = Level.valueOf("AV_LOG_" + m.group(1).toUpperCase(java.util.Locale.ROOT));
            text = raw.substring(0, m.start()) + raw.substring(m.end());
        }
        if (text.contains("time=") && text.contains("size=")) {
            onStatistics(statistics(text));
        } else if (configured != Level.AV_LOG_QUIET && level.getValue() <= configured.getValue()) {
            onLog(new Log(sessionId, level, text));
        }
        return text;
    }

    private Statistics statistics(String text) {
        int frame = 0;
        float fps = 0, q = 0;
        long size = 0;
        double time = 0, bitrate = 0, speed = 0;
        Matcher m = STAT.matcher(text);
        while (m.find()) {
            String v = m.group(2);
            try {
                switch (m.group(1)) {
                    case "frame": frame = Integer.parseInt(v); break;
                    case "fps": fps = Float.parseFloat(v); break;
                    case "q": q = Float.parseFloat(v); break;
                    case "size": size = v.endsWith("kB") ? Long.parseLong(v.substring(0, v.length() - 2)) * 1024 : 0; break;
                    case "time": time = millis(v); break;
                    case "bitrate": bitrate = Double.parseDouble(v.replace("kbits/s", "")); break;
                    case "speed": speed = Double.parseDouble(v.replace("x", "")); break;
                    default: break;
                }
            } catch (NumberFormatException ignored) {
                // N/A
            }
        }
        return new Statistics(sessionId, frame, fps, q, size, time, bitrate, speed);
    }

    private static double millis(String hms) {
        String[] parts = hms.split(":");
        double s = 0;
        for (String part : parts) s = s * 60 + Double.parseDouble(part);
        return Math.round(s * 1000);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (Exception ignored) {
            // the process has gone
        }
    }

    void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) p.destroy();
    }

    public long getSessionId() { return sessionId; }

    public String getCommand() { return command; }

    public Date getCreateTime() { return createTime; }

    public Date getStartTime() { return startTime; }

    public Date getEndTime() { return endTime; }

    public long getDuration() {
        Date s = startTime, e = endTime;
        return s == null || e == null ? 0 : e.getTime() - s.getTime();
    }

    public SessionState getState() { return state; }

    public ReturnCode getReturnCode() { return returnCode; }

    public String getFailStackTrace() { return failStackTrace; }

    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }
}
