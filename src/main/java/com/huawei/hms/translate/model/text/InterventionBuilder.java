/*
 * Turns source texts and word-index records into three intervention tables (source, target and
 * do-not-translate), each mapping a direction key such as "en2all", "all2zh" or "en2zh" to a list
 * of entry lists. buildInterventions fills the tables and runs each one through
 * addInterventionTargets, which nests the wildcard lists into keys that share the source prefix or
 * target suffix. It then runs each table through sortByKeyLengthDesc and returns the three tables
 * in one map under fixed names.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 将SourceText格式化为对i18n友好的格式
 *
 */
public class InterventionBuilder {

    /**
     * 将sourceText转为干预数组
     *
     * @param sourceTexts 要处理的sourceText
     * @param words       得到的词index对象
     * @param srcLang     源语言
     * @param dstLang     目标语言
     * @return 干预数组
     */
    public static Map<String, Map<String, List<List>>> buildInterventions(
            List<SourceText> sourceTexts, List<WordIndex> words, String srcLang, String dstLang) {
        // Direction keys for this call: with srcLang "en" and dstLang "zh" these are "en2all" and
        // "all2zh", and fromToLang below becomes "en2zh".
        String lang2All = srcLang + "2all";
        String allLang2 = "all2" + dstLang;

        // Both wildcard keys are created up front because addInterventionTargets looks them up
        // without a null check. Only the do-not-translate table also gets the exact direction key.
        Map<String, List<List>> srcIntervenMap = new HashMap<>();
        srcIntervenMap.put(lang2All, new ArrayList<>());
        srcIntervenMap.put(allLang2, new ArrayList<>());
        Map<String, List<List>> dstIntervenMap = new HashMap<>();
        dstIntervenMap.put(lang2All, new ArrayList<>());
        dstIntervenMap.put(allLang2, new ArrayList<>());
        String fromToLang = srcLang + "2" + dstLang;
        Map<String, List<List>> dntIntervenMap = new HashMap<>();
        dntIntervenMap.put(lang2All, new ArrayList<>());
        dntIntervenMap.put(allLang2, new ArrayList<>());
        dntIntervenMap.put(fromToLang, new ArrayList<>());

        for (WordIndex wordIndex : words) {
            // Null words or a null position are overwritten on the caller's own WordIndex objects,
            // so the input list is modified in place.
            if (wordIndex.getWords() == null) {
                wordIndex.setWords(new ArrayList<>());
            }
            if (wordIndex.getPosition() == null) {
                wordIndex.setPosition(0);
            }
            // Do-not-translate entries from word indexes have four slots, with the first two left
            // null: [null, null, words, position].
            dntIntervenMap.get(fromToLang).add(
                    Arrays.asList(null, null, wordIndex.getWords(), wordIndex.getPosition()));
        }

        for (SourceText sourceText : sourceTexts) {
            // Only source texts whose countNonBlank result is 6 or 7 contribute; all others are
            // skipped before any key is added.
            if (sourceText.countNonBlank() != 6 && sourceText.countNonBlank() != 7) continue;
            if ("1".equals(null)) {
                sourceText.clearSource(null);
            }

            sourceText.setTarget(StringUtils.isBlank(sourceText.getTarget()) ? "" : sourceText.getTarget());
            // Targets hold several candidates separated by the literal "|||". For "a ||| b|||" the
            // split gives ["a ", " b"], because trailing empty pieces are dropped and pieces keep
            // their inner spaces.
            List<String> words2All = Arrays.asList(sourceText.getTarget().trim().split("\\|\\|\\|"));
            ArrayList<String> words2 = new ArrayList<>();
            words2.addAll(words2All);
            Iterator<String> ite = words2.iterator();
            // Empty or whitespace-only pieces are removed and kept pieces are not trimmed, so "
            // ||| x" ends up as just [" x"].
            while (ite.hasNext()) {
                if (!(ite.next().trim().length() > 0)) {
                    ite.remove();
                }
            }
            if (words2.size() == 0) {
                words2 = new ArrayList<>();
            }
            // A table gains the "null2null" key only once a source text passes the filter above;
            // with none, it keeps only the keys created at the start.
            if (!srcIntervenMap.containsKey("null2null")) srcIntervenMap.put("null2null", new ArrayList<>());
            if (!dstIntervenMap.containsKey("null2null")) dstIntervenMap.put("null2null", new ArrayList<>());
            if (!dntIntervenMap.containsKey("null2null")) dntIntervenMap.put("null2null", new ArrayList<>());
            List<String> posList = new ArrayList<>();
            posList.add("null2null");
            posList.add(fromToLang);
            List entry = Arrays.asList(null, sourceText.getSource(), words2, 0);
            // 因为 fromto 总是在第二个，所以PositionList的第一个就是数据源的posStr（例如 null2null）
            String posFrom = posList.get(0);
            String rtag1 = posList.get(1).split("2")[0];
            String rtag2 = posList.get(1).split("2")[1];
            if ("1".equals(null) || "4".equals(null)) {
                List<List> dnt = dntIntervenMap.get(posFrom);
                if (rtag1.equals(null) && rtag2.equals(null)) {
                    dnt.add(entry);
                } else {
                    if (rtag1.equals(null)) {
                        dnt.add(entry);
                    }
                    if (rtag2.equals(null)) {
                        List tentry = Arrays.asList(sourceText.getSource(), sourceText.getSource(), words2);
                        dnt.add(tentry);
                    }
                }
            }
            String ftag1 = fromToLang.split("2")[0];
            String ftag2 = fromToLang.split("2")[1];
            if ("2".equals(null)) {
                List<List> src = srcIntervenMap.get("null2null");
                if (ftag1.equals(null) && ftag2.equals(null)) {
                    src.add(entry);
                } else if (ftag1.equals(null)) {
                    src.add(entry);
                }
            }
            String ftag11 = fromToLang.split("2")[0];
            String ftag22 = fromToLang.split("2")[1];
            if ("3".equals(null)) {
                List<List> dst = dstIntervenMap.get("null2null");
                if (ftag11.equals(null) && ftag22.equals(null)) {
                    dst.add(entry);
                } else if (ftag22.equals(null)) {
                    dst.add(entry);
                }
            }
        }
        srcIntervenMap = addInterventionTargets(srcIntervenMap, srcLang, dstLang, lang2All, allLang2);
        dstIntervenMap = addInterventionTargets(dstIntervenMap, srcLang, dstLang, lang2All, allLang2);
        dntIntervenMap = addInterventionTargets(dntIntervenMap, srcLang, dstLang, lang2All, allLang2);
//        排序
        srcIntervenMap = sortByKeyLengthDesc(srcIntervenMap);
        dstIntervenMap = sortByKeyLengthDesc(dstIntervenMap);
        dntIntervenMap = sortByKeyLengthDesc(dntIntervenMap);
//        返回值
        Map<String, Map<String, List<List>>> result = new HashMap<>();
        result.put("srcIntervences", srcIntervenMap);
        result.put("dstIntervences", dstIntervenMap);
        result.put("dntIntervences", dntIntervenMap);
        return result;
    }

