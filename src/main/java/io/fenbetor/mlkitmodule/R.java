package io.fenbetor.mlkitmodule;

/** 本地库默认资源类占位。 */
public final class R {
    private R() {}
}
