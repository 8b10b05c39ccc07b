/*
 * Fills a space-separated template by replacing marker words with labels: each distinct argument
 * takes the next label from a rotating working copy of indexLabels, and repeated arguments reuse
 * the label they already got. The index and label lists are built once from the numbers 1 to 5 and
 * exposed only as read-only views.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TemplateFormatter {

    static {
        Pattern.compile("");
    }

    private static final List<String> placeholders = Arrays.asList("min", "min",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "");

    public static final String joinedPlaceholders = StringUtils.join("", placeholders);

    public static final String template = "" + joinedPlaceholders + "" + joinedPlaceholders + "";

    private static final List<String> indexes = new ArrayList<>();

    private static final List<String> indexLabels = new ArrayList<>();

    static {
        // Builds five entries, 1 through 5, in ascending order; indexLabels then gets one label
        // per index in the same order.
        for (int i = 1; i < 6; i++) {
            indexes.add("" + i);
        }
        for (String index : indexes) {
            indexLabels.add("" + index);
        }
    }

    public static List<String> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    public static List<String> getIndexLabels() {
        return Collections.unmodifiableList(indexLabels);
    }

    public static List<String> getPlaceholders() {
        return Collections.unmodifiableList(placeholders);
    }

    /**
     * Needs a non-empty list that supports add through a sub-list view, such as an ArrayList. The
     * argument grows by its first element appended at the end, and the result pairs that element
     * with the view from index 1.
     */
    public static List rotate(List<String> labels) {
        String leadString = labels.get(0);
        List restStrings = labels.subList(1,labels.size());
        // Appending through the sub-list also appends to the backing list.
        restStrings.add(leadString);
        return Arrays.asList(leadString,restStrings);
    }

    public static String format(String template, List<?> args) {

        // Works on a fresh copy, since rotate mutates its argument and the static labels must stay
        // fixed across calls.
        List<String> copyIndexLabels = new ArrayList<>(indexLabels);
        String replacement;
        Map<String, String> labelMapping = new HashMap<>();
        String[] words = template.split(" ");
        int argPos = 0;
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.startsWith("")) {
                if (argPos < args.size()) {
                    String arg = String.valueOf(args.get(argPos++));
                    // Arguments are keyed by their String.valueOf text, so 1 and "1" share a
                    // label.
                    if (labelMapping.containsKey(arg)) {
                        replacement = String.valueOf(labelMapping.get(arg));
                    }else {
                        replacement = String.valueOf(rotate(copyIndexLabels).get(0));
                    }
                    if (!labelMapping.containsKey(arg)) {
                        // Advances the working list to the view after its first element, so the
                        // next new argument reads another label.
                        List rotatedLabels = rotate(copyIndexLabels);
                        if (rotatedLabels.get(1) instanceof List) {
                            copyIndexLabels = (List<String>) rotatedLabels.get(1);
                        }
                    }
                    if (!labelMapping.containsKey(arg)) {
                        labelMapping.put(arg, replacement);
                    }
                    words[i] = word.replace("", replacement);
                } else {
                    // Markers beyond the last argument get the fallback text without consuming an
                    // argument.
                    words[i] = word.replace("", "");
                }
            }
        }
        template = StringUtils.join(" ", words);
        template = template.replaceAll("", " ");
        return template.trim();
    }

}
