/*
 * Regex helpers for the translation engine. One replaces each match with a value looked up in a
 * map, one builds an SX-delimited tag from an id, one tests whether a sentence is a word followed
 * only by punctuation, and one runs a regex replacement and then turns full-width commas and full
 * stops into ASCII ones.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    /**
     * 通过正则表达式把相关数据进行替换。
     */
    public static String replaceGroups(
            String text, Pattern pattern, int groupIdx, Map<String, String> propertyTypes) {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(text);
        // For each match, the text of group groupIdx is the map key; a key missing from the map
        // gives an empty replacement, so that match is deleted from the output.
        while (matcher.find()) {
            String key = "";
            if (matcher.groupCount() >= groupIdx) {
                key = matcher.group(groupIdx);
            } else {
                SmartLog.e(
                        "DirectTrans",
                        String.format(
                                Locale.ENGLISH,
                                "groupCount is %d, but groupIdx is %s ,",
                                matcher.groupCount(),
                                groupIdx));
                // Without appendReplacement this match stays in place, because the next
                // appendReplacement or appendTail copies it unchanged.
                continue;
            }
            String value = "";
            if (propertyTypes.get(key) != null) {
                value = propertyTypes.get(key);
            }
            if (value != null) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 创造SX数据
     */
    public static String buildSxTag(int id) {
        // For example, id 7 gives "SX7XS".
        return "SX" + id + "XS";
    }

    public static boolean startsWithPrefixPunct(String word, String sentence) {
        if (sentence.length() < word.length()) {
            return false;
        }
        // The quantifier is the exact length difference, so every extra character must be one of
        // the listed marks: word "好" with sentence "好。。" needs two marks and matches, while equal
        // lengths match only the word itself.
        String regex = "^" + Pattern.quote(word) + "[\\.|\\。|\\,|\\，]{" + (sentence.length() - word.length()) + "}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sentence);
        return matcher.matches();
    }


    public static String replaceAllText(String regex, String replacement,String source){
        // Full-width marks are converted after the caller's replacement, so they also change
        // inside the inserted text.
        return source.replaceAll(regex, replacement).replaceAll("，", ",").replaceAll("。", ".");

    }
}
