/*
 * Immutable recognition result holding a result type, the recognized text, a creation timestamp
 * and an optional audio range in milliseconds. The constructors that take no range set start and
 * end to 0, so their duration reads 0.
 */
package io.fenbetor.recordlib.asr;

/**
 * ASR 识别结果
 */
public class AsrResult {

    /** 结果类型 */
    public enum Type {
        /** 部分结果 */
        PARTIAL,
        /** 最终结果 */
        FINAL,
        /** 中间识别结果（非最终） */
        MIDDLE
    }

    private final Type type;
    private final String text;
    /**
     * Wall-clock epoch milliseconds. The two-argument constructor and withAudioRange take it from
     * System.currentTimeMillis, and the three-argument constructor stores whatever the caller
     * passes.
     */
    private final long timestamp;

    /**
     * 音频时间戳 - 开始时间（毫秒）
     */
    private final long startMs;

    /**
     * 音频时间戳 - 结束时间（毫秒）
     */
    private final long endMs;

    public AsrResult(Type type, String text) {
        // Delegates with start and end set to 0, which means the result carries no audio range.
        this(type, text, System.currentTimeMillis(), 0, 0);
    }

    public AsrResult(Type type, String text, long timestamp) {
        this(type, text, timestamp, 0, 0);
    }

    public AsrResult(Type type, String text, long timestamp, long startMs, long endMs) {
        this.type = type;
        this.text = text;
        this.timestamp = timestamp;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    /**
     * 创建带音频时间戳的结果
     *
     * @param type 结果类型
     * @param text 识别文本
     * @param startMs 音频开始时间（毫秒）
     * @param endMs 音频结束时间（毫秒）
     */
    public static AsrResult withAudioRange(Type type, String text, long startMs, long endMs) {
        // The creation time is taken now, and only the audio range comes from the caller.
        return new AsrResult(type, text, System.currentTimeMillis(), startMs, endMs);
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    /**
     * 获取音频时长（毫秒）
     */
    public long getDurationMs() {
        // Plain subtraction with no check. For example, start 1200 and end 3500 give 2300, a
        // result built without a range gives 0, and an end before the start gives a negative
        // value.
        return endMs - startMs;
    }

    @Override
    public String toString() {
        return "AsrResult{" +
                "type=" + type +
                ", text='" + text + '\'' +
                ", startMs=" + startMs +
                ", endMs=" + endMs +
                ", timestamp=" + timestamp +
                '}';
    }
}
