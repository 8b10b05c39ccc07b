/*
 * Finds spans in source lines that must pass through translation unchanged and replaces each with
 * a placeholder. protectTexts first rewrites each line with the configured source interventions
 * via applyAll. It then gathers candidates (configured DNT entries, links and paths, templates,
 * mixed alphanumeric tokens, grouped numbers, emails, CamelCase words, symbol runs) as
 * four-element lists [text, value, mergers, ruleType]. Each candidate is located with findRanges,
 * which relies on findAllOccurrences and overlapsAny, and is swapped for a marker by
 * insertMarkers. The result pairs each rewritten line with the values for its "#*@$1" markers, in
 * the order they appear.
 */
package com.huawei.hms.translate.model.text;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DntProcessor {

    /**
     * Literal symbols that become keys of replacements, so each one is matched as a regex and
     * protected as itself.
     */
    private static final String[] symbols = new String[] { "▷", "❤", "♥", "♬", "➕", "◉", "➤", "»»", "◯", "✨", "○", "•", "●", "◎", "★", "☆", "☀",
        "□", "■", "▲", "◇", "✓", "✔", "__________________", "😎", "🏠", "💡", "📷", "🎥", "😆", "💜", "🚎", "🐺", "\u200b200b" };
    /**
     * Maps a regex to the value stored for its matches; as a TreeMap, protectTexts visits the keys
     * in string order. An empty value means the matched text itself is stored.
     */
    private static final Map<String, String> replacements = new TreeMap<String, String>();
    /**
     * Read once when the class loads; languages in this list skip the whitespace boundary checks
     * in protectTexts and isNotStandalone.
     */
    private static List<String> noLatinLanguages = (List<String>)LanguageConfig.getConfigValue("no_latins_lang_list");
    static {
        // Runs of five or more of the listed characters, e.g. "=====", are protected as the run
        // itself because the value is empty.
        replacements.put("[\\*\\-★=_]{5,}", "");
        for (int i = 0; i < symbols.length; i++) {
            String symbol = symbols[i];
            replacements.put(symbol, symbol);
        }
    }

    /**
     * Returns a map with "newLines", the rewritten lines in input order, and "dntLists", whose
     * i-th list holds one value per "#*@$1" marker of the i-th line, left to right. Both
     * intervention lists are built once for the language pair and shared by all lines.
     */
    public Map<String, Object> protectTexts(List<String> texts, String sourceLang, String targetLang) {
        List<String> newLines = new ArrayList<String>();
        InterventionConfig interventionConfig = new InterventionConfig(sourceLang, targetLang);
        List<List> srcIntervences = interventionConfig.getSrcIntervences();
        List<List> dntIntervences = interventionConfig.getDntIntervences();
        List<List<String>> dntLists = new ArrayList<List<String>>();
        Map<String, Object> protectedTexts = new HashMap<String, Object>();
        for (String line : texts) {
            // Source interventions rewrite the text before any detection, so every later search
            // sees the replaced text.
            line = applyAll(line, srcIntervences, sourceLang);

            List<String> dntList = new ArrayList<String>();
            List<List> finalDnts = new ArrayList<List>();

            List<List> linkDnts = new ArrayList<List>();
            String linkRegex = "(?<!\\w)([Hh]ttps?:\\/\\/|www\\.|ftp:\\/\\/|file:\\/\\/)([^ ]+)( [^ ]+[\\/][^ ]+)*";
            Pattern linkPattern = Pattern.compile(linkRegex);
            Matcher linkMatcher = linkPattern.matcher(line);
            List<List> linkFinds = new ArrayList<List>();
            while (linkMatcher.find()) {
                // Stored as [text, start, end] with an exclusive end, unlike the inclusive ends
                // used by the later detectors.
                List<String> find = Arrays.asList(linkMatcher.group(), String.valueOf(linkMatcher.start()),
                    String.valueOf(linkMatcher.end()));
                linkFinds.add(find);
            }
            // Drive-style paths: one word character and a colon, then backslash-separated segments
            // that may have a single space on either side of each backslash.
            String fileRegex = "(?<!\\w)([\\w]:)([ ]?[\\\\][ ]?[^ ]+)*";
            Pattern filePattern = Pattern.compile(fileRegex);
            Matcher fileMatcher = filePattern.matcher(line);
            while (fileMatcher.find()) {
                List<String> fileFind = Arrays.asList(fileMatcher.group(), String.valueOf(fileMatcher.start()), String.valueOf(fileMatcher.end()));
                linkFinds.add(fileFind);
            }
            int lineLen = line.length();
            for (List<String> link : linkFinds) {
                String linkStr = link.get(0);
                if (StringUtils.isBlank(linkStr.trim())) {
                    continue;
                }
                // Skipped when exactly one end is a double quote; a link quoted on both ends or on
                // neither is kept.
                if (linkStr.startsWith("\"") ^ linkStr.endsWith("\"")) {
                    continue;
                }

                // For Latin-script sources, a link starting at 0 must be followed by whitespace or
                // the line end; a link starting later only needs whitespace before it, and the
                // character after it is not checked.
                if (!noLatinLanguages.contains(sourceLang)) {
                    int linkFindStart = Integer.parseInt(link.get(1));
                    int linkFindEnd = Integer.parseInt(link.get(2));
                    if (linkFindStart == 0) {
                        if (linkFindEnd >= lineLen) {
                        } else {
                            boolean isIllegaLink = Character.isWhitespace(line.charAt(linkFindEnd)) ? false : true;
                            if (isIllegaLink) {
                                continue;
                            }
                        }
                    } else {
                        boolean isIllegaLink = Character.isWhitespace(line.charAt(linkFindStart - 1)) ? false : true;
                        if (isIllegaLink) {
                            continue;
                        }
                    }
                }
                List<String> templateMergers = new ArrayList<String>();
                int ruleType = 0;
                List<Object> dnt = new ArrayList<Object>();
                // The value equals the text, so restoring the marker gives back the link
                // unchanged; a candidate already listed as a configured DNT is not added a second
                // time.
                dnt.addAll(Arrays.asList(linkStr, linkStr, templateMergers, ruleType));
                if (!dntIntervences.contains(dnt)) {
                    linkDnts.add(dnt);
                }
            }

            String templateRegex = TemplateFormatter.template;
            Pattern templatePattern = Pattern.compile(templateRegex);
            // Templates are searched in the lowercased line, so offsets refer to that copy; ends
            // are stored inclusive (end() - 1).
            Matcher templateFindsMatcher = templatePattern.matcher(line.toLowerCase(Locale.ENGLISH));
            List<List> templateFinds = new ArrayList<List>();
            while (templateFindsMatcher.find()) {
                List<String> find = Arrays.asList(templateFindsMatcher.group(0), templateFindsMatcher.group(1), templateFindsMatcher.group(2),
                    String.valueOf(templateFindsMatcher.start()), String.valueOf(templateFindsMatcher.end() - 1));
                templateFinds.add(find);
            }
            List<List> templateDnts = new ArrayList<List>();
            for (List<String> template : templateFinds) {
                // 起始结束位置单词不完整
                if (!noLatinLanguages.contains(sourceLang)) {
                    // Same boundary rule as for links, but with an inclusive end, so the character
                    // after the match is at end + 1.
                    if (Integer.parseInt(template.get(3)) == 0) {
                        if (Integer.parseInt(template.get(4)) != lineLen - 1) {
                            if (Character.isWhitespace(line.charAt(Integer.parseInt(template.get(4)) + 1))) {
                            } else {
                                continue;
                            }
                        }
                    } else {
                        if (Character.isWhitespace(line.charAt(Integer.parseInt(template.get(3)) - 1))) {
                        } else {
                            continue;
                        }
                    }
                }
                
                if (template.size() == 5) {
                    String t = template.get(0);

                    ArrayList<String> templateMergers = new ArrayList<String>();
                    int ruleType = 0;
                    // When group 2 is non-blank, both captured groups must be known placeholders;
                    // otherwise only group 1 is checked. A match that fails this check is not
                    // protected.
                    boolean checkGroups = !StringUtils.isBlank(template.get(2))
                        ? (TemplateFormatter.getPlaceholders().contains(template.get(1)) && TemplateFormatter.getPlaceholders().contains(template.get(2)))
                        : TemplateFormatter.getPlaceholders().contains(template.get(1));
                    if (!checkGroups) {
                        continue;
                    }
                    // Recovers the original casing by cutting the same length from the first place
                    // the lowercased match occurs, so repeated templates all take the text of the
                    // first one.
                    int templateOffset = line.toLowerCase(Locale.ENGLISH).indexOf(t);
                    t = line.substring(templateOffset, t.length() + templateOffset).trim();
                    if (!StringUtils.isBlank(t)) {
                        List<Serializable> dnt = Arrays.asList(t, t, templateMergers, ruleType);
                        if (!dntIntervences.contains(dnt)) {
                            templateDnts.add(dnt);
                        }
                    }
                }
            }

            List<List> wordDnts = new ArrayList<List>();

            // Only a line that is a single token of at most 60 characters is tested, e.g. "v2.0"
            // or "A1-B2".
            String[] words = line.trim().split("\\s+");
            if (words.length <= 1 && line.length() <= 60) {

                // Both patterns are anchored, so the whole line must be the token: letters or
                // digits, then a digit or one of - / @ : , ., then letters or digits again. For
                // no-space languages every character must be an ASCII letter, a digit or one of
                // those separators.
                String wordRegex = ((List<String>)LanguageConfig.getConfigValue("no_space_lang_list")).contains(sourceLang)
                    ? "^[a-zA-Z/\\d@:,\\.]*[a-zA-Z\\d]+[a-zA-Z\\d\\-/@:,\\.]*[\\d\\-/@:,\\.]+[a-zA-Z\\d\\-/@:,\\.]*[a-zA-Z\\d]+[a-zA-Z\\d\\-/@:,\\.]*$"
                    : "^\\S*[a-zA-Z\\d]+\\S*[\\d\\-/@:,\\.]+\\S*[a-zA-Z\\d]+\\S*$";
                Pattern wordPattern = Pattern.compile(wordRegex);
                Matcher wordMatcher = wordPattern.matcher(line);
                List<List> wordFinds = new ArrayList<List>();
                while (wordMatcher.find()) {
                    List<String> find = Arrays.asList(wordMatcher.group(0), "", "",
                        String.valueOf(wordMatcher.start()), String.valueOf(wordMatcher.end() - 1));
                    wordFinds.add(find);
                }
                for (List<String> wordFind : wordFinds) {
                    String w = String.valueOf(wordFind.get(0));
                    if (StringUtils.isBlank(w)) {
                        continue;
                    }
                    boolean isIllegeWord = false;
                    if (!noLatinLanguages.contains(sourceLang)) {
                        int findStart = Integer.parseInt(wordFind.get(3));
                        int findEnd = Integer.parseInt(wordFind.get(4));
                        // The end is tested only when the start passed, so isIllegeWord ends up as
                        // the result of whichever test decided.
                        boolean isFindStartIllegal = (findStart == 0) ? false : Character.isWhitespace(line.charAt(findStart - 1)) ? false : true;
                        isIllegeWord = isFindStartIllegal;
                        if (!isFindStartIllegal) {
                            boolean isFindEndIllegal = (findEnd == lineLen - 1) ? false : Character.isWhitespace(line.charAt(findEnd + 1)) ? false : true;
                            isIllegeWord = isFindEndIllegal;
                        }
                    }
                    if (!isIllegeWord) {
                        List<Serializable> dnt = Arrays.asList(w, w, new ArrayList<String>(), 0);
                        if (!dntIntervences.contains(dnt)) {
                            wordDnts.add(dnt);
                        }
                    }
                }
            }
            List<List> numberDnts = new ArrayList<List>();
            List<String> long_num_fix_lang_list = new ArrayList<String>();
            if (LanguageConfig.getConfigValue("long_num_fix_lang_list") instanceof List) {
                long_num_fix_lang_list = (List<String>)LanguageConfig.getConfigValue("long_num_fix_lang_list");
            }
            // Grouped numbers are protected only for source languages in long_num_fix_lang_list;
            // e.g. "1,234,567.89" matches as digits, comma groups of exactly three digits, and
            // optional decimal parts.
            if (long_num_fix_lang_list.contains(sourceLang)) {
                String num = "\\d+(,\\d{3,3})+(\\.\\d+)*";
                Pattern numberPattern = Pattern.compile(num);
                Matcher numberMatcher = numberPattern.matcher(line);
                List<List> numberFinds = new ArrayList<List>();
                while (numberMatcher.find()) {
                    List<String> find = Arrays.asList(String.valueOf(numberMatcher.start()), String.valueOf(numberMatcher.end() - 1));
                    numberFinds.add(find);
                }
                int numberCount = 0;
                for (List<String> number : numberFinds) {
                    // Counted before any skip, so matches rejected below still count toward the
                    // limit checked after the loop.
                    numberCount += 1;
                    String w = line.substring(Integer.parseInt(number.get(0)), Integer.parseInt(number.get(1)) + 1);
                    if (StringUtils.isBlank(w)) {
                        continue;
                    }

                    if (!noLatinLanguages.contains(sourceLang)) {
                        int findStart = Integer.parseInt(number.get(0));
                        int findEnd = Integer.parseInt(number.get(1));
                        boolean isFindStartIllegal = (findStart == 0) ? false : Character.isWhitespace(line.charAt(findStart - 1)) ? false : true;
                        if (isFindStartIllegal) {
                            continue;
                        }
                        boolean isFindEndIllegal = false;
                        if (findEnd == lineLen - 1) {
                            isFindEndIllegal = false;
                        } else {
                            isFindEndIllegal = Character.isWhitespace(line.charAt(findEnd + 1)) ? false : true;
                            if (isFindEndIllegal) {
                                continue;
                            }
                        }
                    }

                    // Separators are first swapped for word tokens so that the two replacements
                    // below cannot collide. For "1,234.5", an opposite-format target gives
                    // "1.234,5", a space-format target gives "1 234,5", and any other target gives
                    // "1,234.5".
                    String w2 = w.replace(",", "Thousand semicolon").replace(".", "Decimal point");
                    List<String> opposite_num_lang_list = new ArrayList<String>();
                    if (LanguageConfig.getConfigValue("opposite_num_lang_list") instanceof List) {
                        opposite_num_lang_list = (List<String>)LanguageConfig.getConfigValue("opposite_num_lang_list");
                    }
                    List<String> space_num_lang_list = new ArrayList<String>();
                    if (LanguageConfig.getConfigValue("space_num_lang_list") instanceof List) {
                        space_num_lang_list = (List<String>)LanguageConfig.getConfigValue("space_num_lang_list");
                    }
                    w2 = opposite_num_lang_list.contains(targetLang)
                        ? w2.replace("Thousand semicolon", ".").replace("Decimal point", ",")
                        : space_num_lang_list.contains(targetLang) ? w2.replace("Thousand semicolon", " ").replace("Decimal point", ",")
                            : w2.replace("Thousand semicolon", ",").replace("Decimal point", ".");
                    // The text is the number as written; the value is the reformatted number that
                    // the marker will stand for.
                    List<Serializable> dnt = Arrays.asList(w, w2, new ArrayList<String>(), 0);
                    if (!dntIntervences.contains(dnt)) {
                        numberDnts.add(dnt);
                    }
                }
                // When the line holds three or more grouped numbers, none of them is protected.
                if (numberCount >= 3) {
                    numberDnts = new ArrayList<List>();
                }
            }

            List<List> emailDnts = new ArrayList<List>();
            String emailRegex = "(?<!\\w)([a-zA-Z0-9]+@[a-zA-Z0-9]+(?:\\.com|\\.cn|\\.org|\\.edu))";
            Pattern emailPattern = Pattern.compile(emailRegex);
            Matcher emailMatcher = emailPattern.matcher(line);
            List<List> emailFinds = new ArrayList<List>();
            while (emailMatcher.find()) {
                List<String> find = Arrays.asList(emailMatcher.group(0), String.valueOf(emailMatcher.start()), String.valueOf(emailMatcher.end() - 1));
                emailFinds.add(find);
            }
            for (List<String> email : emailFinds) {
                String e = String.valueOf(email.get(0));
                if (StringUtils.isBlank(e.trim())) {
                    continue;
                }

                boolean isIllegaStand = isNotStandalone(line, sourceLang, lineLen, email);
                if (isIllegaStand) {
                    continue;
                }

                List<Serializable> dnt = Arrays.asList(e, e, new ArrayList<String>(), 0);
                if (!dntIntervences.contains(dnt)) {
                    emailDnts.add(dnt);
                }
            }

            List<List> caseDnts = new ArrayList<List>();
            // At least two capitalized words run together, optionally after leading # signs, e.g.
            // "HelloWorld" or "#MyTag".
            String caseRegex = "(?<!\\w)([#]*(?:[A-Z][a-z]+){2,})";
            Pattern casePattern = Pattern.compile(caseRegex);
            Matcher caseMatcher = casePattern.matcher(line);
            List<List> caseFinds = new ArrayList<List>();
            while (caseMatcher.find()) {
                List<String> find = Arrays.asList(caseMatcher.group(0), String.valueOf(caseMatcher.start()), String.valueOf(caseMatcher.end() - 1));
                caseFinds.add(find);
            }
            for (List<String> caseM : caseFinds) {
                String c = String.valueOf(caseM.get(0));
                if (StringUtils.isBlank(c.trim())) {
                    continue;
                }

                boolean isIllegaStand = isNotStandalone(line, sourceLang, lineLen, caseM);
                if (isIllegaStand) {
                    continue;
                }

                List<Serializable> dnt = Arrays.asList(c, c, new ArrayList<String>(), 0);
                if (!dntIntervences.contains(dnt)) {
                    caseDnts.add(dnt);
                }
            }

            List<List> replacementDnts = new ArrayList<List>();
            // Each key is compiled as a regex; each match is stored with the entry's value, or
            // with itself when the value is empty.
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                String r = entry.getKey();
                Pattern replacementPattern = Pattern.compile(r);
                Matcher replacementMatcher = replacementPattern.matcher(line);
                List<List> replacementFinds = new ArrayList<List>();
                while (replacementMatcher.find()) {
                    List<String> find = Arrays.asList(replacementMatcher.group(), String.valueOf(replacementMatcher.start()),
                        String.valueOf(replacementMatcher.end() - 1));
                    replacementFinds.add(find);
                }
                for (List<String> replacement : replacementFinds) {
                    String replacementStr = replacement.get(0);
                    if (StringUtils.isBlank(replacementStr.trim())) {
                        continue;
                    }
                    String replacementRepl = entry.getValue();
                    replacementRepl = replacementRepl.isEmpty() ? replacementStr : replacementRepl;
                    List<String> templateMergers = new ArrayList<String>();
                    int ruleType = 0;
                    List<Object> dnt = new ArrayList<Object>();
                    dnt.addAll(Arrays.asList(replacementStr, replacementRepl, templateMergers, ruleType));
                    if (!dntIntervences.contains(dnt)) {
                        replacementDnts.add(dnt);
                    }
                }
            }

            // Order sets priority: configured DNTs go first, then links, templates, words,
            // numbers, emails, CamelCase words and symbols. Each handled span becomes a marker
            // before the next candidate is searched, so text inside an earlier span, such as a
            // number inside a link, is no longer found.
            finalDnts.addAll(dntIntervences);
            finalDnts.addAll(linkDnts);
            finalDnts.addAll(templateDnts);
            finalDnts.addAll(wordDnts);
            finalDnts.addAll(numberDnts);
            finalDnts.addAll(emailDnts);
            finalDnts.addAll(caseDnts);
            finalDnts.addAll(replacementDnts);

            // Protected spans are marked with "#*@$2" while being inserted and become "#*@$1" once merged into dntList
            Map<String, Object> protectedText = new HashMap<String, Object>();
            for (List<Serializable> dnt : finalDnts) {
                // Entries that are not four-element lists are ignored; the second element is the
                // value recorded for every occurrence that gets replaced.
                if (dnt.size() != 4) {
                    continue;
                }
                String dntStr = String.valueOf(dnt.get(0));
                String marker = String.valueOf(dnt.get(1));
                List<String> mergers = new ArrayList<String>();
                if (dnt.get(2) instanceof List) {
                    mergers = (List)dnt.get(2);
                }
                int ruleType = Integer.parseInt((dnt.get(3).toString()));
                // ruleType 0 matches case-insensitively; the ranges are end-exclusive and in
                // ascending order, as insertMarkers needs.
                List<List<Integer>> finds = findRanges(line, dntStr, mergers, sourceLang, ruleType);
                if (finds.size() == 0) {
                    continue;
                }
                // New occurrences get the temporary "#*@$2" tag so they can be told apart from the
                // "#*@$1" markers already placed.
                line = insertMarkers(line, finds, "#*@$2");

                List<String> mList = new ArrayList<String>();
                for (int i = 0; i < finds.size(); i++) {
                    mList.add(marker);
                }

                // For the first candidate with hits, the values list is simply one copy of the
                // marker value per occurrence.
                if (dntList.size() == 0) {
                    protectedText.put("text", line.replace("#*@$2", "#*@$1"));
                    protectedText.put("mergerList", mList);
                } else {
                    List<String> newMList = new ArrayList<String>();
                    int mIndex = 0;
                    int dntIndex = 0;

                    // A line separator is put before every marker and the line is split there, so
                    // each piece after the first starts with a marker. Walking the pieces left to
                    // right interleaves the new values with the existing dntList. E.g. dntList
                    // ["A"] and text "x #*@$1 y #*@$2" give the pieces "x ", "#*@$1 y " and
                    // "#*@$2", and the values ["A", new].
                    line = line.replace("#*@$", System.lineSeparator() + "#*@$");
                    String[] lines = line.split(Pattern.quote(System.lineSeparator()) + "(?=#\\*@\\$)");
                    for (int i = 0; i < lines.length; i++) {
                        String lineCopy = lines[i];
                        if (lineCopy.startsWith("#*@$2")) {
                            if (mIndex < mList.size()) {
                                newMList.add(mList.get(mIndex));
                                mIndex += 1;
                            } else {
                                // A marker with no value left is removed, so markers and values
                                // stay one to one.
                                lineCopy = lineCopy.replace("#*@$2", "");
                            }
                        }
                        if (lineCopy.startsWith("#*@$1")) {
                            if (dntIndex < dntList.size()) {
                                newMList.add(dntList.get(dntIndex));
                                dntIndex += 1;
                            } else {
                                lineCopy = lineCopy.replace("#*@$1", "");
                            }
                        }
                        lines[i] = lineCopy;
                    }
                    StringBuilder lineBuilder = new StringBuilder();
                    for (String lineCopy : lines) {
                        lineBuilder.append(lineCopy);
                    }
                    // The pieces are rejoined without the added separators, and the new tags are
                    // then made permanent.
                    protectedText.put("text", lineBuilder.toString().replace("#*@$2", "#*@$1"));
                    protectedText.put("mergerList", newMList);
                }
                if (protectedText.get("mergerList") instanceof List) {
                    dntList = (List<String>)protectedText.get("mergerList");
                }
                // The next candidate is searched in this marked-up line.
                line = String.valueOf(protectedText.get("text"));
            }
            // dntList is the values list built by the last merge, or empty when nothing was
            // protected.
            protectedText.put("text", line);
            protectedText.put("dntList", dntList);
            List<String> mergerList = new ArrayList<String>();
            if (protectedText.get("dntList") instanceof List) {
                mergerList = (List<String>)protectedText.get("dntList");
            }
            dntLists.add(mergerList);
            newLines.add(String.valueOf(protectedText.get("text")));
        }
        protectedTexts.put("dntLists", dntLists);
        protectedTexts.put("newLines", newLines);
        return protectedTexts;
    }

    public String insertMarkers(String line, List<List<Integer>> finds, String marker) {
        StringBuilder commonStringBuilder = new StringBuilder();
        int lineIndex = 0;
        for (List<Integer> find : finds) {
            commonStringBuilder.append(line.substring(lineIndex, find.get(0)) + marker);
            lineIndex = find.get(1);
        }
        commonStringBuilder.append(line.substring(lineIndex));
        String commonString = commonStringBuilder.toString();
        return commonString;
    }

    /**
     * Applies each four-element source intervention in order, replacing every legal occurrence of
     * its text with its replacement; later rules see the output of earlier ones.
     */
    public String applyAll(String line, List<List> srcInts, String langCode) {
        for (List<Serializable> i : srcInts) {
            if (i.size() != 4) {
                continue;
            }
            String intStr = String.valueOf(i.get(0));
            String repl = String.valueOf(i.get(1));
            List<String> mergers = (List)i.get(2);

            int ruleType = Integer.parseInt(i.get(3).toString());
            List<List<Integer>> finds = findRanges(line, intStr, mergers, langCode, ruleType);
            if (finds.size() == 0) {
                continue;
            }
            line = insertMarkers(line, finds, repl);
        }
        return line;
    }

    /**
     * Returns end-exclusive ranges of intrv in line. It drops any range whose start falls inside a
     * merger occurrence and, for languages outside no_latins_lang_list, any range touching a
     * letter or digit on either side.
     */
    public List<List<Integer>> findRanges(String line, String intrv, List<String> mergers, String langCode, Integer ruleType) {
        List<List<Integer>> intrvFinds;
        List<List<Integer>> mergerFinds;

        List<String> str_int = new ArrayList<String>();
        str_int.add(intrv);
        intrvFinds = findAllOccurrences(line, str_int, ruleType);
        if (intrvFinds.size() == 0) {
            return intrvFinds;
        }

        // Merger texts only veto overlapping hits; they are never returned themselves.
        mergerFinds = findAllOccurrences(line, mergers, ruleType);
        if (mergerFinds.size() != 0) {
            List<List<Integer>> finds = new ArrayList<List<Integer>>();
            for (List<Integer> intrvFind : intrvFinds) {
                boolean overlap = overlapsAny(intrvFind, mergerFinds);
                if (overlap) {
                    continue;
                }
                finds.add(intrvFind);
            }
            intrvFinds = finds;
        }
        if (intrvFinds.size() == 0) {
            return intrvFinds;
        }

        List<List<Integer>> legalFinds = new ArrayList<List<Integer>>();
        for (List<Integer> find : intrvFinds) {
            int findS = find.get(0);
            int findE = find.get(1);

            List<String> no_latins_lang_list = new ArrayList<String>();
            if (LanguageConfig.getConfigValue("no_latins_lang_list") instanceof List) {
                no_latins_lang_list = (List<String>)LanguageConfig.getConfigValue("no_latins_lang_list");
            }
            if (!no_latins_lang_list.contains(langCode)) {
                // findS is moved to the preceding character; findE is exclusive, so charAt(findE)
                // is the character after the match. E.g. "cat" in "concat here" at [3,6] is
                // dropped because "n" precedes it.
                if (findS > 0) {
                    findS -= 1;
                    boolean isIllegeStart = (Character.isDigit(line.charAt(findS)) || Character.isLetter(line.charAt(findS)));
                    if (isIllegeStart) {
                        continue;
                    }
                }
                if (findE < line.length()) {
                    boolean isIllegeEnd = (Character.isDigit(line.charAt(findE)) || Character.isLetter(line.charAt(findE)));
                    if (isIllegeEnd) {
                        continue;
                    }
                }
            }
            // The unmodified find is kept, not the shifted start.
            legalFinds.add(find);
        }
        return legalFinds;
    }

    /**
     * 根据一个源字符串和一组目标子字符串，返回每个子字符串在源字符串中的开始和结束位置。
     * 
     * @param source 源字符串
     * @param targets 目标子字符串列表
     * @return 包含开始和结束位置的二维列表
     */
    public List<List<Integer>> findAllOccurrences(String source, List<String> targets, Integer ruleType) {
        // A blank source or an empty target list yields no ranges.
        if (targets.size() == 0 || StringUtils.isBlank(source)) {
            return new ArrayList<List<Integer>>();
        }
        List<List<Integer>> occurrences = new ArrayList<List<Integer>>();
        for (String target : targets) {
            String t = target;
            // For ruleType 0, both target and source are lowercased with Locale.ENGLISH, so
            // matching ignores case; any other ruleType is case-sensitive.
            if (ruleType == 0) {
                t = t.toLowerCase(Locale.ENGLISH);
            }
            int start = 0;

            int recount = 0;
            // Blank targets are never searched. Searching resumes after each hit, so matches do
            // not overlap: "aa" in "aaaa" gives [0,2] and [2,4]. At most 1000 hits per target are
            // collected.
            while (!StringUtils.isBlank(t)) {
                recount += 1;
                if (recount > 1000) {
                    break;
                }
                String s2 = (ruleType != 0) ? source : source.toLowerCase(Locale.ENGLISH);
                int index = s2.indexOf(t, start);
                if (index == -1) {
                    break; // 如果没有找到更多的出现，则退出循环
                }
                List<Integer> occurrence = Arrays.asList(index, index + t.length());
                occurrences.add(occurrence);
                start = index + t.length(); // 更新开始搜索的位置
            }
        }
        return occurrences;
    }

    /**
     * 比较两个二维列表，检查它们是否重叠。
     * 
     * @param pair1 第一个开始和结束位置的列表
     * @param pairs 包含多个开始和结束位置的二维列表
     * @return 如果有任何重叠则返回 true，否则返回 false
     */
    public boolean overlapsAny(List<Integer> pair1, List<List<Integer>> pairs) {
        // Reports whether any pair starts at or before pair1's start and ends at or after it, with
        // inclusive ends. E.g. [5,9] against [2,5] is true, and against [6,8] is false.
        if (pairs.size() == 0) {
            return false;
        }
        for (List<Integer> pair2 : pairs) {
            if (pair2.get(0) <= pair1.get(0) && pair2.get(1) >= pair1.get(0)) {
                return true;

            }
        }
        return false;
    }

    /**
     * Takes [text, start, end] with an inclusive end. For Latin-script languages it rejects a
     * match at 0 that is not followed by whitespace or the line end, and a later match not
     * preceded by whitespace; the character after a later match is not checked.
     */
    private boolean isNotStandalone(String line, String langCode, int lineLen, List<String> find) {
        // 起始结束位置单词不完整
        boolean isIllegaStand = false;
        if (!noLatinLanguages.contains(langCode)) {
            int findStrS = Integer.parseInt(find.get(1));
            int findE = Integer.parseInt(find.get(2));
            if (findStrS == 0) {
                if (findE == lineLen - 1) {
                } else {
                    isIllegaStand = Character.isWhitespace(line.charAt(findE + 1)) ? false : true;
                }
            } else {
                isIllegaStand = Character.isWhitespace(line.charAt(findStrS - 1)) ? false : true;
            }
        }
        return isIllegaStand;
    }

}
