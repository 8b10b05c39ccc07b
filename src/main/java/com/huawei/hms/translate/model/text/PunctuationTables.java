/*
 * Builds, once at class load, a map of named punctuation tables that getTable looks up: quote
 * swaps, Chinese and ASCII punctuation lists, one-to-one punctuation maps, per-language
 * normalization maps under "norm_pun", and Greek/English swaps under "pun_trans". The value type
 * depends on the name (Map<String,String>, List<String>, or a Map<String,Object> of nested maps),
 * so callers cast according to the name they request. Only the outer map is unmodifiable; the
 * nested maps and lists handed out are shared instances.
 */
package com.huawei.hms.translate.model.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 标点符号相关表格
 *
 */
public class PunctuationTables {
    /**
     * 引号、标点换算表
     */
    private static final Map<String, Object> NORMALIZATION_TABLES;

    static {
        Map<String, Object> tables = new LinkedHashMap<>();
        // Under "quote_double2single" this map turns single quotes into double ones: ASCII ' to ",
        // and the curly single quotes to their curly double counterparts. "quote_single2double"
        // below holds the reverse direction.
        HashMap<String, String> singleToDoubleQuote = new HashMap<>();
        singleToDoubleQuote.put("\'", "\"");
        singleToDoubleQuote.put("\u2018", "\u201C");
        singleToDoubleQuote.put("\u2019", "\u201D");
        tables.put("quote_double2single", singleToDoubleQuote);
        // 双引号转单引号
        HashMap<String, String> doubleToSingleQuote = new HashMap<>();
        doubleToSingleQuote.put("\"", "\'");
        doubleToSingleQuote.put("\u201C", "\u2018");
        doubleToSingleQuote.put("\u201D", "\u2019");
        tables.put("quote_single2double", doubleToSingleQuote);
        // 中文标点
        List<String> zhPunc = Arrays.asList("，", "。", "！", "？", "；", "：");
        tables.put("zh_punc", zhPunc);
        // 英文标点
        List<String> enPunc = Arrays.asList(",", ".", "!", "?", ";", ":");
        tables.put("en_punc", enPunc);
        // 所有标点
        List<String> mostPunc = Arrays.asList(
                ",", "，", "'", ".", "。", "!", "！", "?", "？", ";", "；", ":", "：", "\"", "؛", "؟", "…");
        // This broader set also includes ASCII quotes, the Arabic semicolon and question mark, and
        // the ellipsis.
        tables.put("PUNCTUATION", mostPunc);
        // 英文标点转中文标点
        HashMap<String, String> puncDic1 = new HashMap<>();
        puncDic1.put(",", "，");
        puncDic1.put(".", "。");
        puncDic1.put("!", "！");
        puncDic1.put("?", "？");
        puncDic1.put(";", "；");
        puncDic1.put(":", "：");
        tables.put("punc_dic1", puncDic1);
        // 英文标点映射为自身
        HashMap<String, String> puncDic2 = new HashMap<>();
        puncDic2.put(",", ",");
        puncDic2.put(".", ".");
        puncDic2.put("!", "!");
        puncDic2.put("?", "?");
        puncDic2.put(";", ";");
        puncDic2.put(":", ":");
        tables.put("punc_dic2", puncDic2);
        // 中文标点映射为自身
        HashMap<String, String> puncDic3 = new HashMap<>();
        puncDic3.put("，", "，");
        puncDic3.put("。", "。");
        puncDic3.put("！", "！");
        puncDic3.put("？", "？");
        puncDic3.put("；", "；");
        puncDic3.put("：", "：");
        tables.put("punc_dic3", puncDic3);
        // 中文标点中文变英文
        HashMap<String, String> puncDic4 = new HashMap<>();
        puncDic4.put("，", ",");
        puncDic4.put("。", ".");
        puncDic4.put("！", "!");
        puncDic4.put("？", "?");
        puncDic4.put("；", ";");
        puncDic4.put("：", ":");
        tables.put("punc_dic4", puncDic4);
        // 符号全角简单替换
        Map<String, Object> norm_pun = new HashMap<>();
        norm_pun.put("zh", curlyQuoteAndPunctMap());
        norm_pun.put("fi", curlyQuoteAndPunctMap());
        norm_pun.put("sv", curlyQuoteAndPunctMap());
        norm_pun.put("da", curlyQuoteAndPunctMap());
        norm_pun.put("pl", curlyQuoteAndPunctMap());
        norm_pun.put("ms", curlyQuoteAndPunctMap());
        norm_pun.put("tr", curlyQuoteAndPunctMap());
        norm_pun.put("pt", curlyQuoteAndPunctMap());
        norm_pun.put("en", curlyQuoteAndPunctMap());
        norm_pun.put("et", fullwidthPunctMap());
        norm_pun.put("sk", fullwidthPunctMap());
        HashMap<String, String> kono = curlyQuoteAndPunctMap();
        kono.put("\u2013", "-"); // 短破折号
        norm_pun.put("ko", kono);
        tables.put("norm_pun", norm_pun);
        Map<String, Object> pun_trans = new HashMap<>();
        // Greek writes the question mark as ";" and the semicolon as a raised dot, here U+00B7.
        // el2en and en2el swap these two marks in opposite directions.
        HashMap<String, String> el2en = new HashMap<>();
        el2en.put(";", "?");
        el2en.put("\u00b7", ";");
        pun_trans.put("el2en", el2en);
        HashMap<String, String> en2el = new HashMap<>();
        en2el.put("?", ";");
        en2el.put(";", "\u00b7");
        pun_trans.put("en2el", en2el);
        tables.put("pun_trans", pun_trans);
        NORMALIZATION_TABLES = Collections.unmodifiableMap(tables);
    }

    /**
     * 用于创建 norm_pun 映射表内需要用到的通用替换表格
     */
    private static HashMap<String, String> fullwidthPunctMap() {
        // Maps the full-width comma, colon, exclamation and question marks and the lenticular
        // brackets to ASCII. A new map is built on each call, so entries added to one result stay
        // local to it.
        HashMap<String, String> puncTable = new HashMap<>();
        puncTable.put("，", ",");
        puncTable.put("：", ":");
        puncTable.put("！", "!");
        puncTable.put("？", "?");
        puncTable.put("【", "[");
        puncTable.put("】", "]");
        return puncTable;
    }

    /**
     * 用于创建 norm_pun 映射表内需要用到的通用替换表格
     */
    private static HashMap<String, String> curlyQuoteAndPunctMap() {
        // Holds the same entries as fullwidthPunctMap, plus curly double and single quotes mapped
        // to ASCII straight quotes.
        HashMap<String, String> puncTable = new HashMap<>();
        puncTable.put("\u201c", "\"");
        puncTable.put("\u201d", "\"");
        puncTable.put("\u2018", "'");
        puncTable.put("\u2019", "'");
        puncTable.put("，", ",");
        puncTable.put("：", ":");
        puncTable.put("！", "!");
        puncTable.put("？", "?");
        puncTable.put("【", "[");
        puncTable.put("】", "]");
        return puncTable;
    }

    /**
     * 获取相关换算表格
     *
     * @param name 表格名
     * @return 表格
     */
    public static Object getTable(String name) {
        // An unknown name returns null.
        return NORMALIZATION_TABLES.get(name);
    }
}
