/*
 * Pairs a nullable position with a list of words; setWords keeps the caller's list itself, so
 * later changes to that list show through getWords.
 */
package com.huawei.hms.translate.model.text;

import java.util.List;

public class WordIndex {

    private Integer position;

    private List<String> words;

    public void setWords(List<String> words) {
        this.words = words;
    }

    public List<String> getWords() {
        return words;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

}
