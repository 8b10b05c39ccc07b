/*
 * Cleans up translated lines against their source lines. postProcess runs its steps in order:
 * direction-specific character fixes, then tag and HTML-entity clean-up, then a punctuation pass,
 * then a final pass over long repeats. The punctuation pass makes each translation's ending and
 * quotes agree with its source, and the final pass collapses long repeated substrings that the
 * source lacks. en→zh and zh→en return early after their own normalisation. Punctuation sets are
 * chosen by whether each language is in ZH_PUNC_LANGS; CYR_TO_LAT and ZH_PUNC_LANGS are read once
 * at class load, the punctuation tables on each call.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPostProcessor {
    /**
     * Also matches the empty string, so an empty repeat candidate counts as numeric and is
     * discarded in collapseRepeats.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]*");
    /**
     * Runs of Han, Hiragana or Katakana characters, with an optional trailing "?", deleted from
     * he2en output.
     */
    private static final Pattern CJK_PATTERN = Pattern.compile("[\\u4e00-\\u9fff\\u3040-\\u309f\\u30a0-\\u30ff]+\\?{0,1}");
    private static Map<String, String> CYR_TO_LAT = (Map) LanguageConfig.getConfigValue("SR_CYR_TO_LAT_DICT");
    /**
     * Characters escaped before a repeat unit is placed into a regex in collapseRepeats.
     */
    private static String REGEX_META_CHARS = "$()*+.[]?^{}|";
    private static List<String> ZH_PUNC_LANGS = (List) LanguageConfig.getConfigValue("zh_punctuation_lang_list");


    /**
     * srcTokens and tokens are parallel lists of source and translated lines. tokens is copied
     * rather than changed, and the result holds one processed line per pair.
     */
    public static List<String> postProcess(List<String> srcTokens, List<String> tokens, String srcLang, String tgtLang) {
        // Direction key, such as "he2en" or "en2sr", that selects the per-direction fixes below.
        String langTransOption = srcLang + "2" + tgtLang;
        List arrayList = new ArrayList(tokens);

        // These two directions return right after their own normalisation and skip every later
        // step, including punctuation and repeat handling.
        if ("en".equals(srcLang) && "zh".equals(tgtLang)) {
            List tokenList = new ArrayList();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                tokenList.add(TextNormalizer.normalize((String) it.next()).trim());
            }
            return tokenList;
        } else if ("zh".equals(srcLang) && "en".equals(tgtLang)) {
            List arrayList2 = new ArrayList();
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                String newToken = TextNormalizer.removeHanAndSymbols(TextNormalizer.trimSpaces((String) it2.next())).replace("<unk>", " ");
                newToken = newToken.replaceAll(" +", " ");
                arrayList2.add(newToken.trim());
            }
            return arrayList2;
        }

        // The matcher scans the original token while each found run is deleted from the working
        // copy; replace removes every occurrence of that run.
        if (langTransOption.equals("he2en")) {
            for (int idx = 0; idx < arrayList.size(); idx++) {
                String token = (String) arrayList.get(idx);
                Matcher matcher = CJK_PATTERN.matcher(token);
                while (matcher.find()) {
                    token = token.replace(matcher.group(), "");
                    arrayList.set(idx, token);
                }
            }
        }

        List arrayList4;

        // Transliterates each character that has an entry in CYR_TO_LAT; all others are copied
        // unchanged.
        if (langTransOption.equals("en2sr")) {
            arrayList4 = new ArrayList();
            Iterator it3 = arrayList.iterator();

            while (it3.hasNext()) {
                String token2 = (String) it3.next();
                StringBuilder builder = new StringBuilder();
                for (char c : token2.toCharArray()) {
                    if (CYR_TO_LAT.containsKey("" + c)) {
                        builder.append(CYR_TO_LAT.get("" + c));
                    } else {
                        builder.append(c);
                    }
                }
                arrayList4.add(builder.toString());
            }
            arrayList = arrayList4;
        }


        // Starts again from the original tokens; no earlier step applies to en2ta or ta2en, so
        // nothing is lost. Both directions strip a fixed set of characters.
        if (langTransOption.equals("en2ta") || langTransOption.equals("ta2en")) {
            ArrayList arrayList6 = new ArrayList();
            for (String token3 : tokens) {
                arrayList6.add(token3.replace("\u0d4d", "").replace("\\u200b200b", "").replace("\\u200b\\u200b", ""));
            }
            arrayList = arrayList6;
        }

        // Same pattern for en2km and km2en: a fixed set of characters and one fixed string are
        // deleted.
        if (langTransOption.equals("en2km") || langTransOption.equals("km2en")) {
            List arrayList7 = new ArrayList();
            for (String token4 : tokens) {
                arrayList7.add(token4.replace("\u17b7", "").replace("\ud83d\ude1b", "").replace("\\u200b\\u200b", "").replace("\u2714", "").replace("\u5df2\u5173\u95ed\u8bc4\u8bba", ""));
            }
            arrayList = arrayList7;
        }

        // The order of replacements matters: &amp; is decoded after &lt; and &gt;, so "&amp;lt;"
        // ends as "&lt;" and not "<".
        for (int i3 = 0; i3 < arrayList.size(); i3++) {
            String currentLine = " " + ((String) arrayList.get(i3)) + " ";
            currentLine = currentLine.replace("\u2581CHUXING_CLASS_TAG", "").replace("\u2581GENERAL_CLASS_TAG", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'").replace("\u2581", " ").replaceAll("\\{2,\\}", " ").replaceAll("( \\!){2,}$", "!").replace(") .", ")."
            ).replace("<unk>", " ");
            currentLine = currentLine.replaceAll(" +", " ").trim();
            arrayList.set(i3, currentLine);
        }


        List arrayList8 = new ArrayList();
        List enPunct = loadList("en_punc");
        List zhPunct = loadList("zh_punc");
        Map enToZhPunct = loadMap("punc_dic1");
        Map enToEnPunct = loadMap("punc_dic2");
        Map zhToZhPunct = loadMap("punc_dic3");
        Map zhToEnPunct = loadMap("punc_dic4");

        // source punctuation, target punctuation and mapping, chosen by the script of both languages
        List punctuationSets;
        // Four cases by whether each language is in ZH_PUNC_LANGS; each list holds the source
        // marks, the target marks, and the map from a source mark to its target form.
        if (!ZH_PUNC_LANGS.contains(srcLang) && ZH_PUNC_LANGS.contains(tgtLang)) {
            punctuationSets = Arrays.asList(new Object[]{enPunct, zhPunct, enToZhPunct});
        } else if (!ZH_PUNC_LANGS.contains(srcLang) && !ZH_PUNC_LANGS.contains(tgtLang)) {
            punctuationSets = Arrays.asList(new Object[]{enPunct, enPunct, enToEnPunct});
        } else if (ZH_PUNC_LANGS.contains(srcLang) && ZH_PUNC_LANGS.contains(tgtLang)) {
            punctuationSets = Arrays.asList(new Object[]{zhPunct, zhPunct, zhToZhPunct});
        } else {
            punctuationSets = Arrays.asList(new Object[]{zhPunct, enPunct, zhToEnPunct});
        }
        List srcPunct = new ArrayList();
        // The instanceof checks fall back to empty collections; an empty map later stops the first
        // rule from appending anything.
        if (punctuationSets.get(0) instanceof List) {
            srcPunct = (List) punctuationSets.get(0);
        }
        List tgtPunct = new ArrayList();
        if (punctuationSets.get(1) instanceof List) {
            tgtPunct = (List) punctuationSets.get(1);
        }
        Map punctuationMap = new HashMap();
        if (punctuationSets.get(2) instanceof Map) {
            punctuationMap = (Map) punctuationSets.get(2);
        }


        // Each pair is read as [source line, processed translation].
        List<List<String>> pairedLines = ListUtils.transposeColumns(srcTokens, arrayList);
        for (List<String> tokenPair : pairedLines) {
            String originalToken = tokenPair.get(0);
            String currentToken = tokenPair.get(1);
            String srcLastChar;
            String srcSecondLastChar;
            String tgtLastChar;
            // tgtLang is the same for every pair, so either all pairs are skipped and the result
            // is empty, or none is.
            if (tgtLang.isEmpty()) {
                continue;
            }

            if (!originalToken.endsWith("\u2026") && !originalToken.endsWith("...")) {
                if (currentToken.endsWith("\u2026\u2026") || currentToken.endsWith("...")) {
                    currentToken = currentToken.replaceAll("\u2026\u2026$", "").replaceAll("\\.\\.\\.$", "");
                }

                srcLastChar = originalToken.isEmpty() ? "" : String.valueOf(originalToken.charAt(originalToken.length() - 1));
                srcSecondLastChar = originalToken.length() < 2 ? "" : String.valueOf(originalToken.charAt(originalToken.length() - 2));
                tgtLastChar = currentToken.isEmpty() ? "" : String.valueOf(currentToken.charAt(currentToken.length() - 1));
                List<String> punctuation = loadList("PUNCTUATION");

                String[] sourcePunctDirection = {"en2th", "en2km"};
                String[] matchPunctDirection = {"th2en", "km2en"};
                // First rule, except for en2th and en2km: the source ends with a source mark and
                // the translation ends with no PUNCTUATION character, so punctuationMap's entry
                // for that mark is appended.
                if (!Arrays.asList(sourcePunctDirection).contains(langTransOption) && !punctuation.contains(tgtLastChar) && srcPunct.contains(srcLastChar)) {
                    if (punctuationMap != null && !punctuationMap.isEmpty()) {
                        currentToken = currentToken + (String) punctuationMap.get(srcLastChar);
                    }
                } else if (!Arrays.asList(matchPunctDirection).contains(langTransOption) && !punctuation.contains(srcLastChar) && tgtPunct.contains(tgtLastChar) && currentToken.length() > 1) {
                    // Second rule, except for th2en and km2en: the source ends without punctuation
                    // but the translation ends with a target mark, which is dropped. For example,
                    // "Bonjour." for "Hello" becomes "Bonjour"; a one-character translation is
                    // kept.
                    currentToken = currentToken.substring(0, currentToken.length() - 1);
                } else if (punctuation.contains(srcLastChar) && punctuation.contains(tgtLastChar) && !srcLastChar.equals(tgtLastChar) && tgtPunct.containsAll(srcPunct)) {
                    // Third rule: both end with different PUNCTUATION marks and every source mark
                    // is a target mark. Trailing ".." or "..." first becomes one ".". Then the
                    // last character is replaced by the source mark, mapped through pun_trans for
                    // tgtLang when listed, keeping a space if the source had one. So "Why ?" and
                    // "Pourquoi." give "Pourquoi ?".
                    String withoutTrailingDots = currentToken.replaceAll("\\.{2,3}$", ".");
                    Map punctuationTarget = (Map) PunctuationTables.getTable("pun_trans");
                    if (punctuationTarget.containsKey(tgtLang)) {
                        Map charMapping = (Map) punctuationTarget.get(tgtLang);
                        if (charMapping.containsKey(srcLastChar)) {
                            srcLastChar = (String) charMapping.get(srcLastChar);
                        }
                    }
                    if (" ".equals(srcSecondLastChar)) {
                        currentToken = withoutTrailingDots.substring(0, withoutTrailingDots.length() - 1) + " " + srcLastChar;
                    } else {
                        currentToken = withoutTrailingDots.substring(0, withoutTrailingDots.length() - 1) + srcLastChar;
                    }
                }

                // align quotation marks of the translation with those of the source
                StringBuilder builder = new StringBuilder(currentToken);
                List<List> sourceMatches = findMatches("['\"\u2018\u2019\u201c\u201d]", originalToken);
                List<List> targetMatches = findMatches("['\"\u2018\u2019\u201c\u201d]", currentToken);
                if (sourceMatches.size() == targetMatches.size()) {
                    for (int j = 0; j < sourceMatches.size(); j++) {
                        List sourceMatch = (List) sourceMatches.get(j);
                        List targetMatch = (List) targetMatches.get(j);
                        if (!sourceMatch.get(0).equals(targetMatch.get(0))) {
                            int index = Integer.parseInt(targetMatch.get(1).toString());
                            builder.replace(index, index + 1, sourceMatch.get(0).toString());
                        }
                    }
                    currentToken = builder.toString();
                }

                arrayList8.add(currentToken);
            } else if (currentToken.endsWith("\u2026\u2026") || currentToken.endsWith("...")) {
                // Both end with an ellipsis, so the translation is kept as is.
                arrayList8.add(currentToken);
            } else {
                // The source ends with an ellipsis but the translation does not: one trailing , .
                // ! ? ; or : is removed and "..." appended, so "Attends," becomes "Attends...".
                if (!currentToken.isEmpty() && Arrays.asList(",", ".", "!", "?", ";", ":").contains(currentToken.charAt(currentToken.length() - 1) + "")) {
                    currentToken = currentToken.substring(0, currentToken.length() - 1);
                }
                arrayList8.add(currentToken + "...");
            }
        }


        // Splits each line into chunks of at most 1000 characters, collapses repeats in each, then
        // rejoins them. srcTokens needs at least as many entries as the result.
        for (int k = 0; k < arrayList8.size(); k++) {
            String sourceLine = (String) srcTokens.get(k);
            String normalizedToken = (String) arrayList8.get(k);
            char[] charArray = normalizedToken.toCharArray();
            ArrayList chunkList = new ArrayList();
            ArrayList chunks = new ArrayList();
            // If any step throws a RuntimeException the line keeps its punctuation-pass value,
            // because set runs only after collapseRepeats completes.
            try {
                String tokenRemainder = String.copyValueOf(charArray);
                while (true) {
                    String currentChunk = tokenRemainder.substring(0, Math.min(tokenRemainder.length(), 1000));
                    // An empty remainder ends the split; an empty line yields no chunks and is set
                    // back to "".
                    if (currentChunk.isEmpty()) {
                        // chunks receives the output and chunkList is the input, matching
                        // collapseRepeats' parameter order.
                        collapseRepeats(sourceLine, 5, 10, chunks, chunkList);
                        arrayList8.set(k, StringUtils.join("", chunks));
                        break;
                    }
                    chunkList.add(currentChunk);
                    tokenRemainder = tokenRemainder.substring(Math.min(tokenRemainder.length(), 1000));
                }
            } catch (RuntimeException e) {
                // the line is kept unchanged
            }
        }
        return arrayList8;
    }

    /**
     * Falls back to a new empty list when the table is missing or not a List; loadMap does the
     * same for maps.
     */
    private static List<String> loadList(String key) {
        List<String> defaultValue = new ArrayList();
        return PunctuationTables.getTable(key) instanceof List ? (List) PunctuationTables.getTable(key) : defaultValue;
    }

    private static Map<String, Object> loadMap(String key) {
        Map<String, Object> defaultValue = new HashMap();
        return PunctuationTables.getTable(key) instanceof Map ? (Map) PunctuationTables.getTable(key) : defaultValue;
    }

    /**
     * For each input chunk, repeatedly finds a unit that occurs maxChunkSize times in a row.
     * Unless that run appears in baseToken or is all digits, every run of 5 or more copies is
     * replaced by one copy. The finished chunk is appended to output.
     */
    private static void collapseRepeats(String baseToken, int maxChunkSize, int maxLength, ArrayList<String> output, ArrayList<String> chunks) {
        Iterator iterator = chunks.iterator();
        while (iterator.hasNext()) {
            String segment = (String) iterator.next();
            int guard = 0;
            while (true) {
                Set<String> discovered = new HashSet();

                // Unit length runs from 1 to min(length / 5, 10). index stays below length -
                // maxLen, so index + span is in range. The first unit found (shortest span, then
                // earliest index) stops the search, so discovered holds at most one run.
                for (int maxLen = Math.min(segment.length() / maxChunkSize, maxLength), span = 1; span <= maxLen; span++) {
                    for (int index = 0; index < segment.length() - maxLen && discovered.size() <= 0; index++) {
                        int nextIndex = index + span;
                        if (segment.charAt(index) == segment.charAt(nextIndex)) {
                            String repeat = segment.substring(index, nextIndex);
                            StringBuilder repeated = new StringBuilder();
                            for (int i = 0; i < maxChunkSize; i++) {
                                repeated.append(repeat);
                            }
                            if (segment.contains(repeated)) {
                                discovered.add(repeated.toString());
                            }
                        }
                    }
                }

                // The stored value is the whole repeated run; compact below takes its first fifth,
                // which is the unit itself when maxChunkSize is 5.
                String repeatUnit = discovered.size() > 0 ? (String) discovered.iterator().next() : "";
                if (NUMBER_PATTERN.matcher(repeatUnit).matches()) {
                    repeatUnit = "";
                }

                String compact = repeatUnit.substring(0, repeatUnit.length() / 5);
                String escaped = String.copyValueOf(compact.toCharArray());
                // Ends the chunk when no usable unit remains or after 21 passes. A run that also
                // occurs in the source is left in place and found again each pass, so it ends only
                // through the guard.
                if (compact.isEmpty() || guard > 20) {
                    output.add(segment);
                    break;
                }

                if (!baseToken.contains(repeatUnit)) {
                    // Escapes each regex metacharacter in the unit before it goes into the
                    // pattern.
                    char[] metaChars = REGEX_META_CHARS.toCharArray();
                    int position = 0;
                    while (true) {
                        if (position >= metaChars.length) {
                            break;
                        }
                        escaped = escaped.replace("" + metaChars[position], "\\" + metaChars[position]);
                        position++;
                    }
                    // Example: "abababababab" (12 chars) has maxLen 2 and no match at span 1, so
                    // it gets unit "ab" at span 2, and all 6 copies become "ab". The next pass
                    // finds nothing and outputs "ab".
                    segment = segment.replaceAll("(" + escaped + "){5,}", compact);
                }
                guard++;
            }
        }
    }


    /**
     * Returns each match as a two-element list of the matched text and its start index, in order
     * of appearance.
     */
    public static List<List> findMatches(String pattern1, String text) {
        List matches = new ArrayList();
        Matcher matcher1 = Pattern.compile(pattern1).matcher(text);
        while (matcher1.find()) {
            matches.add(Arrays.asList(matcher1.group(), Integer.valueOf(matcher1.start())));
        }
        return matches;
    }


    /**
     * Walks flags in order: 0 takes the next plain line, any other value the next translated line,
     * so [0, 1, 0] gives plain0, trans0, plain1. Each list needs as many lines as there are flags
     * of its kind, or get throws.
     */
    public static List<String> mergeByFlags(List<String> translatedLines, List<String> plainLines, List<Integer> flags) {
        List merged = new ArrayList();
        int plainIndex = 0;
        int translatedIndex = 0;
        for (Integer flag : flags) {
            if (flag.intValue() == 0) {
                merged.add((String) plainLines.get(plainIndex));
                plainIndex++;
            } else {
                merged.add((String) translatedLines.get(translatedIndex));
                translatedIndex++;
            }
        }
        return merged;
    }


    /**
     * Splits before every "#*@$" and returns the first five characters of each piece that starts
     * with it, so "a#*@$1b#*@$2" gives ["#*@$1", "#*@$2"]. A trailing "#*@$" shorter than five
     * characters makes substring throw.
     */
    public static List<String> extractMarkers(String joinedSentences) {
        List markers = new ArrayList();
        String normalized = joinedSentences.replace("#*@$", System.lineSeparator() + "#*@$");
        String[] lines = normalized.split(System.lineSeparator());
        for (String line : lines) {
            if (line.startsWith("#*@$")) {
                markers.add(line.substring(0, 5));
            }
        }
        return markers;
    }
}
