/*
 * Splits text for translation in two stages and records counts so the split can be reversed.
 * splitParagraphs breaks each paragraph into sentences, and split_long_lines breaks sentences
 * longer than 60 space-separated tokens into chunks. Each returns the flattened pieces plus one
 * count per input item, 0 for an empty item, so callers can rejoin results in order.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分段区域
 *
 */
public class TextSegmenter {
    /**
     * 按照,;等标点把过长的行断开
     */
    public static Map<String, Object> split_long_lines(String sourceTag, List<String> segments) {
        Map<String, Object> res = new HashMap<>();
        /* 每行不超过60个单词 */
        int maxLen = 60;
        List<String> sentences = new ArrayList<>();
        List<Integer> cutInfo = new ArrayList<>();
        // 逐句处理
        for (String segment : segments) {
            // An empty segment contributes no output, only a 0 count.
            if (segment.length() == 0) {
                cutInfo.add(0);
                continue;
            }
            // 按照空格加以断句
            String[] elems = segment.split(" ");
            List<String> tokens = new ArrayList<>(Arrays.asList(elems));

            Splitter splitter = getSplitter(sourceTag);
            //退出条件1:句子token数量小于最大token阈值
            if (tokens.size() <= maxLen) {
                List<String> sub_sents = new ArrayList<>(Arrays.asList(segment));
                sentences.addAll(sub_sents);
                cutInfo.add(sub_sents.size());
                continue;
            }
            List<String> sub_list = new ArrayList<>();
            while (tokens.size() > 0) {
                //退出条件2：剩余token的个数不足maxlen
                if (tokens.size() <= maxLen) {
                    sub_list.add(StringUtils.join(" ", tokens));
                    tokens.clear();
                    continue;
                }
                List<String> delimiters = splitter.getDelimiters();
                int i = 0;
                // Searches backward from token 59 to token 20 for a delimiter and cuts just after
                // it. For example, a comma at index 45 gives a 46-token chunk. If no delimiter
                // falls in that window, the loop ends at 19 and the cut is made at 60 tokens.
                for (i = maxLen - 1; i >= (maxLen / 3); --i) {
                    if (delimiters.contains(tokens.get(i))) {
                        i += 1;
                        break;
                    }
                }
                if (i < (maxLen / 3)) {
                    i = maxLen;
                }
                sub_list.add(StringUtils.join(" ", tokens.subList(0, i)));
                tokens = tokens.subList(i, tokens.size());
            }
            // A single-token chunk is appended to the chunk before it, so cutInfo counts the
            // merged list.
            if (sub_list.size() > 1) {
                for (int j = sub_list.size() - 1; j >= 0; j--) {
                    if (sub_list.get(j).split(" ").length == 1) {
                        sub_list.set(j - 1, sub_list.get(j - 1) + " " + sub_list.get(j));
                        sub_list.remove(j);
                    }
                }
            }
            sentences.addAll(sub_list);
            cutInfo.add(sub_list.size());
        }
        res.put("aftLines", sentences);
        res.put("cutInfo", cutInfo);
        return res;
    }

    /**
     * 按照断句规则断句,并保存标记
     */
    public static Map<String, Object> splitParagraphs(String sourceTag, List<String> paragraphs) {
        List<String> joinedLines = new ArrayList<>();
        List<Integer> paraInfo = new ArrayList<>();
        Map<String, Object> res = new HashMap<>();
        Splitter splitter = getSplitter(sourceTag);
        for (String para : paragraphs) {
            if (para.length() == 0) {
                paraInfo.add(0);
                continue;
            }
            List<String> curSents = splitter.splitSentences(para);
            joinedLines.addAll(curSents);
            paraInfo.add(curSents.size());
        }
        res.put("lines", joinedLines);
        res.put("paraInfo", paraInfo);
        return res;
    }

    /**
     * Source languages in the config list, or "en", map to key "en" and all others to "zh".
     * SplitterFactory then checks that key against the same list.
     */
    private static Splitter getSplitter(String sourceTag) {
        boolean usesEnglishRules = ((List<String>) LanguageConfig.getConfigValue("same_senttoken_language")).contains(sourceTag);
        usesEnglishRules |= sourceTag.equals("en");
        String key = usesEnglishRules ? "en" : "zh";
        return SplitterFactory.getSplitter(key);
    }
}
