/*
 * Holds one source token and its target. The target stays null until setTarget is called.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class Token {
    private String source;

    private String target;

    public Token(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
