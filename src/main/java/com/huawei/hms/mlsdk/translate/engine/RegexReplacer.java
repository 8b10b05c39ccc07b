/*
 * Performs regex substitution where the replacement may hold back-references written as \g<N> or
 * as a backslash followed by digits. regexReplace first scans the replacement for both forms. With
 * none found, it hands everything to String.replaceAll. Otherwise it walks each match, swaps every
 * reference token for that match's captured text, and passes the result to
 * Matcher.appendReplacement. The single enum constant holds no state.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum RegexReplacer {
    INSTANCE;

    // \g<1>
    private static final Pattern GROUP_REF_PATTERN = Pattern.compile("\\\\g<([0-9]+)>");

    // \1
    private static final Pattern DIGIT_REF_PATTERN = Pattern.compile("\\\\([0-9]+)");

    /**
     * Returns a (token, group number) pair for every hit of the given matcher, in order of
     * appearance. A digit run too large for an int makes Integer.valueOf throw
     * NumberFormatException.
     */
    private List<Pair<String, Integer>> findGroupRefs(Matcher matcher) {
        List<Pair<String, Integer>> groupRefs = new ArrayList<>();
        while (matcher.find()) {
            if (isNumeric(matcher.group(1))) {
                // matcher.group(1) holds the number of the referenced group
                groupRefs.add(new Pair<>(matcher.group(), Integer.valueOf(matcher.group(1))));
            }
        }
        return groupRefs;
    }

    private boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds back-references of both forms in the replacement.
     */
    private List<Pair<String, Integer>> findAllRefs(String replacement) {
        // All \g<N> references come before the backslash-digit references in the returned list,
        // and replaceMatches substitutes them in that order.
        Matcher gmatcher = GROUP_REF_PATTERN.matcher(replacement);
        List<Pair<String, Integer>> groups = findGroupRefs(gmatcher);
        Matcher dmatcher = DIGIT_REF_PATTERN.matcher(replacement);
        groups.addAll(findGroupRefs(dmatcher));
        return groups;
    }

    /**
     * Example: regex (\w+)@(\w+), replacement \2 at \1, content a@b. The refs are (\2, 2) and (\1,
     * 1), the one match captures b and a, and the result is "b at a".
     */
    public String regexReplace(String regex, String replacement, String content) {
        List<Pair<String, Integer>> refs = findAllRefs(replacement);
        if (refs.isEmpty()) {
            // Back-references not found, apply the replacement regex directly.
            return content.replaceAll(regex, replacement);
        } else {
            // Find matches.
            Matcher matcher = Pattern.compile(regex).matcher(content);
            // Then apply the replacements manually.
            return replaceMatches(matcher, refs, replacement);
        }
    }

    private String replaceMatches(Matcher matcher, List<Pair<String, Integer>> pairs, String replacement) {
        StringBuffer sb = new StringBuffer();
        // Convert the list of pairs to an array of group reference strings.
        final List<String> groupRefs = new ArrayList<>();
        for (Pair<String, Integer> pair : pairs) {
            if (pair != null) {
                groupRefs.add(pair.first);
            }
        }
        // The token strings are taken here, before the loop, because groupRefs is cleared and
        // refilled with captured values on every match.
        String[] patternArray = groupRefs.toArray(new String[0]);
        while (matcher.find()) {
            // Collect the values captured by this match for each reference.
            groupRefs.clear();
            for (Pair<String, Integer> pair : pairs) {
                if (pair != null) {
                    // A reference beyond the pattern's group count, or to a group that did not
                    // take part in this match, becomes an empty string. Captured values are quoted
                    // so any $ or \ inside them stays literal when appendReplacement reads the
                    // string.
                    String value = pair.second <= matcher.groupCount() ? matcher.group(pair.second) : null;
                    groupRefs.add(value == null ? "" : Matcher.quoteReplacement(value));
                }
            }
            // Replace all the references with the values captured by this match
            String replecementFinal = replaceAllPairs(replacement, patternArray, groupRefs.toArray(new String[0]));
            // Append the replacement string
            matcher.appendReplacement(sb, replecementFinal);
        }
        // Copies the text after the last match unchanged, or the whole content when nothing
        // matched.
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String replaceAllPairs(String replacement, String[] groupRefs, String[] groupValues) {
        String replacementFinal = replacement;
        // Both arrays skip the same null pairs, so their lengths agree. Each token is replaced
        // literally with String.replace, one token after another.
        for (int i = 0, len = Math.min(groupRefs.length, groupValues.length); i < len; i++) {
            replacementFinal = replacementFinal.replace(groupRefs[i], groupValues[i]);
        }
        return replacementFinal;
    }

}
