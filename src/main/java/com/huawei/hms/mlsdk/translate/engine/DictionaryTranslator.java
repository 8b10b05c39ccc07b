/*
 * Shields dictionary terms by replacing each regex match with a numbered placeholder tag and later
 * substituting the chosen replacement for that tag. The constructor loads the shared entries plus
 * any entries for the language pair. translateRequest rewrites the request's result text and
 * records one PlaceholderEntry per match. restorePlaceholders builds its lookup from that same
 * request's entries, so both calls must use the same request.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictionaryTranslator implements TranslationStrategy {
    /**
     * Insertion-ordered, so entries are applied in load order. Each key is a regex, and each value
     * is either literal text or "$n", meaning capture group n.
     */
    private final Map<String, String> dictionaryEntries = new LinkedHashMap<>();

    private final Pattern placeholderPattern = Pattern.compile("(?i)SX\\d{1,3}XS");

    private String srcLang;
    private String dstLang;

    public DictionaryTranslator(String srcLang, String dstLang) {
        this.srcLang = srcLang;
        this.dstLang = dstLang;
        loadDictionaries();
    }

    private void loadDictionaries() {
        dictionaryEntries.putAll(DictionaryData.COMMON);
        // The pair is compared ignoring case, so "EN" and "ZH" still select en2zh. A later putAll
        // overwrites the value of a shared key but keeps that key's original position.
        String langPairs = srcLang + "2" + dstLang;
        if (!TextUtils.isEmpty(langPairs)) {
            if ("en2zh".equalsIgnoreCase(langPairs)) {
                dictionaryEntries.putAll(DictionaryData.EN_TO_ZH);
            }
            if ("zh2en".equalsIgnoreCase(langPairs)) {
                dictionaryEntries.putAll(DictionaryData.ZH_TO_EN);
            }
        }
    }

    @Override
    public String translateRequest(TranslateRequest request) {
        String text = request.getResultText();
        for (Map.Entry<String, String> entry : dictionaryEntries.entrySet()) {
            String replacement = entry.getValue();
            List<String> list = new ArrayList<>();
            StringBuilder result = new StringBuilder();
            // Each pass runs over the text left by earlier passes. Example: key "c(a)t", value
            // "$1", text "a cat": the match at 2..5 gives pieces "a ", a tag and "", and the
            // stored replacement is "a".
            Pattern targetPattern = Pattern.compile(entry.getKey());
            Matcher matcher = targetPattern.matcher(text);
            int index = 0;
            while (matcher.find()) {
                String key = RegexUtil.buildSxTag(request.nextPlaceholderIndex());
                list.add(text.substring(index, matcher.start(0)));
                index = matcher.end(0);
                // key is the placeholder tag that stands in for the match
                list.add(key);
                String res;
                if (replacement.matches("\\$\\d+")) {
                    int groupIndex = Integer.parseInt(replacement.substring(1));
                    res = matcher.group(groupIndex);
                } else {
                    res = replacement;
                }
                request.addPlaceholder(new PlaceholderEntry(matcher.group(0), key, res));
            }
            list.add(text.substring(index));
            for (int i = 0; i < list.size(); i++) {
                result.append(list.get(i));
            }
            text = result.toString();
        }
        request.setResultText(text);
        return text;
    }

    @Override
    public String restorePlaceholders(TranslateRequest request, String text) {
        Map<String, String> placeholderMap = new HashMap<>();
        for (PlaceholderEntry entry : request.getPlaceholders()) {
            // If a tag appears more than once, the first recorded replacement is kept.
            if (!placeholderMap.containsKey(entry.getPlaceholder())) {
                placeholderMap.put(entry.getPlaceholder(),entry.getReplacement());
            }
        }
        return RegexUtil.replaceGroups(text, placeholderPattern, 0, placeholderMap);
    }
}
