/*
 * Breaks a tokenized Chinese paragraph, whose words start with a ▁ marker, into sentences. It puts
 * a line separator after each sentence-ending punctuation token and then splits on those
 * separators. Long parenthesised spans are set apart as their own segments, and getDelimiters
 * supplies the clause-level marks.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChineseSplitter implements Splitter {
  @Override
  public List<String> getDelimiters() {
    return Arrays.asList(",", ";", "▁,", "▁;", "▁:", ":");
  }

  private ChineseSplitter() {
    // 避免外部new
  }

  @Override
  public List<String> splitSentences(String paragraph) {
    String temp = paragraph.replace("▁。 ▁", "▁。" + System.lineSeparator() + " ▁");
    temp = temp.replace("▁？ ▁", "▁？" + System.lineSeparator() + " ▁");
    temp = temp.replace("▁！ ▁", "▁！" + System.lineSeparator() + " ▁");
    temp = temp.replace("▁! ▁", "▁!" + System.lineSeparator() + " ▁");
    temp = temp.replace("▁: ▁", "▁:" + System.lineSeparator() + " ▁");
    temp = temp.replace("▁; ▁", "▁;" + System.lineSeparator() + " ▁");

    List<String> dnts = ListUtils.findAllMatches("\\([^\\)]+\\)", temp);

    for (String dnt : dnts) {
      // A span counts only if it has at least 12 space-separated tokens and those tokens rejoin
      // into at least 10 words. Rejoining means deleting spaces and then turning each ▁ into a
      // space.
      if (dnt.split(" ").length >= 12 && dnt.replace(" ", "").replace("▁", " ").trim().split(" ").length >= 10) {
        String sub = dnt.replace(System.lineSeparator(), "");
        sub = System.lineSeparator() + sub + System.lineSeparator();
        temp = temp.replace(dnt, sub);
      }
    }
    // A separator at the start, or two in a row, yields an empty string, and that empty string is
    // kept.
    String[] splits = temp.split(System.lineSeparator());
    List<String> newSent = new ArrayList<>();
    for (String elem : splits) {
      elem = elem.trim();
      newSent.add(elem);
    }
    return newSent;
  }

  // 单例模式：保证ChineseSplitter全局使用一个
  static class Holder{
    static ChineseSplitter instance = new ChineseSplitter();
  }
}
