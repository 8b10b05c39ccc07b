/*
 * Converts Chinese text with one of two dictionary-backed matchers, chosen by language tag, and
 * otherwise returns the text unchanged. Each init method builds a new matcher, loads shared script
 * and word dictionaries plus region-specific ones, and only then sets its enabled flag.
 */
package com.huawei.hms.translate.model.text;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class ChineseConverter {

    private TrieMatcher twConverter = new TrieMatcher();
    private TrieMatcher hkConverter = new TrieMatcher();

    private boolean twEnabled = false;
    private boolean hkEnabled = false;

    /**
     * Only the exact tags "zh-HK" and "zh-TW" match. Input such as "zh-hk", a null tag, or a tag
     * whose init has not finished returns the text as given.
     */
    public String convert(String lang, String text) {
        if (this.hkEnabled && "zh-HK".equals(lang)) {
            return hkConverter.convert(text);
        } else if (this.twEnabled && "zh-TW".equals(lang)) {
            return twConverter.convert(text);
        }

        return text;
    }

    public void initTwConverter(Context context) {
        // A repeated call starts from a new matcher rather than adding to the old one.
        this.twConverter = new TrieMatcher();
        Log.d("a0", "begin create S2T Trie");
        this.twConverter.initRoot();
        List<String> t2sDicts = Arrays.asList(
                "traditionalSimpleTransDict/script/t2s.txt",
                "traditionalSimpleTransDict/script/t2s_zhtw.txt",
                "traditionalSimpleTransDict/word/t2s.txt",
                "traditionalSimpleTransDict/word/t2s_zhtw.txt"
        );
        this.twConverter.loadDictionaries(context, t2sDicts);
        Log.d("a0", "end create S2T Trie");
        // This is set last, so if loading throws, the flag stays false and convert leaves zh-TW
        // text unchanged.
        this.twEnabled = true;
    }

    public void initHkConverter(Context context) {
        this.hkConverter = new TrieMatcher();
        Log.d("a0", "begin create S2T Trie");
        this.hkConverter.initRoot();
        List<String> t2sDicts = Arrays.asList(
                "traditionalSimpleTransDict/script/t2s.txt",
                "traditionalSimpleTransDict/script/t2s_zhhk.txt",
                "traditionalSimpleTransDict/word/t2s.txt",
                "traditionalSimpleTransDict/word/t2s_zhhk.txt"
        );
        this.hkConverter.loadDictionaries(context, t2sDicts);
        Log.d("a0", "end create S2T Trie");
        this.hkEnabled = true;
    }

    public boolean getTwEnabled() {
        return this.twEnabled;
    }

    public boolean getHkEnabled() {
        return this.hkEnabled;
    }
}
