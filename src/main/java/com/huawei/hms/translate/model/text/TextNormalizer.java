/*
 * Normalizes text in a fixed order: character substitutions after Han, symbol or punctuation
 * characters, then two passes that rewrite delimited spans, then removal of spaces after chosen
 * characters. isSymbol and isPunctuation test inclusive ranges held in parallel start and end
 * arrays, plus a few single characters. isTextChar combines both with the CJK range U+4E00 to
 * U+9FA5. All tables are static and filled once, so no state is kept between calls.
 */
package com.huawei.hms.translate.model.text;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextNormalizer {

    private static final Map<String, String> leadingReplacements = new HashMap<>();
    private static final Map<String, String> trailingReplacements = new HashMap<>();
    private static final Map<String, String> middleReplacements = new HashMap<>();
    /**
     * Each element is one character of the split string, so the membership checks in
     * removeSpacesAfter compare single characters.
     */
    private static final Set<String> spaceAfterChars = new HashSet<String>(Arrays.asList("".split("")));
    private static final Set<String> spaceChars = new HashSet<String>(Arrays.asList("".split("")));
    /**
     * Paired by index with symbolRangeEnds: range i covers start[i] through end[i] inclusive, so
     * both arrays need the same length.
     */
    private static final char[] symbolRangeStarts = {};

    private static final char[] symbolRangeEnds = {};

    /**
     * Holds boxed Characters so that contains can take the char passed to isPunctuation.
     */
    private static final List<Character> punctuationChars = Arrays.asList();
    private static final char[] punctuationRangeStarts = {};

    private static final char[] punctuationRangeEnds = {};

    static {
        leadingReplacements.put("", "");
        leadingReplacements.put("", "");
        leadingReplacements.put("", "");
        trailingReplacements.put("", "");
        trailingReplacements.put("", "");
        trailingReplacements.put("", "");
        middleReplacements.put("", "");
        middleReplacements.put("", "");
        middleReplacements.put("", "");
        middleReplacements.put("", "");
        middleReplacements.put("", "");
        middleReplacements.put("", "");
        middleReplacements.put("", "");

    }

    /**
     * Tests the preceding character of the original text, not of the output. For the set {","},
     * the input "x,  y" loses only the first space and becomes "x, y". The character at index 0 is
     * always kept.
     */
    public static String removeSpacesAfter(String text, Set<String> followingChars) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (" ".equals("" + text.charAt(i)) && (i > 0 && followingChars.contains("" + text.charAt(i - 1)))) {
                continue;
            } else {
                buffer.append(text.charAt(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Keeps punctuation and all other characters, and drops CJK ideographs in U+4E00 to U+9FA5 and
     * anything isSymbol accepts.
     */
    public static String removeHanAndSymbols(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            Boolean isChineseCharacter = '\u4e00' <= ch && ch <= '\u9fa5' ? Boolean.TRUE : Boolean.FALSE;
            if (!isChineseCharacter && !isSymbol(text.charAt(i))) {
                buffer.append(text.charAt(i));
            }
        }
        return buffer.toString();
    }

    public static String normalize(String text) {
        String normalized;

        // Input that is empty after trim is returned as is, without any pass.
        if (text.trim().length() == 0) {
            return text;
        }

        // HashMap iteration order is unspecified, so when keys overlap, the order of their
        // substitutions is not fixed.
        for (Map.Entry<String, String> entry : leadingReplacements.entrySet()) {
            String left = entry.getKey();
            String right = entry.getValue();
            if (left.isEmpty()) continue;
            int pos = 0;
            while ((pos = text.indexOf(left, pos)) != -1) {
                if (pos > 0 && isTextChar(text.charAt(pos - 1))) {
                    // Only the character at pos is replaced, so each key acts as a single
                    // character. The search then resumes one position later, which may fall inside
                    // a longer replacement.
                    text = text.substring(0, pos) + right + text.substring(pos + 1);
                }
                pos++;
            }
        }

        for (Map.Entry<String, String> entry : trailingReplacements.entrySet()) {
            String left = entry.getKey();
            String right = entry.getValue();
            if (left.isEmpty()) continue;
            int pos = 0;
            while ((pos = text.indexOf(left, pos)) != -1) {
                // Replaces at the very last character without further checks, or inside the text
                // when the previous character is a text character. A match at index 0 of text
                // longer than one character is never replaced.
                if (pos == text.length() - 1 || (pos > 0 && pos < text.length() - 1 &&
                        isTextChar(text.charAt(pos - 1)))) {
                    text = text.substring(0, pos) + right + text.substring(pos + 1);
                }
                pos++;
            }
        }

        for (Map.Entry<String, String> entry : middleReplacements.entrySet()) {
            String left = entry.getKey();
            String right = entry.getValue();
            if (left.isEmpty()) continue;
            int pos = 0;
            while ((pos = text.indexOf(left, pos)) != -1) {
                if (pos > 0 && isTextChar(text.charAt(pos - 1))) {
                    text = text.substring(0, pos) + right + text.substring(pos + 1);
                }
                pos++;
            }
        }

        // Two passes with different delimiter sets; the second pass reads the output of the first.
        normalized = TextNormalizer.replaceDelimited(text, "", "", "", "");
        normalized = TextNormalizer.replaceDelimited(normalized, "", "", "", "");
        return removeSpacesAfter(normalized, spaceAfterChars);
    }


    public static String trimSpaces(String text) {
        return removeSpacesAfter(text, spaceChars);
    }

    public static String replaceDelimited(String text, String replaceValue, String leftPattern, String equalityPattern, String rightPattern) {
        // Builds the search pattern from replaceValue and equalityPattern; leftPattern and
        // rightPattern are used only as the new delimiters.
        String delimited = "" + replaceValue + "" + equalityPattern + "" + equalityPattern;
        List<String> whites = ListUtils.findAllMatches(delimited, text);
        for (String white : whites) {
            // Finds the first occurrence in the current text, which already holds the earlier
            // rewrites.
            int pos = text.indexOf(white);
            int end = pos + white.length();
            String trimmed = text.substring(pos, end).trim();

            // Unless the second character is a text character, only matches containing a symbol or punctuation are replaced
            if (!(trimmed.length() > 0 && isTextChar(trimmed.toCharArray()[1]))) {
                if (white.length() != 0) {
                    boolean result = false;
                    for (int i = 0; i < white.length(); i++) {
                        if (isSymbol(white.charAt(i)) || isPunctuation(white.charAt(i))) {
                            result = true;
                            break;
                        }
                    }
                    if (!result) {
                        continue;
                    }
                } else {
                    continue;
                }

            }
            // Swaps the first and last characters of the match for leftPattern and rightPattern
            // and trims the inner text. With "(" and ")", the match "[ ab ]" becomes "(ab)".
            text = text.substring(0, pos) + leftPattern + white.substring(1, white.length() - 1).trim() + rightPattern + text.substring(end);
        }
        return text;
    }

    public static Boolean isPunctuation(char ch) {
        for (int i = 0; i < punctuationRangeStarts.length; i++) {
            char start = punctuationRangeStarts[i];
            char end = punctuationRangeEnds[i];
            if (start <= ch && ch <= end) {
                return Boolean.TRUE;
            }
        }
        // Falls back to the fullwidth comma and the listed characters when no range matches.
        return ch == '，' || punctuationChars.contains(ch);
    }

    public static Boolean isTextChar(char ch) {
        Boolean isChineseCharacter = '\u4e00' <= ch && ch <= '\u9fa5' ? Boolean.TRUE : Boolean.FALSE;
        return (isChineseCharacter || isSymbol(ch) || isPunctuation(ch)) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Boolean isSymbol(char ch) {
        boolean rangeHit = false;
        for (int i = 0; i < symbolRangeStarts.length; i++) {
            char start = symbolRangeStarts[i];
            char end = symbolRangeEnds[i];
            if (start <= ch && ch <= end) {
                rangeHit = true;
                break;
            }
        }
        // '〇' counts as a symbol even when it lies outside every range.
        return (rangeHit || ch == '〇') ? Boolean.TRUE : Boolean.FALSE;
    }


}
