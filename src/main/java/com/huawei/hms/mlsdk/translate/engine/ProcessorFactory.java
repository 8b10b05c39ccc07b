/*
 * Builds fresh pipeline parts on every call: one dictionary strategy, one spacing rule, and a
 * segmenter chosen by source language. Any code other than zh, th, ja or es gets DefaultSegmenter.
 */
package com.huawei.hms.mlsdk.translate.engine;

import java.util.LinkedList;
import java.util.List;

public class ProcessorFactory {
    static List<TranslationStrategy> createDictionaryStrategies(String srcLang, String dstLang) {
        List<TranslationStrategy> strategies = new LinkedList<>();
        strategies.add(new DictionaryTranslator(srcLang, dstLang));
        return strategies;
    }

    static List<TextRule> createPostRules(String srcLang, String dstLang) {
        List<TextRule> textRules = new LinkedList<>();
        textRules.add(new SpacingRule(srcLang, dstLang));
        return textRules;
    }

    static Segmenter getSegmenter(String srcLang, String dstLang) {
        // A switch on a null String throws NullPointerException, so srcLang must be non-null.
        switch (srcLang) {
            case "zh":
                return new SentenceTextSplitter();
            case "th":
                return new TokenTextSplitter();
            case "ja":
                return new DefaultTextSplitter();
            case "es":
                return new SpanishSegmenter();
            default:
                return new DefaultSegmenter();
        }
    }
}
