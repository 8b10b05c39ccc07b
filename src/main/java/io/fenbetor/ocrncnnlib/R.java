package io.fenbetor.ocrncnnlib;

/**
 * 本地库空白资源类占位。
 */
public final class R {
    private R() {}
}
