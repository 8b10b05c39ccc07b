// Stand-in for FFmpegKit (com.arthenica.ffmpegkit.ReturnCode), written from the callers.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;
    private final int value;

    public ReturnCode(int value) { this.value = value; }

    public int getValue() { return value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
