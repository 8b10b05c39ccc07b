/*
 * Converts Simplified Chinese text for zh-HK or zh-TW targets with one TrieMatcher per region,
 * built from bundled dictionary files. A region's init method must run before convert uses that
 * region. Until then, or for any other target, convert returns the input unchanged.
 */
package com.huawei.hms.translate.model.text;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * 简体字转繁体字<br>
 * 目前支持台湾、香港<br>
 *
 */
public class TraditionalChineseConverter {
    private TrieMatcher hkConverter;
    private TrieMatcher twConverter;
    private boolean hkReady;
    private boolean twReady;

    public TraditionalChineseConverter() {
        this.hkConverter = new TrieMatcher();
        this.twConverter = new TrieMatcher();
        this.hkReady = false;
        this.twReady = false;
    }

    /**
     * 返回从简体转译的繁体
     *
     * @param targetLang 目标语言（可选）
     * @param simpChars  要转译的简体字（所有）
     * @return 转译后的结果
     */
    public String convert(String targetLang, String simpChars) {
        String res = simpChars;
        // Target matching is exact and case-sensitive, so "zh-hk" or "zh-Hant-HK" falls through
        // and simpChars is returned as given.
        if (hkReady && "zh-HK".equals(targetLang))
            res = hkConverter.convert(simpChars);
        else if (twReady && "zh-TW".equals(targetLang))
            res = twConverter.convert(simpChars);
        return res;
    }

    /**
     * 初始化台湾转译词库
     */
    public void initTwConverter(Context context) {
        // Here and in initHkConverter, a new matcher replaces any earlier one, so calling init
        // again rebuilds the dictionaries rather than adding to them.
        this.twConverter = new TrieMatcher();
        Log.d("z", "begin create S2T Trie");
        this.twConverter.initRoot();
        // The list pairs the shared script and word tables with Taiwan-specific ones and is passed
        // to loadDictionaries in this order.
        List<String> traditionalSimpleTransDict = Arrays.asList(
                "traditionalSimpleTransDict/script/s2t.txt",
                "traditionalSimpleTransDict/script/s2t_zhtw.txt",
                "traditionalSimpleTransDict/word/s2t.txt",
                "traditionalSimpleTransDict/word/s2t_zhtw.txt");
        twConverter.loadDictionaries(context, traditionalSimpleTransDict);
        Log.d("z", "end create S2T Trie");
        // The flag is set only after loading returns, so if the load throws before the first
        // successful init, Taiwan conversion stays off.
        this.twReady = true;
    }

    /**
     * 初始化香港转译词库
     */
    public void initHkConverter(Context context) {
        this.hkConverter = new TrieMatcher();
        Log.d("z", "begin create S2T Trie");
        this.hkConverter.initRoot();

        List<String> traditionalSimpleTransDictHk = Arrays.asList(
                "traditionalSimpleTransDict/script/s2t.txt",
                "traditionalSimpleTransDict/script/s2t_zhhk.txt",
                "traditionalSimpleTransDict/word/s2t.txt",
                "traditionalSimpleTransDict/word/s2t_zhhk.txt");
        this.hkConverter.loadDictionaries(context, traditionalSimpleTransDictHk);
        Log.d("z", "end create S2T Trie");
        this.hkReady = true;
    }

    public boolean isTwReady() {
        return twReady;
    }

    public boolean isHkReady() {
        return hkReady;
    }
}
