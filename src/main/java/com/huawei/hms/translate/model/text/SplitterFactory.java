/*
 * Caches one sentence splitter per rule family. Languages listed under the
 * "same_senttoken_language" config, plus "en", share the English splitter, and every other
 * language gets the Chinese splitter. The cache is a static HashMap filled on the first request
 * for each key.
 */
package com.huawei.hms.translate.model.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理断句规则的分类
 */
public class SplitterFactory {
    private static Map<String, Splitter> splitters = new HashMap<>();

    private static List<String> sameLanguages = (List<String>) LanguageConfig.getConfigValue("same_senttoken_language");

    public static Splitter getSplitter(String targetLanguage) {
        boolean usesEnglishRules = sameLanguages.contains(targetLanguage);
        usesEnglishRules |= targetLanguage.equals("en");
        String key = usesEnglishRules ? "same_senttoken_language" : "zh";
        Splitter splitter = splitters.get(key);
        if (splitter == null) {
            Splitter newSplitter = key.equals("same_senttoken_language") ? EnglishSplitter.getInstance(): ChineseSplitter.Holder.instance;
            splitters.put(key, newSplitter);
        }
        return splitters.get(key);
    }
}
