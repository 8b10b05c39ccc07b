/*
 * Splits text into runs of letters or digits and runs of other characters, and joins such runs
 * back into text. segment emits space-separated pieces, with any spaces inside a piece replaced by
 * ▂. joinTokens reverses this and puts a space back only between two letter-or-digit pieces:
 * segment("ab, cd") gives ["ab", ",▂", "cd"], and joinTokens("ab ,▂ cd") returns "ab, cd".
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分词器
 *
 */
public class WordSegmenter2 {
    private static final Pattern SPACE_PATTERN = Pattern.compile("[\\p{Zs}]");
    private static final Pattern CONTROL_PATTERN = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cc}\\p{Cn}]");
    private static final Pattern LETTER_PATTERN = Pattern.compile("[\\p{Ll}\\p{Lt}\\p{Lo}\\p{Lu}\\p{Lm}]");
    private static final Pattern DIGIT_PATTERN = Pattern.compile("[\\p{Nd}\\p{Nl}\\p{No}]");

    /**
     * True when the string holds any character in a Unicode letter category or in the decimal,
     * letter or other number categories.
     */
    private boolean containsLetterOrDigit(String word) {
        Matcher m = LETTER_PATTERN.matcher(word);
        Matcher m2 = DIGIT_PATTERN.matcher(word);

        return m.find() || m2.find();
    }

    /**
     * 按规则合并词子。▂替换为空格<br>
     * 合并规则：两个字母或数字之间添加空格
     *
     * @param words 输入的字词
     * @return 合并后的字符串
     */
    public String joinTokens(String words) {
        String[] tokens = words.trim().split(" ");
        boolean[] al = new boolean[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            al[i] = containsLetterOrDigit(token);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            // A space is added only between two tokens that both contain a letter or digit, so "a
            // b" is rebuilt as "a b" while "a" and "," join as "a,".
            if (i > 0 && al[i] && al[i - 1]) {
                sb.append(" ");
            }
            String word = tokens[i].replaceAll("▂", " ");
            sb.append(word);
        }
        return sb.toString();
    }

    /**
     * 对输入的字符串进行分割<br>
     * 分割规则：将所有非字母数字字符单独取出
     *
     * @param words 输入字词
     * @return 分割后的所有词子
     */
    public String[] segment(String words) {
        // 去头尾空格
        String noBreak = words.trim();
        StringBuilder sb = new StringBuilder();

        int len = noBreak.length();
        for (int i = 0; i < len; i++) {
            String str = noBreak.substring(i, i + 1);
            Matcher controlMatcher = CONTROL_PATTERN.matcher(str);
            Matcher spaceMatcher = SPACE_PATTERN.matcher(str);
            boolean isControl = controlMatcher.find();
            boolean isSpace = spaceMatcher.find();
            // The control check runs first, so a character matching both patterns is dropped.
            // Other space separators, such as the no-break space, become an ASCII space.
            if (isControl) {
                // 跳过控制字符
            } else if (isSpace) {
                sb.append(" ");
            } else {
                sb.append(str);
            }
        }
        noBreak = sb.toString();

        int charlen = noBreak.length();
        boolean[] al = new boolean[charlen];
        for (int i = 0; i < noBreak.length(); i++) {
            String str = noBreak.substring(i, i + 1);
            boolean h = containsLetterOrDigit(str);
            al[i] = h;
        }

        List<String> segmentWords = new ArrayList<>();
        int start = 0;

        // A new part starts wherever the letter-or-digit flag flips, so "a b" splits into "a", " "
        // and "b".
        for (int i = 1; i < charlen; i++) {
            if (al[i] != al[i - 1]) {
                String part = noBreak.substring(start, i);
                // A part that is exactly one space is dropped unless it starts the string, since
                // joinTokens restores that space between letter runs. Longer runs of spaces are
                // kept.
                if (!part.equals(" ") || start == 0) {
                    segmentWords.add(part);
                }
                start = i;
            }
        }
        // The last run is added after the loop; empty input yields a single empty string.
        segmentWords.add(noBreak.substring(start));

        sb = new StringBuilder();
        for (int i = 0; i < segmentWords.size(); i++) {
            sb.append(segmentWords.get(i).replaceAll(" ", "▂"));
            if (i != segmentWords.size() - 1) sb.append(" ");
        }
        return sb.toString().split(" ");
    }
}
