package com.huawei.hms.mlsdk.translate.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextSegmenter {
    private static final char[] PUNCTUATION = {',', '.', ';', ':', '?', '!', '(', ')', '\'', '"', '{', '}', '[', ']',
            '-', '/',};

    private static final char[] OPEN_BRACKETS = {'(', '{', '[', '-', '/', '\'',};

    private static final char[] SENTENCE_END_CHARS = {';', '?', '!',};

    private static final char[] COMMA_CHARS = {','};

    /**
     * A dot right after a digit is left alone, so "3.5" stays one token. (?i) makes the SX
     * placeholder match ignore case.
     */
    private static final String REMOVABLE_PUNCT_REGEX = "\\s*(=DATE=|=NUM=|=RANGE=|=TIME=|=SYM=|=SERIAL="
            + "|=NUMTAG=|=QUANT=|(?i)SX\\d+_\\d{1,3}XS|[ ,;\"\\!\\:\\-\\(\\)\']+|(?<!\\d)\\.)\\s*";

    public static char[] getSentenceEndChars() {
        // A copy is returned so callers cannot alter the shared array.
        return SENTENCE_END_CHARS.clone();
    }

    public static char[] getCommaChars() {
        return COMMA_CHARS.clone();
    }

    /**
     * Example: "a,b (c)" becomes "a , b ( c )". Adjacent matches can leave double spaces, which
     * splitWords absorbs by splitting on " +".
     */
    public static String cleanSpacing(String str) {
        // Tags, SX placeholders, punctuation runs and dots not preceded by a digit get exactly one space on each side.
        return str.replaceAll(REMOVABLE_PUNCT_REGEX, " $1 ").trim();
    }

    public static String[] splitWords(String segment) {
        segment = cleanSpacing(segment);
        // Empty or all-whitespace input gives an empty array rather than one empty word.
        if ("".equals(segment)) {
            return new String[0];
        }
        return segment.split(" +");
    }

    /**
     * Grouping the segments so that each group is fewer than unit words and consists of complete segments. If a segment
     * has at least unit words, it is placed in a group by itself.
     */
    public static List<List<String>> groupSegments(List<int[]> segments, int unit, List<String> words) {
        List<List<String>> groups = new ArrayList<>();
        List<String> line = new ArrayList<>();
        // Add one segment at a time; start a new group when the current one would reach unit words.
        for (int[] segment : segments) {
            // Segments are [start, end) index pairs into words.
            int segLen = segment[1] - segment[0];
            if (segLen < unit) {
                // Strict less-than keeps each collected group under unit words. Example with unit
                // 5 and segment lengths 2, 2, 3: the first two form a group of 4, and the 3 starts
                // a new one.
                if (line.size() + segLen < unit) {
                    line.addAll(words.subList(segment[0], segment[1]));
                } else {
                    groups.add(copyList(line));
                    line.clear();
                    line.addAll(words.subList(segment[0], segment[1]));
                }
            } else {
                if (line.size() > 0) {
                    groups.add(copyList(line));
                    line.clear();
                }
                // This group is a subList view backed by words, not a copy like the others.
                groups.add(words.subList(segment[0], segment[1]));
            }
        }
        if (line.size() > 0) {
            groups.add(copyList(line));
            line.clear();
        }
        return groups;
    }

    public static int indexOfChar(char[] characters, char target) {
        for (int i = 0, len = characters.length; i < len; i++) {
            if (characters[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static String joinTokens(String[] array) {
        if (array == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder("");
        for (String tok : array) {
            // Empty tokens are skipped and never add spaces.
            if (tok.length() > 0) {
                if (sb.length() > 0 && needsSpaceBetween(sb, tok)) {
                    sb.append(" ");
                }
                sb.append(tok);
            }
        }
        return sb.toString();
    }

    private static List<String> copyList(List<String> list) {
        List<String> newList = new ArrayList<>();
        newList.addAll(list);
        return newList;
    }

    /**
     * size must be positive; with zero, i never advances. The chunks are subList views of
     * destList.
     */
    public static List<List<String>> chunkList(List<String> destList, int size) {
        List<List<String>> result = new ArrayList<>();
        // List has 7 elements, size is 3, and rounds should be: [0, 1, 2][3, 4, 5][6]
        for (int i = 0; i < destList.size(); i = i + size) {
            result.add(destList.subList(i, Math.min(destList.size(), i + size)));
        }
        return result;
    }

    public static List<Integer> indexesOfLongerThan(int maxValue, List<List<String>> textGroups) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < textGroups.size(); i++) {
            if (textGroups.get(i).size() > maxValue) {
                list.add(i);
            }
        }
        return list;
    }

    public static ArrayList<String> splitSentences(String[] words, int minSize) {
        List<String> result = new ArrayList<>();
        for (String word : words) {
            // Splits after a space, 2 to 10 ASCII letters and a dot when no digit follows. For
            // example, "See the end. Next" becomes "See the end." and " Next".
            result.addAll(Arrays.asList(word.split("(?<= [a-zA-Z]{2,10}\\.)(?![0-9])")));
        }
        // Remove the sentence that is too short and merge it into the next sentence.
        for (int i = 0; i < result.size() - 1; i++) {
            // A merged piece is checked again at i + 1, so consecutive short pieces keep piling
            // into the next one.
            if (result.get(i).length() < minSize) {
                result.set(i + 1, result.get(i) + " " + result.get(i + 1));
                result.set(i, null);
            }
        }
        ArrayList<String> resultList = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i) == null || "".equals(result.get(i))) {
                continue;
            } else {
                resultList.add(result.get(i));
            }
        }
        // If the last sentence is too short, merge it into the previous one.
        return mergeTrailingShort(resultList, minSize);
    }

    public static ArrayList<String> mergeTrailingShort(ArrayList<String> result, int minSize) {
        // Needs at least two entries; the last two are concatenated with no space between them.
        if (result.size() - 1 > 0 && result.get(result.size() - 1).length() < minSize) {
            String ultranStr = result.remove(result.size() - 1);
            String penultranStr = result.remove(result.size() - 1);
            result.add(penultranStr + ultranStr);
        }
        return result;
    }

    public static String joinWithSpaces(String[] segs) {
        if (segs == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String seg : segs) {
            // Every segment, including the last, is followed by one space.
            text.append(seg).append(" ");
        }
        return text.toString();
    }

    /**
     * Identify the start and end positions of each sentence, including the end identifier.
     *
     * @param fullWords word list after tokenization
     * @param endChars characters that end a segment
     */
    public static List<int[]> findSegmentBoundaries(List<String> fullWords, char[] endChars) {
        List<int[]> result = new ArrayList<>();
        // Start and end indices of the current sentence.
        int start = 0;
        for (int i = 0; i < fullWords.size(); i++) {
            // Every word must be non-empty, since its last character is read. The last word always
            // closes a segment, so the boundaries cover all words. Example with end char ';':
            // ["a", "b;", "c"] gives [0, 2] and [2, 3].
            if (containsChar(endChars, fullWords.get(i).charAt(fullWords.get(i).length() - 1))
                    || i == fullWords.size() - 1) {
                // In addition to the end markings of the current sentence, add the last word when processing the last item.
                result.add(new int[] {start, i+1});
                start = i + 1;
            }
        }
        return result;
    }

    public static boolean containsChar(char[] characters, char target) {
        for (char ch : characters) {
            if (ch == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * No space after an opening bracket, dash, slash or quote, and none before punctuation.
     *
     * @param sb text joined so far
     * @param token next token
     * @return whether a space goes between sb and token
     */
    private static boolean needsSpaceBetween(StringBuilder sb, String token) {
        if (sb.length() <= 0) {
            return false;
        }

        // Example: "(" followed by "a" joins as "(a", and "a" followed by "," joins as "a,".
        if (indexOfChar(TextSegmenter.OPEN_BRACKETS, sb.charAt(sb.length() - 1)) != -1) {
            return false;
        } else {
            return indexOfChar(TextSegmenter.PUNCTUATION, token.charAt(0)) == -1;
        }
    }
}
