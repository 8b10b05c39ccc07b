/*
 * Cleans lists of text lines in up to three passes. For the pair sr to en it first swaps
 * characters through the dictionary read from LanguageConfig. It then tidies spaces before
 * punctuation and drops a lone quotation mark. Finally, if PunctuationTables holds a table for the
 * source language, it replaces single characters through it. Each pass builds a new list, so the
 * caller's list is not changed.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PunctuationNormalizer {

    /**
     * Read once at class initialization with an unchecked cast, so it relies on LanguageConfig
     * storing a String-to-String map under this key.
     */
    private static Map<String, String> cyrToLat = (Map<String, String>) LanguageConfig
            .getConfigValue("SR_CYR_TO_LAT_DICT");

    public static List<String> splitLines(String text) {
        // split treats the separator as a regex and drops trailing empty strings, so "a\nb\n\n" on
        // a \n system gives [a, b].
        String[] array = text.split(System.lineSeparator());
        return new ArrayList<>(Arrays.asList(array));
    }

    public static List<String> normalizePunctuation(List<String> text, String lang1, String lang2) {
        // Only lang1 "sr" with lang2 "en" gives "sr2en" and triggers the dictionary pass.
        String langTransOption = lang1 + "2" + lang2;
        if (langTransOption.equals("sr2en")){
            List<String> tempTextList = new ArrayList<String>();
            for (String s1:text){
                String tempStr = "";
                char[] charStr = s1.toCharArray();
                for (char c:charStr){
                    // Unmapped chars, including each half of a surrogate pair, are copied
                    // unchanged.
                    if (cyrToLat.containsKey(c+"")){
                        tempStr += cyrToLat.get(c+"");
                    } else{
                        tempStr += c;
                    }
                }
                tempTextList.add(tempStr);
            }
            text = tempTextList;
        }

        List<String> arrayList2 = new ArrayList(text);
        ArrayList arrayList3 = new ArrayList();
        Iterator it2 = arrayList2.iterator();
        while (it2.hasNext()) {
            // Removes one space before a period, comma, question mark or exclamation mark, e.g.
            // "Hi , there !" becomes "Hi, there!".
            String line = ((String) it2.next())
                    .replace(". . .", "...")
                    .replace(" .", ".")
                    .replace(" ,", ",")
                    .replace(" ?", "?")
                    .replace(" !", "!");
            // an unpaired quotation mark is removed
            int count = 0;
            Matcher matcher = Pattern.compile("[\"\u2018\u2019\u201c\u201d]").matcher(line);
            while (matcher.find()) {
                count++;
            }
            // Only exactly one quote mark is removed; zero, two or three are left as they are.
            if (count == 1) {
                line = line.replaceAll("[\"\u2018\u2019\u201c\u201d]", "");
            }
            arrayList3.add(line);
        }

        ArrayList arrayList4 = new ArrayList();
        Map normPun = new HashMap();

        if (PunctuationTables.getTable("norm_pun") instanceof Map) {
            normPun = (Map) PunctuationTables.getTable("norm_pun");
        }

        // With no table for lang1, the quote-cleaned lines are returned; the table is chosen by
        // the source language only.
        if (!normPun.containsKey(lang1)) {
            return arrayList3;
        }

        Map normPunLang = new HashMap();

        if (normPun.get(lang1) instanceof Map) {
            normPunLang = (Map) normPun.get(lang1);
        }
        Iterator it4 = arrayList3.iterator();
        while (it4.hasNext()) {
            StringBuffer s = new StringBuffer();
            // split("") yields one-character strings, so only single-character table keys can
            // match.
            for (String str:((String) it4.next()).split("")) {
                if (normPunLang.containsKey(str)) {
                    s = s.append(normPunLang.get(str));
                } else {
                    s = s.append(str);
                }
            }
            arrayList4.add(s.toString());
        }
        return arrayList4;
    }
}
