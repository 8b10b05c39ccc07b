/*
 * Carries one translation job through the engine: the language pair, domain and scene, the
 * original input, the working result text that strategies rewrite, and the placeholders and lines
 * they add. The getters return the live lists, so anything added through them changes this
 * request.
 */
package com.huawei.hms.mlsdk.translate.engine;

import java.util.ArrayList;
import java.util.List;

public class TranslateRequest {
    private String srcLang;
    private String dstLang;
    private String domain;
    private String scene;
    private String resultText;
    private String inputText;
    private int placeholderCount = 0;
    private List<PlaceholderEntry> placeholders = new ArrayList<>();
    private List<Line> lines = new ArrayList<>();

    public TranslateRequest(String srcLang, String dstLang, String domain, String scene, String inputText) {
        this.srcLang = srcLang;
        this.dstLang = dstLang;
        this.domain = domain;
        this.scene = scene;
        this.inputText = inputText;
        // The result text starts equal to the input. Calling setInputText later leaves the result
        // text unchanged.
        this.resultText = inputText;
    }

    public String getResultText() {
        return resultText;
    }

    public String setInputText(String inputText) {
        this.inputText = inputText;
        return inputText;
    }

    public String getDomain() {
        return domain;
    }

    public String getScene() {
        return scene;
    }

    public String getInputText() {
        return inputText;
    }

    public List<Line> getLines() {
        return lines;
    }

    public String getSrcLang() {
        return srcLang;
    }

    public List<PlaceholderEntry> getPlaceholders() {
        return placeholders;
    }

    /**
     * Increments before returning, so the first index is 1 and each call yields a new number
     * within this request.
     */
    public int nextPlaceholderIndex() {
        placeholderCount++;
        return placeholderCount;
    }

    public void addPlaceholder(PlaceholderEntry placeholderEntry) {
        this.placeholders.add(placeholderEntry);
    }

    public String getDstLang() {
        return dstLang;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void addLines(List<Line> lines) {
        this.lines.addAll(lines);
    }
}
