/*
 * Contract for language-specific sentence splitting and clause-delimiter lookup.
 */
package com.huawei.hms.translate.model.text;

import java.util.List;

public interface Splitter {
    List<String> splitSentences(String paragraph);

    List<String> getDelimiters();
}
