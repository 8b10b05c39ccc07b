/*
 * Holds one line of text and its tokens, and copies the token array on both set and get so that
 * callers never share the stored array.
 */
package com.huawei.hms.mlsdk.translate.engine;

public class Line {
    private String text;

    private Token[] tokens = null;

    public Line(String text) {
        this.text = text;
    }

    public Token[] getTokens() {
        return tokens.clone();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTokens(Token[] tokens) {
        this.tokens = tokens.clone();
    }
}
