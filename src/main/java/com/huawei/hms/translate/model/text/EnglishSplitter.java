/*
 * Splits a tokenized English paragraph into sentences by putting line separators after standalone
 * ., ?, ! and ... tokens that come before a ▁-marked token. A piece is then joined back to the one
 * before it when that earlier piece ends in a known abbreviation. One shared instance is reached
 * through getInstance.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnglishSplitter implements Splitter {
    private static final Set<String> abbreviations = new HashSet<>(Arrays.asList("Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.", "Sept.", "Sep.", "Oct.", "Nov.", "Dec.", "no.", "fig.", "ver.", "para.", "co.", "ltd.", "am.", "pm.", "e.g.", "Mr.", "Mrs.", "Dr.", "No.", "Ms.", "St.", "Tel.", "Co.", "Lt.", "Inc.", "U.S.", "D.C.", "a.m.", "p.m."));

    private static class Holder {
        private static EnglishSplitter instance = new EnglishSplitter();
    }

    public static EnglishSplitter getInstance() {
        return Holder.instance;
    }

    @Override
    public List<String> getDelimiters() {
        return Arrays.asList(",", ";");
    }

    private EnglishSplitter() {
        // 避免外部new
    }

    @Override
    public List<String> splitSentences(String paragraph) {
        String paragraph_temp = paragraph.replace(" . ▁", " ." + System.lineSeparator() + " ▁");
        paragraph_temp = paragraph_temp.replace(" ? ▁", " ?" + System.lineSeparator() + " ▁");
        paragraph_temp = paragraph_temp.replace(" ! ▁", " !" + System.lineSeparator() + " ▁");
        paragraph_temp = paragraph_temp.replace(" ... ▁", " ..." + System.lineSeparator() + " ▁");
        String[] splitByBoundary = paragraph_temp.split(System.lineSeparator());
        List<String> newSent = new ArrayList<>();

        // Records whether the piece just handled ended in an abbreviation, so the next piece is
        // appended to it instead of starting a new sentence. It starts false, so the list is never
        // empty when set is called.
        boolean abbreviation = false;
        for (String p : splitByBoundary) {
            if (abbreviation) {
                newSent.set(newSent.size() - 1, newSent.get(newSent.size() - 1) + " " + p);
            } else {
                newSent.add(p);
            }
            // Rebuilds the words of the piece, so "▁Mr ." becomes "Mr.", whose last word is in the
            // set. A leading ( is stripped so that "(e.g." matches too.
            p = p.replace(" ", "");
            p = p.replace("▁", " ");
            p = p.trim();
            String trimString = p.split(" ")[p.split(" ").length - 1];
            trimString = trimString.replaceAll("^\\(", "");
            if (abbreviations.contains(trimString)) {
                abbreviation = true;
            } else {
                abbreviation = false;
            }
        }
        return newSent;
    }
}