    /**
     * Appends the whole "<src>2all" list as one nested element to every other key starting with
     * srcLang, and the whole "all2<dst>" list to every other key ending with dstLang, but only
     * when the list being appended is non-empty. The list object itself is added, so later changes
     * to a wildcard list show up inside each key. With "en" and "zh" and the keys "en2all",
     * "all2zh" and "en2zh", only "en2zh" gains elements: the en2all list, then the all2zh list.
     * The passed map is changed and returned.
     */
    public static Map<String, List<List>> addInterventionTargets(
            Map<String, List<List>> interventions, String srcLang, String dstLang, String lang2All, String allLang2) {
        for (Map.Entry<String, List<List>> entry : interventions.entrySet()) {
            String fromTo = String.valueOf(entry.getKey());

            if (fromTo.startsWith(srcLang)
                    && !fromTo.equals(lang2All)
                    && !interventions.get(lang2All).isEmpty()) {
                interventions.get(fromTo).add(interventions.get(lang2All));
            }
            if (fromTo.endsWith(dstLang)
                    && !fromTo.equals(allLang2)
                    && !interventions.get(allLang2).isEmpty()) {
                interventions.get(fromTo).add(interventions.get(allLang2));
            }
        }
        return interventions;
    }

    /**
     * 对map按照key的长度降序排列
     *
     * @param map 要排序的map
     * @return 降序排好的TreeMap
     */
    public static Map<String, List<List>> sortByKeyLengthDesc(Map<String, List<List>> map) {
        // An empty input yields a new, unsorted HashMap rather than a TreeMap.
        if (map.size() == 0) {
            return new HashMap<>();
        }
        // Longer keys sort first, and keys of equal length sort in reverse string order, so
        // "en2all" precedes "all2zh". Distinct keys never compare equal, so putAll keeps every
        // entry.
        TreeMap<String, List<List>> sortedMap = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = (String) o1;
                String s2 = (String) o2;
                if (s1.length() > s2.length()) return -1;
                else if (s1.length() < s2.length()) return 1;
                else {
                    return s2.compareTo(s1);
                }
            }
        });
        sortedMap.putAll(map);
        return sortedMap;
    }
}
