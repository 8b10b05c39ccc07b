package com.huawei.hms.mlsdk.translate.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splitter that keeps segments to at most ten words.
 */
public class TokenTextSplitter extends TextSplitterBase {

    @Override
    public String[] split(String text) {
        // Null or blank input gives an empty array.
        if (text == null) { return new String[0];}
        text = text.trim();
        if(TextUtils.isEmpty(text)) { return new String[0];}
        // The text is first split into sentences; any sentence longer than ten words is split
        // further.
        String[] segments = splitByCount(new String[]{text});

        List<String> result = new ArrayList<>();
        for(String segment : segments) {
            List<String> sentence = Arrays.asList(TextSegmenter.splitWords(segment));

            // Segments of up to ten words are kept verbatim; longer ones are rebuilt with
            // joinTokens.
            if (sentence.size() <= 10)
                result.add(segment);
            else
                result.addAll(splitLongTokens(sentence));
        }
        return result.toArray(new String[0]);
    }

    /**
     * Splits the words into groups with a limit of ten.
     */
    protected List<List<String>> splitGroups(List<String> sentence) {
        int limit = 10;
        return TextSegmenter.chunkList(sentence, limit);
    }

    public String joinTokens(String[] tokens) {
        return TextSegmenter.joinTokens(tokens);
    }

    /**
     * Splits the given texts into sentences.
     */
    protected String[] splitByCount(String[] sentences) {
        String[] copyTexts = sentences;

        int sizeRatio = 2;
        List<String> mergedContainer = TextSegmenter.splitSentences(copyTexts,sizeRatio);
        return mergedContainer.toArray(new String[0]);
    }


    /**
     * Joins the tokens into one string.
     */
    @Override
    public String join(String[] tokens) {
        return TextSegmenter.joinWithSpaces(tokens);
    }


    /**
     * Splits an over-long sentence into segments of at most ten words.
     */
    protected List<String> splitLongTokens(List<String> words) {
        List<String> result = new ArrayList<>();
        final int wordNum = 10; // maximum number of words in one segment

        final List<List<String>> sentences = splitByLimit(wordNum, words);

        for(int m=0; m<sentences.size(); m++) {
            if (sentences.get(m).size() <= wordNum) {
                result.add(joinTokens(sentences.get(m).toArray(new String[0])));
            } else {
                // Groups still longer than ten after punctuation splitting are cut by splitGroups.
                for (List<String> chunk : splitGroups(sentences.get(m))) {
                    String sentence = joinTokens(chunk.toArray(new String[0]));
                    result.add(sentence);
                }
            }
        }
        return result;
    }

    /**
     * Splits the words at sentence-ending punctuation, then splits groups longer than count at commas.
     */
    protected List<List<String>> splitByLimit(int count, List<String> words) {
        // first stage: split at sentence-ending punctuation.
        List<int[]> puncIndexes = findBreaks(words, TextSegmenter.getSentenceEndChars());
        final List<List<String>> shortSpanList = buildGroups(puncIndexes, count, words);//依据断句符号进行语句分割分割

        // second stage: process the span longer than count with comma.
        List<Integer> longSpanIndexes = TextSegmenter.indexesOfLongerThan(count, shortSpanList);

        // Working backwards keeps the positions still to be handled valid while spans are
        // replaced, provided the indexes are ascending.
        for(int j=longSpanIndexes.size()-1; j>=0; j--) {
            List<String> longSpan = shortSpanList.remove((int)longSpanIndexes.get(j));
            puncIndexes = findBreaks(longSpan, TextSegmenter.getCommaChars());

            List<List<String>>  spans = buildGroups(puncIndexes, count, longSpan);
            shortSpanList.addAll(longSpanIndexes.get(j), spans);        // put the split spans back in place of the long span
        }

        return shortSpanList;
    }

    /**
     * 确定断句符号位置
     */
    protected List<int[]> findBreaks(List<String> words, char[] breaks) {
        return TextSegmenter.findSegmentBoundaries(words, breaks);
    }


    /**
     * Groups the words at the given break positions.
     */
    protected List<List<String>> buildGroups(List<int[]> puncIndexes, int count,
                                             List<String> words) {
        return TextSegmenter.groupSegments(puncIndexes,count,words);
    }

}
