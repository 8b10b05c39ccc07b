/*
 * Splits text into segments for translation. split trims the text, inserts line breaks after
 * sentence-ending punctuation using the ordered regex rules, and splits on them. splitLines folds
 * short lines into the line after them. mergeSegments cuts any line over 80 words at clause ends,
 * then at commas, then into fixed chunks. It then moves a leading punctuation mark back onto the
 * previous segment, rejoins SX tags that a cut split in half, and drops empty segments. A word is
 * a space-separated token, and each CJK ideograph or placeholder tag counts as one word.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SentenceTextSplitter extends TextSplitterBase {
    /**
     * LinkedHashMap keeps insertion order, so the rules run in the order they are put below.
     */
    private static final Map<String, String> punctuationRules = new LinkedHashMap();

    static {
        // Breaks after 。！？? unless a closing quote or bracket follows: "你好。再见" becomes "你好。\n再见".
        punctuationRules.put("([。！？\\?])([^”’」）])", "$1\n$2");
        // Breaks after a doubled ellipsis unless a closing quote follows.
        punctuationRules.put("(\\…{2})([^”’])", "$1\n$2");
        // When a closing quote or bracket follows the end mark, the break goes after the quote,
        // unless more end punctuation follows.
        punctuationRules.put("([。！？\\?][”’」）])([^，。！？\\?])", "$1\n$2");
    }

    /**
     * Characters that are moved from the start of a segment to the end of the segment before it.
     */
    private static final char[] sentenceEndChars = new char[]{'；', '？', '！', ';', '?', '!', '，', ',', '.', '。', '”'};
    /**
     * First-stage break points for lines over the word limit.
     */
    private static final char[] clauseEndChars = new char[]{'；', '？', '！', ';', '?', '!'};
    /**
     * Second-stage break points for groups still over the limit.
     */
    private static final char[] commaChars = new char[]{'，', ','};

    /**
     * Match the two halves of an SX tag cut apart by a split, e.g. "SX12_" at the end of one
     * segment and "3XS" at the start of the next.
     */
    private static final Pattern snTagSuffixPattern = Pattern.compile("(?i)SX\\d*_*\\d{0,3}$");
    private static final Pattern snTagPrefixPattern = Pattern.compile("^(?i)\\d*_*\\d{0,3}XS");
    private RegexReplacer replacer;

    public SentenceTextSplitter() {
        this.replacer = RegexReplacer.INSTANCE;
    }

    @Override
    public String[] split(String text) {
        // Null, empty and blank input all give an empty array.
        if (TextUtils.isEmpty(text)) { return new String[0];}
        text = text.trim();
        if(text.isEmpty()) {  return new String[0]; }
        if ("".equals(text)) { return new String[0]; }

        Iterator iterator = punctuationRules.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();

            text = replacer.regexReplace((String) entry.getKey(), (String) entry.getValue(), text);
        }

        String[] lines = text.split("\\n");

        return mergeSegments(splitLines(lines));
    }

    /**
     * Merges lines shorter than five characters into the following line.
     */
    protected String[] splitLines(String[] lines) {
        List<String> unmergeableLines = new ArrayList<>();
        int i = 0;

        final int lengthLimit = 5;
        // A short line is prepended to the next one and its slot is set to null, so several short
        // lines in a row add up: ["好。", "是。", "今天天气不错。"] gives "好。是。今天天气不错。". The last line is
        // kept even when short, since no line follows it.
        while(i < lines.length-1) {
            if (lines[i].length() < lengthLimit) {
                lines[i+1] = lines[i] + lines[i+1];
                lines[i] = null;
            }

            if (lines[i] != null) {
                unmergeableLines.add(lines[i]);
            }

            i++;
        }

        if (lines[lines.length-1] != null) {
            unmergeableLines.add(lines[lines.length-1]);
        }

        List<List<String>> segments = TextSegmenter.chunkList(unmergeableLines, lengthLimit);

        return unmergeableLines.toArray(new String[0]);
    }

    /**
     * Splits the lines into segments of at most 80 words and cleans up their borders.
     */
    protected String[] mergeSegments(String[] words) {
        List<String> segments = new ArrayList<>();

        int wordNum = 80;
        for(String str : words) {
            str = str.replaceAll(" +", " "); // collapse repeated spaces
            List<String> sentence = Arrays.asList(splitWords(str));

            // Lines of at most 80 words pass through unchanged; only longer ones are cut and
            // rejoined by joinWords.
            if (sentence.size() <= wordNum) {
                segments.add(str);
                continue;
            }

            segments.addAll(splitLongSentences(sentence));
        }

        // 移动+1字符到上一个单词
        for(int i=1; i<segments.size(); i++) {
            // For example, ["abc", "，def"] becomes ["abc，", "def"]; at most one character moves
            // per segment.
            if (TextSegmenter.indexOfChar(sentenceEndChars, segments.get(i).charAt(0)) != -1) {
                segments.set(i-1, segments.get(i-1) + segments.get(i).charAt(0));

                segments.set(i, segments.get(i).substring(1));
            }
        }

        for (int i = 0; i < segments.size() - 1; i++) {
            Matcher suffixMatcher = snTagSuffixPattern.matcher(segments.get(i));
            Matcher prefixMatcher = snTagPrefixPattern.matcher(segments.get(i + 1));
            // Both halves must be non-empty and together form a full tag; the suffix half then
            // moves to the next segment, so "fooSX12_" and "3XS bar" become "foo" and "SX12_3XS
            // bar".
            if (suffixMatcher.find() && !TextUtils.isEmpty(suffixMatcher.group(0))) {
                if (prefixMatcher.find() && !TextUtils.isEmpty(prefixMatcher.group(0))) {
                    String subStr = segments.get(i).substring(suffixMatcher.start(0)) + segments.get(i + 1)
                            .substring(0, prefixMatcher.end(0));
                    if (subStr.matches("(?i)SX\\d+_\\d{1,3}XS")) {
                        segments.set(i, segments.get(i).substring(0, suffixMatcher.start(0)));
                        segments.set(i + 1, suffixMatcher.group(0) + segments.get(i + 1));
                    }
                }
            }
        }

        List<String> result = new ArrayList<>();
        // 去除空元素
        for (int i = 0; i < segments.size(); i++) {
            // Segments emptied by the two passes above are dropped here.
            if (!TextUtils.isEmpty(segments.get(i))) {
                result.add(segments.get(i));
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * 特殊类型的占位符用空格隔开
     */
    public String[] splitWords(String text) {
        if (text != null && text.length() != 0) {
            // Placeholder tokens and full SX tags get one space on each side, so the split below
            // keeps each one as a single word.
            String splits = text.replaceAll("\\s*(=DATE=|=NUM=|=RANGE=|=TIME=|=SYM=|=SERIAL=|=NUMTAG=|=QUANT=|(?i)SX\\d+_\\d{1,3}XS)\\s*",
                            " $1 ").trim();


            // Splits on runs of spaces and at the points before and after each ideograph in
            // U+4E00–U+9FFF. These zero-width splits can leave empty strings, which the loop
            // drops. "我有=NUM=个" gives 我, 有, =NUM=, 个.
            String[] words = splits.split(" +|(?<=[\\u4E00-\\u9FFF])|(?=[\\u4E00-\\u9FFF])");
            List<String> result = new ArrayList<>();
            for(int i=0; i<words.length; i++) {
                if (!TextUtils.isEmpty(words[i])) {
                    result.add(words[i]);
                }
            }
            return result.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    @Override
    public String join(String[] tokens) {
        StringBuilder result = new StringBuilder();
        String[] pieces = tokens;
        int count = tokens.length;

        // A space follows every token, including the last: ["a","b"] gives "a b ".
        for(int index = 0; index < count; ++index) {
            String piece = pieces[index];
            result.append(piece);
            result.append(" ");
        }

        return result.toString();
    }

    /**
     * 从单词list拼接成字符串
     */
    public String joinWith(List<String> tokens, String separator) {
        StringBuilder result = new StringBuilder();
        Iterator iterator = tokens.iterator();

        while(iterator.hasNext()) {
            String piece = (String)iterator.next();
            result.append(piece);

            // The separator also follows the last token; joinWords trims it away.
            result.append(separator);
        }

        return result.toString();
    }

    /**
     * 拼接单词：拉丁单词间留空格，汉字前后不留
     */
    private String joinWords(List<String> words) {
        // For example, ["我","有","cat"] gives "我 有 cat" and then "我有cat".
        return joinWith(words, " ").trim().replaceAll(" ?([\\u4E00-\\u9FFF]) ?", "$1");
    }

    protected List<List<String>> splitGroups(List<String> sentence) {
        int limit = 80;
        return TextSegmenter.chunkList(sentence, limit);
    }

    /**
     * Splits an over-long sentence into segments of at most 80 words.
     */
    protected List<String> splitLongSentences(List<String> words) {
        List<String> result = new ArrayList<>();
        final int wordNum = 80; // maximum number of words in one segment

        final List<List<String>> sentences = splitByLimit(wordNum, words);

        // Groups still over 80 words after the punctuation cuts are split into fixed chunks by
        // splitGroups.
        for(int m=0; m<sentences.size(); m++) {
            if (sentences.get(m).size() <= wordNum) {
                result.add(joinWords(sentences.get(m)));
            } else {
                for (List<String> chunk : splitGroups(sentences.get(m))) {

                    String sentence = joinWords(chunk);
                    result.add(sentence);
                }
            }
        }

        return result;
    }

    /**
     * Splits the words at clause-ending punctuation, then splits groups longer than count at commas.
     */
    protected List<List<String>> splitByLimit(int count, List<String> words) {
        List<int[]> puncIndexes = findBreaks(words, clauseEndChars);
        final List<List<String>> shortSpanList = buildGroups(puncIndexes, count, words);

        List<Integer> longSpanIndexes = TextSegmenter.indexesOfLongerThan(count, shortSpanList);

        // Indexes are handled from last to first, because replacing one span with several shifts
        // every later index. Going backwards keeps the smaller indexes still waiting to be handled
        // valid.
        for(int j=longSpanIndexes.size()-1; j>=0; j--) {
            List<String> longSpan = shortSpanList.remove((int)longSpanIndexes.get(j));
            puncIndexes = findBreaks(longSpan, commaChars);

            List<List<String>>  spans = buildGroups(puncIndexes, count, longSpan);
            shortSpanList.addAll(longSpanIndexes.get(j), spans);        // put the split spans back in place of the long span
        }

        return shortSpanList;
    }

    protected List<int[]> findBreaks(List<String> words, char[] breaks) {
        return TextSegmenter.findSegmentBoundaries(words, breaks);
    }

    protected List<List<String>> buildGroups(List<int[]> puncIndexes, int count,
                                             List<String> words) {
        return TextSegmenter.groupSegments(puncIndexes,count,words);
    }
}
